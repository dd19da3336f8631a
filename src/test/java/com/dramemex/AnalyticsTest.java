package com.dramemex;

import static com.dramemex.AppTestSupport.launch;
import static com.dramemex.AppTestSupport.screen;
import static com.dramemex.AppTestSupport.texts;
import static com.dramemex.AppTestSupport.waitUntil;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dramemex.fragments.CartFragment;
import com.dramemex.fragments.ProductListFragment;
import com.dramemex.fragments.ProductViewPagerFragment;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Screen views through the real play-services-analytics. Dry run is on, so no hit leaves the
 * machine; the library logs each hit it would have sent under the tag GAv4.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	/** Nothing of a test's background work reaches the next test. */
	@After
	public void finishBackgroundWork() {
		AppTestSupport.finishBackgroundWork();
	}

	@Before
	public void dryRun() {
		// Set before launch. The singleton's dry run covers the trackers made from it, so hits
		// show only in the log.
		GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).setDryRun(true);
	}

	private static List<String> hits() {
		// Only the lines of would-be hits count; the library logs other lines under the same tag.
		return ShadowLog.getLogsForTag("GAv4").stream().map(log -> log.msg)
				.filter(msg -> msg.contains("Would have sent hit")).collect(Collectors.toList());
	}

	private static boolean sent(String screen) {
		// t, cd and tid are the hit type, screen name and tracking id of the Measurement Protocol.
		return hits().stream().anyMatch(hit -> hit.contains("t=screenview") && hit.contains("cd=" + screen)
				&& hit.contains("tid=UA-0000000-1"));
	}

	/** From the home screen's first hot item to the product page of its first product, then the cart. */
	private static void openProductPageAndCart(DashboardActivity activity) {
		waitUntil("the hot items", () -> texts(activity.findViewById(R.id.hotItemContainer)).contains("Electronics"));
		View hotItem = ((ViewGroup) activity.findViewById(R.id.hotItemView)).getChildAt(0);
		hotItem.performClick();
		waitUntil("the product list", () -> screen(activity) instanceof ProductListFragment);
		ListView list = (ListView) screen(activity).getView().findViewById(R.id.product_list);
		waitUntil("the products", () -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		// Row 1 is the second product; the wait below checks that it is the phone.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		waitUntil("the product page", () -> screen(activity) instanceof ProductViewPagerFragment
				&& texts(screen(activity).getView()).contains("Nova X1 Smartphone"));
		activity.btnCart.performClick();
		waitUntil("the cart", () -> screen(activity) instanceof CartFragment);
	}

	@Test
	public void productPageAndCartSendScreenViewsToTheStoresAccount() {
		DashboardActivity activity = launch();
		// The currency symbol marks that the store config has arrived. The account is set only
		// after that point.
		waitUntil("the store config", () -> "$".equals(MageApplication.CONFIG_DATA.currency_symbol));
		// The stand-in's config names no account (so other runs start no analytics); this is the
		// config of a store that names one.
		MageApplication.CONFIG_DATA.google_analytics_account = "UA-0000000-1";
		openProductPageAndCart(activity);
		// Screen names are the fragment class names; the product page counts as its
		// ProductInfoFragment.
		waitUntil("the product page's screen view", () -> sent("com.dramemex.fragments.ProductInfoFragment"));
		waitUntil("the cart's screen view", () -> sent("com.dramemex.fragments.CartFragment"));
	}

	@Test
	public void withoutAnAccountNothingIsSentAndTheScreensStillOpen() {
		DashboardActivity activity = launch();
		waitUntil("the store config", () -> "$".equals(MageApplication.CONFIG_DATA.currency_symbol));
		openProductPageAndCart(activity);
		// With no account there is no tracker, and every screen above still opened.
		assertNull(((MageApplication) activity.getApplication()).getTracker());
		assertTrue(hits().isEmpty());
	}
}
