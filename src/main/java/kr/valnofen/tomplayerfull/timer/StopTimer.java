/*
 * Counts down a sleep timer once per second and stops music when it runs out. timerStart loads the
 * static REMAIN_* fields and schedules a task that decrements them with borrow. Each tick
 * broadcasts TIMER_ACTION_UPDATE and refreshes an ongoing notification; when the hours drop below
 * zero, the task broadcasts TIMER_ACTION_MUSICSTOP and calls timerEnd. The remaining time lives in
 * public static fields written from the Timer's background thread, and getInstance returns the
 * most recently constructed object.
 */
package kr.valnofen.tomplayerfull.timer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Timer;
import java.util.TimerTask;

import kr.valnofen.tomplayerfull.R;
import kr.valnofen.tomplayerfull.SettingActivity;

public class StopTimer {
	public static final String TIMER_ACTION_MUSICSTOP = "StopTimer.action.MUSICSTOP";
	public static final String TIMER_ACTION_UPDATE = "StopTimer.action.UPDATE";
	private static StopTimer mInstance = null;
	
	public static int REMAIN_HOUR = 0;
	public static int REMAIN_MINUTE = 0;
	public static int REMAIN_SECOND = 0;
	
	private boolean isSettingTimer = false;
	private Context mContext = null;
	private Timer mTimer;
	private TimerTask mSecondTask;

	/**
	 * Each construction replaces the object that getInstance returns.
	 */
	public StopTimer(Context context) {
		mContext = context;
		mInstance = this;
	}
	
	public static StopTimer getInstance() {
		return mInstance;
	}
	
	/**
	 * Any running countdown is cancelled first, so only one timer is active. The first tick runs
	 * at once (delay 0), so the time shown starts one second below the input. For example,
	 * timerStart(0, 0, 2) shows 00:00:01 at 0 ms and 00:00:00 at 1000 ms; at 2000 ms the seconds
	 * and minutes wrap to 59 and the hours reach -1, which sends the stop broadcast. timerStart(0,
	 * 0, 0) stops on its first tick.
	 */
	public void timerStart(int h, int m, int s) {
		REMAIN_HOUR = h;
		REMAIN_MINUTE = m;
		REMAIN_SECOND = s;
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
		mTimer = new Timer();
		mSecondTask = new TimerTask() {
			@Override
			public void run() {
				REMAIN_SECOND--;
				if (REMAIN_SECOND == -1) {
					REMAIN_SECOND = 59;
					REMAIN_MINUTE--;
				}
				if (REMAIN_MINUTE == -1) {
					REMAIN_MINUTE = 59;
					REMAIN_HOUR--;
				}
				// Hours go negative only after seconds and minutes have both borrowed, that is,
				// after the full time has elapsed.
				if (REMAIN_HOUR == -1) {
					
					// 음악재생 중지 송신
					if (mContext != null) {
						mContext.sendBroadcast(new Intent(TIMER_ACTION_MUSICSTOP));
					}
					
					timerEnd();
				} else {
					if (mContext != null) {
						mContext.sendBroadcast(new Intent(TIMER_ACTION_UPDATE));
						
						// 노티바 시간설정
						NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
						
						// Zero-padded; 1 h 5 m 9 s shows "01:05:09".
						String time = String.format("%02d:%02d:%02d", REMAIN_HOUR, REMAIN_MINUTE, REMAIN_SECOND);
						String timeTxt = "Time Remaining " + time;
						int icon = R.drawable.icon_timer_36x36;
						Notification notification = new Notification();
						notification.icon = icon;
							
						PendingIntent contentIntent = PendingIntent.getActivity(
								mContext,
								0,
								new Intent(mContext.getApplicationContext(), SettingActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
								0
						);
						notification.setLatestEventInfo(mContext, "TOM Player", timeTxt, contentIntent);
						
						// The ongoing flag keeps the user from dismissing it. The fixed id 2 makes
						// each tick replace the same notification, and timerEnd cancels that id.
						notification.flags |= Notification.FLAG_ONGOING_EVENT;
						
						// 알림
						notificationManager.notify(2, notification);
					}
				}
			}
		};
		mTimer.schedule(mSecondTask, 0L, 1000L);
		isSettingTimer = true;
	}
	
	/**
	 * Stops the countdown, resets the remaining time to zero and removes the notification. The
	 * task itself also calls this when time runs out.
	 */
	public void timerEnd() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
		if (mSecondTask != null) {
			mSecondTask.cancel();
		}
		isSettingTimer = false;
		REMAIN_HOUR = 0;
		REMAIN_MINUTE = 0;
		REMAIN_SECOND = 0;
		
		// 노티바 시간설정해제
		((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2);
	}

	public boolean isSettingTimer() {
		return isSettingTimer;
	}
}
