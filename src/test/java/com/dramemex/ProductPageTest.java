/*
 * Robolectric tests that launch the dashboard activity and drive it through taps, swipes and back
 * presses to reach product pages, then check the texts, visibility, started intents and the
 * recently viewed product ids that MageApplication.mDBQuery returns. The static helpers form the
 * navigation path that the tests share. openElectronics and openFromCategory end on whatever
 * screen(activity) shows. page() then finds the ProductInfoFragment on that pager's current item.
 * settle() advances the main looper and draws the window, so drawers and sliding panels finish
 * their motion before a test asserts on them. The expected names, prices and ids (101, 103, 104)
 * come from the store data the app loads under test.
 */
package com.dramemex;

import static com.dramemex.AppTestSupport.launch;
import static com.dramemex.AppTestSupport.screen;
import static com.dramemex.AppTestSupport.texts;
import static com.dramemex.AppTestSupport.waitUntil;
import static com.dramemex.AppTestSupport.withText;
import static com.dramemex.CartTest.click;
import static com.dramemex.CartTest.openRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dramemex.dtos.ProductInfoDTO;
import com.dramemex.fragments.BannerRedirectionFragment;
import com.dramemex.fragments.FullImageViewFragment;
import com.dramemex.fragments.ProductInfoFragment;
import com.dramemex.fragments.ProductListFragment;
import com.dramemex.fragments.ProductViewPagerFragment;
import com.dramemex.fragments.RecentProductViewPagerFragment;
import com.dramemex.fragments.SpecificationFragment;
import com.dramemex.zoomview.GalleryViewPager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The product page's jobs, reached as a user does: home screen hot item, product list, a product. */
@RunWith(RobolectricTestRunner.class)
public class ProductPageTest {

	/** Nothing of a test's background work reaches the next test. */
	@After
	public void finishBackgroundWork() {
		AppTestSupport.finishBackgroundWork();
	}

	/** Home, the Electronics hot items (Nova X1 Smartphone, Volta Wireless Headphones, Volta Bluetooth Speaker), that product's page. */
	static Fragment openElectronics(DashboardActivity activity, String product) {
		// The result is returned uncast; callers cast it to ProductViewPagerFragment, so if a row
		// opens some other screen the failure shows up as a ClassCastException in the test.
		openHotItem(activity, "Electronics");
		openRow(activity, product);
		return screen(activity);
	}

	/**
	 * The category drawer: a category without sub-categories (a top one, or one under a top one)
	 * opens its product list; then that product's page.
	 */
	static Fragment openFromCategory(DashboardActivity activity, String category, String product) {
		View drawer = activity.findViewById(R.id.categoryDrawerContainer);
		// openDrawer only starts the slide, and settle draws frames so the drawer is actually open
		// before its rows are searched.
		activity.mDrawerLayout.openDrawer(Gravity.LEFT);
		settle(activity);
		// The category rows may be filled after the drawer opens, so the test polls for the text
		// before tapping it.
		waitUntil("the category drawer", () -> withText(drawer, category) != null);
		click(withText(drawer, category));
		openRow(activity, product);
		return screen(activity);
	}

	/** The ProductInfoFragment a pager fragment shows now. */
	static ProductInfoFragment page(Fragment pager) {
		// While the pager fragment has no view this returns null, which lets waitUntil conditions
		// poll page(pager) before the pager is laid out.
		if (pager.getView() == null)
			return null;
		ViewPager viewPager = (ViewPager) pager.getView().findViewById(R.id.productInfoPager);
		// The lookup relies on the tag a FragmentPagerAdapter gives each page,
		// "android:switcher:<pager view id>:<item id>", with the item id equal to the position.
		// For item 1 the tag ends in ":1". A page that has not been instantiated yet gives null.
		return (ProductInfoFragment) pager.getChildFragmentManager().findFragmentByTag(
				"android:switcher:" + viewPager.getId() + ":" + viewPager.getCurrentItem());
	}

