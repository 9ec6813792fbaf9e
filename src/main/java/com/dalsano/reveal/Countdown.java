/*
 * Schedules the three timed events of a reveal from a DataModel's date strings: the countdown
 * start, the reveal start and the reveal end, each as a java.util.Timer task that hands off to a
 * Handler and then calls a RevealCallback. setData reads a stored clock offset, parses the dates,
 * picks which tasks apply and records each in timerTasks; stop cancels them, so each setData
 * replaces the previous schedule. While counting down, a CountDownTimer ticks each second and
 * timeCalculate splits the remaining seconds into a days text and an hh:mm:ss text. clear also
 * cancels the Timer, which then rejects new tasks, so setData must not follow it.
 */
package com.dalsano.reveal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import com.dalsano.plist.DataModel;
import com.dalsano.util.Util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class Countdown {
	private static final String TAG = "CountDownTimer";
	/**
	 * Created without a Looper argument, so it posts to the Looper of the thread that constructs
	 * this Countdown.
	 */
	private Handler handler = new Handler();
	/**
	 * Holds the tasks still pending; a posted task runs only while it is still listed here.
	 */
	private ArrayList<TimerTask> timerTasks = new ArrayList<TimerTask>();
	private SharedPreferences settings = null;
	public Context context = null;
	private RevealCallback _revealCallback;
	Date mCountdownBeginDate, mBeginDate, mEndDate;
	Timer timer = new Timer();
	private TextView daysCountdown,  timeCountdown;
	private CountDownTimer countDownTimer = null;
	public boolean setDataCalled = false;

	public Countdown(RevealCallback rc, TextView daysCountdown, TextView timeCountdown) {
		this._revealCallback = rc;
		this.daysCountdown = daysCountdown;
		this.timeCountdown = timeCountdown;

		if (context != null) {
			settings = context.getSharedPreferences("BOOM", Context.MODE_PRIVATE);
		}
	}

	public void clear() {
		stop();
		timer.cancel();
	}

	/** Stops the countdown and the pending tasks of the data set before. */
	private void stop() {
		if (countDownTimer != null) countDownTimer.cancel();
		Iterator<TimerTask> i = timerTasks.iterator();

		while(i.hasNext()) {
			TimerTask tt = i.next();
			tt.cancel();
		}
		timerTasks.clear();
	}

	public void setTextViews(TextView daysCountdown, TextView timeCountdown) {
		this.daysCountdown = daysCountdown;
		this.timeCountdown = timeCountdown;
	}

	public void setData(DataModel data) {

		setDataCalled = true;
		stop();

		long timeOffset = 0;
		// Preferences are loaded here on the first setData that finds context set, and kept for
		// later calls.
		if (settings == null && context != null) {
			settings = context.getSharedPreferences("BOOM", Context.MODE_PRIVATE);
		}

		if (settings != null)
			timeOffset = settings.getLong("timeoffset", 0);

		// The stored offset is subtracted from the device clock, e.g. an offset of 5000 makes
		// "now" five seconds earlier.
		Date mTodaysDate = new Date(Calendar.getInstance().getTimeInMillis() - timeOffset);

		// If any date string is missing or fails to parse, nothing is scheduled, yet setDataCalled
		// has already been set to true.
		if (data.getCountdownBeginDate() == null || data.getCountdownBeginDate().length() == 0 || data.getRevealBeginDate() == null || data.getRevealBeginDate().length() == 0 || data.getRevealEndDate() == null || data.getRevealEndDate().length() == 0) {
			return; /* bail out if we don't have data */
		}

		try {
			mCountdownBeginDate = Util.convertStringDateToDate(data.getCountdownBeginDate());
			mBeginDate = Util.convertStringDateToDate(data.getRevealBeginDate());
			mEndDate = Util.convertStringDateToDate(data.getRevealEndDate());

		} catch (ParseException e) { Log.d("date error", "bad date"); return; }

		boolean scheduleCountdown = true;
		boolean scheduleRevealStart = true;

		if ( (mBeginDate.equals(mTodaysDate)  || mBeginDate.before(mTodaysDate) ) ) {
			/* the reveal has already begun, so there is nothing to count down to */
			scheduleCountdown = false;
		}

		if ( (mEndDate.equals(mTodaysDate) || mEndDate.before(mTodaysDate))) {
			/* the reveal has already ended, so its start is skipped */
			scheduleRevealStart = false;
		}

		long lengthOfTime = 0, triggerWhen = 0;

		if (scheduleCountdown == true) {
			// With the countdown start already reached, the countdown runs at once for the
			// remaining time. Otherwise it waits until its start and runs for the full span. For
			// example, a start in 2 h and a reveal in 26 h give triggerWhen 2 h and lengthOfTime
			// 24 h.
			if (mCountdownBeginDate.before(mTodaysDate) || mCountdownBeginDate.equals(mTodaysDate)) {
				/* Countdown should be immediate */
				lengthOfTime = (mBeginDate.getTime() - mTodaysDate.getTime());
				triggerWhen = 0;
			} else if (mCountdownBeginDate.after(mTodaysDate)) {
				lengthOfTime = (mBeginDate.getTime() - mCountdownBeginDate.getTime());
				triggerWhen = (mCountdownBeginDate.getTime() - mTodaysDate.getTime());
			}

			final long finalLengthOfTime = lengthOfTime;

			TimerTask tTask = new TimerTask() {
				public void run() {
					final TimerTask task = this;
					// Timer runs tasks on its own thread, so the callback, the CountDownTimer and
					// the view updates are posted to the thread that created this Countdown. A task
					// stopped after it fired finds itself gone from timerTasks and starts nothing.
					handler.post(new Runnable() {
						public void run() {
							if (!timerTasks.contains(task)) return;
							_revealCallback.countdownStart();
							countDownTimer = new CountDownTimer(finalLengthOfTime, 1000) {
								
								@Override
								public void onFinish() {
									Log.i(TAG, "called onFinish()");
									// Only the countdown task is removed here, once the
									// CountDownTimer ends, so a stop during the countdown still
									// cancels it.
									timerTasks.remove(task);
								}

								@Override
								public void onTick(long millisUntilFinished) {
									// Milliseconds become fractional seconds; timeCalculate
									// truncates them to whole seconds.
									daysCountdown.setText(timeCalculate(millisUntilFinished/1000.00,true));
									timeCountdown.setText(timeCalculate(millisUntilFinished/1000.00,false));
								}
							}.start();
						}
					});
				}
			};
			timer.schedule(tTask, triggerWhen);
			timerTasks.add(tTask);
		}

		if (scheduleRevealStart == true) {
			triggerWhen = 0;
			// A reveal start that has passed fires immediately, unless the end has passed too,
			// which the check above already excluded.
			if (mBeginDate.before(mTodaysDate) || mBeginDate.equals(mTodaysDate)) {
				triggerWhen = 0;
			} else if (mBeginDate.after(mTodaysDate)) {
				triggerWhen = (mBeginDate.getTime() - mTodaysDate.getTime());
			}

			TimerTask tTask = new TimerTask() {
				public void run() {
					final TimerTask task = this;
					handler.post(new Runnable() {
						public void run() {
							if (!timerTasks.contains(task)) return;
							_revealCallback.revealStart();
							// Removed once done, so a later stop has nothing left to cancel for
							// it.
							timerTasks.remove(task);
						}
					});
				}
			};
			timer.schedule(tTask, triggerWhen);
			timerTasks.add(tTask);
		}

		// The end task is scheduled on every successful parse, firing at once when the end date
		// has passed.
		triggerWhen = 0;
		if (mEndDate.before(mTodaysDate) || mEndDate.equals(mTodaysDate)) {
			/* we're past the end date, so trigger the end immediately */
			triggerWhen = 0;
		} else if (mEndDate.after(mTodaysDate)) {
			triggerWhen = (mEndDate.getTime() - mTodaysDate.getTime());
		}

		TimerTask tTask = new TimerTask() {
			public void run() {
				final TimerTask task = this;
				handler.post(new Runnable() {
					public void run() {
						if (!timerTasks.contains(task)) return;
						_revealCallback.revealEnd();
						timerTasks.remove(task);
					}
				});
			}
		};
		timer.schedule(tTask, triggerWhen);
		timerTasks.add(tTask);
	}

	/**
	 * Splits ttime seconds into parts, e.g. 90061 gives days 1, hours 25-24=1, minutes
	 * 1501-1440-60=1, seconds 1, so days returns "01" and the rest returns "01:01:01". Below one
	 * day the days text is "00"; 100 days or more give three digits.
	 */
	public String timeCalculate(double ttime, boolean returnDays) {
		long days = 0, hours = 0, minutes = 0, seconds = 0;
		String daysT = "",
		restT = "";

		days = ((long) ttime) / 86400;
		hours = (((long) ttime) / 3600 - (24 * days));
		minutes = ((long) (ttime / 60) - (24 * 60 * days) - (60 * hours));
		seconds = ((long) ttime) % 60;

		if (days == 1) {
			daysT = String.format("%02d", days);
		}
		if (days > 1) {
			daysT = String.format("%02d", days);
		}

		restT = String.format("%02d:%02d:%02d", hours, minutes, seconds);

		if (!returnDays) {
			return restT;
		}

		if (daysT != null && daysT.length() > 0) {
			return daysT;
		} else if (returnDays) {
			return "00"; 
		}

		return restT;
	}
}
