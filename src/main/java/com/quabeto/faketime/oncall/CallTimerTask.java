/*
 * Counts elapsed seconds on the timer thread and posts each new formatted value to the clock
 * view's UI thread.
 */
package com.quabeto.faketime.oncall;

import android.widget.TextView;

import java.util.TimerTask;

import net.brivabex.util.TimeFormatUtil;

public class CallTimerTask extends TimerTask {

	TextView clockView;
	int seconds;

	CallTimerTask(TextView clockView) {
		this.clockView = clockView;
		this.seconds = 0;
	}

	@Override
	public void run() {
		clockView.post(new Runnable() {
			@Override
			public void run() {
				// The counter is incremented inside the posted Runnable, so only the UI thread
				// changes it.
				clockView.setText(TimeFormatUtil.formatSeconds(++seconds));
			}
		});
	}

}
