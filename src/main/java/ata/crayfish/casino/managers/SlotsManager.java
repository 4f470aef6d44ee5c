/*
 * Sends slot-machine and bonus-game requests to the game server, each call packing its arguments
 * into a Bundle under fixed keys and passing the caller's callback, wrapped with the expected
 * result class, to the shared client. joinRoom is the entry point for opening a machine: it may
 * refuse, download assets behind a progress dialog, or go straight to doJoinRoom, which records
 * the machine, notifies join listeners, loads sound banks and then asks the server for the room.
 * Bonus-game verify and lost-bonus payout clear the saved bonus-restore preferences before their
 * request goes out. Jackpot and join listeners are kept here and notified on demand.
 */
package ata.crayfish.casino.managers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.crayfish.CrayfishApplication;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.dialogs.SlotUpgradingDialog;
import ata.crayfish.casino.interfaces.BonusGameResult;
import ata.crayfish.casino.listeners.SlotJoinListener;
import ata.crayfish.casino.models.PurchaseMachinePacket;
import ata.crayfish.casino.models.slots.BonusGameData;
import ata.crayfish.casino.models.slots.BonusGameVerifyResult;
import ata.crayfish.casino.models.slots.Jackpot;
import ata.crayfish.casino.models.slots.LostBonusGamePayout;
import ata.crayfish.casino.models.slots.SlotGameUpdate;
import ata.crayfish.casino.models.slots.SlotResult;
import ata.crayfish.casino.models.slots.SlotRoomView;
import ata.crayfish.casino.models.slots.SlotRuleSet;
import ata.crayfish.casino.utility.ViewUtils;
import ata.crayfish.casino.widgets.CrayfishMessageDialog;

