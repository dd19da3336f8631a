/*
 * Handles each incoming cloud message by reading its "message" and "subject" extras and choosing
 * one of three outcomes. When both equal "App Logo Changed", it deletes the saved logo file on
 * external storage, clears the cached response stored for the dashboard request, and posts a
 * system notification. Otherwise, if the dashboard is the top activity of the foreground task, it
 * opens AlertActivity over it with the message. In any other case it posts the same kind of
 * notification. Tapping a notification opens DashboardActivity.
 */
package com.dramemex;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.dramemex.dbhelper.DBConstants;

import java.io.File;
import java.util.List;

public class PushNotificationService extends GcmListenerService implements
		DBConstants {

	private static final String gcmintentservice = "GCMIntentService";

	/**
	 * Issues a notification to inform the user that server has sent a message.
	 */
	@Override
	public void onMessageReceived(String from, Bundle data) {

		String message = data.getString("message");
		String subject = data.getString("subject");
		
		Context context = getApplicationContext();
		Log.v(gcmintentservice, "Message : " + message);

		// notifies user
		ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		// Asks for only one task, the most recent, and its top activity decides below between an
		// in-app alert and a notification.
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		ComponentName componentInfo = taskInfo.get(0).topActivity;

		// Both fields are trimmed and must match exactly, case included; a logo-change message
		// whose two fields differ goes to the branches below.
		if (subject.trim().equals("App Logo Changed")
				&& message.trim().equals("App Logo Changed")) {
					File file = new File(Environment
									.getExternalStorageDirectory(),
							"/AppLogo/Logo.png");

					if (file.exists()) {
						file.delete();
					}

					String dashBoardRequest = DashboardActivity
							.getDashboardDataRequest().toString();

					// Only an existing row is updated: its Response column is set empty while
					// Method_Name and Request are rewritten, so the row stays but loses its stored
					// dashboard data.
					if (MageApplication.mDBQuery
							.isRequestExist(dashBoardRequest)) {
						ContentValues contentValues = new ContentValues();
						contentValues.put("Method_Name",
								"dashboard_request");
						contentValues.put("Request", dashBoardRequest);
						contentValues.put("Response", "");
						String whereClause = "Request = '" + dashBoardRequest
								+ "'";
						MageApplication.dbAdapter.updateData(
								"Method_Request_Response", contentValues,
								whereClause);
					}

			long when = System.currentTimeMillis();

			CharSequence contentTitle = subject;
			CharSequence contentText = message;
			
			Intent notificationIntent = new Intent(this,
					DashboardActivity.class);

			// With request code 0 and FLAG_UPDATE_CURRENT, every notification here shares one
			// PendingIntent, which is updated in place instead of being created anew.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			notificationIntent
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			NotificationCompat.Builder mBuilder = (NotificationCompat.Builder) new NotificationCompat.Builder(
					this)
					.setSmallIcon(R.drawable.notification_icon)
					.setContentTitle(contentTitle).setContentText(contentText);

			mBuilder.setContentIntent(contentIntent);
			NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

			// Uses the current time cut down to an int as the notification id, so separate
			// messages get separate notifications instead of replacing each other.
			mNotifyMgr.notify((int) when, mBuilder.build());
		} else {
			if (componentInfo.getClassName().trim()
					.equalsIgnoreCase(DashboardActivity.class.getName())) {

				Intent alertIntent = new Intent(context, AlertActivity.class);
				alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				alertIntent.putExtra("title", context.getResources().getString(
						R.string.lbl_alert));
				alertIntent.putExtra("message", message);

				context.startActivity(alertIntent);
			} else {
				long when = System.currentTimeMillis();

				CharSequence contentTitle = subject;
				CharSequence contentText = message;
			
				Intent notificationIntent = new Intent(this,
						DashboardActivity.class);

				PendingIntent contentIntent = PendingIntent.getActivity(this,
						0, notificationIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				notificationIntent
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				NotificationCompat.Builder mBuilder = (NotificationCompat.Builder) new NotificationCompat.Builder(
						this)
						.setSmallIcon(R.drawable.notification_icon)
						.setContentTitle(contentTitle)
						.setContentText(contentText);

				mBuilder.setContentIntent(contentIntent);
				NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

				mNotifyMgr.notify((int) when, mBuilder.build());
			}
		}
	}
}
