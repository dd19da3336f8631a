/*
 * Covers the cart flows in Robolectric against the local store server. These include adding from
 * list rows, the wishlist and product pages, and buy now. They also include the cart screen's
 * lines, totals, quantity, removal and clearing, plus coupons, cross-sells and banners. Each test
 * starts as a guest through start, which waits for the session id that store() needs to seed the
 * cart over HTTP without the UI. Navigation helpers tap departments, categories and rows and then
 * poll with waitUntil, since replies arrive through background tasks. Checks read Utils.cartData,
 * the dashboard's badge and CartFragment's static views, and helpers search views depth first by
 * text or by type.
 */
package com.dramemex;

import static com.dramemex.AppTestSupport.dialogMessage;
import static com.dramemex.AppTestSupport.launch;
import static com.dramemex.AppTestSupport.openMenu;
import static com.dramemex.AppTestSupport.screen;
import static com.dramemex.AppTestSupport.storeDown;
import static com.dramemex.AppTestSupport.texts;
import static com.dramemex.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentValues;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dramemex.fragments.BannerRedirectionFragment;
import com.dramemex.fragments.CartFragment;
import com.dramemex.fragments.PlaceOrderFragment;
import com.dramemex.fragments.ProductCustomOptionFragment;
import com.dramemex.fragments.ProductInfoFragment;
import com.dramemex.fragments.ProductListFragment;
import com.dramemex.fragments.RecentViewedFragment;
import com.dramemex.fragments.WishlistFragment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Add to cart, buy now, the cart screen, coupons, cross-sells and cart banners, against the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CartTest {

	/** Nothing of a test's background work reaches the next test. */
	@After
	public void finishBackgroundWork() {
		AppTestSupport.finishBackgroundWork();
	}

	@Test
	public void listRowAddsToCartThenGoesToCart() {
		DashboardActivity activity = start();
		openList(activity, "Home & Kitchen");
		// row waits until the kettle is among the list's laid-out rows.
		View row = row("Stainless Steel Kettle");
		// The three-dot button opens the row's menu, whose add entry is tapped next.
		click(row.findViewById(R.id.dotdotdot));
		click(row.findViewById(R.id.lay_add_cart));
		// cartData is keyed by product id, so the add shows up as the "302" entry.
		waitUntil("the badge", () -> activity.txtCartCount.getText().toString().equals("1"));
		assertEquals(View.VISIBLE, activity.txtCartCount.getVisibility());
		assertTrue(Utils.cartData.containsKey("302"));

		// Reopening the menu after the add shows the entry relabelled. The same entry now
		// navigates to the cart instead of adding again.
		click(row.findViewById(R.id.dotdotdot));
		assertEquals(activity.getString(R.string.lbl_go_to_cart), ((TextView) row.findViewById(R.id.txtCart)).getText().toString());
		click(row.findViewById(R.id.lay_add_cart));
		// Waits for both the cart fragment and its rows, since the list fills only after the cart
		// reply.
		waitUntil("the cart", () -> screen(activity) instanceof CartFragment
				&& texts(CartFragment.listView).contains("Stainless Steel Kettle"));
	}

	/** A guest's wishlist (the id the list heart keeps) opened from the menu; its row adds to the cart. */
	@Test
	public void wishlistRowAddsToCart() {
		DashboardActivity activity = start();
		// Writes the product id straight into the local wishlist table that the guest wishlist
		// reads, instead of tapping a heart.
		ContentValues values = new ContentValues();
		values.put("Product_Id", "303");
		MageApplication.dbAdapter.insertData("Wishlist_Product_Ids", values);
		openMenu(activity, R.string.dashboard_menu_wishlist);
		// The view check matters because row() then reads the wishlist list from that view.
		waitUntil("the wishlist", () -> screen(activity) instanceof WishlistFragment && screen(activity).getView() != null);
		View row = row("Chef Knife Set", (ListView) screen(activity).getView().findViewById(R.id.wishlist_listview));
		click(row.findViewById(R.id.lay_add_cart));
		waitUntil("the badge", () -> activity.txtCartCount.getText().toString().equals("1"));
		assertTrue(Utils.cartData.containsKey("303"));
		assertEquals(activity.getString(R.string.msg_added_to_cart), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void productPageAddsChosenBundleItems() {
		DashboardActivity activity = start();
		openList(activity, "Home & Kitchen");
		ProductInfoFragment page = openRow(activity, "Breakfast Set");
		// The options screen opens in the full-screen container over the product page.
		click(page.getView().findViewById(R.id.lay_select_option));
		waitUntil("the options screen", () -> fullscreen(activity) instanceof ProductCustomOptionFragment);
		View options = activity.findViewById(R.id.fullscreenContainer);
		// Bundle items are check boxes labelled by product name, and ticking one adds it to the
		// set.
		click(find(options, v -> v instanceof CheckBox && ((CheckBox) v).getText().toString().equals("Stainless Steel Kettle")));
		click(options.findViewById(R.id.btnDone));
		// Done closes the options screen, and an empty full-screen container means the page is in
		// front again.
		waitUntil("the product page", () -> fullscreen(activity) == null);

		click(page.getView().findViewById(R.id.layout_add_to_cart));
		waitUntil("the badge", () -> activity.txtCartCount.getText().toString().equals("1"));
		assertEquals(activity.getString(R.string.lbl_go_to_cart), ((TextView) page.getView().findViewById(R.id.txtCart)).getText().toString());
		// Bundle choices are kept per key as lists of chosen ids, so each of the two keys holds
		// one entry.
		assertEquals("[5]", Utils.cartData.get("304").get(0).bundle_attributes_selected.get("3").toString());
		assertEquals("[6]", Utils.cartData.get("304").get(0).bundle_attributes_selected.get("4").toString());
		// The fixed-price set (49.00) with the kettle add-on (30.00).
		assertEquals("79.00", Utils.cartData.get("304").get(0).exc_price);

		// With the label now reading go to cart, the same button opens the cart instead of adding
		// again.
		click(page.getView().findViewById(R.id.layout_add_to_cart));
		waitUntil("the cart", () -> screen(activity) instanceof CartFragment);
	}

	@Test
	public void productPageAddsChosenAttributes() {
		DashboardActivity activity = start();
		openList(activity, "Fashion", "Men");
		ProductInfoFragment page = openRow(activity, "Classic Cotton T-Shirt");
		click(page.getView().findViewById(R.id.layout_add_to_cart));
		// Without chosen attributes the button only toasts, and nothing is added.
		assertEquals(activity.getString(R.string.alert_select_option_first), ShadowToast.getTextOfLatestToast());
		click(page.getView().findViewById(R.id.lay_select_option));
		waitUntil("the options screen", () -> fullscreen(activity) instanceof ProductCustomOptionFragment);
		// The attribute lists are the first and second shown lists on the options screen, colour
		// then size.
		chooseInList(activity.findViewById(R.id.fullscreenContainer), 0, "Black");
		chooseInList(activity.findViewById(R.id.fullscreenContainer), 1, "M");
		click(activity.findViewById(R.id.btnDone));
		waitUntil("the product page", () -> fullscreen(activity) == null);

		click(page.getView().findViewById(R.id.layout_add_to_cart));
		waitUntil("the badge", () -> activity.txtCartCount.getText().toString().equals("1"));
		assertEquals("{92=10, 180=21}", Utils.cartData.get("201").get(0).super_attribute_selected.toString());
		// 19.00 and 2.00 more for M.
		assertEquals("21.00", Utils.cartData.get("201").get(0).exc_price);
		assertEquals(activity.getString(R.string.lbl_go_to_cart), ((TextView) page.getView().findViewById(R.id.txtCart)).getText().toString());
	}

	/** Buy now adds the product if needed, then goes to the checkout (the only product) or the cart, in place of the product page. */
	@Test
	public void buyNowAddsThenOpensCheckoutOrCart() {
		DashboardActivity activity = start();
		openList(activity, "Home & Kitchen");
		// This is the only product in the cart, so buy now goes straight to checkout.
		click(openRow(activity, "Chef Knife Set").getView().findViewById(R.id.layout_buy_now));
		waitUntil("the checkout", () -> screen(activity) instanceof PlaceOrderFragment);
		assertTrue(Utils.cartData.containsKey("303"));
		// Buy now replaces the product page, so one back step lands on the list and not on the
		// page.
		activity.getSupportFragmentManager().popBackStackImmediate();
		assertTrue(screen(activity) instanceof ProductListFragment);

		// With another product in the cart, buy now goes to the cart, also for a product already in it.
		for (int i = 0; i < 2; i++) {
			// Pass one adds the kettle, making two products. Pass two finds the kettle already in
			// the cart, so the size stays 2 and only the navigation happens.
			click(openRow(activity, "Stainless Steel Kettle").getView().findViewById(R.id.layout_buy_now));
			waitUntil("the cart", () -> screen(activity) instanceof CartFragment);
			assertEquals(2, Utils.cartData.size());
			// Each pass ends on the list so openRow can tap the row again.
			activity.getSupportFragmentManager().popBackStackImmediate();
			assertTrue(screen(activity) instanceof ProductListFragment);
		}
	}

	@Test
	public void cartScreenShowsLinesAndTotalsChangesQuantityRemovesAndClears() throws Exception {
		DashboardActivity activity = start();
		// Seeds the cart through the store, not the UI, so the cart screen must load both lines
		// from the store.
		addToCart(activity, "101", "{\"1\":[\"2\"]}");
		addToCart(activity, "302", "{}");
		CartFragment cart = openCart(activity);
		View phone = row("Nova X1 Smartphone", CartFragment.listView);
		List<String> shown = texts(phone);
		// 299.00 less the $20 rule, plus the 2-year warranty at 49.00; the option's price shows apart.
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("NOVA-X1", "$328.00", "1", "Extended warranty", "2 years", "49.00")));
		// The footer's texts in order. The subtotal of $367.00 is the phone line's $328.00 plus
		// $39.00 for the kettle. The grand total is 367.00 + 10.00 shipping + 30.28 tax = 407.28.
		assertEquals(Arrays.asList("Subtotal", "$367.00", "Shipping & Handling (Flat Rate)", "$10.00", "Tax", "$30.28",
				"Grand Total", "$407.28"), texts(CartFragment.footerView.findViewById(R.id.cart_info_lay)));

		EditText quantity = (EditText) row("Stainless Steel Kettle", CartFragment.listView).findViewById(R.id.quantity);
		quantity.setText("2");
		// The new quantity is sent only when the keyboard's Done action fires.
		quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitUntil("the new totals", () -> texts(CartFragment.footerView).contains("$454.50"));
		// The badge counts units: one phone and two kettles make 3.
		assertEquals("3", activity.txtCartCount.getText().toString());

		click(row("Nova X1 Smartphone", CartFragment.listView).findViewById(R.id.delete_item));
		// Removal asks first, and the confirm dialog's yes button sends it.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes_alert_dialog));
		waitUntil("one line left", () -> CartFragment.cartlistCount.getText().toString().equals("Cart (1)"));
		assertFalse(Utils.cartData.containsKey("101"));

		click(cart.getView().findViewById(R.id.textClearAll));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes_alert_dialog));
		waitUntil("the empty cart", () -> CartFragment.noProductLay.getVisibility() == View.VISIBLE);
		assertEquals("Cart (0)", CartFragment.cartlistCount.getText().toString());
		assertEquals(View.GONE, activity.txtCartCount.getVisibility());
		// Asks the store itself for the session's cart, so a count of "0" shows the clear reached
		// the server and not only the screen.
		assertEquals("0", store(activity, "getCart", "[]").getJSONObject("data").getString("product_count"));

		// The empty cart's continue button returns home, where no fragment fills the container.
		click(cart.getView().findViewById(R.id.btn_continue_shopping));
		waitUntil("home", () -> screen(activity) == null);
	}

	/**
	 * A line opened from the cart (here after a line above it was removed) and given another option is
	 * replaced by a line with that option.
	 */
	@Test
	public void editingACartLineReplacesIt() throws Exception {
		DashboardActivity activity = start();
		// The kettle goes in first, so its line sits above the phone's.
		addToCart(activity, "302", "{}");
		addToCart(activity, "101", "{\"1\":[\"2\"]}");
		openCart(activity);
		click(row("Stainless Steel Kettle", CartFragment.listView).findViewById(R.id.delete_item));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes_alert_dialog));
		// idle() also waits for the progress dialog to close, so the Edit tap below does not land
		// while the cart reloads.
		waitUntil("one line left", () -> CartFragment.cartlistCount.getText().toString().equals("Cart (1)") && idle());
		ProductInfoFragment page = editLine(activity, "Nova X1 Smartphone", "1 year");
		assertTrue(texts(page.getView()).contains("Nova X1 Smartphone"));
		// Opened from a cart line, the page's button reads Cart and not go to cart, so the next
		// tap sends the edit.
		assertEquals(activity.getString(R.string.lbl_cart), ((TextView) page.getView().findViewById(R.id.txtCart)).getText().toString());

		click(page.getView().findViewById(R.id.layout_add_to_cart));
		waitUntil("the new line", () -> Utils.cartData.containsKey("101")
				&& Utils.cartData.get("101").get(0).custom_options_selected.get("1").contains("1"));
		// A single entry for the phone means the old line was replaced and not joined by a second
		// one.
		assertEquals(1, Utils.cartData.get("101").size());
		// The option's label joins the chosen value's title with its price.
		assertEquals("1 year$29.00", Utils.cartData.get("101").get(0).label_options.get(0).get("value"));
	}

	/** Taking back one of a line's options (the gift wrap, not the engraving) makes the choice another line's. */
	@Test
	public void editingOneOfSeveralOptionsOfACartLineUpdatesIt() throws Exception {
		DashboardActivity activity = start();
		// One line carrying two options: a chosen value for option "4" and the text "Mila" for
		// option "3".
		addToCart(activity, "103", "{\"4\":[\"7\"],\"3\":[\"Mila\"]}");
		openCart(activity);
		// This is the line price with both options. After the gift wrap is dropped it reads
		// $85.10, which is 4.00 less.
		assertTrue(texts(CartFragment.listView).contains("$89.10"));
		ProductInfoFragment page = editLine(activity, "Volta Wireless Headphones", "No gift wrap");
		assertEquals(activity.getString(R.string.lbl_cart), ((TextView) page.getView().findViewById(R.id.txtCart)).getText().toString());

		click(page.getView().findViewById(R.id.layout_add_to_cart));
		waitUntil("the line without gift wrap", () -> Utils.cartData.containsKey("103")
				&& Utils.cartData.get("103").get(0).custom_options_selected.get("4").contains("6"));
		// Opens the cart again so the line shows the price the store now gives.
		openCart(activity);
		assertTrue(texts(CartFragment.listView).contains("$85.10"));
	}

	@Test
	public void couponAppliesItsDiscountAWrongCodeGetsTheStoreMessageAndItCanBeRemoved() throws Exception {
		DashboardActivity activity = start();
		addToCart(activity, "101", "{\"1\":[\"2\"]}");
		addToCart(activity, "302", "{}");
		CartFragment cart = openCart(activity);

		// Without an answer the app says so and the cart stays as it was.
		storeDown(true);
		// Every request is dropped while the store is down. The finally brings the store back even
		// when a wait fails, so later tests still get answers.
		try {
			enterCoupon(activity, cart, "save10");
			waitUntil("the timeout message", () -> dialogMessage().equals(activity.getString(R.string.timeout_msg)));
			// Waits until only the latest dialog, the timeout alert, still shows, which means the
			// coupon request's progress dialog has closed.
			waitUntil("the coupon request's end", () -> !ShadowDialog.getShownDialogs().stream()
					.anyMatch(d -> d.isShowing() && d != ShadowDialog.getLatestDialog()));
		} finally {
			storeDown(false);
		}
		// OK closes the timeout alert, and the total must still be the coupon-free 407.28.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok_alert_dialog));
		assertTrue(texts(CartFragment.footerView).contains("$407.28"));

		enterCoupon(activity, cart, "BOGUS");
		// The store's refusal text is looked for anywhere in the latest dialog's window.
		waitUntil("the store's message", () -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
				.contains("The coupon code \"BOGUS\" is not valid."));

		enterCoupon(activity, cart, "save10");
		// Once the discount shows, the footer adds up as 330.30 + 10.00 shipping + 27.25 tax =
		// 367.55 grand total.
		waitUntil("the discount", () -> texts(CartFragment.footerView).contains("Discount (SAVE10)"));
		// 10% of 367.00; tax on the discounted 330.30.
		assertEquals(Arrays.asList("Subtotal", "$367.00", "Discount (SAVE10)", "-$36.70", "Shipping & Handling (Flat Rate)",
				"$10.00", "Tax", "$27.25", "Grand Total", "$367.55"), texts(CartFragment.footerView.findViewById(R.id.cart_info_lay)));
		assertEquals(activity.getString(R.string.msg_coupon_added), ShadowToast.getTextOfLatestToast());

		// With a coupon applied, confirming the coupon row's dialog without typing a code removes
		// the coupon.
		click(cart.getView().findViewById(R.id.rl_coupon));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok_alert_dialog));
		waitUntil("no discount", () -> !texts(CartFragment.footerView).contains("Discount (SAVE10)"));
		assertTrue(texts(CartFragment.footerView).contains("$407.28"));
		// Both replies set the cart badge, and the screen opened next is laid out.
		assertEquals("2", activity.txtCartCount.getText().toString());
		// Going home and back opens a new cart screen, and a row height above 0 shows it was laid
		// out.
		activity.btnHome.performClick();
		openCart(activity);
		assertTrue(row("Nova X1 Smartphone", CartFragment.listView).getHeight() > 0);
	}

	/** The cross-sells of the cart (the earbuds of the phone) show below it, also after an edit. */
	@Test
	public void crossSellsShowBelowTheCartAfterOpeningAndAfterEdits() throws Exception {
		DashboardActivity activity = start();
		// The phone and the knife set, both without options; the phone's cross-sells include the
		// earbuds.
		addToCart(activity, "101", "{}");
		addToCart(activity, "303", "{}");
		openCart(activity);
		waitUntil("the cross-sells", () -> crossSells(activity).contains("Volta Earbuds"));
		// The first strip is kept so that a rebuilt strip can be told apart from it after the
		// quantity change.
		Fragment first = activity.getSupportFragmentManager().findFragmentById(R.id.crossSellItemContainer);

		EditText quantity = (EditText) row("Chef Knife Set", CartFragment.listView).findViewById(R.id.quantity);
		quantity.setText("2");
		quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The quantity change puts a new strip fragment in the container, and the cross-sells must
		// show again in it.
		waitUntil("the new strip", () -> activity.getSupportFragmentManager().findFragmentById(R.id.crossSellItemContainer) != first);
		waitUntil("the cross-sells", () -> crossSells(activity).contains("Volta Earbuds"));
	}

	@Test
	public void cartBannersOpenTheirPages() throws Exception {
		DashboardActivity activity = start();
		addToCart(activity, "302", "{}");
		CartFragment cart = openCart(activity);
		// The cross-sells are waited for as the sign that the cart screen has loaded before the
		// banner tap.
		waitUntil("the cross-sells", () -> crossSells(activity).contains("Ceramic Coffee Mug"));
		click(CartFragment.footerView.findViewById(R.id.imgBannerCartFooter));
		waitUntil("the banner page", () -> screen(activity) instanceof BannerRedirectionFragment);
		// The banner page receives its address as the URL argument, built on the app's base URL.
		assertEquals(Utils.BASE_URL + "cms/privacy-policy", screen(activity).getArguments().getString("URL"));
		// Going back from the banner page brings the cart back, so the header banner can be tapped
		// next.
		activity.getSupportFragmentManager().popBackStackImmediate();
		waitUntil("the cart again", () -> crossSells(activity).contains("Ceramic Coffee Mug"));
		click(cart.getView().findViewById(R.id.imgBanner));
		waitUntil("the banner page", () -> screen(activity) instanceof BannerRedirectionFragment);
		assertEquals(Utils.BASE_URL + "cms/app-contact-us", screen(activity).getArguments().getString("URL"));
	}

	// ---- rules ----------------------------------------------------------------------------

	/** A product with options, attributes or bundle items is sent to its page from a list row. */
	@Test
	public void listRowOfAProductWithOptionsAsksForThemFirst() {
		DashboardActivity activity = start();
		openList(activity, "Home & Kitchen");
		View row = row("Ceramic Coffee Mug");
		click(row.findViewById(R.id.dotdotdot));
		// For a product with options, the add shows this alert instead of adding, and its OK opens
		// the product page.
		click(row.findViewById(R.id.lay_add_cart));
		Dialog alert = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.alert_select_option_first),
				((TextView) alert.findViewById(R.id.text_message_alert_dialog)).getText().toString());
		click(alert.findViewById(R.id.btn_ok_alert_dialog));
		waitUntil("the product page", () -> productPage(activity) != null && texts(productPage(activity).getView()).contains("Ceramic Coffee Mug"));
		// Nothing went into the cart for the mug.
		assertFalse(Utils.cartData.containsKey("301"));
	}

	/** A downloadable product added from a list ships free; tax is on its price. */
	@Test
	public void downloadableFromAListShipsFree() {
		DashboardActivity activity = start();
		openList(activity, "Books & Media", "E-books");
		View row = row("Cooking Made Simple (e-book)");
		click(row.findViewById(R.id.dotdotdot));
		click(row.findViewById(R.id.lay_add_cart));
		waitUntil("the badge", () -> activity.txtCartCount.getText().toString().equals("1"));
		openCart(activity);
		// Worked: 12.00 + 0.00 shipping + 0.99 tax = 12.99.
		assertEquals(Arrays.asList("Subtotal", "$12.00", "Shipping & Handling (Flat Rate)", "$0.00", "Tax", "$0.99", "Grand Total", "$12.99"),
				texts(CartFragment.footerView.findViewById(R.id.cart_info_lay)));
	}

	/** A quantity above stock is the store's message on the row and blocks the order; "0" is refused by the app. */
	@Test
	public void quantityAboveStockShowsTheStoreMessageAndZeroIsRefused() throws Exception {
		DashboardActivity activity = start();
		addToCart(activity, "302", "{}");
		openCart(activity);
		EditText quantity = (EditText) row("Stainless Steel Kettle", CartFragment.listView).findViewById(R.id.quantity);
		// The app refuses "0" at once, so the toast is checked without waiting for the store.
		quantity.setText("0");
		quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(activity.getString(R.string.msg_cart_quantity_zero), ShadowToast.getTextOfLatestToast());

		// A quantity over stock is sent to the store. Its message lands on the row, and the order
		// button stops taking taps.
		quantity.setText("500");
		quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitUntil("the store's message", () -> texts(CartFragment.listView)
				.contains("The requested quantity for \"Stainless Steel Kettle\" is not available."));
		assertFalse(CartFragment.placeOrder.isClickable());
	}

	// ---- helpers --------------------------------------------------------------------------

	/** Launches the app and waits for its guest session and empty cart. */
	static DashboardActivity start() {
		// Waits for both the empty cart's "0" on the badge and the guest session, which store()
		// puts into its requests.
		DashboardActivity activity = launch();
		waitUntil("the cart badge", () -> activity.txtCartCount.getText().toString().equals("0")
				&& !MageApplication.appPreferences.getSessionId(activity).equals(""));
		return activity;
	}

	/** Calls the store stand-in for the app's session, as an earlier visit would have; the method's reply. */
	static JSONObject store(DashboardActivity activity, String method, String request) throws Exception {
		String session = MageApplication.appPreferences.getSessionId(activity);
		// Builds the body as text: a common block with the session and an empty version, then the
		// method name keyed to the given request JSON.
		String body = "{\"common\":{\"session_id\":\"" + session + "\",\"version\":\"\"},\"" + method + "\":" + request + "}";
		// The session id is appended to the request URL as well.
		HttpURLConnection c = (HttpURLConnection) new URL(Utils.REQUEST_URL + session).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			// Only the method's part of the reply is returned, so callers read response_type or
			// data directly.
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject(method);
		}
	}

	/** Puts one of the product into the session's cart with those custom options. */
	static void addToCart(DashboardActivity activity, String productId, String options) throws Exception {
		// Adds one unit with the given options JSON and no configurable attributes.
		JSONObject reply = store(activity, "addProductToCart", "{\"products\":[{\"product_id\":\"" + productId
				+ "\",\"qty\":\"1\",\"options\":" + options + ",\"super_attribute\":{}}]}");
		// The reply serves as the assertion message, so a failure shows the store's answer.
		assertEquals(reply.toString(), "success", reply.getString("response_type"));
	}

	/** Taps Edit on the cart's line of that product, picks the value in its first option list, Done; the product page. */
	static ProductInfoFragment editLine(DashboardActivity activity, String name, String choice) {
		// The Edit link on the cart row opens that product's page in the main container.
		click(row(name, CartFragment.listView).findViewById(R.id.txt_edit));
		waitUntil("the product page", () -> screen(activity) instanceof ProductInfoFragment && screen(activity).getView() != null);
		ProductInfoFragment page = (ProductInfoFragment) screen(activity);
		click(page.getView().findViewById(R.id.lay_select_option));
		waitUntil("the options screen", () -> fullscreen(activity) instanceof ProductCustomOptionFragment);
		// The first shown option list is the one changed, and choice is a value title in it.
		chooseInList(activity.findViewById(R.id.fullscreenContainer), 0, choice);
		click(activity.findViewById(R.id.btnDone));
		waitUntil("the product page", () -> fullscreen(activity) == null);
		return page;
	}

	/** Opens the cart from the header and waits for its rows. */
	static CartFragment openCart(DashboardActivity activity) {
		activity.btnCart.performClick();
		// The list must have an adapter and be visible, and no dialog may show. Otherwise rows and
		// taps could hit a cart that is still loading.
		waitUntil("the cart", () -> screen(activity) instanceof CartFragment && CartFragment.listView.getAdapter() != null
				&& CartFragment.listView.getVisibility() == View.VISIBLE && idle());
		return (CartFragment) screen(activity);
	}

	/** Whether no dialog shows, such as the progress dialog that keeps a user from tapping while a screen loads. */
	static boolean idle() {
		// Looks only at the latest dialog, so an older dialog still showing under it goes unseen.
		return ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing();
	}

	static void enterCoupon(DashboardActivity activity, CartFragment cart, String code) {
		click(cart.getView().findViewById(R.id.rl_coupon));
		// Right after the tap, the latest dialog is the coupon dialog.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.enter_coupon_code)).setText(code);
		click(dialog.findViewById(R.id.btn_ok_alert_dialog));
	}

	static List<String> crossSells(DashboardActivity activity) {
		Fragment strip = activity.getSupportFragmentManager().findFragmentById(R.id.crossSellItemContainer);
		// Gives an empty list while the container holds no strip or a different fragment, so waits
		// on it keep polling.
		return strip instanceof RecentViewedFragment && strip.getView() != null ? texts(strip.getView()) : new ArrayList<String>();
	}

	static Fragment fullscreen(DashboardActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fullscreenContainer);
	}

	/** Taps the department with that title (and on its page the category, when given) and waits for its product list. */
	static void openList(DashboardActivity activity, String department, String... category) {
		waitUntil("the departments", () -> texts(activity.findViewById(R.id.departmentContainer)).contains(department));
		// The department is matched by exact text anywhere under the container, and click then
		// climbs to the view with the listener.
		click(find(activity.findViewById(R.id.departmentContainer), v -> v instanceof TextView && ((TextView) v).getText().toString().equals(department)));
		// Each given category is tapped on the page the previous tap opened, in the order given.
		for (String name : category) {
			waitUntil("the category page", () -> screen(activity) != null && screen(activity).getView() != null
					&& texts(screen(activity).getView()).contains(name));
			click(find(screen(activity).getView(), v -> v instanceof TextView && ((TextView) v).getText().toString().equals(name)));
		}
		// Waits for visible texts in the list, not just for the fragment, because the list fills
		// after the reply.
		waitUntil("the product list", () -> screen(activity) instanceof ProductListFragment && ProductListFragment.productList != null
				&& !texts(ProductListFragment.productList).isEmpty());
	}

	/** Taps the product list's row of that product and waits for its page. */
	static ProductInfoFragment openRow(DashboardActivity activity, String name) {
		// Waits until dataList, the products behind the list, holds the name.
		waitUntil("the product list", () -> screen(activity) instanceof ProductListFragment && ProductListFragment.dataList != null
				&& ProductListFragment.dataList.stream().anyMatch(p -> p.name.equals(name)));
		ListView list = ProductListFragment.productList;
		int position = -1;
		// Adapter positions count the list's header views first, so the index is shifted by them.
		// With two products of the same name, the last one wins.
		for (int i = 0; i < ProductListFragment.dataList.size(); i++)
			if (ProductListFragment.dataList.get(i).name.equals(name))
				position = list.getHeaderViewsCount() + i;
		int tapped = position;
		// getView builds a view for that position, so the row need not be laid out on screen.
		list.performItemClick(list.getAdapter().getView(tapped, null, list), tapped, tapped);
		waitUntil("the product page", () -> productPage(activity) != null && texts(productPage(activity).getView()).contains(name));
		return productPage(activity);
	}

	/** The product page shown in the pager on screen, or null. */
	static ProductInfoFragment productPage(DashboardActivity activity) {
		Fragment pager = screen(activity);
		// While the product list is on screen there is no product page, so the result is null.
		if (pager == null || pager.getView() == null || pager instanceof ProductListFragment)
			return null;
		// Product pages are child fragments of the pager screen, and the one with the user-visible
		// hint is the one in view.
		for (Fragment f : pager.getChildFragmentManager().getFragments())
			if (f instanceof ProductInfoFragment && f.getView() != null && f.getUserVisibleHint())
				return (ProductInfoFragment) f;
		return null;
	}

	/** Picks the value with that title in the n-th shown option list of the options screen. */
	static void chooseInList(View options, int n, String title) {
		// Waits until list n exists and has laid-out rows.
		waitUntil("option list " + n, () -> lists(options).size() > n && lists(options).get(n).getChildCount() > 0);
		ListView list = lists(options).get(n);
		// Only laid-out children are searched, so a value scrolled out of view is not found.
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains(title)) {
				// The tap goes to the row's check box, not to the row.
				click(find(list.getChildAt(i), v -> v instanceof CheckBox));
				return;
			}
		throw new AssertionError("no " + title + " in " + texts(list));
	}

	static List<ListView> lists(View root) {
		List<ListView> out = new ArrayList<>();
		// The predicate always answers false, so find visits the whole tree while the lambda
		// collects every shown ListView in depth-first order.
		find(root, v -> {
			if (v instanceof ListView && v.isShown())
				out.add((ListView) v);
			return false;
		});
		return out;
	}

	/** The product list's shown row of that product. */
	static View row(String name) {
		return row(name, ProductListFragment.productList);
	}

	static View row(String name, ListView list) {
		// Waits until some visible text in the list matches exactly.
		waitUntil("the row of " + name, () -> texts(list).contains(name));
		// Only the list's laid-out children are searched, and the first match is returned.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(name))
				return list.getChildAt(i);
		}
		throw new AssertionError("no row " + name + " in " + texts(list));
	}

	/** Clicks the view, or the nearest ancestor that listens for clicks. */
	static void click(View view) {
		View v = view;
		// Compound buttons such as check boxes handle their own clicks, so they end the climb even
		// without a listener.
		while (!v.hasOnClickListeners() && !(v instanceof CompoundButton))
			v = (View) v.getParent();
		v.performClick();
	}

	/**
	 * Pre-order search that tests the root before its children and, unlike texts, does not skip
	 * hidden views.
	 */
	static View find(View root, Predicate<View> test) {
		if (test.test(root))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), test);
				if (found != null)
					return found;
			}
		return null;
	}
}