	/**
	 * Draws the window frame by frame for half a second: Robolectric does not draw, and a
	 * DrawerLayout moves its drawers only while it is drawn.
	 */
	static void settle(DashboardActivity activity) {
		// A 1×1 bitmap is enough as a draw target, because only the draw pass matters, not the
		// pixels.
		android.graphics.Canvas canvas = new android.graphics.Canvas(
				android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
		// 30 steps of 20 ms advance the main looper clock by 600 ms in total, with a draw after
		// each step.
		for (int i = 0; i < 30; i++) {
			// idleFor moves the looper clock forward and runs every task due by then, so
			// animations posted by the previous draw get their next frame.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			activity.getWindow().getDecorView().draw(canvas);
		}
	}

	/** Taps a home screen hot item, which opens its product list. */
	static void openHotItem(DashboardActivity activity, String title) {
		// The container can be filled after launch, so the test waits until a view with that title
		// exists in it.
		waitUntil("hot item " + title, () -> withText(activity.findViewById(R.id.hotItemContainer), title) != null);
		click(withText(activity.findViewById(R.id.hotItemContainer), title));
	}

	/**
	 * Collects the adapter positions of the attached rows whose views are activated. Child index i
	 * plus getFirstVisiblePosition converts to an adapter position, so with the first visible row
	 * at 0, child 2 gives position 2. Rows that are not attached are never counted.
	 */
	private static List<Integer> highlighted(ListView rows) {
		List<Integer> out = new ArrayList<>();
		for (int i = 0; i < rows.getChildCount(); i++)
			if (rows.getChildAt(i).isActivated())
				out.add(rows.getFirstVisiblePosition() + i);
		return out;
	}

	@Test
	public void pagerSwipesBetweenProductsRecordsThemAndTheLeftPanelJumps() {
		DashboardActivity activity = launch();
		// The smartphone is item 0 of the pager, since the swipe below to item 1 lands on the
		// headphones.
		ProductViewPagerFragment pager = (ProductViewPagerFragment) openElectronics(activity, "Nova X1 Smartphone");
		assertEquals("Nova X1 Smartphone", ((TextView) page(pager).getView()
				.findViewById(R.id.txt_product_title)).getText().toString());

		// A swipe to the next product records it as the newest recently viewed.
		pager.viewPager.setCurrentItem(1);
		waitUntil("the next page", () -> page(pager) != null && page(pager).getView() != null);
		assertTrue(texts(page(pager).getView()).contains("Volta Wireless Headphones"));
		// The list is newest first: 103 (headphones, just swiped to) comes ahead of 101 (the
		// smartphone, recorded when its page opened).
		assertEquals(Arrays.asList("103", "101"), MageApplication.mDBQuery.getAllRecentlyViewedProductIds());

		// The header button shows the left panel with the list; a row jumps to its product.
		View btnLeftPanel = activity.findViewById(R.id.btnLeftPanel);
		assertEquals(View.VISIBLE, btnLeftPanel.getVisibility());
		btnLeftPanel.performClick();
		settle(activity);
		assertTrue(activity.leftSlidingMenu.isMenuShowing());
		List<String> panel = texts(activity.findViewById(R.id.leftPanelContainer));
		// The header text is matched exactly, including the space before the closing parenthesis.
		assertEquals("Electronics (3 Results )", panel.get(0));
		assertTrue(panel.containsAll(Arrays.asList("Nova X1 Smartphone", "Volta Wireless Headphones", "Volta Bluetooth Speaker")));
		ListView rows = (ListView) activity.findViewById(R.id.left_panel_list);
		// The single highlighted row, position 1, matches the pager's current item 1.
		assertEquals(Arrays.asList(1), highlighted(rows));
		// Position 2 and id 2 pick the speaker row, so the pager should move to item 2.
		rows.performItemClick(rows.getChildAt(2), 2, 2);
		settle(activity);
		assertEquals(2, pager.viewPager.getCurrentItem());
		assertFalse(activity.leftSlidingMenu.isMenuShowing());
		// One row is highlighted, the product shown, and the page dropped off screen left the button.
		assertEquals(Arrays.asList(2), highlighted(rows));
		assertEquals(View.VISIBLE, btnLeftPanel.getVisibility());
		// The speaker, 104, is now first, ahead of the two earlier entries.
		assertEquals(Arrays.asList("104", "103", "101"), MageApplication.mDBQuery.getAllRecentlyViewedProductIds());
	}

	@Test
	public void detailsShowPricesStockRatingDescriptionOffersAndTheBanner() {
		DashboardActivity activity = launch();
		ProductViewPagerFragment pager = (ProductViewPagerFragment) openElectronics(activity, "Nova X1 Smartphone");
		View view = page(pager).getView();
		// $299.00 less the store's "$20 off the Nova X1" rule.
		assertEquals(Arrays.asList("Wishlist", "Nova X1 Smartphone", "2 Reviews", "$279.00", "$299.00", "7% OFF", "In Stock"),
				texts(view).subList(0, 7));
		// Ratings are floats, so the comparison allows 0.01 of slack.
		assertEquals(4.4f, ((android.widget.RatingBar) view.findViewById(R.id.product_ratings)).getRating(), 0.01f);
		assertEquals(View.VISIBLE, view.findViewById(R.id.users_reviews).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.write_reviews).getVisibility());
		// The shadow keeps the last data passed to loadDataWithBaseURL, which is the raw HTML of
		// the short description.
		assertEquals("<p>6.1-inch display, 128 GB storage, dual camera.</p>",
				shadowOf((WebView) view.findViewById(R.id.webShortDesc)).getLastLoadDataWithBaseURL().data);
		assertTrue(view.findViewById(R.id.layout_add_to_cart).isEnabled());

		click(withText(view, "View offers ›"));
		// The offers are searched only inside offer_list_layout after the "View offers ›" tap.
		assertTrue(texts(view.findViewById(R.id.offer_list_layout)).contains("$20 off the Nova X1"));

		// The product-detail banner of the store config opens its page.
		android.widget.ImageView banner = (android.widget.ImageView) view.findViewById(R.id.imgBanner);
		// The 16-pixel width tells the store's banner bitmap apart from any placeholder drawable
		// shown while loading.
		waitUntil("the banner image", () -> banner.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
				&& ((android.graphics.drawable.BitmapDrawable) banner.getDrawable()).getBitmap().getWidth() == 16);
		banner.performClick();
		waitUntil("the banner page", () -> screen(activity) instanceof BannerRedirectionFragment);
		// The banner fragment receives its target page as the "URL" argument, built from
		// Utils.BASE_URL.
		assertEquals(Utils.BASE_URL + "cms/about-us", screen(activity).getArguments().getString("URL"));
		activity.onBackPressed();
		// Back must return to the very same pager instance, with its current page's view rebuilt.
		waitUntil("the product again", () -> screen(activity) == pager && page(pager).getView() != null);

		// The speaker is out of stock: neither add to cart nor buy now.
		pager.viewPager.setCurrentItem(2);
		waitUntil("the speaker", () -> page(pager) != null && page(pager).getView() != null);
		View speaker = page(pager).getView();
		// $53.10 is $59.00 less 10%: 59.00 × 0.90 = 53.10.
		assertTrue(texts(speaker).containsAll(Arrays.asList("Volta Bluetooth Speaker", "$53.10", "$59.00", "10% OFF", "Out of Stock")));
		assertFalse(speaker.findViewById(R.id.layout_add_to_cart).isEnabled());
		assertFalse(speaker.findViewById(R.id.layout_buy_now).isEnabled());
		// No reviews yet: "write a review" instead.
		assertEquals(View.VISIBLE, speaker.findViewById(R.id.write_reviews).getVisibility());
		assertEquals(View.GONE, speaker.findViewById(R.id.users_reviews).getVisibility());
	}

