/*
 * Sets up the app's three notification channels and schedules one AlarmManager alarm per dated
 * reminder. It receives those alarms as broadcasts and posts a reminder notification for each. The
 * same receiver handles a one-time usage alarm set for 48 hours after first init, and a gift
 * action, each opening a full-screen activity when its condition holds. Missed-call counts and
 * triggered-reminder counts are kept in Prefs. The missed-call summary notification and the
 * launcher badge number are both derived from those stored counts, so updateAppBadge must run
 * after they are written.
 */
package com.tormetia.leader.managers;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.util.Pair;

import com.tormetia.leader.R;
import com.tormetia.leader.db.Customer;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.db.Reminder;
import com.tormetia.leader.ui.GiftMessageActivity;
import com.tormetia.leader.ui.MainActivity;
import com.tormetia.leader.ui.UsageMessageActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

public class NotificationsManager extends BroadcastReceiver {
	/**
	 * Each id is also used, as a string, as the channel id of its notification category, so "101"
	 * is the reminders channel.
	 */
	public static final int NOTIF_ID_MISSED_CALLS = 100;
	public static final int NOTIF_ID_REMINDERS = 101;
	public static final int NOTIF_ID_MESSAGES = 102;

	public static final String GROUP_KEY_MISSED_CALLS = "com.tormetia.EasyLeads.MissedCalls";
	public static final String GROUP_KEY_REMINDERS = "com.tormetia.EasyLeads.Reminders";
	public static final String GROUP_KEY_MESSAGES = "com.tormetia.EasyLeads.Messages";

	/**
	 * Actions and extra key of the broadcasts this receiver handles; the action is part of each
	 * PendingIntent's identity, so the alarm types never replace one another.
	 */
	private static final String ACTION_REMINDER = "ACTION_REMINDER";
	private static final String EXTRA_REMINDER_ID = "reminderId";
	private static final String ACTION_USAGE_NOTIFICATION = "ACTION_USAGE_NOTIFICATION";
	private static final String ACTION_GIFT_NOTIFICATION = "ACTION_GIFT_NOTIFICATION";

