/*
 * Fires a listener a set number of times spread evenly over a duration: a Timer thread paces the
 * ticks and posts each one to the main thread, where the listener runs, the count advances and the
 * timer cancels itself.
 */
package com.lantavia.scanner;

import android.os.Handler;
import android.os.Looper;

import java.util.Timer;
import java.util.TimerTask;

public class RepeatingTimer extends Timer
{
	public interface TickListener
	{
		void onTick(int count);
	}

	private TickListener listener;
	private long durationMillis;
	private int totalSteps;

	private int count;

	private Handler handler = new Handler(Looper.getMainLooper());

	public int getCount()
	{
		return count;
	}

	public RepeatingTimer(int steps, long duration, TickListener listener)
	{
		this.totalSteps = steps;
		this.durationMillis = duration;
		this.listener = listener;
	}

	public void start()
	{
		count = 1;
		// With 5 steps over 1000 ms the period is 200 ms; zero steps throws ArithmeticException,
		// and a duration smaller than the step count gives a period of 0, which Timer.schedule
		// rejects.
		long period = durationMillis / totalSteps;
		schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if ( null != listener )
						{
							listener.onTick(count);
							count++;
							// Count starts at 1, so the listener sees 1 through totalSteps - 1
							// before the cancel; with 5 steps that is 1, 2, 3, 4.
							if ( count >= totalSteps )
								RepeatingTimer.this.cancel();
						}
						else
							RepeatingTimer.this.cancel();
					}
				});
			}
		}, 0, period);
	}
}
