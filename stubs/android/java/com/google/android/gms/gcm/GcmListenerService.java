package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stand-in for play-services-gcm's GcmListenerService (play-services-gcm is not served by any reachable
 * registry). Written from the app's calls: PushNotificationService overrides onMessageReceived(from, data).
 * A delivered message (an Intent started on the service, e.g. action com.google.android.c2dm.intent.RECEIVE)
 * carries the sender in the extra "from"; the other extras are the message data handed to onMessageReceived.
 */
public abstract class GcmListenerService extends Service {

	public void onMessageReceived(String from, Bundle data) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every intent counts as a message here; the library also checks the action.
		Bundle data = intent.getExtras();
		String from = data.getString("from");
		data.remove("from");
		onMessageReceived(from, data);
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
