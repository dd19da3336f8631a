/*
 * Robolectric tests that log in as AccountTest.JANE and open My Orders and My Downloads from the
 * account menu. They check the row texts, order detail fields and totals, download links, and the
 * progress dialog when the store fails or the activity is recreated. The list, downloads and text
 * helpers look up views by id in the current screen. One test changes the JVM-wide default time
 * zone, and an @After method restores it.
 */
package com.dramemex;

import static com.dramemex.AppTestSupport.launch;
import static com.dramemex.AppTestSupport.logInAndWait;
import static com.dramemex.AppTestSupport.openMenu;
import static com.dramemex.AppTestSupport.screen;
import static com.dramemex.AppTestSupport.storeDown;
import static com.dramemex.AppTestSupport.texts;
import static com.dramemex.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dramemex.customviews.CustomProgressDialog;
import com.dramemex.fragments.MyDownloadsFragment;
import com.dramemex.fragments.OrderInfoFragment;
import com.dramemex.fragments.OrderListFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * My orders and my downloads of the store's known customer, whose three past orders the store
 * placed at its start from its data file (the same way the web checkout places an order).
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

	/**
	 * JUnit makes a new instance per test, so this holds the zone as it was before that test ran.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreTimeZone() {
		TimeZone.setDefault(zone);
	}

	/** Nothing of a test's background work reaches the next test. */
	@After
	public void finishBackgroundWork() {
		AppTestSupport.finishBackgroundWork();
	}

	@Test
	public void myOrdersListsNewestFirstAndOpensAnOrder() {
		// The device's time zone: the store's GMT times are shown in it.
		TimeZone.setDefault(TimeZone.getTimeZone("America/Mexico_City"));
		// The zone is set before launch so every date formatted from here on uses it.
		DashboardActivity activity = launch();
		logInAndWait(activity, AccountTest.JANE, AccountTest.JANE_PASSWORD);
		openMenu(activity, R.string.dashboard_menu_my_orders);
		waitUntil("the orders", () -> screen(activity) instanceof OrderListFragment && list(activity).getAdapter() != null);
		ListView list = list(activity);
		List<String> numbers = new ArrayList<String>();
		// The first text of each row is its order number.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			numbers.add(texts(list.getAdapter().getView(i, null, list)).get(0));
		// Placed in the store as 100000001 (Jan), 100000002 (Mar), 100000003 (Feb).
		assertEquals(Arrays.asList("#100000002", "#100000003", "#100000001"), numbers);
		// The row's texts are the number, total, date with the month first (03-02-2016 for the
		// March order), status, ship-to name and item names.
		View first = list.getAdapter().getView(0, null, list);
		assertEquals(Arrays.asList("#100000002", "$105.25", "03-02-2016", "pending", "Ship To : Jane Doe",
				"Stainless Steel Kettle", "Relaxing Sounds Album"), texts(first));

		// Row 2 is the oldest order, 100000001.
		list.getAdapter().getView(2, null, list).performClick();
		waitUntil("the order", () -> screen(activity) instanceof OrderInfoFragment
				&& text(activity, R.id.txt_category_title).startsWith("Order #"));
		assertEquals("Order #100000001 - complete", text(activity, R.id.txt_category_title));
		assertEquals("10 Jan 2016 03:15 AM", text(activity, R.id.txt_order_date));
		assertEquals("Jane Doe\n12 Market Street\nSan Francisco,California - 94105\nUnited States\nPh:4155550100",
				text(activity, R.id.txt_delivery_address));
		// This order's billing address is the same as its delivery address.
		assertEquals(text(activity, R.id.txt_delivery_address), text(activity, R.id.txt_billing_address));
		assertEquals("Check / Money order", text(activity, R.id.txt_payment_method));
		assertEquals("Shipping & Handling (Flat Rate)", text(activity, R.id.txt_shipping_method));
		LinearLayout items = (LinearLayout) screen(activity).getView().findViewById(R.id.order_items_list);
		assertEquals(2, items.getChildCount());
		// Name and options, unit price, quantity, row total with its tax.
		assertEquals(Arrays.asList("Nova X1 Smartphone\nExtended warranty : 1 year", "$308.00", "1", "$333.41"),
				texts(items.getChildAt(0)));
		// The row totals include tax of 8.25%: 308.00 gives 333.41 and 12.00 gives 12.99.
		assertEquals(Arrays.asList("Cooking Made Simple (e-book)\nFormats : PDF edition, EPUB edition", "$12.00",
				"1", "$12.99"), texts(items.getChildAt(1)));
		// 333.41 + 12.99 + 5.00 shipping gives 351.40; the subtotal 320.00 is 308.00 + 12.00.
		assertEquals("$320.00 $5.00 $351.40", text(activity, R.id.txt_order_sub_total_amount) + " "
				+ text(activity, R.id.txt_shipping_amount) + " " + text(activity, R.id.txt_order_total_amount));
		// With no discount, its row is hidden.
		assertEquals(View.GONE, screen(activity).getView().findViewById(R.id.ll_discount).getVisibility());
	}

	@Test
	public void orderTotalsShowTheCouponDiscount() {
		DashboardActivity activity = launch();
		logInAndWait(activity, AccountTest.JANE, AccountTest.JANE_PASSWORD);
		openMenu(activity, R.string.dashboard_menu_my_orders);
		waitUntil("the orders", () -> screen(activity) instanceof OrderListFragment && list(activity).getAdapter() != null);
		// Row 1 is the middle order, 100000003.
		list(activity).getAdapter().getView(1, null, list(activity)).performClick();
		waitUntil("the order", () -> text(activity, R.id.txt_category_title).equals("Order #100000003 - processing"));
		// Subtotal 99.00 less SAVE10 (9.90), shipping 5.00, tax 8.25% of 89.10 (7.35).
		assertEquals("$99.00 -$9.90 $5.00 $101.45", text(activity, R.id.txt_order_sub_total_amount) + " "
				+ text(activity, R.id.txt_discount_amount) + " " + text(activity, R.id.txt_shipping_amount) + " "
				+ text(activity, R.id.txt_order_total_amount));
		// 89.10 + 5.00 + 7.35 gives the 101.45 total, and the nonzero discount makes its row
		// visible.
		assertEquals(View.VISIBLE, screen(activity).getView().findViewById(R.id.ll_discount).getVisibility());

		// Back from another screen, the order shows again.
		openMenu(activity, R.string.dashboard_menu_my_downloads);
		waitUntil("the downloads", () -> screen(activity) instanceof MyDownloadsFragment
				&& downloads(activity).getAdapter() != null);
		// Back pops the downloads screen and shows the order detail under it again, its view
		// rebuilt.
		activity.onBackPressed();
		waitUntil("the order again", () -> screen(activity) instanceof OrderInfoFragment && screen(activity).getView() != null);
		assertEquals("Order #100000003 - processing", text(activity, R.id.txt_category_title));
		assertEquals("$101.45", text(activity, R.id.txt_order_total_amount));
	}

	@Test
	public void myOrdersCloseTheirProgressDialogWhenTheStoreFailsOrTheScreenGoes() {
		DashboardActivity activity = launch();
		logInAndWait(activity, AccountTest.JANE, AccountTest.JANE_PASSWORD);
		// storeDown(true) makes the store fail; the finally block turns it back on even if an
		// assertion throws, so later steps reach the store.
		storeDown(true);
		try {
			Dialog progress = openMyOrders(activity);
			waitUntil("the closed progress dialog", () -> !progress.isShowing());
			// A failed load leaves the no-result layout visible.
			assertEquals(View.VISIBLE, screen(activity).getView().findViewById(R.id.no_result_lay).getVisibility());
		} finally {
			storeDown(false);
		}
		activity.btnHome.performClick();

		// The device turns as the orders start loading: the screen goes, its progress dialog with it.
		Dialog progress = openMyOrders(activity);
		// recreate destroys this activity instance; its progress dialog must close with it rather
		// than stay showing.
		activity.recreate();
		waitUntil("the turned screen", () -> activity.isDestroyed());
		assertFalse(progress.isShowing());
	}

	/** Opens my orders and gives the progress dialog of their load. */
	private static Dialog openMyOrders(DashboardActivity activity) {
		openMenu(activity, R.string.dashboard_menu_my_orders);
		// Running the pending transaction now shows the fragment and its dialog before the check,
		// so the latest dialog is this load's.
		activity.getSupportFragmentManager().executePendingTransactions();
		assertTrue(ShadowDialog.getLatestDialog() instanceof CustomProgressDialog && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void myDownloadsListsTheLinksBoughtOpensOneAndItsOrder() {
		DashboardActivity activity = launch();
		logInAndWait(activity, AccountTest.JANE, AccountTest.JANE_PASSWORD);
		openMenu(activity, R.string.dashboard_menu_my_downloads);
		waitUntil("the downloads", () -> screen(activity) instanceof MyDownloadsFragment
				&& downloads(activity).getAdapter() != null);
		ListView list = downloads(activity);
		// The three rows are the links bought across Jane's orders.
		assertEquals(3, list.getAdapter().getCount());
		View rain = list.getAdapter().getView(2, null, list);
		// This row's date is written day first, unlike the month-first order list; its last text
		// differs by link, "3" here and "Unlimited" for the PDF.
		assertTrue(texts(rain).containsAll(Arrays.asList("#100000002", "02-03-2016", "pending", "Rain", "3")));
		View pdf = list.getAdapter().getView(0, null, list);
		assertTrue(texts(pdf).containsAll(Arrays.asList("#100000001", "10-01-2016", "available", "PDF edition",
				"Unlimited")));

		pdf.findViewById(R.id.open).performClick();
		// getNextStartedActivity gives the intent the open button sent, without starting anything.
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Utils.BASE_URL + "downloadable/download/link/100000001-1", view.getDataString());

		// A tap on the row outside the open button opens that link's order.
		pdf.performClick();
		waitUntil("its order", () -> screen(activity) instanceof OrderInfoFragment
				&& text(activity, R.id.txt_category_title).equals("Order #100000001 - complete"));
	}

	private static ListView list(DashboardActivity activity) {
		return (ListView) screen(activity).getView().findViewById(R.id.orderilist);
	}

	private static ListView downloads(DashboardActivity activity) {
		return (ListView) screen(activity).getView().findViewById(R.id.my_downloads_list);
	}

	/**
	 * This assumes the current screen has a view and that the id names a TextView in it.
	 */
	private static String text(DashboardActivity activity, int id) {
		return ((TextView) screen(activity).getView().findViewById(id)).getText().toString();
	}
}
