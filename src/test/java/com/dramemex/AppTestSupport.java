package com.dramemex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.dramemex.fragments.LoginFragment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.Robolectric;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import store.StoreServer;

/** Starts the store stand-in once per run, launches the app and waits for its background work. */
final class AppTestSupport {

	private AppTestSupport() {
	}

	static void startStore() {
		// A system property, not a static field: it outlives Robolectric's class loaders.
		if (System.getProperty("store.running") == null) {
			// The stand-in listens where the app's setting points.
			StoreServer.start(Uri.parse(RuntimeEnvironment.getApplication()
					.getString(R.string.base_url)).getPort());
			// Set only after start returns, so a start that throws is tried again by the next
			// launch.
			System.setProperty("store.running", "true");
		}
	}

	/** Takes the store down (every request dropped unanswered, as when the network fails) or up again. */
	static void storeDown(boolean down) {
		// A system property, like store.running, so one value holds across class loaders. Callers
		// set it back in a finally so later tests get answers.
		if (down)
			System.setProperty("store.down", "true");
		else
			System.clearProperty("store.down");
	}

	static DashboardActivity launch() {
		startStore();
		// The host's part: an installed app is signed (LoginFragment prints its key hash).
		PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.dramemex");
		info.signatures = new Signature[] { new Signature("0a0b") };
		// setup() takes the activity through create, start, resume and visible, so its views exist
		// on return.
		DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		// As a user does: the home screen follows the start request (session, store config, countries).
		waitUntil("the home screen", () -> !texts(activity.findViewById(R.id.hotItemContainer)).isEmpty());
		return activity;
	}

	/** Lets AsyncTasks (real threads) and the main looper run until the condition holds. */
	static void waitUntil(String what, BooleanSupplier condition) {
		// A 20 s limit. Each round idles 20 ms of the main looper's clock and sleeps 20 ms of real
		// time, so both posted UI work and the AsyncTask threads move on.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// Checked after idling, so the condition sees the main thread's latest work. A timeout
			// fails with an AssertionError, which ends the loop.
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Ends a test as a user leaving the app does: the shown screens pause (the banner's timer
	 * stops), the AsyncTasks run to the end with their replies, and the image requests still open
	 * are cancelled, so none of this test's work reaches the next test, which has a new database.
	 */
	static void finishBackgroundWork() {
		// The pause comes first so the banner's timer posts no new work while the waits below
		// drain the rest.
		for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED))
			InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		BooleanSupplier idle = () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
				&& shadowOf(Looper.getMainLooper()).isIdle();
		// Twice: a task just handed to the pool may not count as active yet.
		waitUntil("the background work", idle);
		waitUntil("the background work", idle);
		try {
			// mRequestQueue is private and can only be reached by reflection. Cancelled requests
			// deliver no replies into the next test.
			Field queue = MageApplication.class.getDeclaredField("mRequestQueue");
			queue.setAccessible(true);
			((RequestQueue) queue.get(RuntimeEnvironment.getApplication())).cancelAll(request -> true);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static Fragment screen(DashboardActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	/** The texts shown under a view, depth first. */
	static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		collect(view, out);
		return out;
	}

	/**
	 * A hidden view hides its whole subtree, as it does for a user. Empty texts are left out.
	 */
	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}

	/** Clicks the account menu entry of that label. */
	static void openMenu(DashboardActivity activity, int labelId) {
		ListView menu = (ListView) activity.findViewById(R.id.accountMenuList);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			// Entries are matched by their full label text.
			if (menu.getAdapter().getItem(i).equals(activity.getString(labelId))) {
				menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
				return;
			}
		}
		fail("no menu entry " + activity.getString(labelId));
	}

	/** Types an e-mail and a password into the login screen (opened from the menu) and logs in. */
	static void logIn(DashboardActivity activity, String email, String password) {
		// The login needs the guest session from the start request. An empty id means that reply
		// is not in yet.
		waitUntil("the guest session", () -> !MageApplication.appPreferences.getSessionId(activity).equals(""));
		openMenu(activity, R.string.dashboard_menu_login);
		waitUntil("the login screen", () -> screen(activity) instanceof LoginFragment);
		View login = screen(activity).getView();
		((EditText) login.findViewById(R.id.user_id)).setText(email);
		((EditText) login.findViewById(R.id.user_password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
	}

	/** Logs in and waits until the app is home again with the login stored. */
	static void logInAndWait(DashboardActivity activity, String email, String password) {
		logIn(activity, email, password);
		// Home again means there is no fragment in the container.
		waitUntil("the login", () -> MageApplication.appPreferences.getIsLogin(activity) && screen(activity) == null);
	}

	/** A new customer with a fresh e-mail, registered in the store as SignupFragment does; gives the e-mail. */
	static String newCustomer(String password) {
		String email = "shopper" + System.nanoTime() + "@example.com";
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("first_name", "test");
		map.put("last_name", "server");
		map.put("email", email);
		map.put("password", password);
		try {
			JSONObject request = new JSONObject();
			request.put("common", APIRequests.makeCommonRequest("", ""));
			request.put("register", APIRequests.makeRegistratonRequest(map));
			// A blocking call on the test thread; a reply other than success fails the test.
			JSONObject response = APICall.getResponse(request, Utils.REQUEST_URL, "", RuntimeEnvironment.getApplication());
			if (!response.getJSONObject("register").getString("response_type").equals("success"))
				fail("register: " + response);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return email;
	}

	/** The message of the latest dialog (DashboardActivity's alert), or "" when none shows. */
	static String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dismissed latest dialog counts as none.
		if (dialog == null || !dialog.isShowing())
			return "";
		TextView message = (TextView) dialog.findViewById(R.id.text_message_alert_dialog);
		return message == null ? "" : message.getText().toString();
	}

	/** The first shown view under root whose text is exactly text, depth first; null if none. */
	static View withText(View root, String text) {
		// Uses the same shown-only rule as texts.
		if (root.getVisibility() != View.VISIBLE)
			return null;
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}
}
