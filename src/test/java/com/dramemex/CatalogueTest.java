/*
 * Drives the dashboard under Robolectric through the category drawer, a category page and the
 * brand screens, and checks what each screen shows and where each tap leads. Each test launches
 * the activity, taps views found by their text or id, and polls with waitUntil, because the store
 * replies and screen changes arrive in the background. Tests share static state: the stored
 * category tree in MageApplication.mDBQuery, ProductListFragment.dataList, the storeDown switch
 * and the "store.slow" system property. The last two are reset in finally blocks, and background
 * work is finished after each test. openElectronicsPage is package-visible so other tests can
 * reach the same page.
 */
package com.dramemex;

import static com.dramemex.AppTestSupport.dialogMessage;
import static com.dramemex.AppTestSupport.launch;
import static com.dramemex.AppTestSupport.screen;
import static com.dramemex.AppTestSupport.storeDown;
import static com.dramemex.AppTestSupport.texts;
import static com.dramemex.AppTestSupport.waitUntil;
import static com.dramemex.AppTestSupport.withText;
import static com.dramemex.ProductPageTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.dramemex.fragments.BannerRedirectionFragment;
import com.dramemex.fragments.BrandInfoFragment;
import com.dramemex.fragments.BrandListFragment;
import com.dramemex.fragments.FeaturedCatagoryFragment;
import com.dramemex.fragments.ProductListFragment;
import com.dramemex.fragments.RecentProductViewPagerFragment;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The category drawer, the category page and the brands, against the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

	/** Nothing of a test's background work reaches the next test. */
	@After
	public void finishBackgroundWork() {
		// Runs after every test, so tasks started for one test's activity end before the next test
		// launches a new activity.
		AppTestSupport.finishBackgroundWork();
	}

	/**
	 * Opens the left drawer and checks that it reports open after settling; a leaf tap closes the
	 * drawer again, so it is reopened before each later drawer tap.
	 */
	private static void openDrawer(DashboardActivity activity) {
		activity.mDrawerLayout.openDrawer(Gravity.LEFT);
		settle(activity);
		assertTrue(activity.mDrawerLayout.isDrawerOpen(Gravity.LEFT));
	}

	/** Opens the Electronics page from its home "shop by department" tile, once the tree is stored. */
	static FeaturedCatagoryFragment openElectronicsPage(DashboardActivity activity) {
		// Waits for two things in turn: the stored tree must hold two categories under parent "3",
		// and the home department tiles must include Electronics.
		waitUntil("the stored category tree", () -> MageApplication.mDBQuery.getCategoryBasedOnParent("3").size() == 2);
		waitUntil("the departments", () -> withText(activity.findViewById(R.id.departmentContainer), "Electronics") != null);
		((View) withText(activity.findViewById(R.id.departmentContainer), "Electronics").getParent()).performClick();
		// The page counts as open only when the current screen is a FeaturedCatagoryFragment whose
		// view exists and already lists a product, not as soon as the fragment type matches.
		waitUntil("the Electronics page", () -> screen(activity) instanceof FeaturedCatagoryFragment
				&& screen(activity).getView() != null
				&& texts(screen(activity).getView()).contains("Nova Lite Phone"));
		// The cast holds because the wait above only ends on a FeaturedCatagoryFragment.
		return (FeaturedCatagoryFragment) screen(activity);
	}

	@Test
	public void drawerShowsActiveLevelsTwoToFourAndOpensPagesAndLists() {
		DashboardActivity activity = launch();
		View drawer = activity.findViewById(R.id.categoryDrawerContainer);
		openDrawer(activity);
		// The tree fills in the background, so the test waits for one known label before it
		// compares the whole list.
		waitUntil("the category tree", () -> texts(drawer).contains("Audio"));
		// Level 2 headers with their level 3 rows, in store order; the inactive "Clearance" is stored but not shown.
		assertEquals(Arrays.asList("Electronics", "Phones", "Audio", "Fashion", "Men", "Women", "Home & Kitchen",
				"Books & Media", "E-books", "Music", "Paperbacks", "Audiobooks"), texts(drawer));
		// The query for levels up to four returns five entries, a count separate from the twelve
		// drawer texts above.
		assertEquals(5, MageApplication.mDBQuery.getCategoryDTOUptoLevel4().size());

		// A level 3 row with children expands to its level 4 rows; a leaf opens its list and the drawer closes.
		View audio = (View) withText(drawer, "Audio").getParent().getParent();
		// The clickable row sits two parents above the label, and its level 4 ListView is found
		// inside that same row.
		audio.performClick();
		ListView level4 = (ListView) audio.findViewById(R.id.list_child_category);
		waitUntil("the level 4 rows", () -> texts(level4).equals(Arrays.asList("Headphones", "Home Audio")));
		// Row 0 is Headphones; its list header carries the result count, "Headphones (2 Result)".
		level4.getChildAt(0).performClick();
		waitUntil("the Headphones list", () -> screen(activity) instanceof ProductListFragment
				&& texts(screen(activity).getView()).contains("Headphones (2 Result)"));
		// The drawer state is read only after settling, once the list has opened.
		settle(activity);
		assertFalse(activity.mDrawerLayout.isDrawerOpen(Gravity.LEFT));

		// A top category with children opens its page, which shows three sub-categories until "view more".
		openDrawer(activity);
		// A level 2 header opens on a tap of the label itself, unlike the level 3 rows above.
		withText(drawer, "Books & Media").performClick();
		waitUntil("the Books & Media page", () -> screen(activity) instanceof FeaturedCatagoryFragment
				&& screen(activity).getView() != null && withText(screen(activity).getView(), "View more") != null);
		settle(activity);
		assertFalse(activity.mDrawerLayout.isDrawerOpen(Gravity.LEFT));
		View tree = screen(activity).getView().findViewById(R.id.catagoryTreeContainer);
		// The header is followed by its first three children, then "View more" and the link to all
		// products; Audiobooks, the fourth child, is held back.
		assertEquals(Arrays.asList("Books & Media", "E-books", "Music", "Paperbacks", "View more", "All products ›"), texts(tree));
		((View) withText(tree, "View more").getParent()).performClick();
		// After "View more" the fourth child takes the place of the "View more" entry.
		assertEquals(Arrays.asList("Books & Media", "E-books", "Music", "Paperbacks", "Audiobooks", "All products ›"), texts(tree));
	}

	@Test
	public void categoryPageShowsBannersOffersSubCategoriesAndDontMiss() {
		// As in a new process: no product list has been opened yet.
		ProductListFragment.dataList = null;
		DashboardActivity activity = launch();
		View page = openElectronicsPage(activity).getView();
		ViewPager banners = (ViewPager) page.findViewById(R.id.bannerContainer).findViewById(R.id.pager);
		assertEquals(2, banners.getAdapter().getCount());
		// Waiting until page 1 shows proves that the banner timer advances on its own.
		waitUntil("the banners to advance", () -> banners.getCurrentItem() == 1);
		assertTrue(texts(page.findViewById(R.id.offerContainer))
				.containsAll(Arrays.asList("10% off all audio", "$20 off the Nova X1")));
		assertEquals(Arrays.asList("Electronics", "Phones", "Audio", "All products ›"),
				texts(page.findViewById(R.id.catagoryTreeContainer)));
		// The texts alternate between product name and price, one pair for each of three cards.
		assertEquals(Arrays.asList("Nova Lite Phone", "$129.00", "Volta Bluetooth Speaker", "$53.10",
				"Audio Starter Bundle", "$0.00"), texts(page.findViewById(R.id.dontMissContainer)));

		// A "don't miss" card opens the pager on that product (it crashed without the list).
		((View) withText(page.findViewById(R.id.dontMissContainer), "Volta Bluetooth Speaker").getParent()).performClick();
		waitUntil("the pager", () -> screen(activity) instanceof RecentProductViewPagerFragment
				&& screen(activity).getView() != null);
		// Volta is the second card, so the pager opens at index 1.
		assertEquals(1, ((ViewPager) screen(activity).getView().findViewById(R.id.productInfoPager)).getCurrentItem());

		// popBackStack is asynchronous, so each return waits until the page's view shows its
		// content again.
		activity.getSupportFragmentManager().popBackStack();
		waitUntil("the page again", () -> screen(activity) instanceof FeaturedCatagoryFragment
				&& screen(activity).getView() != null && withText(screen(activity).getView(), "10% off all audio") != null);
		((View) withText(screen(activity).getView(), "10% off all audio").getParent()).performClick();
		waitUntil("the offer's list", () -> screen(activity) instanceof ProductListFragment
				&& texts(screen(activity).getView()).contains("10% off all audio (10 Result)"));

		// A sub-category's own children (CategoryTreeListAdapter) open their lists.
		activity.getSupportFragmentManager().popBackStack();
		waitUntil("the page again", () -> screen(activity) instanceof FeaturedCatagoryFragment
				&& screen(activity).getView() != null && withText(screen(activity).getView(), "Audio") != null);
		View audio = (View) withText(screen(activity).getView(), "Audio").getParent().getParent();
		audio.performClick();
		ListView children = (ListView) audio.findViewById(R.id.list_child_category);
		waitUntil("Audio's children", () -> texts(children).equals(Arrays.asList("Headphones", "Home Audio")));
		// performItemClick goes through the list's item listener; position 1 is Home Audio.
		children.performItemClick(children.getChildAt(1), 1, 1);
		waitUntil("the Home Audio list", () -> screen(activity) instanceof ProductListFragment
				&& texts(screen(activity).getView()).contains("Home Audio (3 Result)"));

		// The banner in view opens its category's list.
		activity.getSupportFragmentManager().popBackStack();
		waitUntil("the page again", () -> screen(activity) instanceof FeaturedCatagoryFragment
				&& screen(activity).getView() != null);
		ViewPager pager = (ViewPager) screen(activity).getView().findViewById(R.id.bannerContainer).findViewById(R.id.pager);
		waitUntil("the banner pages", () -> pager.getChildCount() == 2);
		// The expected title is taken from the banner in view before the tap: item 0 leads to
		// "Phones (2 Result)", any other to "Audio (11 Result)".
		String expected = pager.getCurrentItem() == 0 ? "Phones (2 Result)" : "Audio (11 Result)";
		// The page in view is the child whose left edge equals the pager's scroll offset; with
		// width w, item 1 has left w and scrollX w, so only its logo is tapped.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == pager.getScrollX())
				pager.getChildAt(i).findViewById(R.id.logo).performClick();
		waitUntil("the banner's list", () -> screen(activity) instanceof ProductListFragment
				&& texts(screen(activity).getView()).contains(expected));

		activity.getSupportFragmentManager().popBackStack();
		waitUntil("the page again", () -> screen(activity) instanceof FeaturedCatagoryFragment
				&& screen(activity).getView() != null);
		// The pager is kept before leaving the page, so its current item can still be read once
		// another screen is shown.
		ViewPager left = (ViewPager) screen(activity).getView().findViewById(R.id.bannerContainer).findViewById(R.id.pager);
		screen(activity).getView().findViewById(R.id.imgBanner).performClick();
		waitUntil("the banner's page", () -> screen(activity) instanceof BannerRedirectionFragment);

		// Away from the page, its banners stop (the timer turns them every other 3 s tick).
		int shown = left.getCurrentItem();
		// 6.5 s spans the 3 s and 6 s ticks, so one turn would have happened if the timer still
		// ran.
		long end = System.currentTimeMillis() + 6500;
		waitUntil("6.5 s", () -> System.currentTimeMillis() > end);
		assertEquals(shown, left.getCurrentItem());
	}

	@Test
	public void brandListTellsWhenTheStoreFailsOrDoesNotAnswer() throws InterruptedException {
		DashboardActivity activity = launch();
		// The message is read from resources so it matches the dialog's text exactly.
		String timeout = activity.getString(R.string.timeout_msg);
		// The network fails: the timeout message shows over the list screen.
		storeDown(true);
		// The finally block brings the store back even if the wait fails, so later steps and tests
		// reach a working store.
		try {
			activity.findViewById(R.id.ll_brand).performClick();
			waitUntil("the timeout message", () -> dialogMessage().equals(timeout));
			settle(activity);
			// The brand list screen stays underneath the dialog rather than being popped.
			assertTrue(screen(activity) instanceof BrandListFragment);
		} finally {
			storeDown(false);
		}
		// The dialog is dismissed and the stack popped back to home (no screen) before the slow
		// case starts from the same point.
		ShadowDialog.getLatestDialog().dismiss();
		activity.getSupportFragmentManager().popBackStack();
		waitUntil("home", () -> screen(activity) == null);

		// The store takes the request and never answers: the app gives up after its 15 s timeout.
		System.setProperty("store.slow", "true");
		try {
			activity.findViewById(R.id.ll_brand).performClick();
			// Sleeping 10 s first leaves waitUntil only the rest of the app's 15 s timeout to
			// cover.
			Thread.sleep(10000);
			waitUntil("the timeout message", () -> dialogMessage().equals(timeout));
		} finally {
			System.clearProperty("store.slow");
		}
	}

	@Test
	public void brandsListOpensBrandPageWithItsProducts() {
		DashboardActivity activity = launch();
		waitUntil("the brands row", () -> activity.findViewById(R.id.ll_brand) != null);
		activity.findViewById(R.id.ll_brand).performClick();
		waitUntil("the brand list", () -> screen(activity) instanceof BrandListFragment
				&& ((ListView) screen(activity).getView().findViewById(R.id.list)).getAdapter() != null);
		ListView list = (ListView) screen(activity).getView().findViewById(R.id.list);
		// Rows load after the adapter is set, so the test waits for all four before reading them.
		waitUntil("the rows", () -> list.getChildCount() == 4);
		assertEquals(Arrays.asList("Casa", "Nova", "Urbano", "Volta"), texts(list));
		// One index entry for each letter of the alphabet, whatever brands exist.
		assertEquals(26, ((ViewGroup) screen(activity).getView().findViewById(R.id.ll_alphabet)).getChildCount());

		// Row 3 is Volta in the alphabetical order checked above; its image opens the brand page.
		list.getChildAt(3).findViewById(R.id.img_brand).performClick();
		waitUntil("the brand page", () -> screen(activity) instanceof BrandInfoFragment
				&& texts(screen(activity).getView()).contains("Volta Wireless Headphones"));
		View info = screen(activity).getView();
		assertTrue(texts(info).contains("Volta"));
		// The description reaches the WebView through loadDataWithBaseURL, which the shadow
		// records as the last data loaded.
		assertTrue(shadowOf((WebView) info.findViewById(R.id.web_brand_desc)).getLastLoadDataWithBaseURL().data
				.contains("Volta headphones, earbuds and speakers."));
		// Eleven product views, the same count as the "Volta (11 Result)" list that "view all"
		// opens.
		assertEquals(11, ((ViewGroup) info.findViewById(R.id.list)).getChildCount());

		info.findViewById(R.id.ll_view_all).performClick();
		waitUntil("the brand's list", () -> screen(activity) instanceof ProductListFragment
				&& texts(screen(activity).getView()).contains("Volta (11 Result)"));
	}
}
