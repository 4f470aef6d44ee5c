/*
 * Holds one tournament's end time in server time and its remaining time, which updateTournaments
 * recomputes from the end time on each refresh.
 */
package ata.crayfish.casino.adapters;

class Times
 {
	 private long endTime;
	 private long remainingTime;
	 
	 public Times(long endTime, long remainingTime)
	 {
		 this.endTime = endTime;
		 this.remainingTime = remainingTime;
	 }
	 
	 public long getEndTime()
	 {
		 return endTime;
	 }
	 
	 public long getRemainingTime()
	 {
		 return remainingTime;
	 }
	 
	 public void setRemainingTime(long remainingTime)
	 {
		 this.remainingTime = remainingTime;
	 }
 }