	public static void init(Context context) {
		NotificationManager notificationManager = (NotificationManager)
				context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Creating a channel whose id already exists does not make a duplicate, so calling init on
		// every app start is harmless.
		NotificationChannel notificationChannel = new NotificationChannel(String.valueOf(NOTIF_ID_MESSAGES),
				context.getString(R.string.general_messages), NotificationManager.IMPORTANCE_HIGH);
		notificationChannel.enableLights(true);
		notificationChannel.enableVibration(true);
		notificationChannel.setShowBadge(true);
		notificationManager.createNotificationChannel(notificationChannel);

		notificationChannel = new NotificationChannel(String.valueOf(NOTIF_ID_MISSED_CALLS),
				context.getString(R.string.menu_missed_calls_notification), NotificationManager.IMPORTANCE_HIGH);
		notificationChannel.enableLights(true);
		notificationChannel.enableVibration(true);
		notificationChannel.setShowBadge(true);
		notificationManager.createNotificationChannel(notificationChannel);

		notificationChannel = new NotificationChannel(String.valueOf(NOTIF_ID_REMINDERS),
				context.getString(R.string.menu_reminders), NotificationManager.IMPORTANCE_HIGH);
		notificationChannel.enableLights(true);
		notificationChannel.enableVibration(true);
		notificationChannel.setShowBadge(true);
		notificationManager.createNotificationChannel(notificationChannel);

		// Re-registers an alarm for each reminder returned by getRemindersWithDate, and clears
		// those already past or completed.
		rescheduleAllReminders(context);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The preference flag makes this alarm be set only once per install's stored preferences;
		// a later init skips it even if it has not fired yet.
		if (!Prefs.getSharedPreferences(context).getBoolean("usageNotificationSetReminder", false)) {
			Intent alarmIntent = new Intent(context, NotificationsManager.class);
			alarmIntent.setAction(ACTION_USAGE_NOTIFICATION);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent,
					PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			Calendar calendar = Calendar.getInstance();
			// Fires 48 hours from now; set() may deliver it late, unlike the exact alarms used for
			// reminders.
			calendar.add(Calendar.HOUR_OF_DAY, 48);

			alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
			Prefs.getSharedPreferences(context).edit().putBoolean("usageNotificationSetReminder", true).apply();
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (TextUtils.equals(intent.getAction(), ACTION_REMINDER)) {
			// Missing extra gives -1, which getReminder is expected to resolve to null so nothing
			// is shown.
			long reminderId = intent.getLongExtra(EXTRA_REMINDER_ID, -1);
			Reminder r = DbHelper.getInstance(context).getReminder(reminderId);
			if (r == null) {
				return;
			} else {
				Customer customer = null;

				// A customerId of 0 or less means the reminder is not linked; a linked customer
				// that no longer exists or has status "notCustomer" suppresses the notification,
				// and a "hidden" customer is moved back to "lead" first.
				if (r.customerId > 0) {
					customer = DbHelper.getInstance(context).getCustomer(r.customerId);
					if (customer == null) {
						return;
					} else if (TextUtils.equals(customer.getStatus(), "notCustomer")) {
						return;
					} else if (TextUtils.equals(customer.getStatus(), "hidden")) {
						customer.setStatus(context, "lead");
					}
				}

				String title = r.title;
				String content = (customer != null) ? customer.getDisplayName(context) : context.getString(R.string
						.reminder_add);

				// With no title, the second line moves up: a linked reminder shows the customer's
				// name as title, an unlinked one the reminder_add string; a titled unlinked
				// reminder shows only its title.
				if (TextUtils.isEmpty(title)) {
					title = content;
					content = null;
				} else if (customer == null) {
					content = null;
				}

				Intent notificationIntent = new Intent(context, MainActivity.class);
				// The category makes each reminder's PendingIntent distinct even though every one
				// uses request code 0; extras alone would not, and FLAG_UPDATE_CURRENT would then
				// overwrite one reminder's intent with another's.
				notificationIntent.addCategory(String.valueOf(reminderId));
				notificationIntent.putExtra("actionReminderReminderID", r.id);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, String.valueOf
						(NOTIF_ID_REMINDERS))
						.setSmallIcon(R.drawable.notification_reminder)
						.setColor(Color.RED)
						.setColorized(true)
						.setGroup(GROUP_KEY_REMINDERS)
						.setContentTitle(title)
						.setContentText(content)
						.setContentIntent(pendingIntent);

				NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context
						.NOTIFICATION_SERVICE);
				// Tagging with the reminder id gives each reminder its own notification under the
				// shared id 101, and lets clearReminder remove just that one.
				mNotificationManager.notify(String.valueOf(reminderId), NOTIF_ID_REMINDERS, mBuilder.build());

				// Stores the count from getRemindersCount so updateAppBadge includes triggered
				// reminders in the badge.
				Prefs.setRemindersTriggeredNotificationCurrentCount(context,
						DbHelper.getInstance(context).getRemindersCount(false, false));
			}

			updateAppBadge(context);
		} else if (TextUtils.equals(intent.getAction(), ACTION_USAGE_NOTIFICATION)) {
			Date lastLaunchDT = Prefs.getLaunchUITime(context);
			// A launch within the last 24 hours suppresses the message; if no launch time is
			// stored it is always shown.
			if (lastLaunchDT != null) {
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.HOUR_OF_DAY, -24);

				if (lastLaunchDT.getTime() >= calendar.getTimeInMillis()) {
					return;
				}
			}

