package ata.crayfish.models;

import ata.core.meta.JsonModel;
import ata.crayfish.casino.models.UserGroupInfo;

import com.google.common.collect.ImmutableList;

/**
 * Another user's profile. relationship is 0 none, 1 request sent, 2 request received, 3 friends.
 */
public class Profile extends GameUser {
    public int slotLevel;
    public int numFriend;
    @JsonModel.Optional
    public BankAccount profileBankAccount;
    @JsonModel.Optional
    public String tier;
    @JsonModel.Optional
    public UserGroupInfo groupInfo;
    @JsonModel.Optional
    public String statusMessage;
    public boolean commentsBlocked;
    public int relationship;
    public int activityType;
    public int activitySubType;
    public int activityId;
    /**
     * Sent when the profile is another user's.
     */
    @JsonModel.Optional
    public ImmutableList<UserAchievement> otherUserAchievements;
}
