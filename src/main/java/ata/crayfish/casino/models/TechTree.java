/*
 * Keeps the casino's game catalog (poker, blackjack and slot rule sets, slot pay tables, bet
 * levels, achievements and items) in immutable maps keyed by integer id, merged from server JSON
 * deltas. doUpdate applies a response only when its version number is higher than the stored one;
 * under the write lock it merges each non-empty "new_*" section into copies of the current maps
 * and swaps them in, then records the new version. The getters take the read lock and return new
 * lists or single entries. save serializes the whole object to a cache file named after the app
 * version and records the version in shared preferences; removeCachedTechtreeFiles deletes that
 * same file.
 */
package ata.crayfish.casino.models;

import android.content.Context;
import android.content.SharedPreferences;

import ata.core.ATAApplication;
import ata.core.clients.RemoteClient;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.AbstractTechTree;
import ata.core.util.ErrorMessage;
import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.models.blackjack.BlackjackRuleSet;
import ata.crayfish.casino.models.slots.Payout;
import ata.crayfish.casino.models.slots.SlotRuleSet;
import ata.crayfish.models.Item;
import ata.crayfish.models.PokerRuleSet;
import ata.crayfish.models.UserAchievement;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable because save writes the whole instance with ObjectOutputStream; every field here is
 * non-transient, so the maps and the techTreeUpdated flag are all written.
 */
public class TechTree extends AbstractTechTree implements Serializable {

    /**
     * Preferences file in which save stores the cached version under the key "version-" plus the
     * app version.
     */
    public static final String TECH_TREE_PREFS = "tech_tree_prefs";

    private static final long serialVersionUID = 42L;

    /**
     * Decimal string of the server's integer version; null until the first applied update, and
     * parsed back with Integer.valueOf in doUpdate for comparison.
     */
    private String version;

    /**
     * The maps start empty rather than null; the null checks elsewhere only matter when a null is
     * restored from a serialized stream.
     */
    private ImmutableMap<Integer, Item> items = ImmutableMap.<Integer, Item>of();
    /**
     * Active items flagged popular, sorted ascending by popularityIndex; rebuilt only by
     * updateItems.
     */
    private ImmutableList<Item> popularItems = ImmutableList.<Item>of();

    private ImmutableMap<Integer, AchievementSet> achievementSets = ImmutableMap.<Integer, AchievementSet>of();
    /**
     * Subset of the achievement sets whose type is reward, kept in the insertion order built by
     * updateAchievements rather than by id.
     */
    private ImmutableMap<Integer, AchievementSet> rewardAchievements = ImmutableMap.<Integer, AchievementSet>of();
    private ImmutableMap<Integer, BetLevel> betLevels = ImmutableMap.<Integer, BetLevel>of();
    private ImmutableMap<Integer, SlotRuleSet> slotRuleSets = ImmutableMap.<Integer, SlotRuleSet>of();
    private ImmutableMap<Integer, Payout> slotPayTables = ImmutableMap.<Integer, Payout>of();
    private ImmutableMap<Integer, PokerRuleSet> pokerRuleSets = ImmutableMap.<Integer, PokerRuleSet>of();
    private ImmutableMap<Integer, BlackjackRuleSet> blackjackRuleSets = ImmutableMap.<Integer, BlackjackRuleSet>of();

    /**
     * Excluded from JSON mapping; true only when the most recent doUpdate applied a newer version,
     * and read without the lock.
     */
    @JsonModel.NotJson
    private boolean techTreeUpdated = false;

    @Override
    public String getVersion() {
        // version is assigned at the end of doUpdate's write-locked block, so taking the read lock
        // here avoids reading it mid-update.
        lock.readLock().lock();
        try {
            return version;
        } finally {
            lock.readLock().unlock();
        }
    }

    public boolean wasTechTreeUpdated() {
        return techTreeUpdated;
    }

