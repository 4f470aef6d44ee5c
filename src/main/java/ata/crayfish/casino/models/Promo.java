/*
 * Models a promotion whose type decides how its raw JSON details are parsed. loadFromJSON first
 * fills id, type and details, then builds detailsList from the key that matches the type. The
 * typed getters cast that list back to the element type. Each nested Promo* class adds
 * getSlotMachineId so callers can treat mixed promo entries alike.
 */
package ata.crayfish.casino.models;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.ErrorMessage;
import ata.crayfish.casino.models.leaderboard.LeaderboardPreview;
import ata.crayfish.casino.models.leaderboard.SlotTournament;
import ata.crayfish.models.CrayfishProduct;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Promo extends Model {
	public int id;
	public int type;
	/**
	 * Raw payload whose expected keys depend on type.
	 */
	public JSONObject details;
	
	/**
	 * Filled only by loadFromJSON, not by the JSON field mapping, and null until that runs.
	 */
	@JsonModel.NotJson
	private List<Object> detailsList;
	
	/**
	 * Holds only constants.
	 */
	public class PromoType {
		public static final int UNKNOWN = 0;
		public static final int SLOT_TOURNAMENT = 1;
		public static final int LEADERBOARD = 2;
		public static final int STORE_PRODUCT = 3;
		public static final int STORE_SALE = 4;
		public static final int SLOT_MACHINE = 5;
		public static final int MESSAGE = 6;
	}

	/**
	 * These nested subclasses override loadFromJSON only to call super. Because the override is
	 * declared inside this package, Promo's loader can call it on the instances it creates.
	 */
	public static class PromoSlotTournament extends SlotTournament implements PromoModel {
		@Override
		protected synchronized void loadFromJSON(JSONObject jsonObj) throws ModelException {
			super.loadFromJSON(jsonObj);
		}
		
		@Override
		public int getSlotMachineId() {
			return this.slotMachineId;
		}
	}
	
	public static class PromoLeaderboard extends LeaderboardPreview implements PromoModel {
		@JsonModel.Optional
		public Integer slotMachineId;
		
		@Override
		protected synchronized void loadFromJSON(JSONObject jsonObj) throws ModelException {
			super.loadFromJSON(jsonObj);
		}
		
		@Override
		public int getSlotMachineId() {
			// An unset slotMachineId is reported as -1.
			return this.slotMachineId == null ? -1 : this.slotMachineId.intValue();
		}
	}
	
	public static class PromoStoreProduct extends CrayfishProduct implements PromoModel {
		@Override
		protected synchronized void loadFromJSON(JSONObject jsonObj) throws ModelException {
			super.loadFromJSON(jsonObj);
		}
		
		@Override
		public int getSlotMachineId() {
			// -1 means no associated slot machine.
			return -1;
		}
	}
	
	public static class PromoStoreSale extends Sale implements PromoModel {
		@Override
		protected synchronized void loadFromJSON(JSONObject jsonObj) throws ModelException{
			super.loadFromJSON(jsonObj);
		}
		
		@Override
		public int getSlotMachineId() {
			return -1;
		}
	}
	
	public static class PromoSlotMachine extends JsonModel implements PromoModel {
		public int id;
		public String title;
		@JsonModel.Optional
		public boolean isNew;
		@JsonModel.Optional
		public Long jackpotValue;
		@JsonModel.Optional
		public Integer jackpotRate;
		
		@Override
		protected synchronized void loadFromJSON(JSONObject jsonObj) throws ModelException {
			super.loadFromJSON(jsonObj);
		}
		
		@Override
		public int getSlotMachineId() {
			return id;
		}
	}
	
	public interface PromoModel {
		public int getSlotMachineId();
	}
	
	@Override
	protected synchronized void loadFromJSON(JSONObject jsonObj) throws ModelException {
		// Must run first so that type and details are set before the dispatch below reads them.
		super.loadFromJSON(jsonObj);
		
		// A new list on each load, so a reload does not append to earlier entries.
		detailsList = new ArrayList<Object>();
		
		try {
			// Most types read an array under their own key and add one parsed model per element.
			// STORE_SALE reads a single object under "sale", and MESSAGE adds a single string.
			if(type == PromoType.SLOT_TOURNAMENT) {
				JSONArray array = details.getJSONArray("tournaments");
				for(int i = 0; i < array.length(); i++) {
					PromoSlotTournament model = new PromoSlotTournament();
					model.loadFromJSON(array.getJSONObject(i));
					detailsList.add(model);
				}
			} else if(type == PromoType.LEADERBOARD) {
				JSONArray array = details.getJSONArray("leaderboards");
				for(int i = 0; i < array.length(); i++) {
					PromoLeaderboard model = new PromoLeaderboard();
					model.loadFromJSON(array.getJSONObject(i));
					detailsList.add(model);
				}
			} else if(type == PromoType.STORE_PRODUCT) {
				JSONArray array = details.getJSONArray("products");
				for(int i = 0; i < array.length(); i++) {
					PromoStoreProduct p = new PromoStoreProduct();
					p.loadFromJSON(array.getJSONObject(i));
					detailsList.add(p);
				}
			} else if(type == PromoType.STORE_SALE) {
				PromoStoreSale s = new PromoStoreSale();
				s.loadFromJSON(details.getJSONObject("sale"));
				detailsList.add(s);
			} else if(type == PromoType.SLOT_MACHINE) {
				JSONArray array = details.getJSONArray("slot_machines");
				for(int i = 0; i < array.length(); i++) {
					PromoSlotMachine m = new PromoSlotMachine();
					m.loadFromJSON(array.getJSONObject(i));
					detailsList.add(m);
				}
			} else if(type == PromoType.MESSAGE) {
				String message = details.getString("message");
				detailsList.add(message);
			} else {
				//in case we are confronted with an invalid type-value
				type = PromoType.UNKNOWN;
			}
		} catch(JSONException ex) {
			// A missing key or a value of the wrong JSON type becomes a ModelException; a
			// ModelException thrown by a nested model's load passes through unchanged.
			throw new ModelException(ErrorMessage.INVALID_RESPONSE.getMessage(), ex);
		}
	}
	
	/**
	 * On a mismatch it only prints a stack trace, and the calling getter carries on.
	 */
	private void assertType(int type) {
		if(this.type != type)
			try {
				throw new AssertionError("Assertion failed! " + this.type + " is not " + type);
			} catch(AssertionError e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * Returns a new list on each call, or null before loading. Each cast succeeds only if the list
	 * was built for a slot tournament promo.
	 */
	public List<PromoSlotTournament> getSlotTournaments() {
		assertType(PromoType.SLOT_TOURNAMENT);
		if(detailsList == null)
			return null;
		
		List<PromoSlotTournament> list = new ArrayList<PromoSlotTournament>();
		for(Object o : detailsList) {
			list.add((PromoSlotTournament)o);
		}
		
		return list;
	}
	
	public List<PromoLeaderboard> getLeaderboards() {
		assertType(PromoType.LEADERBOARD);
		if(detailsList == null)
			return null;
		
		List<PromoLeaderboard> list = new ArrayList<PromoLeaderboard>();
		for(Object o : detailsList) {
			list.add((PromoLeaderboard)o);
		}
		
		return list;
	}
	
	public List<PromoStoreProduct> getStoreProducts() {
		assertType(PromoType.STORE_PRODUCT);
		if(detailsList == null)
			return null;
		
		List<PromoStoreProduct> list = new ArrayList<PromoStoreProduct>();
		for(Object o : detailsList) {
			list.add((PromoStoreProduct)o);
		}
		
		return list;
	}
	
	/**
	 * Returns the single parsed sale, or null if nothing was loaded.
	 */
	public PromoStoreSale getStoreSale() {
		assertType(PromoType.STORE_SALE);
		
		return (detailsList != null && detailsList.size() >= 1) ? (PromoStoreSale)detailsList.get(0) : null;
	}
	
	public List<PromoSlotMachine> getSlotMachines() {
		assertType(PromoType.SLOT_MACHINE);
		if(detailsList == null)
			return null;
		
		List<PromoSlotMachine> list = new ArrayList<PromoSlotMachine>();
		for(Object o : detailsList) {
			list.add((PromoSlotMachine)o);
		}
		
		return list;
	}
	
	/**
	 * Returns the stored message string, or null if nothing was loaded.
	 */
	public String getMessage() {
		assertType(PromoType.MESSAGE);
		
		return (detailsList != null && detailsList.size() >= 1) ? (String)detailsList.get(0) : null;
	}
}