import itembox.crayfish.x.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SlotsManager extends BaseRemoteManager
{
  /**
   * Application object whose assetManager and mediaManager supply the machine download state,
   * machine folders and sound-bank loading.
   */
  private CasinoApplication core;
  /**
   * Created lazily on the first add, so it stays null until then and the remove and signal methods
   * must check for null; being a list, a listener added twice is notified twice.
   */
  private ArrayList<JackpotListener> jackpotListeners;

  /**
   * A set, so adding the same listener again has no effect.
   */
  private HashSet<SlotJoinListener> joinListeners = new HashSet<SlotJoinListener>(); 

  public static interface JackpotListener
  {
    public abstract void onJackpotUpdated();
  }

  /**
   * onCancel reports that no join request was made or finished: the machine was refused or the
   * download dialog closed.
   */
  public static interface SlotsCallback extends RemoteClient.Callback<SlotRoomView>
  {
    public void onCancel();
  }
  
  public SlotsManager(Client client, CasinoApplication core)
  {
    super(client);
    this.core = core;
  }
  
  public void play(int slot_machine_id, long bet_amount, int num_lines, int slot_room_id, int last_action_id, int free_spin, int pandora_mode, final RemoteClient.Callback<SlotResult> callback)
  {
    Bundle b = new Bundle();
    b.putInt("slot_machine_id", slot_machine_id);
    b.putLong("bet_amount", bet_amount);
    b.putInt("num_lines", num_lines);
    b.putInt("slot_room_id", slot_room_id);
    b.putInt("last_action_id", last_action_id);
    b.putInt("free_spin", free_spin);
    // Zero means no mode, and then the key is left out of the request entirely.
    if(pandora_mode != 0)
    {
      b.putInt("pandora_mode", pandora_mode);
    }
    client.performRemoteCall("game/slots/play/", b, new ModelCallback(callback, SlotResult.class));
  }
  
  public void purchaseSlotMachine(int slot_machine_id, final RemoteClient.Callback<PurchaseMachinePacket> callback)
  {
    Bundle b = new Bundle();
    b.putInt("slot_machine_id", slot_machine_id);
    client.performRemoteCall("game/slots/purchase_slot_machine/", b, new ModelCallback(callback, PurchaseMachinePacket.class));
  }
  
  public void replayBonus(int bonus_game_id, int slot_room_id, int free_spin, final RemoteClient.Callback<BonusGameData> callback)
  {
    Bundle b = new Bundle();
    b.putInt("bonus_game_id", bonus_game_id);
    b.putInt("slot_room_id", slot_room_id);
    b.putInt("free_spin", free_spin);
    client.performRemoteCall("game/bonus_game/replay/", b, new ModelCallback(callback, BonusGameData.class));
  }

  public void joinRoom(final Activity activity, final SlotRuleSet slotMachine, final Integer slotRoomId, final View loadingIndicator, final SlotsCallback callback)
  {
    // Hides the loading indicator, if one was given, before handing either outcome to the caller,
    // so the indicator is cleared whether the join succeeds or fails.
    final RemoteClient.Callback<SlotRoomView> indicatorCallback = new RemoteClient.Callback<SlotRoomView>() {
      @Override
      public void onSuccess(SlotRoomView result) throws RemoteClient.FriendlyException
      {
        if(loadingIndicator != null)
          loadingIndicator.setVisibility(View.GONE);
        callback.onSuccess(result);
      }
      @Override
      public void onFailure(RemoteClient.Failure failure)
      {
        if(loadingIndicator != null)
          loadingIndicator.setVisibility(View.GONE);
        callback.onFailure(failure);
      }
    };
    
    
    // Machines that need a newer client version than this one cannot be opened
    if(slotMachine.getRequiredAndroidVersion() > 256)
    {
      if(loadingIndicator != null)
        loadingIndicator.setVisibility(View.GONE);
      
      new CrayfishMessageDialog(
                                 activity,
                                 true,
                                 ViewUtils.getUpdateAppListener(activity),
                                 "Update Needed!",
                                 "This machine will be available soon! Check the Play Store for an update!",
                                 "Okay",
                                 "View"
                               ).show();
      // The caller hears a cancel, not a failure, so it can tell a refusal from a server error.
      callback.onCancel();
    }
    else if(!core.assetManager.isMachineDownloaded(slotMachine))
    {
      final SlotUpgradingDialog dialog = new SlotUpgradingDialog(activity);
      // Every way the download dialog closes ends here, including the cancel calls in the listener
      // below, except the cancel after a successful download.
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
      {
        @Override
        public void onDismiss(DialogInterface dialog)
        {
          if(loadingIndicator != null)
            loadingIndicator.setVisibility(View.GONE);
          callback.onCancel();
        }
      });
      dialog.show();
      core.assetManager.downloadMachine(slotMachine, new AssetManager.AssetListener()
      {
        @Override
        public void onUpgradeProgress(final float progress)
        {
          // Progress is applied through runOnUiThread, so the dialog is only touched on the UI
          // thread whatever thread reports it.
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
              dialog.updateProgress(progress);
            }
          });
        }
        @Override
        public void onUpgradeSuccess()
        {
          // If the dialog is already gone, the user closed it and onCancel has been sent, so a
          // late success is ignored and no join happens.
          if(dialog.isShowing())
          {
            // The listener is removed before cancel because cancel dismisses the dialog, and the
            // dismiss listener would otherwise report onCancel even though the join is about to
            // proceed.
            dialog.setOnDismissListener(null);
            dialog.cancel();
            if(loadingIndicator != null)
            {
              // Shown again because the dismiss path is skipped here, and indicatorCallback hides
              // it once the server answers.
              loadingIndicator.setVisibility(View.VISIBLE);
            }
            doJoinRoom(activity, slotMachine.getId(), slotRoomId, indicatorCallback);
          }
        }
        @Override
        public void onUpgradeFailure()
        {
          if(dialog.isShowing())
          {
            // Cancelling keeps the dismiss listener, so the caller receives onCancel and the
            // indicator is hidden before the toast appears.
            dialog.cancel();
            Toast.makeText(activity, activity.getString(R.string.wall_post_failure), Toast.LENGTH_LONG).show();
          }
        }
      });
    }
    else
    {
      if(loadingIndicator != null)
        loadingIndicator.setVisibility(View.VISIBLE);
      doJoinRoom(activity, slotMachine.id, slotRoomId, indicatorCallback);
    }
  }
  
  /**
   * Runs its side effects before any server reply, so the saved machine and the join listeners
   * reflect the attempt even if the request later fails.
   */
  private void doJoinRoom(Activity activity, int slotMachineId, Integer slotRoomId, final RemoteClient.Callback<SlotRoomView> callback)
  {
    final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
    editor.putInt("last_machine", slotMachineId);
    // commit writes the value synchronously rather than in the background.
    editor.commit();
    
    for(SlotJoinListener listener : joinListeners)
    {
      listener.slotRoomJoined(slotMachineId);
    }
    
    // Every file in the machine folder whose name ends in "bank" is loaded through the media
    // manager; a missing folder or a plain file is skipped and no banks are loaded.
    File root = new File(core.assetManager.getMachineFolder(slotMachineId));
    if(root.isDirectory())
    {
      File[] files = root.listFiles();
      for(File file : files)
      {
        if(file.getName().endsWith("bank"))
        {
          core.mediaManager.loadBank(file.getAbsolutePath(), file.getName(), false);
        }
      }
    }
    Bundle b = new Bundle();
    b.putInt("slot_machine_id", slotMachineId);
    // A null room id leaves the key out, so the request names only the machine.
    if(slotRoomId != null)
      b.putInt("slot_room_id", slotRoomId);
    client.performRemoteCall("game/slots/join_room/", b, new ModelCallback(callback, SlotRoomView.class));
  }
  
  public void leaveRoom(int slot_room_id, final RemoteClient.Callback<JSONObject> callback)
  {
    Bundle b = new Bundle();
    b.putInt("slot_room_id", slot_room_id);
    // The reply goes to the caller as raw JSON, with no model conversion.
    client.performRemoteCall("game/slots/leave_room/", b, callback);
  }
  
  public void getUpdates(int slot_room_id, int last_action_id, final RemoteClient.Callback<SlotGameUpdate> callback)
  {
    Bundle b = new Bundle();
    b.putInt("slot_room_id", slot_room_id);
    b.putInt("last_action_id", last_action_id);
    client.performRemoteCall("game/slots/get_updates/", b, new ModelCallback(callback, SlotGameUpdate.class));
  }
  
  public void verifyBonusGame(BonusGameResult result, String originalJson, final RemoteClient.Callback<BonusGameVerifyResult> callback)
  {
    final Bundle b = new Bundle();
    b.putLong("win_amount", result.totalWinAmount);
    b.putInt("bonus_game_id", result.bonusGameId);
    // Bundle only stores an ArrayList of Integer, so choiceId is copied into one; the key keeps
    // its brackets as written.
    b.putIntegerArrayList("choice_id[]", new ArrayList<Integer>(result.choiceId));
    b.putString("bonus_game_config", originalJson);
    client.performRemoteCall("game/bonus_game/verify", b, new ModelCallback(callback, BonusGameVerifyResult.class));
  }

  /**
   * Unlike the shorter overload, also sends the room and free-spin count and clears the stored
   * bonus-game state.
   */
  public void verifyBonusGame(final BonusGameResult result, final String originalJson, final int slotRoomId, final int freeSpins, final RemoteClient.Callback<BonusGameVerifyResult> callback)
  {
    final Bundle b = new Bundle();
    b.putLong("win_amount", result.totalWinAmount);
    b.putInt("bonus_game_id", result.bonusGameId);
    b.putIntegerArrayList("choice_id[]", new ArrayList<Integer>(result.choiceId));
    b.putString("bonus_game_config", originalJson);
    b.putInt("slot_room_id", slotRoomId);
    b.putInt("free_spin", freeSpins);
    
    // The reset happens before the request and whatever its outcome: restore attempts go to 0 and
    // the bonus-available flag to false.
    final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(CrayfishApplication.sharedApplication).edit();
    editor.putInt("ata.crayfish.casino.fragments.SlotsFragment.bonus_game_restore_attempts", 0);
    editor.putBoolean("ata.crayfish.casino.fragments.SlotsFragment.bonus_game_available", false);
    editor.commit();
    // The inner callback only forwards success and failure to the caller unchanged.
    client.performRemoteCall("game/bonus_game/verify", b, new ModelCallback(new RemoteClient.Callback<BonusGameVerifyResult>() {
      @Override
      public void onSuccess(BonusGameVerifyResult result) throws RemoteClient.FriendlyException
      {
        callback.onSuccess(result);
      }
      @Override
      public void onFailure(RemoteClient.Failure failure)
      {
        callback.onFailure(failure);
      }
    }, BonusGameVerifyResult.class));
  }

  public void payoutLostBonus(final int bonusGameId, final RemoteClient.Callback<LostBonusGamePayout> callback)
  {
    final Bundle b = new Bundle();
    b.putInt("bonus_game_id", bonusGameId);

    // Clears the same two bonus-game preferences as the room-aware verifyBonusGame, also before
    // the request is sent.
    final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(CrayfishApplication.sharedApplication).edit();
    editor.putInt("ata.crayfish.casino.fragments.SlotsFragment.bonus_game_restore_attempts", 0);
    editor.putBoolean("ata.crayfish.casino.fragments.SlotsFragment.bonus_game_available", false);
    editor.commit();

    client.performRemoteCall("game/bonus_game/payout_lost_bonus", b, new ModelCallback(callback, LostBonusGamePayout.class));
  }
  
  public void getSlotDetails(final RemoteClient.Callback<Map<Integer,Jackpot>> callback)
  {
    // The reply is an object keyed by machine id; chain turns it into a map from that id, parsed
    // as an integer, to its Jackpot.
    client.performRemoteCall("game/slots/get_slot_machine_details", new ChainCallback<Map<Integer,Jackpot>>(callback) {
      @Override
      public Map<Integer, Jackpot> chain(JSONObject result) throws RemoteClient.FriendlyException, JSONException
      {
        Map<Integer,Jackpot> jackpots = new HashMap<Integer,Jackpot>();
        Iterator<String> keys = result.keys();
        while(keys.hasNext())
        {
          String key = keys.next();
          // An entry without a "jackpot" object, or one the model cannot build, is skipped, so the
          // map may hold fewer entries than the reply, or none. For example,
          // {"12":{"jackpot":{...}},"15":{}} yields only the entry for 12.
          try {
            Jackpot jackpot = Model.create(Jackpot.class, result.getJSONObject(key).getJSONObject("jackpot"));
            jackpots.put(Integer.parseInt(key), jackpot);
          } catch (JSONException e) {
          } catch (ModelException e) {
          }
        }
        return jackpots;
      }
    });
  }
  
  public void addJackpotListener(JackpotListener listener)
  {
    if(jackpotListeners == null)
    {
      jackpotListeners = new ArrayList<JackpotListener>();
    }
    jackpotListeners.add(listener);
  }
  
  public void removeJackpotListener(JackpotListener listener)
  {
    if(jackpotListeners != null)
    {
      jackpotListeners.remove(listener);
    }
  }
  
  /**
   * Listeners run in the order they were added, on the calling thread; with none registered this
   * does nothing.
   */
  public void signalJackpotChanged()
  {
    if(jackpotListeners != null)
    {
      for(JackpotListener listener : jackpotListeners)
      {
        listener.onJackpotUpdated();
      }
    }
  }

  public void addJoinListener(SlotJoinListener listener)
  {
    joinListeners.add(listener);
  }

  public void removeJoinListener(SlotJoinListener listener)
  {
    joinListeners.remove(listener);
  }
}