    @Override
    public void removeCachedTechtreeFiles() {
        ATAApplication app = ATAApplication.sharedApplication;
        File cacheDir = app.getCacheDir();

        String fileName = cacheDir + File.separator + "techtree-" + Utility.getAppVersion();

        File existingTechTreeFile = new File(fileName);
        if (existingTechTreeFile.exists()) {
            existingTechTreeFile.delete();
        }
    }

    @Override
    public void doUpdate(JSONObject resp)
            throws RemoteClient.FriendlyException, JSONException {
        // Example: stored "12" and response 13 gives 12 < 13, so the update is applied; a response
        // of 12 falls to the else branch. The version check runs before the write lock is taken,
        // and a non-numeric stored version makes Integer.valueOf throw.
        if (!resp.isNull("version") && (version == null || Integer.valueOf(version) < resp.getInt("version"))) {
            lock.writeLock().lock();
            try {
                // Each section is applied only when present, non-null and non-empty. If one
                // throws, the sections already merged stay replaced while version is not advanced,
                // so a later response with the same version is applied again.
                if(!resp.isNull("new_poker_rulesets") && resp.getJSONObject("new_poker_rulesets").length() > 0){
                    updatePoker(resp.getJSONObject("new_poker_rulesets"));
                }
                if(!resp.isNull("new_blackjack_rulesets") && resp.getJSONObject("new_blackjack_rulesets").length() > 0){
                    updateBlackjack(resp.getJSONObject("new_blackjack_rulesets"));
                }
                if(!resp.isNull("new_slot_machines") && resp.getJSONObject("new_slot_machines").length() > 0){
                    updateSlots(resp.getJSONObject("new_slot_machines"));
                }
                if(!resp.isNull("new_slot_machine_pay_tables") && resp.getJSONObject("new_slot_machine_pay_tables").length() > 0){
                    updateSlotPayTables(resp.getJSONObject("new_slot_machine_pay_tables"));
                }
                if(!resp.isNull("new_bet_amounts") && resp.getJSONObject("new_bet_amounts").length() > 0) {
                    updateBetLevels(resp.getJSONObject("new_bet_amounts"));
                }
                if(!resp.isNull("new_achievements") && resp.getJSONObject("new_achievements").length() > 0){
                    updateAchievements(resp.getJSONObject("new_achievements"));
                }
                if(!resp.isNull("new_items") && resp.getJSONObject("new_items").length() > 0) {
                    updateItems(resp.getJSONObject("new_items"));
                }
                // Stored only after every section has merged, so the version never advances past
                // content that failed to load.
                version = String.valueOf(resp.getInt("version"));
                techTreeUpdated = true;
            } finally {
                lock.writeLock().unlock();
            }
        }
        else {
            // A response that is not newer clears the flag, so wasTechTreeUpdated reports on the
            // latest call only.
            techTreeUpdated = false;
        }
    }

