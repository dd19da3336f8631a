/*
 * Robolectric tests that launch DashboardActivity and check what its start fetches, what the home
 * screen shows and caches, and where the header buttons, drawer and account menu lead. Each test
 * polls with waitUntil for background replies and reads static state on MageApplication:
 * preferences, config data and the database helpers. The tests treat a null screen(activity) as
 * the home screen, with nothing shown over it.
 */
package com.dramemex;

import static com.dramemex.AppTestSupport.launch;
import static com.dramemex.AppTestSupport.screen;
import static com.dramemex.AppTestSupport.texts;
import static com.dramemex.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.dramemex.fragments.CartFragment;
import com.dramemex.fragments.ContactUsFragment;
import com.dramemex.fragments.LoginFragment;
import com.dramemex.fragments.MoreOptionsFragment;
import com.dramemex.fragments.RecentViewedFragment;
import com.dramemex.fragments.SearchFragment;
import com.dramemex.fragments.TempExpandableListFragment;
import com.dramemex.fragments.WishlistFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

	/** Nothing of a test's background work reaches the next test. */
	@After
	public void finishBackgroundWork() {
		AppTestSupport.finishBackgroundWork();
	}

	@Test
	public void startFetchesSessionConfigAndCountries() {
		DashboardActivity activity = launch();
		// The session id is the empty string until the guest session reply has been stored, so the
		// wait ends on the first non-empty id.
		waitUntil("the guest session", () -> !MageApplication.appPreferences.getSessionId(activity).equals(""));
		// The currency symbol marks the config reply as applied; the cart banner is checked only
		// after it.
		waitUntil("the store config", () -> "$".equals(MageApplication.CONFIG_DATA.currency_symbol));
		assertNotNull(MageApplication.CONFIG_DATA.cart_banner.banner);
		MageApplication application = (MageApplication) activity.getApplication();
		// The country list holds display names, and the map turns a name into its code, as "United
		// States" to "US".
		assertTrue(application.getCountryArray().contains("United States"));
		assertEquals("US", application.getCountryMap().get("United States"));
		// The database was copied from the asset and answers queries.
		assertTrue(MageApplication.mDBQuery.getSearchTerms().isEmpty());
	}

	@Test
	public void homeShowsStoreSectionsWithImagesCachesThemAndRefreshesRecentlyViewed() {
		DashboardActivity activity = launch();
		waitUntil("the hot items", () -> texts(activity.findViewById(R.id.hotItemContainer)).contains("Electronics"));
		assertTrue(texts(activity.findViewById(R.id.departmentContainer)).contains("Fashion"));
		ImageView brandIcon = (ImageView) activity.findViewById(R.id.img_brand_icon);
		// The drawable's type is checked before the cast so the poll does not throw while another
		// drawable is set; the width of 16 matches the image the store serves.
		waitUntil("a brand image from the store", () -> brandIcon.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) brandIcon.getDrawable()).getBitmap().getWidth() == 16);
		// The cached reply is keyed by the string form of the dashboard request, so the lookup
		// must rebuild exactly that request.
		String cached = MageApplication.mDBQuery
				.getMethodResponseByRequest(DashboardActivity.getDashboardDataRequest().toString());
		assertTrue(cached.contains("hot_product") || cached.contains("Electronics"));

		// The next start shows the cached home screen before any reply arrives.
		DashboardActivity again = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		// No wait comes before this check, so the rows can only come from the cached reply.
		assertTrue(texts(again.findViewById(R.id.hotItemContainer)).contains("Electronics"));

		// Viewing a product (as the product pages record it) refreshes the strip on the way home.
		again.btnCart.performClick();
		// The cart click moves the activity off home, so the later home click is a return that
		// rebuilds the strip. The row is written straight into the recently viewed table with only
		// a product id.
		ContentValues values = new ContentValues();
		values.put("Product_Id", "101");
		MageApplication.dbAdapter.insertData("Recently_Viewed_Product", values);
		again.btnHome.performClick();
		// Both the fragment in recentViewedContainer and the container's visibility are awaited,
		// since either can come first.
		waitUntil("the recently viewed strip", () -> again.getSupportFragmentManager()
				.findFragmentById(R.id.recentViewedContainer) instanceof RecentViewedFragment
				&& again.findViewById(R.id.recentViewedContainer).getVisibility() == View.VISIBLE);
	}

	@Test
	public void headerAndAccountMenuOpenTheirScreens() {
		DashboardActivity activity = launch();
		waitUntil("the cart badge", () -> activity.txtCartCount.getText().toString().equals("0"));
		// A count of zero keeps the badge hidden even though its text is set.
		assertEquals(View.GONE, activity.txtCartCount.getVisibility());

		activity.findViewById(R.id.btnSearch).performClick();
		waitUntil("search", () -> screen(activity) instanceof SearchFragment);
		activity.btnCart.performClick();
		waitUntil("the cart", () -> screen(activity) instanceof CartFragment);
		activity.btnHome.performClick();
		waitUntil("home", () -> screen(activity) == null);
		// Home clears the whole back stack, not just the top screen.
		assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

		// The category list is already in the drawer container when the drawer opens; no wait is
		// needed.
		activity.mDrawerLayout.openDrawer(Gravity.LEFT);
		assertTrue(activity.getSupportFragmentManager()
				.findFragmentById(R.id.categoryDrawerContainer) instanceof TempExpandableListFragment);

		ListView menu = (ListView) activity.findViewById(R.id.accountMenuList);
		// These are the guest's entries, in menu order; a logged-in menu differs.
		Class<?>[] expected = { LoginFragment.class, WishlistFragment.class, MoreOptionsFragment.class,
				ContactUsFragment.class };
		assertEquals(expected.length, menu.getAdapter().getCount());
		for (int i = 0; i < expected.length; i++) {
			// The loop index is copied to an effectively final local so the lambda can capture it.
			int position = i;
			// The row view comes from the adapter itself, and the id passed equals the position.
			menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
			waitUntil("menu entry " + i, () -> expected[position].isInstance(screen(activity)));
			// Returning home between entries makes each click start from the same state.
			activity.btnHome.performClick();
			waitUntil("home", () -> screen(activity) == null);
		}
		// Opening the login screen does not log anyone in.
		assertFalse(MageApplication.appPreferences.getIsLogin(activity));
	}
}
