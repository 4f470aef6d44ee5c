/*
 * Carries one bonus game's data: id, type, multiplier, replay cost, choice counts, and the choices
 * grouped by level. loadFromJSON runs the base load, keeps the whole input as originalJson, and
 * builds the choices map itself from the "choices" object. The outer key of that map is the level
 * number, and the inner map comes from JSONObjects.buildImmutableMap. convertToJSON reverses this
 * by copying "choices" out of originalJson, so it relies on a prior load. Replay cost is the one
 * field with a setter.
 */
package ata.crayfish.casino.models.slots;

import ata.core.meta.JSONObjects;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.ErrorMessage;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BonusGameData extends Model implements ata.crayfish.casino.interfaces.slots.BonusGameData {

    public int id;
    public int bonusGameType;
    public ImmutableMap<Integer, Integer> numChoices;
    public long multiplier;
    public long replayCost;
    /**
     * Filled only by loadFromJSON: level number to that level's choices.
     */
    @JsonModel.NotJson
    public ImmutableMap<Integer, ImmutableMap<Integer, BonusGameChoiceImpl>> choices;
    /**
     * The full JSON string last passed to loadFromJSON; convertToJSON reads "choices" back from
     * it.
     */
    @JsonModel.NotJson
    public String originalJson;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public long getMultiplier() {
        return multiplier;
    }

    @Override
    public long getReplayCost() {
        return replayCost;
    }

    @Override
    public int getBonusGameType() {
        return bonusGameType;
    }

    /**
     * Does not update originalJson, so getOriginalJson keeps the replay cost as loaded.
     */
    @Override
    public void setReplayCost(long replayCost) {
        this.replayCost = replayCost;
    }

    /**
     * Requires a prior load, since choices is unset before one; a level missing from the loaded
     * JSON gives null from ImmutableMap.get.
     */
    @Override
    public ImmutableMap<Integer, ? extends ata.crayfish.casino.interfaces.slots.BonusGameData.BonusGameChoice> getChoices(int level) {
        return choices.get(level);
    }

    @Override
    public ImmutableMap<Integer, Integer> getNumChoices() {
        return numChoices;
    }

    @Override
    public String getOriginalJson() {
        return originalJson;
    }

    /**
     * Adds the choices (not a mapped field) from the loaded JSON, so that loadFromJSON reads the
     * result back, as the encoded bonus game cache does.
     */
    @Override
    public JSONObject convertToJSON() throws ModelException {
        JSONObject json = super.convertToJSON();
        try {
            // Parses originalJson anew on every call; a parse failure or a missing "choices" key
            // becomes a ModelException with the invalid-response message.
            json.put("choices", new JSONObject(originalJson).getJSONObject("choices"));
        } catch (JSONException e) {
            throw new ModelException(ErrorMessage.INVALID_RESPONSE.getMessage(), e);
        }
        return json;
    }

    @Override
    protected synchronized void loadFromJSON(JSONObject jsonObj)
            throws ModelException {
        super.loadFromJSON(jsonObj);
        // Stored before the choices are parsed, so it is set even when that parse then fails.
        originalJson = jsonObj.toString();
        try {
            ImmutableMap.Builder<Integer, ImmutableMap<Integer, BonusGameChoiceImpl>> builder =
                    ImmutableMap.builder();
            // The "choices" key is required: getJSONObject throws JSONException when it is absent,
            // which is rethrown as ModelException.
            JSONObject choicesObj = jsonObj.getJSONObject("choices");
            for(Iterator<String> it = choicesObj.keys(); it.hasNext();) {
                String levelStr = it.next();
                JSONObject globalExpBonusChoiceMapObj = choicesObj.getJSONObject(levelStr);
                // Level keys must be integer strings, e.g. "2" gives 2; a non-numeric key throws
                // NumberFormatException, which this catch does not cover. Keys "1" and "01" both
                // parse to 1, and build() then rejects the duplicate.
                builder.put(Integer.parseInt(levelStr),
                        JSONObjects.buildImmutableMap(
                                globalExpBonusChoiceMapObj,
                                BonusGameChoiceImpl.class));
            }
            // choices is replaced only once every level has parsed, so a failure leaves the
            // earlier map in place.
            choices = builder.build();
        } catch (JSONException e) {
            throw new ModelException(ErrorMessage.INVALID_RESPONSE.getMessage(), e);
        }
    }

    /**
     * One choice: its win amount and its specials; getSpecials returns the ImmutableList typed as
     * List.
     */
    public static class BonusGameChoiceImpl extends Model implements ata.crayfish.casino.interfaces.slots.BonusGameData.BonusGameChoice {

        public ImmutableList<BonusGameChoiceSpecialImpl> specials;
        public long winAmount;

        @Override
        public List<BonusGameChoiceSpecialImpl> getSpecials() {
            return specials;
        }

        @Override
        public long getWinAmount() {
            return winAmount;
        }
    }

    public static class BonusGameChoiceSpecialImpl extends Model implements ata.crayfish.casino.interfaces.slots.BonusGameData.BonusGameChoiceSpecial {
        public int type;
        public int value;

        @Override
        public int getType() {
            return type;
        }

        @Override
        public int getValue() {
            return value;
        }
    }
}
