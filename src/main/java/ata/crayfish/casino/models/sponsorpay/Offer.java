package ata.crayfish.casino.models.sponsorpay;

import ata.core.meta.Model;

/**
 * An offer of the offer wall: what to do, how many chips it pays and when.
 */
public class Offer extends Model {
	public String title;
	public String requiredActions;
	public long payout;
	public Thumbnail thumbnail;
	public TimeToPayout timeToPayout;

	public static class Thumbnail extends Model {
		public String hires;
	}

	public static class TimeToPayout extends Model {
		public String readable;
	}
}
