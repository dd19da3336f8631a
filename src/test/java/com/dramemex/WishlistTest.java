/*
 * Robolectric tests that drive DashboardActivity through the wishlist: the heart on product rows
 * and product pages, the wishlist screen's pages of ten, the extra pages the product pager loads,
 * and the guest and customer actions of remove, clear and save. A guest's list lives in the local
 * Wishlist_Product_Ids table, which the keepLocally helper writes and localIds reads, so each test
 * can check it directly. A customer's list comes from the store, and the local table follows the
 * store's replies. The tests read static app state (MageApplication's database objects,
 * WishlistFragment.dataList and productIds), so every step waits for the screen or data it needs
 * before acting.
 */
package com.dramemex;

import static com.dramemex.AppTestSupport.dialogMessage;
import static com.dramemex.AppTestSupport.launch;
import static com.dramemex.AppTestSupport.logInAndWait;
import static com.dramemex.AppTestSupport.newCustomer;
import static com.dramemex.AppTestSupport.openMenu;
import static com.dramemex.AppTestSupport.screen;
import static com.dramemex.AppTestSupport.storeDown;
import static com.dramemex.AppTestSupport.texts;
import static com.dramemex.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dramemex.fragments.LoginFragment;
import com.dramemex.fragments.ProductListFragment;
import com.dramemex.fragments.ProductViewPagerFragment;
import com.dramemex.fragments.WishListProductViewPagerFragment;
import com.dramemex.fragments.WishlistFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WishlistTest {

	/** Nothing of a test's background work reaches the next test. */
	@After
	public void finishBackgroundWork() {
		// This runs after each test so a late reply cannot write into the next test's database or
		// into the static lists the next test reads.
		AppTestSupport.finishBackgroundWork();
	}

	/** Twelve listed products, so the wishlist screen has a second page. */
	private static final List<String> TWELVE = Arrays.asList("101", "102", "103", "104", "105", "106",
			"107", "108", "109", "110", "111", "112");

	/** The home screen's first hot item (Electronics) opens its product list. */
	private static ListView electronicsList(DashboardActivity activity) {
		// The hot items arrive asynchronously, so clicking child 0 of hotItemView before
		// "Electronics" shows would hit an empty container.
		waitUntil("the hot items", () -> texts(activity.findViewById(R.id.hotItemContainer)).contains("Electronics"));
		((ViewGroup) activity.findViewById(R.id.hotItemView)).getChildAt(0).performClick();
		waitUntil("the product list", () -> screen(activity) instanceof ProductListFragment);
		ListView list = (ListView) screen(activity).getView().findViewById(R.id.product_list);
		// More than two rows are required because the tests use row 1 (the second product), which
		// must already be bound.
		waitUntil("the products", () -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		return list;
	}

	/** The product page the pager shows. */
	private static View currentPage(Fragment pager) {
		// The "android:switcher:<pager id>:<position>" tag is the one a FragmentPagerAdapter gives
		// each page fragment, so this finds the fragment shown at the current item.
		ViewPager viewPager = (ViewPager) pager.getView().findViewById(R.id.productInfoPager);
		return pager.getChildFragmentManager().findFragmentByTag(
				"android:switcher:" + viewPager.getId() + ":" + viewPager.getCurrentItem()).getView();
	}

	private static int icon(View view, int id) {
		// This gives the resource id the drawable was created from, so icons compare against
		// R.drawable constants.
		return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static List<String> localIds() {
		// The ids come back in the order the query returns them; callers compare whole lists, so
		// that order matters.
		JSONArray ids = MageApplication.mDBQuery.getAllWishlistIds();
		List<String> list = new ArrayList<>();
		for (int i = 0; i < ids.length(); i++)
			list.add(ids.optString(i));
		return list;
	}

	/** What the product lists' heart leaves in the local table for a guest. */
	private static void keepLocally(List<String> ids) {
		// This inserts one row per id and does not check for duplicates.
		for (String id : ids) {
			ContentValues values = new ContentValues();
			values.put("Product_Id", id);
			MageApplication.dbAdapter.insertData("Wishlist_Product_Ids", values);
		}
	}

	private static String count(DashboardActivity activity) {
		// The header text, for example "Wishlist (10)" after the first page of twelve ids.
		return ((TextView) screen(activity).getView().findViewById(R.id.wishlist_count)).getText().toString();
	}

	private static void confirm() {
		// This acts on the newest dialog, so it must follow the click that opened it.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok_alert_dialog).performClick();
	}

	@Test
	public void guestHeartOnAListRowAndOnTheProductPageTogglesTheLocalList() {
		DashboardActivity activity = launch();
		ListView list = electronicsList(activity);
		// getView builds a fresh row from the adapter rather than using an on-screen child, but
		// its click listeners are the adapter's own.
		View row = list.getAdapter().getView(1, null, list);
		assertTrue(texts(row).contains("Nova X1 Smartphone"));

		row.findViewById(R.id.rl_wishlist).performClick();
		// For a guest the heart writes the local table at once, so the test can check it without
		// waiting.
		assertEquals(Arrays.asList("101"), localIds());
		assertEquals(R.drawable.wishlist_m_selected, icon(row, R.id.wishlist));

		list.performItemClick(row, 1, 1);
		waitUntil("the product page", () -> screen(activity) instanceof ProductViewPagerFragment
				&& texts(screen(activity).getView()).contains("Nova X1 Smartphone"));
		View page = currentPage(screen(activity));
		assertEquals(R.drawable.wishlist_m_selected, icon(page, R.id.wish_product));
		page.findViewById(R.id.rl_wishlist).performClick();
		// The page's heart toggles the same local row the list's heart added, so the product
		// leaves the list.
		assertTrue(localIds().isEmpty());
		assertEquals(R.drawable.wishlist_m, icon(page, R.id.wish_product));
	}

	@Test
	public void wishlistScreenListsAPageLoadsTheNextAsItScrollsAndOpensARow() {
		DashboardActivity activity = launch();
		// With twelve ids, the first page shows ten ("Wishlist (10)") and reaching the end loads
		// the other two ("Wishlist (12)").
		keepLocally(TWELVE);
		openMenu(activity, R.string.dashboard_menu_wishlist);
		waitUntil("the first page", () -> screen(activity) instanceof WishlistFragment
				&& count(activity).equals("Wishlist (10)"));
		ListView list = (ListView) screen(activity).getView().findViewById(R.id.wishlist_listview);
		assertTrue(texts(list).contains("Nova X1 Smartphone"));

		list.setSelection(list.getAdapter().getCount() - 1);
		waitUntil("the second page", () -> count(activity).equals("Wishlist (12)"));
		assertEquals("Volta Turntable", WishlistFragment.dataList.get(11).name);
		// The list stays where it was scrolled.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.getFirstVisiblePosition() > 0);

		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		waitUntil("the product page", () -> screen(activity) instanceof WishListProductViewPagerFragment
				&& texts(currentPage(screen(activity))).contains(WishlistFragment.dataList.get(1).name));
	}

	@Test
	public void pagesLoadedFromTheProductPagerAreAddedOnce() {
		DashboardActivity activity = launch();
		keepLocally(TWELVE);
		openMenu(activity, R.string.dashboard_menu_wishlist);
		waitUntil("the first page", () -> screen(activity) instanceof WishlistFragment
				&& count(activity).equals("Wishlist (10)"));
		ListView list = (ListView) screen(activity).getView().findViewById(R.id.wishlist_listview);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		waitUntil("the product pager", () -> screen(activity) instanceof WishListProductViewPagerFragment);
		ViewPager pager = (ViewPager) screen(activity).getView().findViewById(R.id.productInfoPager);

		// The pages around the ninth load first; then, nearing the end of the ten with the network
		// down, the last two fail: nothing is added.
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Visiting items 7 and 9 makes the pager load their neighbours; the tests then wait until
		// the pool has no active tasks, so those loads finish before the store goes down.
		pager.setCurrentItem(7);
		pager.setCurrentItem(9);
		ProductPageTest.settle(activity);
		waitUntil("the pages", () -> tasks.getActiveCount() == 0);
		storeDown(true);
		try {
			// Moving back to item 8, near the end of the ten, starts the next-page request, which
			// fails with the timeout dialog.
			pager.setCurrentItem(8);
			waitUntil("the failed page", () -> dialogMessage().equals(activity.getString(R.string.timeout_msg))
					&& tasks.getActiveCount() == 0);
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			// This runs in finally so the store comes back up even if the wait fails; otherwise
			// the rest of the test would run against a store that is down.
			storeDown(false);
		}
		// The failed load must add no pages, so the count stays at ten.
		assertEquals(10, pager.getAdapter().getCount());
		pager.setCurrentItem(9);
		// Nearing the end of the ten again, the pager loads the last two.
		pager.setCurrentItem(8);
		// The retry with the store up adds the two pages exactly once, taking the count to twelve,
		// not fourteen.
		waitUntil("the next page", () -> pager.getAdapter().getCount() == 12);
		activity.getSupportFragmentManager().popBackStack();
		waitUntil("the wishlist again", () -> screen(activity) instanceof WishlistFragment
				&& screen(activity).getView() != null);
		assertEquals("Wishlist (12)", count(activity));
		// The pages the pager loaded also reach the wishlist screen's shared list, without
		// duplicates.
		assertEquals(12, WishlistFragment.dataList.size());
	}

	@Test
	public void guestRemovesOneClearsAllAfterConfirmingAndSaveOpensLogin() {
		DashboardActivity activity = launch();
		keepLocally(Arrays.asList("101", "102", "103"));
		openMenu(activity, R.string.dashboard_menu_wishlist);
		waitUntil("the list", () -> screen(activity) instanceof WishlistFragment
				&& count(activity).equals("Wishlist (3)"));
		ListView list = (ListView) screen(activity).getView().findViewById(R.id.wishlist_listview);

		list.getAdapter().getView(0, null, list).findViewById(R.id.rl_delete).performClick();
		// Deleting row 0 removes "101" from both the local table and the screen's list.
		assertEquals(Arrays.asList("102", "103"), localIds());
		assertEquals(2, WishlistFragment.dataList.size());

		screen(activity).getView().findViewById(R.id.clear_list).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel_alert_dialog).performClick();
		// Cancelling the clear-all dialog must leave both remaining ids.
		assertEquals(2, localIds().size());
		screen(activity).getView().findViewById(R.id.clear_list).performClick();
		confirm();
		assertTrue(localIds().isEmpty());
		assertEquals(View.VISIBLE, screen(activity).getView().findViewById(R.id.no_result_lay).getVisibility());

		keepLocally(Arrays.asList("104"));
		// Going home and reopening makes the screen reload from the local table, which now holds
		// only "104".
		activity.btnHome.performClick();
		openMenu(activity, R.string.dashboard_menu_wishlist);
		waitUntil("the list", () -> screen(activity) instanceof WishlistFragment
				&& count(activity).equals("Wishlist (1)"));
		screen(activity).getView().findViewById(R.id.save_list).performClick();
		confirm();
		// For a guest, confirming save leads to the login screen.
		waitUntil("the login screen", () -> screen(activity) instanceof LoginFragment);
	}

	@Test
	public void customerListIsTheStoresAndLoginAddsTheGuestIdsToIt() {
		DashboardActivity activity = launch();
		String email = newCustomer("secret12");
		keepLocally(Arrays.asList("102", "103"));
		logInAndWait(activity, email, "secret12");
		// After login the guest's two local ids are sent to the store, and the local table then
		// mirrors the store's list.
		waitUntil("the synced list", () -> localIds().equals(Arrays.asList("102", "103")));

		// The heart on a row now goes through the store.
		ListView products = electronicsList(activity);
		View row = products.getAdapter().getView(1, null, products);
		row.findViewById(R.id.rl_wishlist).performClick();
		// For a customer the local row appears only after the store answers, hence the wait.
		waitUntil("the store's answer", () -> localIds().contains("101"));
		assertEquals(R.drawable.wishlist_m_selected, icon(row, R.id.wishlist));

		// The screen shows the store's list (the app sends no ids for a customer's first page).
		activity.btnHome.performClick();
		openMenu(activity, R.string.dashboard_menu_wishlist);
		waitUntil("the list", () -> screen(activity) instanceof WishlistFragment
				&& count(activity).equals("Wishlist (3)"));
		// A customer's list is already kept by the store, so the save button is hidden.
		assertEquals(View.GONE, screen(activity).getView().findViewById(R.id.save_list).getVisibility());
		ListView list = (ListView) screen(activity).getView().findViewById(R.id.wishlist_listview);
		// Two rows removed before the first reply: each reply removes its own product.
		View first = list.getAdapter().getView(0, null, list), second = list.getAdapter().getView(1, null, list);
		first.findViewById(R.id.rl_delete).performClick();
		second.findViewById(R.id.rl_delete).performClick();
		waitUntil("the removals", () -> localIds().equals(Arrays.asList("101")));
		assertEquals(1, WishlistFragment.dataList.size());
		assertEquals("101", WishlistFragment.dataList.get(0).product_id);
		// Scrolled to its end, the list asks for a next page (there is none).
		list.setSelection(list.getAdapter().getCount() - 1);
		// A non-null productIds shows that the end-of-list request has finished.
		waitUntil("the end of the list", () -> WishlistFragment.productIds != null);

		screen(activity).getView().findViewById(R.id.clear_list).performClick();
		confirm();
		waitUntil("the cleared list", () -> localIds().isEmpty());
		// No cached page that the screen shows first holds a cleared item.
		try (Cursor cached = MageApplication.dbAdapter.getReadableDatabase().rawQuery("SELECT Response FROM Method_Request_Response"
				+ " WHERE Method_Name = 'getWishlist' AND Response LIKE '%Volta Wireless Headphones%'", null)) {
			assertEquals(0, cached.getCount());
		}
		activity.btnHome.performClick();
		openMenu(activity, R.string.dashboard_menu_wishlist);
		// Reopening must show the store's empty list: the no-result view and "Wishlist (0)".
		waitUntil("the store's empty list", () -> screen(activity) instanceof WishlistFragment
				&& screen(activity).getView().findViewById(R.id.no_result_lay).getVisibility() == View.VISIBLE
				&& count(activity).equals("Wishlist (0)"));
	}
}