	@Test
	public void zoomOpensTheFullScreenGalleryWithTheDrawerLockedAndCloseReturns() {
		DashboardActivity activity = launch();
		ProductViewPagerFragment pager = (ProductViewPagerFragment) openElectronics(activity, "Nova X1 Smartphone");
		page(pager).getView().findViewById(R.id.zoom_product).performClick();
		waitUntil("the gallery", () -> activity.getSupportFragmentManager()
				.findFragmentById(R.id.fullscreenContainer) instanceof FullImageViewFragment);
		FullImageViewFragment gallery = (FullImageViewFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.fullscreenContainer);
		// While the gallery is open, the activity hides currentView and locks the left drawer
		// closed; the checks after closing expect both restored.
		assertEquals(View.GONE, activity.currentView.getVisibility());
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity.mDrawerLayout.getDrawerLockMode(Gravity.LEFT));
		GalleryViewPager images = (GalleryViewPager) gallery.getView().findViewById(R.id.pager);
		// The adapter count of 2 equals the number of store pictures for this product.
		assertEquals(2, images.getAdapter().getCount());
		// Both pictures come from the store and also fill the thumbnail strip.
		android.view.ViewGroup strip = (android.view.ViewGroup) gallery.getView().findViewById(R.id.lay_image_galary);
		assertEquals(2, strip.getChildCount());
		android.widget.ImageView second = (android.widget.ImageView) strip.getChildAt(1).findViewById(R.id.galary_item_image);
		waitUntil("the second picture", () -> second.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
				&& ((android.graphics.drawable.BitmapDrawable) second.getDrawable()).getBitmap().getWidth() == 16);
		// A tap on the second thumbnail selects gallery page 1.
		second.performClick();
		assertEquals(1, images.getCurrentItem());
		// A tap on a thumbnail (its touch goes to the thumbnail alone) leaves the strip to slide away after 8 s.
		long now = android.os.SystemClock.uptimeMillis();
		// The down and up events go straight to the thumbnail view with the same timestamp, so
		// only the thumbnail's own touch handling sees them.
		second.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
		second.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
		// The looper clock is advanced the full 8 s so the delayed hide runs, and settle then
		// draws until the slide finishes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		settle(activity);
		assertEquals(View.GONE, gallery.getView().findViewById(R.id.galaryview).getVisibility());

