package ata.crayfish.casino.models;

import android.os.CountDownTimer;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.crayfish.casino.CasinoApplication;

import java.util.HashSet;
import java.util.Set;

public class Sale extends Model {
	public long startDate;
	public long endDate;
	public String description;
	public int percentIncrease;
	@JsonModel.Optional
	public double happyPeriodModifier = 1.0f;
	
	/**
	 * Created lazily, so it is null until the first listener is added; the timer callbacks check
	 * for that. As a HashSet it ignores duplicate listeners.
	 */
	private Set<SaleListener> listeners;
	
	public static interface SaleListener {
		/** Called every second while the sale is running **/
		public void onSaleTick(long remainingSeconds);
		/** Called once when the sale ends **/
		public void onSaleEnded();
		/** Called when the sale starts, or when the listener is added while the sale is running **/
		public void onSaleStarted();
	}
	
	public Sale() { }

	/**
	 * Dates are server-time seconds. Before the start, this waits, fires onSaleStarted, then calls
	 * run again to start the ticker. After the end it does nothing. Returns this for chaining.
	 */
	public Sale run() {
		long now = CasinoApplication.sharedApplication.getCurrentServerTime();
		
		if(now >= startDate && now < endDate) {
			// Seconds are converted to milliseconds with one tick per second. For example, 90 s
			// left gives a 90000 ms timer.
			CountDownTimer ticker = new CountDownTimer((endDate - now) * 1000, 1000) {
				
				@Override
				public void onTick(long millisUntilFinished) {
					if(listeners != null)
						for(SaleListener l : new HashSet<SaleListener>(listeners))
							l.onSaleTick(endDate - CasinoApplication.sharedApplication.getCurrentServerTime());
				}
				
				@Override
				public void onFinish() {
					if(listeners != null)
						for(SaleListener l : new HashSet<SaleListener>(listeners))
							l.onSaleEnded();
				}
			};

			ticker.start();
		}
		
		if(now < startDate) {
			CountDownTimer init = new CountDownTimer((startDate - now) * 1000, 1000) {
				
				@Override
				public void onTick(long millisUntilFinished) { }
				
				@Override
				public void onFinish() {
					if(listeners != null)
						for(SaleListener l : listeners)
							l.onSaleStarted();
					
					// With now at or past startDate, this call starts the running ticker.
					run();
				}
			};
			
			init.start();
		}

		
		return this;
	}
	
	/**
	 * Add a listener to the sale 
	 * @param sl a listener that implements SaleListener functions
	 */
	public void addSaleListener(SaleListener sl) {
		if(sl == null)
			return;
		
		if(this.listeners == null)
			this.listeners = new HashSet<SaleListener>();
		
		long now = CasinoApplication.sharedApplication.getCurrentServerTime();
		
		//this listener was not here before and we are in a sale
		if(now >= startDate && now < endDate && !listeners.contains(sl))
			sl.onSaleStarted();
		
		this.listeners.add(sl);
	}
	
	/**
	 * Remove a listener from the sale 
	 * @param sl a listener that should not be called anymore
	 */
	public void removeSaleListener(SaleListener sl) {
		if(sl == null || listeners == null)
			return;
		
		this.listeners.remove(sl);
	}
	
	public boolean isOnSale() {
		long now = CasinoApplication.sharedApplication.getCurrentServerTime();
		
		return (now >= startDate && now < endDate);
	}
}
