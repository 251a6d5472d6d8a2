/*
 * Turns an alarm broadcast carrying title, time, note and id extras into a popup
 * AlertDialogActivity and a persistent notification that opens RemindDetailActivity. Unlike
 * AlertBroadCastReceiver it looks nothing up and uses the extras directly, and the dialog gets no
 * type or id.
 */
package com.sydenix.ubreath.patient.broadcast;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.actshouye.AlertDialogActivity;
import com.sydenix.ubreath.patient.actshouye.RemindDetailActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class RemindBroadCastReceiver extends BroadcastReceiver {

	private static final String TAG = "RemindBroadCastReceiver";
	private SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH:mm");
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd");

	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent) {
		String title = intent.getStringExtra("title");
		// time is in seconds; a missing extra gives 0 here but the current time in the date line
		// below.
		long time = intent.getLongExtra("time", 0);
		String note = intent.getStringExtra("note");
		String id = intent.getStringExtra("id");

		Intent intent0 = new Intent();
		intent0.setClass(context, AlertDialogActivity.class);
		intent0.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent0.putExtra("title", title);
		intent0.putExtra("note", note);
		intent0.putExtra("time", time);
		context.startActivity(intent0);

		RemoteViews contentView = new RemoteViews(context.getPackageName(),
				R.layout.notification_remind);

		contentView.setTextViewText(R.id.tv_title, title);
		contentView.setTextViewText(R.id.tv_content, note);

		// Seconds become milliseconds; with no time extra the current time is used, cut to whole
		// seconds.
		Date date = new Date(intent.getLongExtra("time",
				Calendar.getInstance().getTimeInMillis() / 1000) * 1000);

		// getHours is deprecated, hence the suppression on onReceive; hours before 12 get the 上午
		// prefix.
		String lastTime = (date.getHours() < 12 ? "上午" : "下午") + " "
				+ mTimeFormat.format(date) + "    " + mDateFormat.format(date);

		contentView.setTextViewText(R.id.tv_time, lastTime);

		Intent detailIntent = new Intent(context, RemindDetailActivity.class);
		detailIntent.putExtra("remind_id", id);

		Notification notification = new Notification(R.drawable.usericon,
				title, time * 1000);
		PendingIntent contentIntent;
		notification.defaults = Notification.DEFAULT_ALL;
		notification.contentView = contentView;
		contentIntent = PendingIntent.getActivity(context, 0, detailIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = contentIntent;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		// The ongoing flag keeps the notification from being swiped away; it shares id 0 with
		// AlertBroadCastReceiver, so each replaces the other.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(0, notification);

		Log.e("Broad cast ", "alarm received " + title);
	}
}
