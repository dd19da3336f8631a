/*
 * Feeds push messages to PushNotificationService and checks what it does with them. An ordinary
 * message becomes a notification when another app is in front and an alert activity when this app
 * is. A logo-change message deletes the saved logo and the cached home screen, so the next start
 * fetches both again. deliver runs the service once with a receive intent, inFront sets the task
 * list the service sees, and notifications reads what the shadow NotificationManager recorded. The
 * first two tests differ only in the front task.
 */
package com.dramemex;

import static com.dramemex.AppTestSupport.launch;
import static com.dramemex.AppTestSupport.texts;
import static com.dramemex.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.dramemex.customviews.CustomProgressDialog;

/**
 * Push messages reach PushNotificationService through the GcmListenerService stand-in, which hands
 * the delivered intent's extras to onMessageReceived. The device's part (which task is in front)
 * is set on the shadow ActivityManager.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

	/** Nothing of a test's background work reaches the next test. */
	@After
	public void finishBackgroundWork() {
		AppTestSupport.finishBackgroundWork();
	}

	/**
	 * The application context, which the helpers use to reach the system services whose shadows
	 * record tasks and notifications.
	 */
	private static final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Replaces the running task list with a single task whose top activity is the given component;
	 * setTasks is the shadow's hook for what getRunningTasks reports.
	 */
	private static void inFront(ComponentName activity) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = activity;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
	}

	/**
	 * Puts sender, subject and message in the receive intent, then runs the service through create
	 * before startCommand, in the order a device uses.
	 */
	private static void deliver(String subject, String message) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		intent.putExtra("from", "1234567890");
		intent.putExtra("subject", subject);
		intent.putExtra("message", message);
		Robolectric.buildService(PushNotificationService.class, intent).create().startCommand(0, 1);
	}

	private static List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * Counts progress dialogs shown so far. The logo test compares the count before and after a
	 * start to see exactly one more appear.
	 */
	private static long progressDialogs() {
		return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof CustomProgressDialog).count();
	}

	@Test
	public void messageWhileAnotherAppIsInFrontPostsANotificationThatOpensTheApp() {
		inFront(new ComponentName("com.example.other", "com.example.other.MainActivity"));
		deliver("Weekend sale", "All phones 10% off");

		assertEquals(1, notifications().size());
		Notification notification = notifications().get(0);
		assertEquals("Weekend sale", shadowOf(notification).getContentTitle());
		assertEquals("All phones 10% off", shadowOf(notification).getContentText());
		assertEquals(DashboardActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		// A null next started activity shows that nothing was launched over the other app.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void messageWhileTheAppIsInFrontShowsTheAlertUntilOk() {
		DashboardActivity activity = launch();
		inFront(activity.getComponentName());
		deliver("Weekend sale", "All phones 10% off");

		assertTrue(notifications().isEmpty());
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AlertActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("Alert", started.getStringExtra("title"));
		// The started intent is fed to a real AlertActivity so its layout can be read: title,
		// message, OK.
		AlertActivity alert = Robolectric.buildActivity(AlertActivity.class, started).setup().get();
		assertEquals(Arrays.asList("Alert", "All phones 10% off", "OK"), texts(alert.getWindow().getDecorView()));
		assertFalse(alert.isFinishing());
		alert.findViewById(R.id.btn_ok_alert_dialog).performClick();
		// OK finishes the activity: isFinishing goes from false to true.
		assertTrue(alert.isFinishing());

		// Started without a message, it closes at once.
		assertTrue(Robolectric.buildActivity(AlertActivity.class).setup().get().isFinishing());
	}

	// As at the app's start (AppStart), images are decoded for real.
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theHeaderShowsTheStoresLogoAndALogoChangeFetchesItAgainAtTheNextStart() {
		// The cached home screen and the saved logo are set up first, so the logo-change message
		// has something to remove.
		DashboardActivity activity = launch();
		// The cache key holds the session, so it is taken once the guest session is stored.
		waitUntil("the guest session", () -> !MageApplication.appPreferences.getSessionId(activity).equals(""));
		// Kept as a string so the same key can be queried before and after the message.
		String request = DashboardActivity.getDashboardDataRequest().toString();
		waitUntil("the cached home screen", () -> {
			String cached = MageApplication.mDBQuery.getMethodResponseByRequest(request);
			return cached != null && cached.contains("Electronics");
		});
		File logo = new File(Environment.getExternalStorageDirectory(), "/AppLogo/Logo.png");
		ImageView header = (ImageView) activity.findViewById(R.id.imgLogo);
		// Requires both the file on disk and a decoded bitmap of width 16 in the header before
		// going on.
		waitUntil("the store's logo, shown and saved", () -> logo.exists() && header.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) header.getDrawable()).getBitmap().getWidth() == 16);
		// A start with the logo saved shows it from the file.
		DashboardActivity again = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		ImageView saved = (ImageView) again.findViewById(R.id.imgLogo);
		waitUntil("the logo from the file", () -> saved.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) saved.getDrawable()).getBitmap().getWidth() == 16);
		// The dashboard is put in front, yet the logo change below is still posted as a
		// notification, unlike an ordinary message.
		inFront(activity.getComponentName());

		deliver("App Logo Changed", "App Logo Changed");

		// These effects are checked straight after deliver, without waiting. The file is gone, and
		// the cached response reads as an empty string, not null.
		assertFalse(logo.exists());
		assertEquals("", MageApplication.mDBQuery.getMethodResponseByRequest(request));
		assertEquals(1, notifications().size());
		assertEquals("App Logo Changed", shadowOf(notifications().get(0)).getContentTitle());

		// With no cached copy to show, the next start loads the home screen behind its progress dialog.
		long dialogs = progressDialogs();
		DashboardActivity next = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		waitUntil("the home screen fetched again", () -> texts(next.findViewById(R.id.hotItemContainer)).contains("Electronics"));
		assertTrue(MageApplication.mDBQuery.getMethodResponseByRequest(request).contains("Electronics"));
		// Exactly one more progress dialog than before this start, from loading the home screen.
		assertEquals(dialogs + 1, progressDialogs());
		// Saving the logo again happens in the background, so it is waited for last.
		waitUntil("the logo saved again", logo::exists);
	}
}
