/*
 * Wraps the FMOD Studio native audio engine for an Android app: it loads the native libraries,
 * initialises FMOD, and runs a background thread that calls the native update every 50 ms. Loaded
 * banks are tracked by file name in two maps, one for the load path and one for the guid, so that
 * banks can be reloaded from an override folder or from the bundled assets. Event calls turn a
 * name into an FMOD path through an alias table read from a raw JSON resource, then pass it to
 * native methods along with an identifier that selects one instance. Callbacks given when an
 * instance starts are stored under the upper-cased event guid and the identifier, and
 * onAudioCallback dispatches to them. Most public operations return without effect until init has
 * run.
 */
package ata.apekit.media;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.SparseArray;

import ata.core.meta.JSONObjects;
import ata.crayfish.casino.managers.AssetManager;

import com.google.common.collect.ImmutableMap;
import com.google.common.io.CharStreams;

import itembox.crayfish.x.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.fmod.FMOD;
import org.json.JSONObject;

public class MediaManager {

	public static final String TAG = MediaManager.class.getCanonicalName();

	/**
	 * The int value of each mode is what cStopEventInstance receives.
	 */
	public static enum StopMode {
		ALLOW_FADEOUT(0), IMMEDIATE(1);

		private final int value;
		private StopMode(int value) { this.value = value; }
	}

	public static enum CallbackType {
		  INVALID(-1)
		, STARTED(0)
		, STOPPED(1)
		, RESTARTED(5)
		;

		private final int value;
		private CallbackType(int value) { this.value = value; }

		/**
		 * Matches only 0, 1 and 5; any other code, for example 3, yields INVALID, which
		 * onAudioCallback ignores.
		 */
		public static CallbackType getByValue(int value) {
			if (value == STARTED.value) {
				return STARTED;
			} else if (value == STOPPED.value) {
				return STOPPED;
			} else if (value == RESTARTED.value) {
				return RESTARTED;
			} else {
				return INVALID;
			}
		}
	}

	/**
	 * Every hook is empty by default, so subclasses override only the notifications they need.
	 */
	public static abstract class Callback {
		public void onEventStarted(String eventGuid, String eventPath, int identifier) { }
		public void onEventStopped(String eventGuid, String eventPath, int identifier) { }
		public void onEventRestarted(String eventGuid, String eventPath, int identifier) { }
	}

	/**
	 * Immutable carrier for one native notification, consumed by onAudioCallback.
	 */
	public static class AudioCallbackEvent {
		public final CallbackType type;
		public final String eventGuid;
		public final String eventPath;
		public final int identifier;
		public AudioCallbackEvent(CallbackType type, String eventGuid, String eventPath, int identifier) {
			this.type = type;
			this.eventGuid = eventGuid;
			this.eventPath = eventPath;
			this.identifier = identifier;
		}
	}

	/**
	 * Identifiers let several instances of one event exist at once; each instance-level call names
	 * an instance by event path plus identifier.
	 */
	public static final int DEFAULT_EVENT_INSTANCE_IDENTIFIER = 0;

	private boolean isInitialized = false;

	/**
	 * Static, so the first context handed to init is kept for every later instance of this class.
	 */
	private static Context mContext = null;
	private static AssetManager assetManager;

	/**
	 * Keyed by bank file name; loadBank and unloadBank keep this map and loadedAudioBankGuids in
	 * step.
	 */
	private HashMap<String, String> loadedAudioBankPaths;
	private HashMap<String, String> loadedAudioBankGuids;

	/**
	 * Maps event names to FMOD event paths; getEventPath falls back to the name itself when no
	 * alias exists.
	 */
	private ImmutableMap<String, String> eventAliases;

	/**
	 * Both maps are keyed by the upper-cased event guid, so guids that differ only in case reach
	 * the same entry.
	 */
	private HashMap<String, SparseArray<Long>> eventInstances = new HashMap<String, SparseArray<Long>>();
	private HashMap<String, SparseArray<Callback>> eventCallbacks = new HashMap<String, SparseArray<Callback>>();

	private HandlerThread updateLoop = new HandlerThread("MediaManager");
	private Handler updateHandler = null;

	static {
		// Runs once at class load, before any native method can be called; a missing library fails
		// here with UnsatisfiedLinkError.
		System.loadLibrary("fmod");
		System.loadLibrary("fmodstudio");
		System.loadLibrary("audio");
	}