			Intent alarmIntent = new Intent(context, UsageMessageActivity.class);
			// NEW_TASK is required to start an activity from a receiver's context.
			alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(alarmIntent);
		} else if (TextUtils.equals(intent.getAction(), ACTION_GIFT_NOTIFICATION)) {
			if (GiftMessageActivity.isConditionMet(context)) {
				Intent alarmIntent = new Intent(context, GiftMessageActivity.class);
				alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				context.startActivity(alarmIntent);
			}
		}
	}

	/**
	 * Rebuilds the same action and category used by addReminder so getBroadcast returns the
	 * matching PendingIntent. It then cancels the alarm, removes that reminder's notification and
	 * cancels the PendingIntent itself. Always returns true.
	 */
	public static boolean clearReminder(Context context, long reminderId) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent(context, NotificationsManager.class);
		alarmIntent.setAction(ACTION_REMINDER);
		alarmIntent.addCategory(String.valueOf(reminderId));
		alarmIntent.putExtra(EXTRA_REMINDER_ID, reminderId);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		alarmManager.cancel(pendingIntent);

		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context
				.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(String.valueOf(reminderId), NOTIF_ID_REMINDERS);

		pendingIntent.cancel();

		return true;
	}

	public static boolean addReminder(Context context, Reminder reminder) {
		// A reminder with no date, marked completed, or due earlier than now (even by a minute) is
		// cleared instead and false is returned.
		if (reminder.date == null || reminder.completed || reminder.date.getTime() < new Date().getTime()) {
			clearReminder(context, reminder.id);
			return false;
		}

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent(context, NotificationsManager.class);
		alarmIntent.setAction(ACTION_REMINDER);
		alarmIntent.addCategory(String.valueOf(reminder.id));
		alarmIntent.putExtra(EXTRA_REMINDER_ID, reminder.id);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		try {
			// Exact and allowed while the device is idle, so the reminder fires on time; if this
			// throws IllegalStateException it is only logged and true is still returned.
			alarmManager.setExactAndAllowWhileIdle(
					AlarmManager.RTC_WAKEUP, reminder.date.getTime(), pendingIntent);
		} catch (IllegalStateException e) {
			Analytics.logException(context, e);
		}

		return true;
	}

	public static void removeAllReminders(Context context) {
		List<Reminder> reminders = DbHelper.getInstance(context).getRemindersWithDate();
		for (Reminder r : reminders) {
			clearReminder(context, r.id);
		}
	}

	public static void rescheduleAllReminders(Context context) {
		List<Reminder> reminders = DbHelper.getInstance(context).getRemindersWithDate();
		for (Reminder r : reminders) {
			addReminder(context, r);
		}
	}

	/**
	 * Stores the latest counts and refreshes the badge on every call, posting the summary
	 * notification only when a count changed.
	 */
	public static void handleMissedCallsNotification(Context context, int customersMissedCalls, int leadsMissedCalls,
	                                                 int customerRemindersTriggered) {
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context
				.NOTIFICATION_SERVICE);
		int totalMissedCalls = customersMissedCalls + leadsMissedCalls;
		// No missed calls removes the summary; the zero counts are still stored below.
		if (totalMissedCalls == 0) {
			mNotificationManager.cancel(NOTIF_ID_MISSED_CALLS);
		} else {
			Pair<Integer, Integer> currentCount = Prefs.getMissedCallsNotificationCurrentCount(context);
			if (customersMissedCalls != currentCount.first || leadsMissedCalls != currentCount.second) {
				// Silent when no count rose: stored (3,2) to new (2,2) is silent, while (3,2) to
				// (4,1) alerts because customers rose.
				boolean silentMode = customersMissedCalls <= currentCount.first
						&& leadsMissedCalls <= currentCount.second;

				if (silentMode) {
					StatusBarNotification[] statusBarNotifications = mNotificationManager.getActiveNotifications();
					boolean found = false;
					for (StatusBarNotification sbn : statusBarNotifications) {
						if (sbn.getId() == NOTIF_ID_MISSED_CALLS) {
							found = true;
							break;
						}
					}

					// Counts only went down and the notification is no longer shown: don't post it again
					if (!found) {
						Prefs.setMissedCallsNotificationCurrentCount(context, customersMissedCalls, leadsMissedCalls);
						Prefs.setRemindersTriggeredNotificationCurrentCount(context, customerRemindersTriggered);
						updateAppBadge(context);
						return;
					}
				}

				// Leads go in the title with a trailing newline and customers in the text; either
				// part is empty when its count is 0.
				String title = (leadsMissedCalls > 0) ?
						context.getString(R.string.notification_leads_missed_calls_text, leadsMissedCalls) + "\n" : "";
				String text = (customersMissedCalls > 0) ?
						context.getString(R.string.notification_customers_missed_calls_text, customersMissedCalls) : "";

				Intent notificationIntent = new Intent(context, MainActivity.class);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				// Opens the leads screen when any lead call was missed, otherwise the customers
				// screen.
				notificationIntent.putExtra("navigate", (leadsMissedCalls > 0) ?
						R.id.navigationLeads : R.id.navigationCustomers);
				// Request code 99 keeps this PendingIntent separate from the code-0 ones built for
				// MainActivity elsewhere in this class.
				PendingIntent pendingIntent = PendingIntent.getActivity(context, 99, notificationIntent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, String.valueOf
						(NOTIF_ID_MISSED_CALLS))
						.setSmallIcon(R.mipmap.notification_leads)
						.setColor(0xFF52B6FB)
						.setColorized(true)
						.setGroup(GROUP_KEY_MISSED_CALLS)
						.setContentTitle(title)
						.setContentText(text)
						.setContentIntent(pendingIntent)
						.setOnlyAlertOnce(silentMode)
						.setSilent(silentMode)
						.setNumber(totalMissedCalls);

				mNotificationManager.notify(NOTIF_ID_MISSED_CALLS, mBuilder.build());
			}
		}

		Prefs.setMissedCallsNotificationCurrentCount(context, customersMissedCalls, leadsMissedCalls);
		Prefs.setRemindersTriggeredNotificationCurrentCount(context, customerRemindersTriggered);
		updateAppBadge(context);
	}

	private static void updateAppBadge(Context context) {
		Pair<Integer, Integer> currentCount = Prefs.getMissedCallsNotificationCurrentCount(context);
		int remindersTriggeredCount = Prefs.getRemindersTriggeredNotificationCurrentCount(context);
		// The badge is the sum of all three stored counts: (2,1) plus 3 triggered reminders shows
		// 6.
		ShortcutBadger.applyCount(context, currentCount.first + currentCount.second + remindersTriggeredCount);
	}

	public static void sendNotification(Context context, String tag, String title, String message,
	                                    PendingIntent pendingIntent) {
		// Without a caller intent, a one-shot intent opening MainActivity is used.
		if (pendingIntent == null) {
			Intent notificationIntent = new Intent(context, MainActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent,
					PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
		}

		// An empty title promotes the message to title and leaves no second line.
		if (TextUtils.isEmpty(title)) {
			title = message;
			message = null;
		}

		NotificationCompat.Builder mBuilder = new NotificationCompat
				.Builder(context, String.valueOf(NOTIF_ID_MESSAGES))
				.setSmallIcon(R.drawable.notification_message)
				.setColor(Color.RED)
				.setColorized(true)
				.setGroup(GROUP_KEY_MESSAGES)
				.setContentTitle(title)
				.setContentText(message)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true);

		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context
				.NOTIFICATION_SERVICE);
		// Messages with different tags appear as separate notifications under id 102; posting
		// again with the same tag replaces the earlier one.
		if (TextUtils.isEmpty(tag)) {
			mNotificationManager.notify(NOTIF_ID_MESSAGES, mBuilder.build());
		} else {
			mNotificationManager.notify(tag, NOTIF_ID_MESSAGES,
					mBuilder.build());
		}
	}

	public static void clearNotification(Context context, String tag) {
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context
				.NOTIFICATION_SERVICE);
		// Removes the message notification posted with this same tag.
		mNotificationManager.cancel(tag, NOTIF_ID_MESSAGES);
	}
}