		gallery.getView().findViewById(R.id.close).performClick();
		// An empty fullscreen container means the gallery fragment has been removed.
		waitUntil("the product", () -> activity.getSupportFragmentManager().findFragmentById(R.id.fullscreenContainer) == null);
		assertEquals(View.VISIBLE, activity.currentView.getVisibility());
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, activity.mDrawerLayout.getDrawerLockMode(Gravity.LEFT));
		assertTrue(screen(activity) == pager);
	}

	/** Robolectric's WebView loads nothing, so this checks the HTML the screens hand to it. */
	@Test
	public void specificationAndSummaryShowTheProductHtml() {
		DashboardActivity activity = launch();
		ProductViewPagerFragment pager = (ProductViewPagerFragment) openElectronics(activity, "Nova X1 Smartphone");
		click(withText(page(pager).getView(), "Specification ›"));
		waitUntil("the specification", () -> screen(activity) instanceof SpecificationFragment && screen(activity).getView() != null);
		View view = screen(activity).getView();
		// The specification screen shows its title, the product name and the discounted price,
		// $279.00, not the list price.
		assertEquals(Arrays.asList("Specification", "Nova X1 Smartphone", "$279.00"), texts(view));
		assertEquals("<table><tr><th>SKU</th><td>NOVA-X1</td></tr><tr><th>Brand</th><td>Nova</td></tr>"
				+ "<tr><th>Display</th><td>6.1 inch</td></tr><tr><th>Storage</th><td>128 GB</td></tr>"
				+ "<tr><th>Battery</th><td>3500 mAh</td></tr></table>",
				shadowOf((WebView) view.findViewById(R.id.specificationWebview)).getLastLoadDataWithBaseURL().data);

		activity.onBackPressed();
		waitUntil("the product", () -> screen(activity) == pager && page(pager).getView() != null);
		click(withText(page(pager).getView(), "Summary ›"));
		waitUntil("the summary", () -> screen(activity) instanceof SpecificationFragment && screen(activity).getView() != null);
		// Summary reuses SpecificationFragment; only its first text and the HTML it loads differ.
		assertEquals("Summary", texts(screen(activity).getView()).get(0));
		assertEquals("<p>The Nova X1 combines a bright 6.1-inch display with a battery that lasts all day.</p>",
				shadowOf((WebView) screen(activity).getView().findViewById(R.id.specificationWebview))
						.getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void shareSendsTheNameAndAddressFromAListRowAndFromThePage() {
		DashboardActivity activity = launch();
		openHotItem(activity, "Electronics");
		waitUntil("the product list", () -> screen(activity) instanceof ProductListFragment);
		ListView list = (ListView) activity.findViewById(R.id.product_list);
		// More than two rows are needed because the row at adapter position 2 is built below.
		waitUntil("its rows", () -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		// The row is built straight from the adapter without being attached, and its share button
		// is clicked. Position 2 here is the headphones, id 103.
		list.getAdapter().getView(2, null, list).findViewById(R.id.lay_share).performClick();
		assertShared(activity, "Volta Wireless Headphones", Utils.BASE_URL + "product/103");

		// The second share comes from the product page's own share button.
		openRow(activity, "Nova X1 Smartphone").getView().findViewById(R.id.layout_share).performClick();
		assertShared(activity, "Nova X1 Smartphone", Utils.BASE_URL + "product/101");
	}

	private static void assertShared(DashboardActivity activity, String name, String url) {
		// getNextStartedActivity consumes the intent, so each call to this helper checks the next
		// activity started after the previous check.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(name, send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The text is the name, a newline, then the product URL, for example "Nova X1
		// Smartphone\n" + BASE_URL + "product/101".
		assertEquals(name + "\n" + url, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theCallRowAsksFirstThenDialsTheStore() {
		DashboardActivity activity = launch();
		ProductViewPagerFragment pager = (ProductViewPagerFragment) openElectronics(activity, "Nova X1 Smartphone");
		View call = page(pager).getView().findViewById(R.id.ll_call);
		assertEquals(View.VISIBLE, call.getVisibility());
		assertEquals("+1 555 010 0100", ((TextView) call.findViewById(R.id.text_phn_no)).getText().toString());
		call.performClick();
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Call : +1 555 010 0100 ?", ((TextView) dialog
				.findViewById(R.id.text_message_alert_dialog)).getText().toString());
		// peekNextStartedActivity does not consume, so the dial check below still sees the intent.
		assertNull("nothing dialled yet", shadowOf(activity).peekNextStartedActivity());
		dialog.findViewById(R.id.btn_ok_alert_dialog).performClick();
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		// The number shown as "+1 555 010 0100" is dialled as "tel:15550100100", with the plus
		// sign and spaces dropped.
		assertEquals("tel:15550100100", dial.getDataString());
		assertFalse(dialog.isShowing());

		// Without a SIM the device cannot call: the next pages have no call row.
		shadowOf((android.telephony.TelephonyManager) activity.getSystemService(android.content.Context.TELEPHONY_SERVICE))
				.setSimState(android.telephony.TelephonyManager.SIM_STATE_ABSENT);
		pager.viewPager.setCurrentItem(2);
		waitUntil("the speaker", () -> page(pager) != null && page(pager).getView() != null);
		assertEquals(View.GONE, page(pager).getView().findViewById(R.id.ll_call).getVisibility());
	}

	@Test
	public void relatedProductsAndUpSellsShowAndOpenTheirProducts() {
		DashboardActivity activity = launch();
		Fragment pager = openElectronics(activity, "Volta Wireless Headphones");
		View view = page(pager).getView();
		// Related products and up-sells fill separately, so the test waits until both containers
		// have text.
		waitUntil("related products and up-sells", () -> texts(view.findViewById(R.id.listContainer)).size() > 0
				&& texts(view.findViewById(R.id.upSellItemContainer)).size() > 0);
		assertEquals(Arrays.asList("Related Products", "Volta Earbuds", "$35.10", "Volta Bluetooth Speaker", "$53.10"),
				texts(view.findViewById(R.id.listContainer)));
		assertEquals(Arrays.asList("You May Also Like", "Audio Starter Bundle", "$35.10 - $115.20"),
				texts(view.findViewById(R.id.upSellItemContainer)));

		// A related row opens the related products' pager at that product, with them in the left panel.
		ListView related = (ListView) view.findViewById(R.id.list_related_products);
		// The row for position 1, the speaker, is built from the adapter and clicked.
		related.getAdapter().getView(1, null, related).performClick();
		waitUntil("the related pager", () -> screen(activity) instanceof RecentProductViewPagerFragment
				&& page(screen(activity)) != null && page(screen(activity)).getView() != null);
		Fragment relatedPager = screen(activity);
		assertEquals("Volta Bluetooth Speaker", texts(page(relatedPager).getView()).get(1));
		// Opening the related pager records the speaker, 104, as the newest recently viewed
		// product.
		assertEquals("104", MageApplication.mDBQuery.getAllRecentlyViewedProductIds().get(0));
		activity.findViewById(R.id.btnLeftPanel).performClick();
		settle(activity);
		// Prices and "% OFF" labels are filtered out, leaving only the header and the product
		// names to compare.
		assertEquals(Arrays.asList("Related Products (2 Results )", "Volta Earbuds", "Volta Bluetooth Speaker"),
				texts(activity.findViewById(R.id.leftPanelContainer)).stream()
						.filter(t -> !t.startsWith("$") && !t.endsWith("OFF")).collect(java.util.stream.Collectors.toList()));
		ListView rows = (ListView) activity.findViewById(R.id.left_panel_list);
		// Row 0 jumps the related pager to the earbuds.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		settle(activity);
		assertEquals("Volta Earbuds", texts(page(relatedPager).getView()).get(1));

		// "You may also like" opens the up-sell.
		activity.onBackPressed();
		// After back, the headphones page is rebuilt, so the test waits for its up-sell container
		// to fill again before clicking in it.
		waitUntil("the headphones", () -> screen(activity) == pager && page(pager).getView() != null
				&& texts(page(pager).getView().findViewById(R.id.upSellItemContainer)).size() > 0);
		click(withText(page(pager).getView().findViewById(R.id.upSellItemContainer), "Audio Starter Bundle"));
		// The bundle opens in a new ProductViewPagerFragment, distinct from the headphones pager.
		waitUntil("the bundle", () -> screen(activity) instanceof ProductViewPagerFragment && screen(activity) != pager
				&& page(screen(activity)) != null && page(screen(activity)).getView() != null);
		// Its range, and the price of its default choice.
		assertTrue(texts(page(screen(activity)).getView()).containsAll(Arrays.asList("Audio Starter Bundle", "$35.10-$115.20", "$80.10")));
	}

	/** The store's picture (16 pixels wide) an image view under a row shows, or null while none is loaded. */
	private static android.graphics.Bitmap picture(View row, int id) {
		// Returns the bitmap only when it is the 16-pixel-wide store picture; any other drawable
		// gives null, so waitUntil can poll this.
		android.graphics.drawable.Drawable drawable = ((android.widget.ImageView) row.findViewById(id)).getDrawable();
		return drawable instanceof android.graphics.drawable.BitmapDrawable
				&& ((android.graphics.drawable.BitmapDrawable) drawable).getBitmap().getWidth() == 16
				? ((android.graphics.drawable.BitmapDrawable) drawable).getBitmap() : null;
	}

	/**
	 * A related row bound again to another product, as a scroll recycles it, shows that product's
	 * picture; a related product without a discount price still shows.
	 */
	@Test
	public void aRelatedRowShowsItsProductWhenRecycledOrWithoutADiscountPrice() {
		DashboardActivity activity = launch();
		View view = page(openElectronics(activity, "Volta Wireless Headphones")).getView();
		// Both related rows must be attached before child 0 and child 1 are used.
		waitUntil("the related rows", () -> view.findViewById(R.id.list_related_products) != null
				&& ((ListView) view.findViewById(R.id.list_related_products)).getChildCount() == 2);
		ListView related = (ListView) view.findViewById(R.id.list_related_products);
		// The earbuds' row, its picture still loading, is bound to the speaker.
		View row = related.getAdapter().getView(1, related.getChildAt(0), related);
		waitUntil("the pictures", () -> picture(row, R.id.related_product_image) != null
				&& picture(related.getChildAt(1), R.id.related_product_image) != null);
		settle(activity);
		// == compares identity: the recycled row must show the same Bitmap object as the speaker's
		// own attached row.
		assertTrue(picture(row, R.id.related_product_image) == picture(related.getChildAt(1), R.id.related_product_image));

		ProductInfoDTO speaker = (ProductInfoDTO) related.getAdapter().getItem(1);
		// This mutates the adapter's own item, so the missing discount price stays for the rest of
		// the test; a fresh row is then built from it.
		speaker.discount_price = null;
		View bare = related.getAdapter().getView(1, null, related);
		assertEquals(speaker.name, ((TextView) bare.findViewById(R.id.related_product_name)).getText().toString());
	}

	@Test
	public void tierPricesShowOnePerLine() {
		DashboardActivity activity = launch();
		// Home & Kitchen has no sub-categories, so one tap in the drawer opens its product list.
		Fragment pager = openFromCategory(activity, "Home & Kitchen", "Ceramic Coffee Mug");
		// $10.00 less 5% (Home & Kitchen) is $9.50; the tiers save against that.
		assertTrue(texts(page(pager).getView()).containsAll(Arrays.asList("Ceramic Coffee Mug", "$9.50", "$10.00", "5% OFF",
				"Buy 3 for $8.00 each and save 16%\nBuy 6 for $7.00 each and save 26%")));
	}
}