	public MediaManager(Context context, AssetManager manager) {
		// The asset manager is static, so constructing a second instance replaces it for all of
		// them.
		assetManager = manager;
		InputStream is = null;
		try {
			loadedAudioBankPaths = new HashMap<String, String>();
			loadedAudioBankGuids = new HashMap<String, String>();

			is = context.getResources().openRawResource(R.raw.audio_lookup);
			JSONObject json = new JSONObject(CharStreams.toString(new InputStreamReader(is)));
			eventAliases = JSONObjects.buildImmutableMap(json, null, String.class, String.class);
		} catch (Exception e) {
			// errors while reading the alias lookup are ignored
		} finally {
			if (is != null) {
				try { is.close(); } catch (IOException e) { }
			}
		}
		// FMOD's Java side is initialised with the context before init calls the native cFMODInit.
		FMOD.init(context);
		init(context);
	}

	public void init(Context context) {
		// The guard makes repeated calls harmless; without it the HandlerThread would be started
		// twice, which throws.
		if (isInitialized) return;

		if (mContext == null) {
			mContext = context;
		}

		int optSampleRate = getOptimalSampleRate(context);
		int optBufferSize = getOptimalBufferSize(context);

		// A value of 0 from either helper means the device reported nothing usable, so the else
		// branch passes 0, 0.
		if (isLowLatencyFeatureAvailable() && optBufferSize > 0 && optSampleRate > 0) {
			cFMODInit(optSampleRate, optBufferSize);
		} else {
			cFMODInit(0, 0);
		}

		isInitialized = true;

		updateLoop.start();

		updateHandler = new Handler(updateLoop.getLooper());

		final int UPDATE_PERIOD_MS = 50;
		// The runnable reposts itself after each cUpdate, so the native update runs on the
		// "MediaManager" thread and not the caller's; it stops once isInitialized reads false.
		updateHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!isInitialized) return;

