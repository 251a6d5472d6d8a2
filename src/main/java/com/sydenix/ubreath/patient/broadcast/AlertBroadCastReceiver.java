/*
 * Handles alarm broadcasts for two reminder kinds, chosen by the alertType extra: desensitization
 * injections and clinic visits. Each path loads the record named by the id extra from its manager
 * singleton and pops up AlertDialogActivity in a new task. It then posts a custom-layout
 * notification whose tap opens the matching detail screen. Records keep time in seconds, so both
 * paths multiply by 1000 before formatting. An unknown type or an id with no record does nothing.
 */
package com.sydenix.ubreath.patient.broadcast;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.actshouye.AlertDialogActivity;
import com.sydenix.ubreath.patient.actshouye.RemindDetailActivity;
import com.sydenix.ubreath.patient.core.DesensitizationInfoManager;
import com.sydenix.ubreath.patient.core.RemindInfoManager;
import com.sydenix.ubreath.patient.core.data.DesensitizationInfo;
import com.sydenix.ubreath.patient.core.data.RemindInfo;
import com.sydenix.ubreath.patient.desensitization.DesensitizationDetailsActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AlertBroadCastReceiver extends BroadcastReceiver {

	/**
	 * Shared by both alert paths to build the time line of the notification.
	 */
	private SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH:mm");
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd");

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("desensitization".equals(intent
				.getStringExtra("alertType"))) {
			alertDesensitization(context, intent);
		} else if ("remind".equals(intent
				.getStringExtra("alertType"))) {
			alertRemind(context, intent);
		}
	}

	private void alertDesensitization(Context context, Intent intent) {

		String id = intent.getStringExtra("id");
		DesensitizationInfo desensitization = DesensitizationInfoManager
				.getInstance().getDesensitization(id);

		if (desensitization != null) {

			String title = "脱敏针提醒";
			// The notification body gives the injection count, e.g. 第3针 for the third, while the
			// dialog gets a labelled variant.
			String content = "第" + desensitization.getInjectNumber() + "针";
			long time = desensitization.getTime() * 1000L;

			Intent intent0 = new Intent();
			intent0.setClass(context, AlertDialogActivity.class);
			intent0.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent0.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			intent0.putExtra("title", title);
			intent0.putExtra("note", desensitization.getNote());
			intent0.putExtra("content", "针数: "
					+ desensitization.getInjectNumber() + "针");
			intent0.putExtra("time", desensitization.getTime() * 1000L);
			// type and id let AlertDialogActivity tell the reminder kind apart and locate the
			// record.
			intent0.putExtra("type", "desensi");
			intent0.putExtra("id", desensitization.getId());

			context.startActivity(intent0);

			RemoteViews contentView = new RemoteViews(context.getPackageName(),
					R.layout.notification_remind);

			contentView.setTextViewText(R.id.tv_title, title);
			contentView.setTextViewText(R.id.tv_content, content);

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(time);

			// Hours 0–11 get the 上午 prefix and later hours 下午; a time of 14:30 yields 下午 14:30
			// followed by the date.
			String note = (cal.get(Calendar.HOUR_OF_DAY) < 12 ? "上午" : "下午")
					+ " " + mTimeFormat.format(time) + "    "
					+ mDateFormat.format(time);

			contentView.setTextViewText(R.id.tv_time, note);

			Intent detailIntent = new Intent(context,
					DesensitizationDetailsActivity.class);
			detailIntent.putExtra("id", id);

			// Tapping opens the detail screen and dismisses the notification; with request code 0
			// and FLAG_UPDATE_CURRENT, a pending intent already held for the same activity has its
			// extras replaced.
			Notification notification = new NotificationCompat.Builder(context)
					.setTicker(title)
					.setContent(contentView)
					.setContentIntent(
							PendingIntent.getActivity(context, 0,
									detailIntent, PendingIntent.FLAG_UPDATE_CURRENT)).setAutoCancel(true)
					.setLights(Color.BLUE, 1000, 1000)
					.setSmallIcon(R.drawable.usericon).build();
			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Both alert kinds post under notification id 0, so a newer alert replaces the one
			// shown before.
			nm.notify(0, notification);
		}
	}

	private void alertRemind(Context context, Intent intent) {

		String id = intent.getStringExtra("id");
		RemindInfo remind = RemindInfoManager.getInstance().getRemindInfoById(
				id);

		if (remind != null) {

			String title = remind.getTitle();
			String content = remind.getNote();
			long time = remind.getTime() * 1000L;

			Intent intent0 = new Intent();
			intent0.setClass(context, AlertDialogActivity.class);
			intent0.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent0.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			// The dialog gets a fixed heading with the event title as content, whereas the
			// notification uses the record's own title and note.
			intent0.putExtra("title", "就诊提醒");
			intent0.putExtra("note", content);
			intent0.putExtra("time", time);
			intent0.putExtra("content", "事件: " + remind.getTitle());
			intent0.putExtra("type", "clinic");
			intent0.putExtra("id", remind.getId());
			context.startActivity(intent0);

			RemoteViews contentView = new RemoteViews(context.getPackageName(),
					R.layout.notification_remind);

			contentView.setTextViewText(R.id.tv_title, title);
			contentView.setTextViewText(R.id.tv_content, content);

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(time);

			String note = (cal.get(Calendar.HOUR_OF_DAY) < 12 ? "上午" : "下午")
					+ " " + mTimeFormat.format(time) + "    "
					+ mDateFormat.format(time);

			contentView.setTextViewText(R.id.tv_time, note);

			Intent detailIntent = new Intent(context,
					RemindDetailActivity.class);
			// This detail screen reads its id from remind_id, unlike the desensitization screen's
			// id extra.
			detailIntent.putExtra("remind_id", id);

			Notification notification = new NotificationCompat.Builder(context)
					.setTicker(title)
					.setContent(contentView)
					.setContentIntent(
							PendingIntent.getActivity(context, 0,
									detailIntent, PendingIntent.FLAG_UPDATE_CURRENT)).setAutoCancel(true)
					.setLights(Color.BLUE, 500, 300)
					.setSmallIcon(R.drawable.usericon).build();
			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(0, notification);
		}
	}
}
