/*
 * Polls for new game actions while at least one listener is registered. Adding the first listener
 * schedules this Runnable at once, and each call to onSuccess or onFailure notifies listeners and
 * schedules the next poll after pollRate milliseconds. Removing the last listener sets cancelled,
 * so the next response ends the cycle by clearing running instead of rescheduling. All of this
 * state is guarded by the instance lock.
 */
package ata.crayfish.casino.utility;

import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.crayfish.models.GameAction;
import ata.crayfish.models.GameUpdate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class GameUpdater<A extends GameAction, U extends GameUpdate<A>> implements RemoteClient.Callback<U>, Runnable {
    private static final String TAG = GameUpdater.class.getCanonicalName();

	public interface ActionListener<A>{
		public void actionsAvailable(List<A> actions);
		public void failure(RemoteClient.Failure failure);
	}
	
	public int lastActionId;
	private List<ActionListener> listeners;
	private int pollRate;
	private ScheduledExecutorService workers;
	private boolean cancelled;
	private boolean running;
	
	public GameUpdater(int pollRate, ScheduledExecutorService workers) {
		lastActionId = 0;
		listeners = new ArrayList<ActionListener>();
		this.pollRate = pollRate;
		this.workers = workers;
	}

	public void setPollRate(int pollRate){
		this.pollRate = pollRate;
	}
	
	public synchronized void processResult(U model){
		List<A> actions = new ArrayList<A>();
		for(A action : model.getActions()){
			// Only ids above the highest seen are kept: with lastActionId 4 and ids 3, 5, 6,
			// listeners get 5 and 6 and lastActionId becomes 6. Listeners are called even with an
			// empty list.
			if(lastActionId < action.id){
				lastActionId = action.id;
				DebugLog.d(TAG, "Received action: "+action.id);
				actions.add(action);
			}
		}
		for(ActionListener listener : listeners){
			listener.actionsAvailable(actions);
		}
	}

	@Override
	public synchronized void onSuccess(U result) throws RemoteClient.FriendlyException {
		processResult(result);

		if(cancelled)
			running = false;
		else
			workers.schedule(this, pollRate, TimeUnit.MILLISECONDS);
	}

	@Override
	public synchronized void onFailure(RemoteClient.Failure failure) {
		for(ActionListener listener : listeners){
			listener.failure(failure);
		}
		if(cancelled)
			running = false;
		else
			workers.schedule(this, pollRate, TimeUnit.MILLISECONDS);
	}

	public synchronized void addListener(ActionListener listener){
		// If a poll is still pending after the last listener left, running is still true, so
		// clearing cancelled lets that response keep the cycle going instead of starting a second
		// one.
		if(listeners.isEmpty()){
			cancelled = false;
			if(!running){
				running = true;
				workers.schedule(this, 0, TimeUnit.MILLISECONDS);
			}
		}
		listeners.add(listener);
	}
	
	public synchronized void removeListener(ActionListener listener){
		listeners.remove(listener);
		if(listeners.isEmpty()){
			cancelled = true;
		}
	}
}
