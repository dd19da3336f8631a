package com.dramemex;

import static com.dramemex.AppTestSupport.newCustomer;
import static com.dramemex.AppTestSupport.screen;
import static com.dramemex.AppTestSupport.waitUntil;
import static com.dramemex.CartTest.addToCart;
import static com.dramemex.CartTest.click;
import static com.dramemex.CartTest.openCart;
import static com.dramemex.CartTest.start;
import static com.dramemex.CartTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dramemex.fragments.CartFragment;
import com.dramemex.fragments.LoginFragment;
import com.dramemex.fragments.PlaceOrderFragment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The web checkout (PlaceOrderFragment). Robolectric's WebView loads nothing, so each test fetches
 * the stand-in's checkout pages itself, submits their forms as the page would, and hands the URLs
 * the pages lead to (and the customer_session value they carry) to the fragment's WebViewClient
 * and JavaScript interface, as the WebView would.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

	/** Nothing of a test's background work reaches the next test. */
	@After
	public void finishBackgroundWork() {
		AppTestSupport.finishBackgroundWork();
	}

	/**
	 * Form-encoded, with spaces written as "+".
	 */
	private static final String ADDRESS = "firstname=Ann&lastname=Lee&street=1+Main+St&city=Austin&postcode=78701"
			+ "&telephone=5550100&country_id=US";

	@Test
	public void placingTheOrderEmptiesTheCartAndTheStoreRootGoesHome() throws Exception {
		DashboardActivity activity = start();
		addToCart(activity, "302", "{}");
		WebView web = openCheckout(activity);
		// The checkout URL is CHECKOUT_URL followed by the app's current session id.
		String url = Utils.CHECKOUT_URL + MageApplication.appPreferences.getSessionId(activity);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		String page = get(url);
		// A guest's page carries an empty customer_session.
		assertTrue(page.contains("<input type=\"hidden\" id=\"customer_session\" value=\"\">"));
		// On page finish the client loads a javascript: URL. That URL hands customer_session to
		// the HTMLOUT interface.
		client(web).onPageFinished(web, url);
		assertEquals("javascript:window.HTMLOUT.processHTML(document.getElementById('customer_session').value);",
				shadowOf(web).getLastLoadedUrl());

		// The "@" in the email is percent-encoded as %40.
		String placed = post(action(page, "order-form"), ADDRESS + "&email=ann%40example.com");
		// The order page moves on by a script redirect, so its target is taken from the script.
		String success = find(placed, "window.location.href = \"([^\"]+)\"");
		// The app acts on the success URL as soon as it starts loading.
		client(web).onPageStarted(web, success, null);
		assertEquals("Order SuccessFully Created", ShadowToast.getTextOfLatestToast());
		assertEquals("0", activity.txtCartCount.getText().toString());
		assertEquals(View.GONE, activity.txtCartCount.getVisibility());
		// The cart is refetched in the background after the order.
		waitUntil("the cart refetched", () -> Utils.cartData.isEmpty());
		// The store's own cart is empty as well, not just the app's count.
		assertEquals("0", store(activity, "getCart", "[]").getJSONObject("data").getString("product_count"));

		// "Continue Shopping" leads to the store root, which the client turns into going home.
		String root = find(get(success), "<a href=\"([^\"]+)\">Continue Shopping");
		client(web).onPageStarted(web, root, null);
		waitUntil("home", () -> screen(activity) == null);
	}

	/**
	 * A customer logging in on the checkout page becomes the app's logged-in user on the customer's
	 * own session, which took the guest cart.
	 */
	@Test
	public void customerSessionOfTheCheckoutPageLogsTheAppIn() throws Exception {
		DashboardActivity activity = start();
		String email = newCustomer("abc123");
		addToCart(activity, "401", "{}");
		WebView web = openCheckout(activity);
		String guest = MageApplication.appPreferences.getSessionId(activity);
		String page = post(action(get(Utils.CHECKOUT_URL + guest), "login-form"),
				"email=" + URLEncoder.encode(email, "UTF-8") + "&password=abc123");
		// An empty value still matches, so the next assertion reports it rather than find.
		String customerSession = find(page, "id=\"customer_session\" value=\"([^\"]*)\"");
		assertNotEquals("", customerSession);
		assertNotEquals(guest, customerSession);
		// The guest cart's product on the customer's page shows the cart moved with the login.
		assertTrue(page.contains("Cooking Made Simple (e-book)"));

		((PlaceOrderFragment.JavascriptInterface) shadowOf(web).getJavascriptInterface("HTMLOUT")).processHTML(customerSession);
		waitUntil("the login", () -> MageApplication.appPreferences.getIsLogin(activity));
		assertEquals(customerSession, MageApplication.appPreferences.getSessionId(activity));
		assertEquals(email, MageApplication.appPreferences.getEmailId());
		assertEquals(activity.getString(R.string.dashboard_hello, "test server"),
				((TextView) activity.findViewById(R.id.txtUserName)).getText().toString());
	}

	/**
	 * The checkout page's way back leads to the cart, its forgot-password link to the login screen's
	 * dialog; a link off the store is not followed.
	 */
	@Test
	public void checkoutLinksLeadBackToTheCartAndToLogin() throws Exception {
		DashboardActivity activity = start();
		addToCart(activity, "302", "{}");
		WebView web = openCheckout(activity);
		String page = get(Utils.CHECKOUT_URL + MageApplication.appPreferences.getSessionId(activity));
		// True means the WebView does not follow the link.
		assertTrue(client(web).shouldOverrideUrlLoading(web, "http://example.org/"));
		// Store links return false and load in the WebView.
		assertFalse(client(web).shouldOverrideUrlLoading(web, find(page, "<a href=\"([^\"]+)\">Back to cart")));
		client(web).onPageStarted(web, find(page, "<a href=\"([^\"]+)\">Back to cart"), null);
		waitUntil("the cart", () -> screen(activity) instanceof CartFragment);

		// The way back left the checkout, so it is opened again.
		web = openCheckout(activity);
		client(web).onPageStarted(web, find(page, "<a href=\"([^\"]+)\">Forgot your password"), null);
		waitUntil("login", () -> screen(activity) instanceof LoginFragment);
		assertTrue(screen(activity).getArguments().getBoolean("FromPlaceOrder"));
		// popBackStackImmediate returns to the cart before the next line reads the screen.
		activity.getSupportFragmentManager().popBackStackImmediate();
		assertTrue(screen(activity) instanceof CartFragment);
		// The cart's refresh ends here, not in the next test's activity.
		waitUntil("the cart's refresh", () -> CartTest.idle());
	}

	// ---- helpers --------------------------------------------------------------------------

	/** Opens the cart and taps place order; the checkout's WebView. */
	static WebView openCheckout(DashboardActivity activity) {
		// openCart is called only when the cart is not already on screen, as after going back to
		// it.
		if (!(screen(activity) instanceof CartFragment))
			openCart(activity);
		// Place order is tapped only once the cart has finished refreshing.
		waitUntil("the cart's refresh", () -> CartTest.idle());
		click(CartFragment.placeOrder);
		waitUntil("the checkout", () -> screen(activity) instanceof PlaceOrderFragment && screen(activity).getView() != null);
		return (WebView) screen(activity).getView().findViewById(R.id.contact_us_view);
	}

	static WebViewClient client(WebView web) {
		return shadowOf(web).getWebViewClient();
	}

	/** The action of the page's form with that id. */
	static String action(String page, String formId) {
		return find(page, "<form id=\"" + formId + "\" method=\"post\" action=\"([^\"]+)\"");
	}

	static String find(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		// On failure the message shows both the pattern and the text searched.
		assertTrue(regex + " in " + text, m.find());
		return m.group(1);
	}

	static String get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// getInputStream throws on an HTTP error status, which fails the test.
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Submits a form as the WebView would. */
	static String post(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Sending a body makes the request a POST.
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
