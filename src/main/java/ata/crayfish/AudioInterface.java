package ata.crayfish;

/**
 * The sound events a game screen can play, by event name.
 */
public interface AudioInterface {
	void startEventInstance(String event);

	void startEventOneShot(String event);

	void setParameter(String event, String parameter, int value);

	void triggerCue(String event, int index);

	void stopEventInstance(String event);

	boolean isVibrationEnabled();
}
