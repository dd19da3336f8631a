package com.dramemex;

import static com.dramemex.AppTestSupport.launch;
import static com.dramemex.AppTestSupport.screen;
import static com.dramemex.AppTestSupport.texts;
import static com.dramemex.AppTestSupport.waitUntil;
import static com.dramemex.AppTestSupport.withText;
import static com.dramemex.ProductPageTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;

import com.dramemex.dtos.ProductInfoDTO;
import com.dramemex.fragments.BrandListFragment;
import com.dramemex.fragments.FeaturedCatagoryFragment;
import com.dramemex.fragments.FilterListFragment;
import com.dramemex.fragments.ProductListFragment;
import com.dramemex.fragments.ProductViewPagerFragment;
import com.dramemex.fragments.SearchFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The product lists: each request code, rows, sort, filters, paging, layout switch and opening a product. */
@RunWith(RobolectricTestRunner.class)
public class ProductListTest {

	/** Nothing of a test's background work reaches the next test. */
	@After
	public void finishBackgroundWork() {
		AppTestSupport.finishBackgroundWork();
	}

	/** As in a new process: the sort key is static and otherwise outlives a test's lists. */
	@Before
	public void startWithThePositionSort() {
		// Any other value left from an earlier test would change the first-page order the tests
		// assert.
		ProductListFragment.SORTBYKEY = "position";
	}

	static List<String> names() {
		List<String> out = new ArrayList<>();
		for (ProductInfoDTO p : ProductListFragment.dataList)
			out.add(p.name);
		return out;
	}

	/** The price a row shows: a bundle's "from" price, else the final price. */
	static List<Float> prices() {
		List<Float> out = new ArrayList<>();
		for (ProductInfoDTO p : ProductListFragment.dataList)
			out.add(Float.parseFloat(p.bundle_products != null ? p.bundle_products.from : p.final_price));
		return out;
	}

	static void waitForList(DashboardActivity activity, String title) {
		waitUntil("the list " + title, () -> screen(activity) instanceof ProductListFragment
				&& screen(activity).getView() != null && texts(screen(activity).getView()).contains(title));
	}

	/** Scrolls the list a little at a time, as a finger does, until the condition holds. */
	static void scrollUntil(ListView list, String what, BooleanSupplier condition) {
		waitUntil(what, () -> {
			// Each poll scrolls 40 pixels before it checks, so the condition is met only once rows
			// near the end come into view.
			list.scrollListBy(40);
			return condition.getAsBoolean();
		});
	}

	static void openListFromPage(DashboardActivity activity, String department, String title) {
		waitUntil("the stored category tree", () -> MageApplication.mDBQuery.getCategoryBasedOnParent("6").size() == 2);
		waitUntil("the departments", () -> withText(activity.findViewById(R.id.departmentContainer), department) != null);
		((View) withText(activity.findViewById(R.id.departmentContainer), department).getParent()).performClick();
		waitUntil("the page", () -> screen(activity) instanceof FeaturedCatagoryFragment && screen(activity).getView() != null
				&& withText(screen(activity).getView(), "All products ›") != null);
		((View) withText(screen(activity).getView(), "All products ›").getParent()).performClick();
		waitForList(activity, title);
	}

