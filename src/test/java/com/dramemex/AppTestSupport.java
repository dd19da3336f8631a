package com.dramemex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
			System.setProperty("store.running", "true");
		}
	}

	static DashboardActivity launch() {
		startStore();
		// The host's part: an installed app is signed (LoginFragment prints its key hash).
		PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.dramemex");
		info.signatures = new Signature[] { new Signature("0a0b") };
		return Robolectric.buildActivity(DashboardActivity.class).setup().get();
	}

	/** Lets AsyncTasks (real threads) and the main looper run until the condition holds. */
	static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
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

	static Fragment screen(DashboardActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	/** The texts shown under a view, depth first. */
	static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}

	/** The first view under root, depth first, showing exactly that text. */
	static TextView withText(View root, String text) {
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
			return (TextView) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Taps the view showing that text, or its nearest ancestor that takes clicks. */
	static void tap(View root, String text) {
		View view = withText(root, text);
		if (view == null)
			fail("nothing shows " + text);
		while (!view.hasOnClickListeners())
			view = (View) view.getParent();
		view.performClick();
	}

	/**
	 * Draws the window frame by frame for half a second: Robolectric does not draw, and a
	 * DrawerLayout moves its drawers only while it is drawn.
	 */
	static void settle(android.app.Activity activity) {
		android.graphics.Canvas canvas = new android.graphics.Canvas(
				android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			activity.getWindow().getDecorView().draw(canvas);
		}
	}

	/** Taps a home screen hot item and waits for its product list (see awaitList). */
	static void openHotItem(DashboardActivity activity, String title, String firstProduct) {
		waitUntil("hot item " + title, () -> withText(activity.findViewById(R.id.hotItemContainer), title) != null);
		tap(activity.findViewById(R.id.hotItemContainer), title);
		awaitList(activity, firstProduct);
	}

	/**
	 * After a tap that opens a product list: waits until the list holds firstProduct.
	 * ProductListFragment fills its static dataList on a worker thread and tells its ListView only
	 * afterwards (spec/jobs.md F14), so the main looper does not run until the reply is parsed: no
	 * layout can fall in between, and the reply reaches the list before the next frame.
	 */
	static void awaitList(DashboardActivity activity, String firstProduct) {
		// Only the list's own start runs now; no message of the main looper (no frame) does.
		activity.getSupportFragmentManager().executePendingTransactions();
		long end = System.currentTimeMillis() + 20000;
		while (com.dramemex.fragments.ProductListFragment.dataList == null
				|| com.dramemex.fragments.ProductListFragment.dataList.isEmpty()
				|| !com.dramemex.fragments.ProductListFragment.dataList.get(0).name.equals(firstProduct)) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for a list starting with " + firstProduct);
			sleep(20);
		}
		sleep(300);
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