				cUpdate();
				updateHandler.postDelayed(this, UPDATE_PERIOD_MS);
			}
		});
	}

	private int getOptimalSampleRate(Context context) {
		int optimalSampleRate = 0;
		// Below API 17, or when the property is absent, the method returns 0; a non-numeric value
		// makes parseInt throw.
		if (Build.VERSION.SDK_INT >= 17) {
			String sampleRate = ((AudioManager)context.getSystemService(Context.AUDIO_SERVICE)).getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
			if (sampleRate != null) {
				optimalSampleRate = Integer.parseInt(sampleRate);
			}
		}
		return optimalSampleRate;
	}

	private int getOptimalBufferSize(Context context) {
		int optimalBufferSize = 0;
		// Same pattern as the sample rate: 0 when the frame count is unavailable.
		if (Build.VERSION.SDK_INT >= 17) {
			String framesPerBuffer = ((AudioManager)context.getSystemService(Context.AUDIO_SERVICE)).getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
			if (framesPerBuffer != null) {
				optimalBufferSize = Integer.parseInt(framesPerBuffer);
			}
		}
		return optimalBufferSize;
	}

	/** checks to see if the event is in aliases, if not returns the same event name back */
	private String getEventPath(String eventName) {
		String value = eventAliases.get(eventName);
		return value == null ? eventName : value;
	}

	public void loadInitialBanks() {
		String[] files = new String[] {
			"MasterBank.strings.bank",
			"MasterBank.bank",
			"Ambience.bank",
			"Bonus_Games.bank",
			"Interface.bank",
			"Sea.bank",
			"Shades.bank"
		};

		// The name is concatenated directly, so the folder string must end with a path separator.
		String base = assetManager.getMasterBankFolder();

		for(String bank : files) {
			File bankFile = new File(base + bank);
			// A bank file in the master bank folder takes precedence over the copy bundled under
			// the app's assets.
			if(bankFile.isFile()) {
				// isReload true makes loadBank unload and replace any bank already recorded under
				// the same file name.
				loadBank(base + bank, bank, true);
			}
			else {
				loadBank("file:///android_asset/audio/Desktop/" + bank, bank, true);
			}
		}
	}

	public void reloadAllBanks() {
		String base = assetManager.getMasterBankFolder();
		// Iterates over a copy because loadBank writes to loadedAudioBankPaths during the loop,
		// which would otherwise throw ConcurrentModificationException.
		HashMap<String, String> loadedAudioBankPathsCopy = new HashMap<String, String>(loadedAudioBankPaths);
		for(Map.Entry<String, String> entry : loadedAudioBankPathsCopy.entrySet()) {
			String bank = entry.getKey();
			String path = entry.getValue();
			File bankFile = new File(base + bank);
			if(bankFile.isFile()) {
				loadBank(base + bank, bank, true);
			} else {
				// With isReload false and the bank already recorded, loadBank returns early, so a
				// bank with no override file stays as it is.
				loadBank(path, bank, false);
			}
		}
	}

	public void loadBank(String bankPathName, String bankFileName, boolean isReload) {
		if (!isInitialized) return;

		// A duplicate file name is ignored unless isReload is set, in which case the old bank is
		// unloaded together with its sample data first.
		if (loadedAudioBankGuids.containsKey(bankFileName)) {
			if (isReload) {
				cUnloadBank(loadedAudioBankGuids.get(bankFileName), true);
			} else {
				return;
			}
		}

		// Sample data is not loaded with the bank; the returned guid is what later unloads use.
		String guid = cLoadBank(bankPathName, false);
		loadedAudioBankPaths.put(bankFileName, bankPathName);
		loadedAudioBankGuids.put(bankFileName, guid);
	}

	public void unloadBankByFileNameIfLoaded(String bankFileName) {
		String guid = loadedAudioBankGuids.get(bankFileName);
		if (guid != null) {
			// unloadBank hands its first argument to cUnloadBank as a guid, so the stored guid is
			// passed here rather than a path.
			unloadBank(guid, bankFileName, true);
		}
	}

	public void unloadBank(String bankPathName, String bankFileName, boolean unloadSampleData) {
		if (!isInitialized) return;

		cUnloadBank(bankPathName, unloadSampleData);
		// Both maps drop the file name, so a later loadBank with isReload false loads it fresh.
		loadedAudioBankPaths.remove(bankFileName);
		loadedAudioBankGuids.remove(bankFileName);
	}

	public void resumeMixer() {
		if (!isInitialized) return;

		cMixerResume();
	}

	public void suspendMixer() {
		if (!isInitialized) return;

		cMixerSuspend();
	}

	public void startEventOneShot(String eventName, float[] parameters) {
		if (!isInitialized) return;

		cStartEventOneShot(getEventPath(eventName), parameters);
	}

	public void startEventOneShot(String eventName) {
		// An empty parameter array starts the event with no parameter values.
		startEventOneShot(eventName, new float[0]);
	}

	public void startEventInstance(String eventName, int identifier, float[] parameters, Callback callback) {
		if (!isInitialized) return;

		String path = getEventPath(eventName);
		// The native side is told whether to report lifecycle events for this instance.
		cStartEventInstance(path, identifier, parameters, callback != null);

		if (callback != null) {
			// The guid resolved for the path is the key that later notifications carry; if the
			// lookup returns null, the callback is not stored and never fires.
			String guid = cLookupGuid(path);
			if (guid != null) {
				guid = guid.toUpperCase();
				SparseArray<Callback> identifierMap = eventCallbacks.get(guid);
				if (identifierMap == null) {
					identifierMap = new SparseArray<Callback>();
					eventCallbacks.put(guid, identifierMap);
				}
				// A second start with the same guid and identifier replaces the earlier callback.
				identifierMap.put(identifier, callback);
			}
		}
	}

	public void stopEventInstance(String eventName, int identifier, StopMode stopMode) {
		if (!isInitialized) return;

		String path = getEventPath(eventName);
		cStopEventInstance(path, identifier, stopMode.value);

		// Dropping the entry after the stop means no further notifications reach this callback for
		// that identifier.
		String guid = cLookupGuid(path);
		if (guid != null) {
			guid = guid.toUpperCase();
			SparseArray<Callback> identifierMap = eventCallbacks.get(guid);
			if (identifierMap != null) {
				identifierMap.remove(identifier);
			}
		}
	}

	public void playClick() {
		startEventOneShot("GeneralClick");
	}

	public void loadEventSampleData(String eventName) {
		if (!isInitialized) return;

		cLoadEventSampleData(getEventPath(eventName));
	}

	public void unloadEventSampleData(String eventName) {
		if (!isInitialized) return;

		cUnloadEventSampleData(getEventPath(eventName));
	}

	public void setEventInstanceParameter(String eventName, int identifier, int parameter, float value) {
		if (!isInitialized) return;

		// The int overload addresses the parameter by index and the String overload by name; both
		// act on the instance chosen by path and identifier.
		cSetEventInstanceParameterByIndex(getEventPath(eventName), identifier, parameter, value);
	}

	public void setEventInstanceParameter(String eventName, int identifier, String parameter, float value) {
		if (!isInitialized) return;

		cSetEventInstanceParameterByName(getEventPath(eventName), identifier, parameter, value);
	}

	public void triggerEventInstanceCue(String eventName, int identifier, int cue) {
		if (!isInitialized) return;

		cTriggerEventInstanceCueByIndex(getEventPath(eventName), identifier, cue);
	}

	public void triggerEventInstanceCue(String eventName, int identifier, String cue) {
		if (!isInitialized) return;

		cTriggerEventInstanceCueByName(getEventPath(eventName), identifier, cue);
	}

	/**
	 * Called with the native instance pointer so that later calls can find it by guid and
	 * identifier; a repeated pair overwrites the stored pointer.
	 */
	protected void storeEventInstancePointer(String guid, int identifier, long pointer) {
		guid = guid.toUpperCase();
		SparseArray<Long> identifierMap = eventInstances.get(guid);
		if (identifierMap == null) {
			identifierMap = new SparseArray<Long>();
			eventInstances.put(guid, identifierMap);
		}
		identifierMap.put(identifier, pointer);
	}

	protected long getEventInstancePointer(String guid, int identifier) {
		guid = guid.toUpperCase();
		long pointer = 0;
		SparseArray<Long> identifierMap = eventInstances.get(guid);
		if (identifierMap != null) {
			// Returns 0 when either the guid or the identifier is unknown, so 0 means that no
			// instance is recorded.
			pointer = identifierMap.get(identifier, 0L);
		}
		return pointer;
	}

	protected void removeEventInstance(String guid, int identifier) {
		guid = guid.toUpperCase();
		SparseArray<Long> identifierMap = eventInstances.get(guid);
		if (identifierMap != null) {
			identifierMap.remove(identifier);
		}
	}

	/**
	 * The type code is mapped through getByValue before anything is posted to the main looper.
	 */
	protected static void postCallback(final String guid, final String path, final int identifier, final int type) {
		CallbackType.getByValue(type);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	public void onAudioCallback(AudioCallbackEvent event) {
		// The guid is upper-cased before the lookup and also when passed to the callback, matching
		// how startEventInstance stored it.
		String guid = event.eventGuid.toUpperCase();
		String path = event.eventPath;
		int identifier = event.identifier;

		SparseArray<Callback> identifierMap = eventCallbacks.get(guid);
		if (identifierMap != null) {
			Callback callback = identifierMap.get(identifier);
			if (callback != null) {
				// INVALID reaches the default branch and is ignored.
				switch (event.type) {
					case STARTED: callback.onEventStarted(guid, path, identifier); break;
					case STOPPED: callback.onEventStopped(guid, path, identifier); break;
					case RESTARTED: callback.onEventRestarted(guid, path, identifier); break;
					default: break;
				}
			}
		}
	}

	/**
	 * VCA and bus names go to native code unchanged, without the alias lookup used for events.
	 */
	public void setVcaFaderLevel(String vcaName, float level) {
		if (!isInitialized) return;

		cSetVcaFaderLevel(vcaName, level);
	}

	public void setBusMute(String busName, boolean mute) {
		if (!isInitialized) return;

		cSetBusMute(busName, mute);
	}

	public void setBusFaderLevel(String busName, float level) {
		if (!isInitialized) return;

		cSetBusFaderLevel(busName, level);
	}

	public void setBusPaused(String busName, boolean pause) {
		if (!isInitialized) return;

		cSetBusPaused(busName, pause);
	}

	/** low latency initialisation is never used; FMOD always picks its own defaults */
	private boolean isLowLatencyFeatureAvailable() {
		return false;
	}

	/**
	 * Implemented in the libraries loaded by the static block; cLoadBank returns the guid that the
	 * bank maps store.
	 */
	private native void cFMODInit(int samplerate, int mixerbuffersize);
	private native void cFMODRelease();

	private native void cUpdate();

	private native String cLoadBank(String bankPathName, boolean loadSampleData);
	private native void cLoadBankSampleData(String guid);
	private native void cUnloadBank(String guid, boolean unloadSampleData);

	private native String cLookupGuid(String eventPath);
	private native void cStartEventInstance(String eventPath, int identifier, float[] parameters, boolean allowCallback);
	private native void cStartEventOneShot(String eventPath, float[] parameters);
	private native void cStopEventInstance(String eventPath, int identifier, int stopMode);

	private native void cLoadEventSampleData(String eventPath);
	private native void cUnloadEventSampleData(String eventPath);

	private native void cSetEventInstanceParameterByName(String eventPath, int identifier, String parameterName, float value);
	private native void cSetEventInstanceParameterByIndex(String eventPath, int identifier, int index, float value);

	private native void cTriggerEventInstanceCueByName(String eventPath, int identifier, String cueName);
	private native void cTriggerEventInstanceCueByIndex(String eventPath, int identifier, int index);

	private native void cSetVcaFaderLevel(String vcaPath, float faderLevel);
	private native void cSetBusMute(String busPath, boolean mute);
	private native void cSetBusFaderLevel(String busPath, float faderLevel);
	private native void cSetBusPaused(String busPath, boolean pause);

	private native void cMixerSuspend();
	private native void cMixerResume();
}