	static void search(DashboardActivity activity, String keyword) {
		activity.findViewById(R.id.btnSearch).performClick();
		waitUntil("search", () -> screen(activity) instanceof SearchFragment && screen(activity).getView() != null);
		EditText box = (EditText) screen(activity).getView().findViewById(R.id.ed_searchbox);
		box.setText(keyword);
		// The editor action submits the box as the keyboard's search key does.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	@Test
	public void categoryListShowsPricesSortsPagesSwitchesLayoutAndOpensProduct() {
		DashboardActivity activity = launch();
		openListFromPage(activity, "Electronics", "Electronics (13 Result)");
		View screen = screen(activity).getView();
		ListView list = (ListView) screen.findViewById(R.id.product_list);
		// The first page holds 10 of the 13 results.
		assertEquals(10, ProductListFragment.dataList.size());
		// A row: final price, struck price, % off, reviews, the wishlist heart, stars (rating 87% = 4.4) and the offer badge.
		View row = list.getChildAt(1);
		// The percentage is the saving over the struck price: (299 − 279) / 299 = 6.7%, shown as
		// 7%.
		assertEquals(Arrays.asList("Nova X1 Smartphone", "$279.00", "$299.00", "7% OFF", "2 Reviews", "Wishlist"), texts(row));
		// 87% of 5 stars is 4.35; the bar holds 4.4.
		assertEquals(4.4f, ((RatingBar) row.findViewById(R.id.rating_bar)).getRating(), 0.001f);
		assertEquals(View.VISIBLE, row.findViewById(R.id.product_offer).getVisibility());
		// A special price without an offer rule: no badge, no reviews.
		View special = list.getChildAt(2);
		// (149 − 129) / 149 = 13.4%, shown as 13%.
		assertEquals(Arrays.asList("Nova Lite Phone", "$129.00", "$149.00", "13% OFF", "Wishlist"), texts(special));
		assertEquals(View.GONE, special.findViewById(R.id.product_offer).getVisibility());

		// The sort dialog lists the store's options; price ascending, then descending.
		screen.findViewById(R.id.ll_sort).performClick();
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(texts(dialog).containsAll(Arrays.asList("Position", "Name", "Price")));
		withText(dialog, "Price").performClick();
		// Choosing Price sorts ascending first. The arrow below then reverses it.
		waitUntil("price ascending", () -> names().get(0).equals("Volta Headphone Stand"));
		assertEquals("Price", texts(screen.findViewById(R.id.selected_sort)).get(0));
		screen.findViewById(R.id.img_asc_desc).performClick();
		waitUntil("price descending", () -> names().get(0).equals("Nova X1 Smartphone"));

		// Scrolling near the end loads the next 10 ids; they continue the same order.
		scrollUntil(list, "page 2", () -> ProductListFragment.dataList.size() == 13);
		List<Float> sorted = new ArrayList<>(prices());
		// Checking the whole list shows page 2 kept the descending order of page 1.
		sorted.sort(Collections.reverseOrder());
		assertEquals(sorted, prices());

		// Grid/list switch: the rows take the full view layout.
		screen.findViewById(R.id.btn_change_layout).performClick();
		View fullRow = list.getAdapter().getView(1, null, list);
		// In the full view layout, a row's first child is a vertical LinearLayout.
		assertEquals(LinearLayout.VERTICAL, ((LinearLayout) ((ViewGroup) fullRow).getChildAt(0)).getOrientation());

		// A tap opens the pager on that product and records it as recently viewed.
		list.setSelection(0);
		// Back at the top, child index 2 is list position 2.
		waitUntil("layout", () -> list.getFirstVisiblePosition() == 0);
		list.performItemClick(list.getChildAt(2), 2, 2);
		waitUntil("the pager", () -> screen(activity) instanceof ProductViewPagerFragment && screen(activity).getView() != null);
		// The pager's page is one less than the tapped list position (2 → 1).
		assertEquals(1, ((ViewPager) screen(activity).getView().findViewById(R.id.productInfoPager)).getCurrentItem());
		// The product opened last is first among the recently viewed ids.
		assertEquals("110", MageApplication.mDBQuery.getAllRecentlyViewedProductIds().get(0));
	}

	@Test
	public void otherRequestCodesListTheirProducts() {
		DashboardActivity activity = launch();
		// Hot items (feature type): a fixed order, so the only sort option is position.
		waitUntil("the hot items", () -> withText(activity.findViewById(R.id.hotItemContainer), "Electronics") != null);
		((View) withText(activity.findViewById(R.id.hotItemContainer), "Electronics").getParent()).performClick();
		waitForList(activity, "Electronics (3 Result)");
		assertEquals(Arrays.asList("Nova X1 Smartphone", "Volta Wireless Headphones", "Volta Bluetooth Speaker"), names());
		screen(activity).getView().findViewById(R.id.ll_sort).performClick();
		// The dialog holds only its title and the single Position option.
		assertEquals(Arrays.asList("Sort By", "Position"), texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
		ShadowDialog.getLatestDialog().dismiss();
		ListView list = (ListView) screen(activity).getView().findViewById(R.id.product_list);
		list.performItemClick(list.getChildAt(1), 1, 1);
		waitUntil("the pager", () -> screen(activity) instanceof ProductViewPagerFragment);
		// Popping the pager rebuilds the list's view, so the ListView has to be looked up again.
		activity.getSupportFragmentManager().popBackStack();
		waitForList(activity, "Electronics (3 Result)");
		ListView again = (ListView) screen(activity).getView().findViewById(R.id.product_list);
		again.performItemClick(again.getChildAt(2), 2, 2);
		waitUntil("the pager", () -> screen(activity) instanceof ProductViewPagerFragment);

		// Recently viewed: the home strip's title lists the local products, newest first.
		activity.btnHome.performClick();
		waitUntil("the recently viewed strip", () -> screen(activity) == null
				&& texts(activity.findViewById(R.id.recentViewedContainer)).contains("Nova X1 Smartphone")
				&& texts(activity.findViewById(R.id.recentViewedContainer)).contains("Volta Wireless Headphones"));
		activity.findViewById(R.id.ll_recent_title).performClick();
		waitForList(activity, "Recent (2 Result)");
		// Volta Wireless Headphones was viewed last, so it is listed first.
		assertEquals(Arrays.asList("Volta Wireless Headphones", "Nova X1 Smartphone"), names());

		// Offers: "view all" lists the products of every offer rule.
		activity.btnHome.performClick();
		waitUntil("home", () -> screen(activity) == null);
		View page = CatalogueTest.openElectronicsPage(activity).getView();
		((View) withText(page, "View all ›").getParent()).performClick();
		waitForList(activity, "Offers (14 Result)");

		// Brand: a row of the brand list.
		activity.btnHome.performClick();
		activity.findViewById(R.id.ll_brand).performClick();
		waitUntil("the brand list", () -> screen(activity) instanceof BrandListFragment
				&& ((ListView) screen(activity).getView().findViewById(R.id.list)).getChildCount() == 4);
		((ListView) screen(activity).getView().findViewById(R.id.list)).getChildAt(2).performClick();
		waitForList(activity, "Urbano (4 Result)");

		// A feature-type list of one product opens that product directly.
		activity.btnHome.performClick();
		waitUntil("home", () -> screen(activity) == null);
		((View) withText(activity.findViewById(R.id.hotItemContainer), "Fashion").getParent()).performClick();
		waitUntil("the product", () -> screen(activity) instanceof ProductViewPagerFragment
				&& names().equals(Arrays.asList("Classic Cotton T-Shirt")));
		// One back stack entry: the product opened with no list under it.
		assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void filterCountsFollowTheOtherAttributesAndClearRestoresTheList() {
		DashboardActivity activity = launch();
		openListFromPage(activity, "Fashion", "Fashion (4 Result)");
		View screen = screen(activity).getView();
		screen.findViewById(R.id.filterLayout).performClick();
		waitUntil("the filters", () -> filters(activity) != null && filters(activity).getView() != null);
		View filter = filters(activity).getView();
		ListView values = (ListView) filter.findViewById(R.id.filterList);
		waitUntil("the colour values", () -> texts(values).size() == 4);
		assertEquals(Arrays.asList("Black (2)", "White (1)", "Blue (1)", "Red (1)"), texts(values));

		((View) withText(filter, "Size").getParent()).performClick();
		waitUntil("the size values", () -> texts(values).equals(Arrays.asList("S (2)", "M (2)", "L (1)")));
		// Child 2 is "L (1)".
		values.getChildAt(2).performClick();
		// Leaving the attribute recounts the others within the chosen size.
		((View) withText(filter, "Color").getParent()).performClick();
		// Within size L only Red has a product. Values counted 0 are disabled.
		waitUntil("recounted colours", () -> texts(values).equals(Arrays.asList("Black (0)", "White (0)", "Blue (0)", "Red (1)")));
		assertEquals(false, values.getChildAt(0).isEnabled());
		assertTrue(texts(filter).contains("1 products"));

		filter.findViewById(R.id.btnDone).performClick();
		waitUntil("the filtered list", () -> filters(activity) == null && names().equals(Arrays.asList("Summer Dress")));
		assertTrue(texts(screen).contains("Fashion (1 Result)"));
		// The filter bar names the attribute in use.
		assertEquals("Size", texts(screen.findViewById(R.id.txt_filter_options)).get(0));

		screen.findViewById(R.id.filterLayout).performClick();
		waitUntil("the filters", () -> filters(activity) != null && filters(activity).getView() != null);
		filters(activity).getView().findViewById(R.id.btnResetFilterState).performClick();
		// Reset restores all 4 products and leaves the filter screen open, which the steps below
		// use.
		waitUntil("the whole list", () -> names().size() == 4 && texts(screen).contains("Fashion (4 Result)"));

		// Done, its progress dialog cancelled (back), another attribute: the size stays for the next Done.
		View again = filters(activity).getView();
		((View) withText(again, "Size").getParent()).performClick();
		waitUntil("the size values", () -> texts(values(activity)).equals(Arrays.asList("S (2)", "M (2)", "L (1)")));
		values(activity).getChildAt(2).performClick();
		// While this property is set the reply is held back long enough to cancel its dialog. It
		// is cleared in finally so later requests answer normally.
		System.setProperty("store.slow", "true");
		try {
			again.findViewById(R.id.btnDone).performClick();
			waitUntil("the progress dialog", () -> ShadowDialog.getLatestDialog().isShowing());
			// cancel() is what the back key does to the dialog.
			ShadowDialog.getLatestDialog().cancel();
			((View) withText(again, "Color").getParent()).performClick();
		} finally {
			System.clearProperty("store.slow");
		}
		// This second Done still sends size L, which leaves only Summer Dress.
		again.findViewById(R.id.btnDone).performClick();
		waitUntil("the filtered list", () -> filters(activity) == null && names().equals(Arrays.asList("Summer Dress")));
	}

	private static ListView values(DashboardActivity activity) {
		return (ListView) filters(activity).getView().findViewById(R.id.filterList);
	}

	private static Fragment filters(DashboardActivity activity) {
		Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.fullscreenContainer);
		// Null unless the full-screen container holds the filter list.
		return f instanceof FilterListFragment ? f : null;
	}

	@Test
	public void laterPagesLoadAfterTheFirstPageIsCancelled() {
		DashboardActivity activity = launch();
		openListFromPage(activity, "Electronics", "Electronics (13 Result)");
		View screen = screen(activity).getView();
		// The order is reversed and its progress dialog cancelled (back) before the page comes.
		screen.findViewById(R.id.img_asc_desc).performClick();
		// The dialog is cancelled right after the click, before any reply. Paging must still work
		// after that.
		ShadowDialog.getLatestDialog().cancel();
		scrollUntil((ListView) screen.findViewById(R.id.product_list), "page 2", () -> ProductListFragment.dataList.size() == 13);
	}

	@Test
	public void onlyTheShownListLoadsThePagerPages() {
		DashboardActivity activity = launch();
		// The first list (ascending) stays on the back stack under the search's, turned descending.
		openListFromPage(activity, "Electronics", "Electronics (13 Result)");
		search(activity, "e");
		waitForList(activity, "e (24 Result)");
		screen(activity).getView().findViewById(R.id.img_asc_desc).performClick();
		// In descending order the list starts at 403, the highest id of the 24 results.
		waitUntil("descending", () -> names().size() == 10 && ProductListFragment.dataList.get(0).product_id.equals("403"));
		ListView list = (ListView) screen(activity).getView().findViewById(R.id.product_list);
		list.performItemClick(list.getChildAt(1), 1, 1);
		waitUntil("the pager", () -> screen(activity) instanceof ProductViewPagerFragment && screen(activity).getView() != null);
		// The left panel's end loads the search's next pages, each product once, in its order.
		activity.findViewById(R.id.btnLeftPanel).performClick();
		// Lets the left panel open and lay out before it is scrolled.
		settle(activity);
		// The panel's list pages the same data list until all 24 results are loaded.
		scrollUntil((ListView) activity.findViewById(R.id.left_panel_list), "all pages", () -> ProductListFragment.dataList.size() == 24);
		List<String> ids = new ArrayList<>();
		for (ProductInfoDTO p : ProductListFragment.dataList)
			ids.add(p.product_id);
		List<String> sorted = new ArrayList<>(ids);
		sorted.sort(Collections.reverseOrder());
		// Equal to its own reverse sort, so the pages loaded from the panel kept the descending
		// order.
		assertEquals(sorted, ids);
	}

	@Test
	public void pagingAsksForTheNextIdBatchBeforeTheHeldIdsRunOut() {
		DashboardActivity activity = launch();
		// "e" is in every listed product: 24 results, ids come 20 at a time.
		search(activity, "e");
		waitForList(activity, "e (24 Result)");
		ListView list = (ListView) screen(activity).getView().findViewById(R.id.product_list);
		// The first batch of 20 ids covers pages 1 and 2: 10 + 10 = 20.
		scrollUntil(list, "page 2", () -> ProductListFragment.dataList.size() == 20);
		// Page 3 needs ids 21 to 24 from the next batch: 20 + 4 = 24.
		scrollUntil(list, "page 3", () -> ProductListFragment.dataList.size() == 24);
		List<String> ids = new ArrayList<>();
		for (ProductInfoDTO p : ProductListFragment.dataList)
			ids.add(p.product_id);
		assertEquals(Arrays.asList("101", "102", "103", "104", "105", "106", "107", "108", "109", "110", "111", "112",
				"113", "201", "202", "203", "204", "301", "302", "303", "304", "401", "402", "403"), ids);
	}

	@Test
	public void aReplyChangesTheShownListOnlyWhenTheListIsTold() throws InterruptedException {
		DashboardActivity activity = launch();
		View page = CatalogueTest.openElectronicsPage(activity).getView();
		((View) withText(page, "All products ›").getParent()).performClick();
		// The main looper runs one task at a time, at most 100, and stops as soon as the list is
		// shown, so no reply is handed to the main thread yet.
		for (int i = 0; i < 100 && !(screen(activity) instanceof ProductListFragment && screen(activity).getView() != null); i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		ListView list = (ListView) screen(activity).getView().findViewById(R.id.product_list);
		// The store answers while the main thread is busy: the list backing the shown rows must not
		// change before the list is told, or a layout in between throws ("The content of the adapter
		// has changed but ListView did not receive a notification").
		Thread.sleep(1500);
		// The backing list stays empty until the main thread tells the list about the reply.
		assertEquals(0, ProductListFragment.dataList.size());
		waitForList(activity, "Electronics (13 Result)");
		// ListView.getCount() includes header and footer views: 10 products plus two.
		assertEquals(12, list.getCount());
	}
}
