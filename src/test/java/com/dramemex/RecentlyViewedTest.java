/*
 * Checks the recently viewed products. Product pages record ids in the Recently_Viewed_Product
 * table, and the home strip lists them newest first. The strip's title row opens a full list, and
 * the table keeps the newest twenty. strip reads the names from recentItemView, and stripShows
 * also requires RecentViewedFragment in its container and visible. openMore reads the list's title
 * and the static ProductListFragment.dataList.
 */
package com.dramemex;

import static com.dramemex.AppTestSupport.launch;
import static com.dramemex.AppTestSupport.screen;
import static com.dramemex.AppTestSupport.texts;
import static com.dramemex.AppTestSupport.waitUntil;
import static com.dramemex.AppTestSupport.withText;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dramemex.fragments.CartFragment;
import com.dramemex.fragments.ProductListFragment;
import com.dramemex.fragments.ProductViewPagerFragment;
import com.dramemex.fragments.RecentProductViewPagerFragment;
import com.dramemex.fragments.RecentViewedFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test starts from launch() and polls with waitUntil, because the strip and the lists fill in
 * the background.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentlyViewedTest {

	/** Nothing of a test's background work reaches the next test. */
	@After
	public void finishBackgroundWork() {
		AppTestSupport.finishBackgroundWork();
	}

	/** The product names the home screen's recently viewed strip shows, in order. */
	private static List<String> strip(DashboardActivity activity) {
		List<String> names = new ArrayList<>();
		ViewGroup items = (ViewGroup) activity.findViewById(R.id.recentItemView);
		// The null check lets strip run before its container exists, returning an empty list so
		// the wait simply polls again.
		for (int i = 0; items != null && i < items.getChildCount(); i++)
			names.add(((TextView) items.getChildAt(i).findViewById(R.id.recent_image_title)).getText().toString());
		return names;
	}

	private static boolean stripShows(DashboardActivity activity, List<String> names) {
		// The fragment type and visibility are checked as well as the names, so a hidden or
		// foreign strip does not pass.
		return activity.getSupportFragmentManager().findFragmentById(R.id.recentViewedContainer) instanceof RecentViewedFragment
				&& activity.findViewById(R.id.recentViewedContainer).getVisibility() == View.VISIBLE
				&& strip(activity).equals(names);
	}

	/** "More" (the strip's title row) opens the recently viewed list; gives its title and its products. */
	private static List<String> openMore(DashboardActivity activity) {
		activity.findViewById(R.id.ll_recent_title).performClick();
		waitUntil("the recently viewed list", () -> screen(activity) instanceof ProductListFragment
				&& screen(activity).getView() != null);
		List<String> shown = new ArrayList<>();
		shown.add(((TextView) screen(activity).getView().findViewById(R.id.txt_category_title)).getText().toString());
		// Reads from the static dataList instead of the ListView, so every loaded product is
		// counted, not only the rows the ListView has laid out.
		for (int i = 0; i < ProductListFragment.dataList.size(); i++)
			shown.add(ProductListFragment.dataList.get(i).name);
		return shown;
	}

	@Test
	public void productsOpenedGoToTheTopOfTheHomeStripAndMoreListsThem() {
		DashboardActivity activity = launch();
		waitUntil("the hot items", () -> texts(activity.findViewById(R.id.hotItemContainer)).contains("Electronics"));
		((ViewGroup) activity.findViewById(R.id.hotItemView)).getChildAt(0).performClick();
		waitUntil("the product list", () -> screen(activity) instanceof ProductListFragment);
		ListView list = (ListView) screen(activity).getView().findViewById(R.id.product_list);
		// More than two products are needed, because the test taps row 1 and then swipes to the
		// next page.
		waitUntil("the products", () -> list.getAdapter() != null && list.getAdapter().getCount() > 2);

		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		waitUntil("the product page", () -> screen(activity) instanceof ProductViewPagerFragment);
		((ViewPager) screen(activity).getView().findViewById(R.id.productInfoPager)).setCurrentItem(1);
		// Swiping to page 1 records that product too. The ids come back newest first: 103 from the
		// swipe, before 101 from the tap.
		assertEquals(Arrays.asList("103", "101"), MageApplication.mDBQuery.getAllRecentlyViewedProductIds());

		activity.btnHome.performClick();
		waitUntil("the strip", () -> stripShows(activity,
				Arrays.asList("Volta Wireless Headphones", "Nova X1 Smartphone")));
		assertEquals(Arrays.asList("Recent (2 Result)", "Volta Wireless Headphones", "Nova X1 Smartphone"),
				openMore(activity));
	}

	@Test
	public void aRecentPagerShownAgainKeepsTheProductItWasOn() {
		DashboardActivity activity = launch();
		View page = CatalogueTest.openElectronicsPage(activity).getView();
		((View) withText(page.findViewById(R.id.dontMissContainer), "Volta Bluetooth Speaker").getParent()).performClick();
		waitUntil("the pager", () -> screen(activity) instanceof RecentProductViewPagerFragment && screen(activity).getView() != null);
		Fragment pager = screen(activity);
		((ViewPager) pager.getView().findViewById(R.id.productInfoPager)).setCurrentItem(0);

		activity.btnCart.performClick();
		waitUntil("the cart", () -> screen(activity) instanceof CartFragment);
		// Popping the back stack removes the cart and brings the kept pager back.
		activity.getSupportFragmentManager().popBackStack();
		waitUntil("the pager again", () -> screen(activity) == pager && pager.getView() != null);
		ProductPageTest.settle(activity);
		assertEquals(0, ((ViewPager) pager.getView().findViewById(R.id.productInfoPager)).getCurrentItem());
		assertEquals(0, ((ListView) activity.findViewById(R.id.left_panel_list)).getCheckedItemPosition());
	}

	@Test
	public void onlyTheTwentyNewestAreKeptAndTheStripShowsSix() {
		DashboardActivity activity = launch();
		activity.btnCart.performClick();
		waitUntil("the cart", () -> screen(activity) instanceof CartFragment);
		List<String> ids = Arrays.asList("101", "102", "103", "104", "105", "106", "107", "108", "109", "110",
				"111", "112", "113", "201", "202", "203", "204", "301", "302", "303", "304", "401");
		for (String id : ids) {
			// What each product page does as it opens.
			ContentValues values = new ContentValues();
			values.put("Product_Id", id);
			MageApplication.dbAdapter.insertData("Recently_Viewed_Product", values);
		}

		activity.btnHome.performClick();
		// With 22 inserted and 20 kept, the two oldest, 101 and 102, drop out. subList(2, 22) is
		// the other twenty, reversed so the newest, 401, comes first.
		List<String> newest = new ArrayList<>(ids.subList(2, 22));
		Collections.reverse(newest);
		// The strip shows only the first six of those twenty, newest first.
		waitUntil("the strip", () -> stripShows(activity, Arrays.asList("Cooking Made Simple (e-book)",
				"Breakfast Set", "Chef Knife Set", "Stainless Steel Kettle", "Ceramic Coffee Mug", "Leather Handbag")));
		// Counted with a raw query so the cap is checked on the table itself, not on what
		// getAllRecentlyViewedProductIds returns.
		Cursor rows = MageApplication.dbAdapter.executeRawQuery("SELECT Product_Id FROM Recently_Viewed_Product");
		assertEquals(20, rows.getCount());
		rows.close();
		assertEquals(newest, MageApplication.mDBQuery.getAllRecentlyViewedProductIds());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.text_recent_more).getVisibility());
		List<String> more = openMore(activity);
		assertEquals("Recent (20 Result)", more.get(0));
		// 21 is the title plus twenty products.
		assertEquals(21, more.size());
	}
}
