/*
 * Makes the two sponsor-video reward claims to the game server: one turned into a
 * VideoRewardPacket, the other handing the raw JSON reply to its callback.
 */
package ata.crayfish.casino.managers;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.crayfish.casino.models.sponsorpay.VideoRewardPacket;

import org.json.JSONObject;

public class VideoAdManager extends BaseRemoteManager
{
  public VideoAdManager(Client client)
  {
    super(client);
  }
  
  public void claimVideoReward(final RemoteClient.Callback<VideoRewardPacket> callback)
  {
    // Neither claim sends any parameters; the server alone decides the reward.
    client.performRemoteCall("game/sponsorpay/claim_video_reward", new ModelCallback(callback, VideoRewardPacket.class));
  }
  
  public void claimSpeedUp(final RemoteClient.Callback<JSONObject> callback)
  {
    client.performRemoteCall("game/sponsorpay/claim_speed_up", callback);
  }
}
