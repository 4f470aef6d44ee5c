/*
 * Holds a player's slot statistics, bank account, achievements, group info, happy period,
 * membership expiry and current activity, and tells registered listeners when these change.
 * updateFrom merges a newer copy field by field, delegating to updateBankAccount and
 * updateUserAchievements, then fires the data-change listeners. Each listener set is created
 * lazily on its first add, so every notify loop first checks for null. updateHappyPeriod only
 * accepts a period for the group already in groupInfo, so updateGroup must run before it.
 * updateMembership notifies at once and again on a Timer thread when the membership runs out.
 */
package ata.crayfish.models;

import ata.core.meta.JsonModel;
import ata.crayfish.CrayfishApplication;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.models.AchievementSet;
import ata.crayfish.casino.models.HappyPeriod;
import ata.crayfish.casino.models.UserGroupInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class LoginUser extends GameUser {
	public boolean bundleAvailable;
	public long slotWinningsDaily;
	public long slotWinningsBiggest;
	public int slotLevel;
	public int slotExperience;
	public int slotLevelStartExperience;
	public int slotLevelEndExperience;
	@JsonModel.Optional
	public BankAccount bankAccount;
	@JsonModel.Optional
	public long totalWinnings;
	@JsonModel.NotJson
	public GameActivity currentActivity;
	@JsonModel.Optional
	public boolean onboarding = false;
	/**
	 * Keyed by achievement id; null until the first updateUserAchievements or deserialization, and
	 * hasUserAchievement and getUserAchievement call get on it without a null check.
	 */
	public HashMap<Integer, UserAchievement> userAchievements;
	
	@JsonModel.Optional
	public int value;
	@JsonModel.Optional
	public String message;
	
	@JsonModel.Optional
	public UserGroupInfo groupInfo;
	
	@JsonModel.NotJson
	public HappyPeriod happyPeriod;
	
	public int membershipExpireTime; // Time in seconds, measured by the server
	/**
	 * Replaced on every updateMembership after the old one is cancelled, so at most one expiry
	 * notification is pending at a time.
	 */
	@JsonModel.NotJson
	private Timer membershipTimer;
    
    @JsonModel.NotJson
    private Set<OnDataChangeListener> listeners;
    
    /**
     * The listener receives the new activity, which is null when setActivity is called with null.
     */
    public static abstract class OnActivityChangeListener {
    	public abstract void onChange(GameActivity activity);
    }
    @JsonModel.NotJson
    private Set<OnActivityChangeListener> activityListeners;
    @JsonModel.NotJson
    private Set<MembershipUpdateListener> membershipUpdateListeners;
    @JsonModel.NotJson
    private Set<UserAchievementListener> userAchievementListeners;
    @JsonModel.NotJson
    private Set<GroupUpdateListener> groupUpdateListeners;
    
    public interface UserAchievementListener {
    	/**
    	 * previousUserAchievement is null when the id was not in the map before.
    	 */
    	void userAchievementUpdated(UserAchievement userAchievement, UserAchievement previousUserAchievement);
    }
    
    public interface OnDataChangeListener {
    	void onChange(LoginUser user);
    }
    
    public interface MembershipUpdateListener {
    	void onMembershipUpdate();
    }

	public interface GroupUpdateListener {
		void notifyUserGroupUpdated();
		void notifyUserHappyPeriodUpdated();
	}

    public LoginUser() {
    	currentActivity = null;
    }
    
    public boolean isPlaying() {
    	return currentActivity != null;
    }
    
    public void addOnDataChangeListener(OnDataChangeListener listener) {
    	if (listeners == null) {
    		listeners = new HashSet<OnDataChangeListener>();
    	}
    	listeners.add(listener);
    }
    
    public void removeOnDataChangeListener(OnDataChangeListener listener) {
    	if (listeners != null) {
    		listeners.remove(listener);
    	}
    }
    
    /**
     * newGroupInfo must not be null because its groupId is read first. Group id 0 also clears
     * happyPeriod here, but only notifyUserGroupUpdated fires, not notifyUserHappyPeriodUpdated.
     */
    public void updateGroup(UserGroupInfo newGroupInfo) {
    	if (newGroupInfo.groupId == 0) {
    		// Group id 0 means no group
    		happyPeriod = null;
    		newGroupInfo = null;
    	}
    	// Skips notifying only when there was no group and there still is none; re-sending the
    	// same group info still notifies.
    	if (groupInfo == null && newGroupInfo == null) {
    		return;
    	}
    	groupInfo = newGroupInfo;
    	if (groupUpdateListeners != null) {
			for (GroupUpdateListener er : groupUpdateListeners) {
				er.notifyUserGroupUpdated();
			}
    	}
    }
    
    public void updateHappyPeriod(HappyPeriod newHappyPeriod) {
    	// A null period always passes this check, so clearing works even without a group; a
    	// non-null one is dropped unless groupInfo has the same group id and role 1 or 3.
    	if (newHappyPeriod != null && !isNonPendingMemberOfGroup(newHappyPeriod.groupId)) {
    		return;
    	}

		// No change and no notification when HappyPeriod.equals reports the old and new periods as
		// equal.
		if (HappyPeriod.equals(happyPeriod, newHappyPeriod)) {
			return;
		}

		happyPeriod = newHappyPeriod;
		if (groupUpdateListeners != null) {
			for (GroupUpdateListener er : groupUpdateListeners) {
				er.notifyUserHappyPeriodUpdated();
			}
		}
    }
    
    public boolean isNonPendingMemberOfUserGroup() {
    	// Only roles 1 and 3 count; any other role value, such as 2, returns false even with a
    	// group set.
    	if (groupInfo != null && (groupInfo.role == 3 || groupInfo.role == 1)) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    public boolean isNonPendingMemberOfGroup(int groupId) {
    	if (groupInfo != null && groupInfo.groupId == groupId && (groupInfo.role == 3 || groupInfo.role == 1)) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    public boolean isHappyHourActive() {
    	if (!isNonPendingMemberOfUserGroup()) {
    		return false;
    	}
    	// Needs both qualifying group membership and a period whose isActive returns true.
    	return happyPeriod != null && happyPeriod.isActive();
    }
    
    public void updateFrom(LoginUser other) {
    	updateFrom(other, true);
    }
    
    /**
     * With sameUser true the ids must match, else IllegalArgumentException, and null or zero
     * values in other count as absent and keep this object's values; for example, other.slotLevel
     * 0 leaves a current level of 12. With sameUser false every such field is copied as is, nulls
     * and zeros too.
     */
    public void updateFrom(LoginUser other, boolean sameUser) {
    	if (sameUser && this.userId != other.userId) {
    		throw new IllegalArgumentException();
    	}
    	if (!sameUser) {
    		this.userId = other.userId;
    	}
    	// username, level, stack and isOnline are copied unconditionally, even when other holds
    	// null or zero.
    	this.username = other.username;
    	if (other.uniqueUsername != null || !sameUser) {
    		this.uniqueUsername = other.uniqueUsername;
    	}
    	this.level = other.level;
    	this.stack = other.stack;
    	this.isOnline = other.isOnline;
    	if (other.gift != null || !sameUser) {
        	this.gift = other.gift;
    	}
    	if (other.message != null || !sameUser) {
        	this.message = other.message;
    	}
    	if (other.value != 0 || !sameUser) {
    		this.value = other.value;
    	}
    	if (other.totalWinnings != 0 || !sameUser) {
    		this.totalWinnings = other.totalWinnings;
    	}
    	if (other.groupInfo != null || !sameUser) {
    		this.groupInfo = other.groupInfo;
    	}
    	// The account is merged into the existing instance, and a null account in other leaves the
    	// current one in place even when sameUser is false.
    	updateBankAccount(other.bankAccount); // bank account is always updated
    	// Merged by id, so achievements missing from other stay in the map.
    	updateUserAchievements(other.userAchievements != null ? other.userAchievements.values() : null);
		this.onboarding = other.onboarding;
		if (other.currentActivity != null || !sameUser) {
			this.currentActivity = other.currentActivity;
		}
		if (other.slotLevel != 0 || !sameUser) {
			this.slotLevel = other.slotLevel;
		}
		if (other.slotExperience != 0 || !sameUser) {
			this.slotExperience = other.slotExperience;
		}
		if (other.slotLevelEndExperience != 0 || !sameUser) {
			this.slotLevelEndExperience = other.slotLevelEndExperience;
		}
		if (other.slotLevelStartExperience != 0 || !sameUser) {
			this.slotLevelStartExperience = other.slotLevelStartExperience;
		}
		// The winnings only ever rise for the same user: current 500 and other 300 keeps 500.
		if (other.slotWinningsDaily > this.slotWinningsDaily || !sameUser) {
			this.slotWinningsDaily = other.slotWinningsDaily;
		}
		if (other.slotWinningsBiggest > this.slotWinningsBiggest || !sameUser) {
			this.slotWinningsBiggest = other.slotWinningsBiggest;
		}
		// Fires only after every field is written, so listeners see the merged state; activity
		// listeners are not told about a changed currentActivity here.
		if (listeners != null) {
			for (OnDataChangeListener listener : listeners) {
				listener.onChange(this);
			}
		}
    }
    
    /**
     * The first non-null account becomes the stored instance and later ones are merged into it
     * through BankAccount.updateFrom, so holders of that reference see the updates.
     */
    public void updateBankAccount(BankAccount bankAccount) {
    	if (bankAccount != null) {
	    	if (this.bankAccount == null) {
	    		this.bankAccount = bankAccount;
	    	} else {
	    		this.bankAccount.updateFrom(bankAccount);
	    	}
    	}
    }
    
    /**
     * Entries are added or replaced by id and never removed. When the map was still null the first
     * fill notifies nobody; after that every incoming entry fires the listeners with the old
     * value, or null if it is new.
     */
    public void updateUserAchievements(Collection<UserAchievement> newUserAchievementsCollection) {
    	boolean userAchievementsExists = true;
    	if (userAchievements == null) {
    		userAchievements = new HashMap<Integer, UserAchievement>();
    		userAchievementsExists = false;
    	}
    	if (newUserAchievementsCollection != null) {
    		for (UserAchievement ua : newUserAchievementsCollection) {
    			UserAchievement oldUserAchievement = userAchievements.get(ua.id);
        		userAchievements.put(ua.id, ua);
        		if (userAchievementListeners != null && userAchievementsExists) {
        			for (UserAchievementListener listener: userAchievementListeners) {
        				listener.userAchievementUpdated(ua, oldUserAchievement);
        			}
        		}
        	}
    	}
    }
    
    /**
     * Counts achievements, not levels: one whose set is an active reward type with level 3 and
     * collectedLevel 1 adds one, and ids with no achievement set are skipped.
     */
    public int getCollectableAchievementsCount() {
    	int count = 0;
    	if (userAchievements != null) {
    		for (UserAchievement ua : userAchievements.values()) {
    			AchievementSet as = CasinoApplication.sharedApplication.techTree.getAchievementSet(ua.id);
    			boolean collectable = as != null && as.type == AchievementSet.ACHIEVEMENT_TYPE_REWARD && as.active;
        		if (collectable && ua.level > ua.collectedLevel) {
        			count++;
        		}
        	}
    	}
    	return count;
    }
    
    public void addOnActivityChangeListener(OnActivityChangeListener listener) {
    	if (activityListeners == null) {
    		activityListeners = new HashSet<OnActivityChangeListener>();
    	}
    	activityListeners.add(listener);
    }
    
    public void removeOnActivityChangeListener(OnActivityChangeListener listener) {
    	if (activityListeners != null) {
    		activityListeners.remove(listener);
    	}
    }
    
    public boolean isMembershipActive() {
    	// Both sides are server time in seconds; an expiry equal to the current time already
    	// counts as inactive.
    	return membershipExpireTime > CrayfishApplication.sharedApplication.getCurrentServerTime();
    }

    public void addMembershipUpdateListener(MembershipUpdateListener listener) {
    	if (membershipUpdateListeners == null) {
    		membershipUpdateListeners = new HashSet<MembershipUpdateListener>();
    	}
    	membershipUpdateListeners.add(listener);
    }
    
    public void removeMembershipUpdateListener(MembershipUpdateListener listener) {
    	if (membershipUpdateListeners != null) {
    		membershipUpdateListeners.remove(listener);
    	}
    }
    
    public void addUserAchievementListener(UserAchievementListener listener) {
    	if (userAchievementListeners == null) {
    		userAchievementListeners = new HashSet<UserAchievementListener>();
    	}
    	userAchievementListeners.add(listener);
    }
    
    public void removeUserAchievementListener(UserAchievementListener listener) {
    	if (userAchievementListeners != null) {
    		userAchievementListeners.remove(listener);
    	}
    }

	public void addGroupUpdateListener(GroupUpdateListener er) {
		if (groupUpdateListeners == null) {
			groupUpdateListeners = new HashSet<GroupUpdateListener>();
		}
		groupUpdateListeners.add(er);
	}
	
	public void removeGroupUpdateListener(GroupUpdateListener er) {
		if (groupUpdateListeners != null) {
			groupUpdateListeners.remove(er);
		}
	}

    public void setActivity(GameActivity activity) {
    	// Listeners are notified on every call, even when the activity is unchanged.
    	currentActivity = activity;

		if (activityListeners != null) {
			for (OnActivityChangeListener listener : activityListeners) {
				listener.onChange(activity);
			}
		}
    }
    
    public boolean hasUserAchievement(int achievementId) {
    	return hasUserAchievement(achievementId, 1);
    }
    
    public boolean hasUserAchievement(int achievementId, int level) {
    	UserAchievement ua = userAchievements.get(achievementId);
    	// With the default level of 1 this needs a stored level of at least 1, so an entry at
    	// level 0 counts as not held.
    	return ua != null && ua.level >= level;
    }
    
    public UserAchievement getUserAchievement(int achievementId) {
    	return userAchievements.get(achievementId);
    }

	/**
	 * Above one day it shows whole days rounded to the nearest day, else hours, minutes and
	 * seconds: 129600 s gives (129600+43200)/86400 = 2 DAYS, 3725 s gives "1:02:05", and exactly
	 * 86400 s gives "24:00:00".
	 */
	public String membershipExpireTimeString() {
		int membershipRemainingTimeSeconds = membershipRemainingTimeSeconds();
		if (membershipRemainingTimeSeconds <= 0) {
			return "0:00:00";
		}

		if (membershipRemainingTimeSeconds > 86400) {
			// Round to the nearest whole day
			int days = (membershipRemainingTimeSeconds + 43200)/60/60/24;
			return String.format("%d DAY%s", days, days == 1 ? "" : "S");
		} else {
			return String.format("%d:%02d:%02d", membershipRemainingTimeSeconds / 60 / 60, membershipRemainingTimeSeconds / 60 % 60, membershipRemainingTimeSeconds % 60);
		}
	}

	public int membershipRemainingTimeSeconds() {
		// Clamped at 0, so a past expiry never gives a negative count.
		return Math.max(0, membershipExpireTime - CrayfishApplication.sharedApplication.getCurrentServerTime());
	}
	
	public void updateMembership(int membershipExpireTime) {
		this.membershipExpireTime = membershipExpireTime;
		if (membershipUpdateListeners != null) {
			for (MembershipUpdateListener listener : membershipUpdateListeners) {
				listener.onMembershipUpdate();
			}
		}
		// Cancelling first stops a timer set for an earlier expiry from firing a stale
		// notification after the expiry time changed.
		if (membershipTimer != null) {
			membershipTimer.cancel();
		}
		// Notify the listeners again once the membership expires
		if (membershipRemainingTimeSeconds() > 0) {
			// Each update starts a new Timer thread, and the delayed notification runs on that
			// thread, not the caller's, after the remaining seconds times 1000 ms.
			membershipTimer = new Timer();
			membershipTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (membershipUpdateListeners != null) {
						for (MembershipUpdateListener listener : membershipUpdateListeners) {
							listener.onMembershipUpdate();
						}
					}
				}
			}, membershipRemainingTimeSeconds() * 1000L);
		}
	}
}
