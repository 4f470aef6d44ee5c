/*
 * Describes a group's bonus window: who started it, its start and end times in server-time units,
 * and its multiplier. Activity and remaining time are measured against the shared application's
 * current server time.
 */
package ata.crayfish.casino.models;

import ata.core.meta.Model;
import ata.crayfish.casino.CasinoApplication;

public class HappyPeriod extends Model {
	public static int defaultMultiplier;
	
	public int groupId;
	public int starterUserId;
	public int startTime;
	public int endTime;
	public int multiplier;
	
	/**
	 * The window is half-open. With startTime 100 and endTime 200, it is active at 100 and at 199
	 * but not at 200.
	 */
	public boolean isActive() {
		int currentTime = CasinoApplication.sharedApplication.getCurrentServerTime();
		
		return (currentTime < endTime && startTime <= currentTime);
	}
	
	@Override
	public boolean equals(Object other) {
		if(other == null)
			return false;
		
		if(other == this)
			return true;

		if(!(other instanceof HappyPeriod))
			return false;
		
		HappyPeriod that = (HappyPeriod)other;
		
		// All five fields must match.
		return (this.groupId == that.groupId &&
				this.startTime == that.startTime &&
				this.endTime == that.endTime &&
				this.multiplier == that.multiplier &&
				this.starterUserId == that.starterUserId);
	}
	
	@Override
	public int hashCode() {
		// Leaves out starterUserId, but objects that are equal still get the same hash. Int
		// overflow in the product simply wraps around.
		return ((groupId * 37) + startTime * endTime * multiplier);
	}
	
	/**
	 * Null-tolerant comparison in which two nulls are equal and a null never equals an instance.
	 */
	public static boolean equals(HappyPeriod a, HappyPeriod b) {
		if(a == null)
			return (b == null);
		
		return a.equals(b);
	}
	
	/**
	 * Turns negative once the end time has passed. For example, with endTime 200 at time 230 it
	 * gives -30.
	 */
	public int remainingTime() {
		return this.endTime - CasinoApplication.sharedApplication.getCurrentServerTime();
	}
}