    @Override
    public void save(File cacheDir) throws RemoteClient.FriendlyException {

        // Don't save tech tree in devo
        if("devo".equals(ATAApplication.sharedApplication.metaData.realm())) {
            return;
        }

        ObjectOutputStream oos = null;
        try {
            SharedPreferences techTreePrefs = ATAApplication.sharedApplication.getSharedPreferences(TECH_TREE_PREFS,
                    Context.MODE_PRIVATE);

            // The stored version is cleared before the new file is written, so a failed
            // write leaves no cached version behind.
            techTreePrefs.edit().clear().commit();

            // Same file name that removeCachedTechtreeFiles deletes; an existing file is
            // overwritten.
            oos = new ObjectOutputStream(new FileOutputStream(new File(cacheDir, "techtree-"
                            + Utility.getAppVersion())));

            oos.writeObject(this);

            // The version is recorded only after writeObject returns, so a preferences entry
            // implies a completely written file. commit blocks until the value is stored.
            techTreePrefs.edit().putString("version-" + Utility.getAppVersion(),
                    getVersion()).commit();

        } catch (FileNotFoundException e) {
            // Must be caught before IOException, which it extends, so that a file that cannot be
            // opened gets its own message.
            throw new RemoteClient.FriendlyException(ErrorMessage.TECH_TREE_NOT_FOUND.getMessage(), e);
        } catch (IOException e) {
            throw new RemoteClient.FriendlyException(ErrorMessage.TECH_TREE_CACHE_WRITE.getMessage(), e);
        } finally {
            if (oos != null) {
                try {
                    // Close failures are swallowed so they cannot replace an exception already
                    // being thrown from the try block.
                    oos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Copies the existing map, then overwrites entries by id. Ids absent from the response are
     * kept, and nothing is ever removed. Each JSON key must parse as an integer and each value
     * must be a JSON object, or the parse or cast throws before the field is replaced.
     */
    private void updateBetLevels(JSONObject resp) throws JSONException, ModelException{
        Map<Integer, BetLevel> levels = Maps.newHashMap();
        if(betLevels != null){
            levels.putAll(betLevels);
        }
        BetLevel level;
        Integer id;
        for(Iterator<String> keyIt = resp.keys();keyIt.hasNext();){
            String key = keyIt.next();
            id = Integer.valueOf(key);
            level = Model.create(BetLevel.class, (JSONObject)resp.get(key));
            // The id comes from the JSON key, not the object body, so the map key and the model's
            // id always match.
            level.id = id;
            levels.put(id, level);
        }
        betLevels = ImmutableMap.copyOf(levels);
    }

    /**
     * Same merge pattern as updateBetLevels, and it also invalidates cached machine assets when a
     * known machine's asset version changes.
     */
    private void updateSlots(JSONObject resp) throws JSONException, ModelException{
        Map<Integer, SlotRuleSet> slots = Maps.newHashMap();
        if(slotRuleSets != null){
            slots.putAll(slotRuleSets);
        }
        SlotRuleSet slot;
        Integer id;
        for(Iterator<String> keyIt = resp.keys();keyIt.hasNext();){
            String key = keyIt.next();
            id = Integer.valueOf(key);
            slot = Model.create(SlotRuleSet.class, (JSONObject)resp.get(key));
            slot.id = id;
            slots.put(slot.getId(), slot);
            // A changed asset version makes the machine's cached assets stale
            if(slotRuleSets.containsKey(slot.getId()) && slot.assetVersion != slotRuleSets.get(slot.getId()).assetVersion){
                CasinoApplication.sharedApplication.assetManager.invalidateMachineCachedAssets(slot.getId());
            }
        }
        slotRuleSets = ImmutableMap.copyOf(slots);
    }

    /**
     * Pay tables are keyed by their own id; each one's link to a machine lives in slotMachineId,
     * which getSlotPayTableForMachine filters on.
     */
    private void updateSlotPayTables(JSONObject resp) throws JSONException, ModelException{
        int id;
        Map<Integer, Payout> payoutTable = Maps.newHashMap();
        if(slotPayTables!=null){
            payoutTable.putAll(slotPayTables);
        }
        Payout payout;
        for(Iterator<String> keyIt = resp.keys();keyIt.hasNext();){
            String key = keyIt.next();
            id = Integer.valueOf(key);
            payout = Model.create(Payout.class, (JSONObject)resp.get(key));
            payout.id = id;
            payoutTable.put(id, payout);
        }
        slotPayTables = ImmutableMap.copyOf(payoutTable);
    }

    /**
     * Same copy-then-overwrite merge as the other update methods, applied to poker rule sets.
     */
    private void updatePoker(JSONObject resp) throws JSONException, ModelException{
        Map<Integer, PokerRuleSet> psets = Maps.newHashMap();
        if(pokerRuleSets != null){
            psets.putAll(pokerRuleSets);
        }

        PokerRuleSet poker;
        Integer id;
        for(Iterator<String> keyIt = resp.keys(); keyIt.hasNext();){
            String key = keyIt.next();
            id = Integer.valueOf(key);
            poker = Model.create(PokerRuleSet.class, (JSONObject)resp.get(key));
            poker.id = id;
            psets.put(id, poker);
        }
        pokerRuleSets = ImmutableMap.copyOf(psets);
    }

    /**
     * Same copy-then-overwrite merge, applied to blackjack rule sets.
     */
    private void updateBlackjack(JSONObject resp) throws JSONException, ModelException{
        Map<Integer, BlackjackRuleSet> bjacksets = Maps.newHashMap();
        if(blackjackRuleSets != null){
            bjacksets.putAll(blackjackRuleSets);
        }
        Integer id;
        BlackjackRuleSet bjack;
        for(Iterator<String> keyIt = resp.keys(); keyIt.hasNext();){
            String key = keyIt.next();
            id = Integer.valueOf(key);
            bjack = Model.create(BlackjackRuleSet.class, (JSONObject)resp.get(key));
            bjack.id = id;
            bjacksets.put(bjack.getId(), bjack);
        }
        blackjackRuleSets = ImmutableMap.copyOf(bjacksets);
    }

    /**
     * Merges every set into achievementSets and rebuilds rewardAchievements from the old reward
     * order. A set updated to a non-reward type is dropped from it, and reward sets in this
     * response are added in sortRank order. Example: old rewards [5, 7]; the response has 5 as
     * non-reward, 9 with rank 0 and 7 with rank 1. Removing 5 leaves [7]; the sorted list is [9,
     * 7]; putting 9 appends it, and putting 7 replaces it in place, giving [7, 9].
     */
    private void updateAchievements(JSONObject resp) throws JSONException, ModelException {
        Map<Integer, AchievementSet> as = Maps.newHashMap();
        List<AchievementSet> rAs = Lists.newArrayList();
        // A linked map, so the iteration order built here carries into the ImmutableMap copy.
        Map<Integer,AchievementSet> ras = Maps.newLinkedHashMap();
        if(achievementSets != null){
            as.putAll(achievementSets);
        }
        if(rewardAchievements != null){
            ras.putAll(rewardAchievements);
        }
        Integer id;
        AchievementSet achSet;
        for(Iterator<String> keyIt = resp.keys(); keyIt.hasNext();){
            String key = keyIt.next();
            id = Integer.valueOf(key);
            achSet = Model.create(AchievementSet.class, (JSONObject)resp.get(key));
            achSet.id = id;
            as.put(id, achSet);
            if(achSet.type == AchievementSet.ACHIEVEMENT_TYPE_REWARD){
                rAs.add(achSet);
            } else {
                ras.remove(id);
            }
        }
        Collections.sort(rAs, new Comparator<AchievementSet>() {
            @Override
            public int compare(AchievementSet lhs, AchievementSet rhs) {
                // Ascending sortRank, so lower ranks are inserted first.
                return Integer.valueOf(lhs.sortRank).compareTo(Integer.valueOf(rhs.sortRank));
            }
        });

        for(AchievementSet achievementSet : rAs){
            ras.put(achievementSet.id, achievementSet);
        }
        achievementSets = ImmutableMap.copyOf(as);
        rewardAchievements = ImmutableMap.copyOf(ras);
    }

    /**
     * Merges items by id, then recomputes popularItems from the full merged set, not just the new
     * items. Inactive items stay in items but never appear in popularItems.
     */
    private void updateItems(JSONObject resp) throws JSONException, ModelException {
        Map<Integer, Item> allItems = Maps.newHashMap();
        List<Item> itemsPopular = Lists.newArrayList();
        Map<Integer, ArrayList<Item>> itemsByType = Maps.newHashMap();
        if(items != null){
            allItems.putAll(items);
        }
        Item item;
        Integer id;
        for(Iterator<String> keyIt = resp.keys(); keyIt.hasNext();){
            String key = keyIt.next();
            id = Integer.valueOf(key);
            item = Model.create(Item.class, (JSONObject)resp.get(key));
            item.id = id;
            allItems.put(id, item);
        }
        // Iterates every merged item, so an existing item that becomes inactive or loses its
        // popular flag drops out of the popular list.
        for(Integer intItr : allItems.keySet()){
            item = allItems.get(intItr);
            if(itemsByType.get(item.type)==null) {
                itemsByType.put(item.type, new ArrayList<Item>());
            }
            if(item.isActive()) {
                itemsByType.get(item.type).add(item);
                if(item.popular){
                    itemsPopular.add(item);
                }
            }
        }

        // Ascending popularityIndex; Collections.sort is stable, so ties keep the HashMap
        // iteration order they were added in.
        Collections.sort(itemsPopular, new Comparator<Item>() {
            @Override
            public int compare(Item lhs, Item rhs) {
                Integer lhs_i = Integer.valueOf(lhs.popularityIndex);
                Integer rhs_i = Integer.valueOf(rhs.popularityIndex);
                return lhs_i.compareTo(rhs_i);
            }
        });

        items = ImmutableMap.copyOf(allItems);
        popularItems = ImmutableList.copyOf(itemsPopular);
    }

    /**
     * Returns a new list each call, so callers can modify it without touching the map; the
     * rule-set objects themselves are shared. The order follows the map's iteration.
     */
    public ArrayList<PokerRuleSet> getPokerRuleSets(){
        lock.readLock().lock();
        try{
            if(pokerRuleSets == null){
                return null;
            }
            ArrayList<PokerRuleSet> ps = new ArrayList<PokerRuleSet>();
            ps.addAll(pokerRuleSets.values());
            return ps;
        }
        finally{
            lock.readLock().unlock();
        }
    }

    /**
     * Returns null for an unknown id as well as for a null map.
     */
    public PokerRuleSet getPokerRuleSet(int id){
        lock.readLock().lock();
        try{
            return pokerRuleSets!=null ? pokerRuleSets.get(id) : null;
        }
        finally{
            lock.readLock().unlock();
        }
    }

    public ArrayList<BlackjackRuleSet> getBlackjackRuleSets(){
        lock.readLock().lock();
        try{
            if(blackjackRuleSets == null){
                return null;
            }
            ArrayList<BlackjackRuleSet> bs = new ArrayList<BlackjackRuleSet>();
            bs.addAll(blackjackRuleSets.values());
            return bs;
        }
        finally{
            lock.readLock().unlock();
        }
    }

    public BlackjackRuleSet getBlackjackRuleSet(int id){
        lock.readLock().lock();
        try{
            return blackjackRuleSets!=null ? blackjackRuleSets.get(id) : null;
        }
        finally{
            lock.readLock().unlock();
        }
    }

    public ArrayList<SlotRuleSet> getSlotRuleSets(){
        lock.readLock().lock();
        try{
            if(slotRuleSets == null){
                return null;
            }
            ArrayList<SlotRuleSet> sls = new ArrayList<SlotRuleSet>();
            sls.addAll(slotRuleSets.values());
            return sls;
        }
        finally{
            lock.readLock().unlock();
        }
    }

    public SlotRuleSet getSlotRuleSet(int id){
        lock.readLock().lock();
        try{
            return slotRuleSets!=null ? slotRuleSets.get(id) : null;
        }
        finally{
            lock.readLock().unlock();
        }
    }

    public ArrayList<Payout> getSlotPayTables(){
        lock.readLock().lock();
        try{
            if(slotPayTables == null){
                return null;
            }
            ArrayList<Payout> slps = new ArrayList<Payout>();
            slps.addAll(slotPayTables.values());
            return slps;
        }
        finally{
            lock.readLock().unlock();
        }
    }

    /**
     * Linear scan over every pay table; returns an empty list, not null, when the machine has
     * none.
     */
    public ArrayList<Payout> getSlotPayTableForMachine(int machineId){
        lock.readLock().lock();
        try{
            if(slotPayTables == null){
                return null;
            }
            ArrayList<Payout> payouts = new ArrayList<Payout>();
            for(Map.Entry<Integer, Payout> entry : slotPayTables.entrySet()){
                Integer id = entry.getKey();
                Payout payout = entry.getValue();
                if(payout.slotMachineId == machineId){
                    payouts.add(payout);
                }
            }
            return payouts;
        }
        finally{
            lock.readLock().unlock();
        }
    }

    public Payout getSlotPayTable(int id){
        lock.readLock().lock();
        try{
            return slotPayTables!=null ? slotPayTables.get(id) : null;
        }
        finally{
            lock.readLock().unlock();
        }
    }

    public ArrayList<BetLevel> getBetLevels(){
        lock.readLock().lock();
        try{
            if(betLevels == null){
                return null;
            }
            ArrayList<BetLevel> l = new ArrayList<BetLevel>();
            l.addAll(betLevels.values());
            return l;
        }
        finally{
            lock.readLock().unlock();
        }
    }

    /**
     * Looks up by bet level id, the JSON key used in updateBetLevels.
     */
    public BetLevel getBetLevel(int level){
        lock.readLock().lock();
        try{
            return betLevels!=null ? betLevels.get(level) : null;
        }
        finally{
            lock.readLock().unlock();
        }
    }

    public AchievementSet getAchievementSet(int id) {
        lock.readLock().lock();
        try {
            return achievementSets!=null ? achievementSets.get(id) : null;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Lists only active reward sets, each paired with the current user's record for that set id,
     * then sorts by RewardAchievement's natural ordering. Unlike the other getters it does not
     * null-check its map.
     */
    public List<RewardAchievement> getRewardAchievements() {
        lock.readLock().lock();
        try {
            ArrayList<RewardAchievement> rewards = new ArrayList<RewardAchievement>();
            for(AchievementSet set : rewardAchievements.values()) {
                if(set.active) {
                    UserAchievement userAchievement = CasinoApplication.sharedApplication.currentUser.getUserAchievement(set.id);
                    rewards.add(new RewardAchievement(set, userAchievement));
                }
            }
            Collections.sort(rewards);
            return rewards;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Builds entries from the given user records instead of the current user. A record is kept
     * only if its id names a reward set that is active and its level is above zero, so level-0 and
     * non-reward records are skipped.
     */
    public List<RewardAchievement> makeRewardAchievements(List<UserAchievement> userAchievements) {
        lock.readLock().lock();
        try {
            ArrayList<RewardAchievement> rewards = new ArrayList<RewardAchievement>();
            for(UserAchievement ua : userAchievements) {
                AchievementSet set = rewardAchievements.get(ua.id);
                if(set != null && set.active && ua.level > 0) {
                    rewards.add(new RewardAchievement(set, ua));
                }
            }
            Collections.sort(rewards);
            return rewards;
        } finally {
            lock.readLock().unlock();
        }
    }

    public Item getItem(int id){
        lock.readLock().lock();
        try{
            return items!=null ? items.get(id) : null;
        }
        finally{
            lock.readLock().unlock();
        }
    }

    public ArrayList<Item> getItems(){
        lock.readLock().lock();
        try{
            if(items == null){
                return null;
            }
            ArrayList<Item> allitems = new ArrayList<Item>();
            allitems.addAll(items.values());
            return allitems;
        }
        finally{
            lock.readLock().unlock();
        }
    }

    /**
     * Filters with isActive at call time over all items, whereas popularItems reflects activity as
     * of the last updateItems.
     */
    public ArrayList<Item> getActiveItems(){
        lock.readLock().lock();
        try{
            if(items == null){
                return null;
            }
            ArrayList<Item> activeitems = new ArrayList<Item>();
            for(Item item : items.values()){
                if(item.isActive()){
                    activeitems.add(item);
                }
            }
            return activeitems;
        }
        finally{
            lock.readLock().unlock();
        }
    }

    /**
     * Copies the list so callers can reorder or modify it without affecting the shared immutable
     * list.
     */
    public ArrayList<Item> getPopularItems(){
        lock.readLock().lock();
        try{
            if(popularItems == null){
                return null;
            }
            ArrayList<Item> l = new ArrayList<Item>();
            l.addAll(popularItems);
            return l;
        }
        finally{
            lock.readLock().unlock();
        }
    }

}
