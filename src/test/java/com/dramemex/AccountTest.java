/*
 * Robolectric tests that drive DashboardActivity through the account flows and check preferences,
 * menus, dialogs and toasts. Each test launches the activity and types into the views of whatever
 * screen(activity) returns. Because the store's answers arrive later, results are awaited with
 * waitUntil before they are asserted. Form errors are checked at once, since they appear without
 * waiting.
 */
package com.dramemex;

import static com.dramemex.AppTestSupport.dialogMessage;
import static com.dramemex.AppTestSupport.launch;
import static com.dramemex.AppTestSupport.logIn;
import static com.dramemex.AppTestSupport.logInAndWait;
import static com.dramemex.AppTestSupport.newCustomer;
import static com.dramemex.AppTestSupport.openMenu;
import static com.dramemex.AppTestSupport.screen;
import static com.dramemex.AppTestSupport.waitUntil;
import static com.dramemex.WishlistTest.localIds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentValues;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dramemex.fragments.CustomerUpdateFragment;
import com.dramemex.fragments.LoginFragment;
import com.dramemex.fragments.SignupFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Login, sign up, forgot password, logout and the profile, through the account menu and the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/** Nothing of a test's background work reaches the next test. */
	@After
	public void finishBackgroundWork() {
		// Running this in @After means it happens even when a test's assertion fails.
		AppTestSupport.finishBackgroundWork();
	}

	/** The known customer of the store's data file (saved cart: 2 x product 105; wishlist: 302). */
	static final String JANE = "jane@example.com", JANE_PASSWORD = "secret12";

	@Test
	public void loginStoresTheSessionSyncsTheWishlistAndShowsTheCustomer() {
		DashboardActivity activity = launch();
		// The test waits for a non-empty guest session so that the comparison after login is made
		// against a real id.
		waitUntil("the guest session", () -> !MageApplication.appPreferences.getSessionId(activity).equals(""));
		String guestSession = MageApplication.appPreferences.getSessionId(activity);
		// A product the guest kept in the wishlist on the device.
		ContentValues values = new ContentValues();
		values.put("Product_Id", "105");
		// The local wishlist row is written before login, so the sync can be seen to merge it with
		// the customer's stored 302.
		MageApplication.dbAdapter.insertData("Wishlist_Product_Ids", values);

		logInAndWait(activity, JANE, JANE_PASSWORD);
		assertNotEquals(guestSession, MageApplication.appPreferences.getSessionId(activity));
		assertEquals("Jane", MageApplication.appPreferences.getFirstName());
		assertEquals("Doe", MageApplication.appPreferences.getLastName());
		assertEquals(JANE, MageApplication.appPreferences.getEmailId());
		// "system" is the account type expected after an email-and-password login.
		assertEquals("system", MageApplication.appPreferences.getAccountType());
		// The local id went to the customer's list, and the device now holds the whole list.
		waitUntil("the synced wishlist", () -> localIds().containsAll(Arrays.asList("302", "105")));
		// CONTACT_US_URL is a static field that is set after login, so the test polls it as well.
		waitUntil("the contact page", () -> MageApplication.CONTACT_US_URL.endsWith("/cms/app-contact-us"));
		// The customer's saved cart.
		waitUntil("the cart badge", () -> activity.txtCartCount.getText().toString().equals("2"));
		assertEquals(View.VISIBLE, activity.txtCartCount.getVisibility());
		assertEquals("Hello, Jane Doe", ((TextView) activity.findViewById(R.id.txtUserName)).getText().toString());
		// The list is compared in order, so the position of each entry matters; the guest menu is
		// checked in the logout test.
		assertEquals(Arrays.asList("Wishlist", "My Orders", "My Downloads", "Address Book", "More Options",
				"Contact Us", "Logout"), menuLabels(activity));
	}

	@Test
	public void loginChecksTheFormThenThePassword() {
		DashboardActivity activity = launch();
		// Each error must come up before anything is sent. After this first attempt the login
		// screen stays open, so later attempts type into it directly.
		logIn(activity, "", "x");
		assertEquals(activity.getString(R.string.alert_enter_email), dialogMessage());
		typeAndLogIn(activity, "nobody@example.com", "");
		assertEquals(activity.getString(R.string.alert_enter_password), dialogMessage());
		typeAndLogIn(activity, "not-an-email", "x");
		assertEquals(activity.getString(R.string.alert_invalid_email), dialogMessage());

		typeAndLogIn(activity, JANE, "wrong-password");
		// The store's rejection text is shown as it comes, and the app stays logged out on the
		// login screen.
		waitUntil("the store's answer", () -> dialogMessage().equals("Invalid login or password."));
		assertFalse(MageApplication.appPreferences.getIsLogin(activity));
		assertTrue(screen(activity) instanceof LoginFragment);
	}

	@Test
	public void signUpMakesAnAccountThatLogsIn() {
		DashboardActivity activity = launch();
		openMenu(activity, R.string.dashboard_menu_login);
		waitUntil("the login screen", () -> screen(activity) instanceof LoginFragment);
		screen(activity).getView().findViewById(R.id.btn_signup).performClick();
		waitUntil("the sign-up screen", () -> screen(activity) instanceof SignupFragment);
		// The nanoTime suffix gives a new address on every run, so sign-up never hits an existing
		// account.
		String email = "new" + System.nanoTime() + "@example.com";
		signUp(activity, email, "abc123");
		// A successful sign-up returns to the login screen without logging in.
		waitUntil("back on the login screen", () -> screen(activity) instanceof LoginFragment);
		assertFalse(MageApplication.appPreferences.getIsLogin(activity));

		typeAndLogIn(activity, email, "abc123");
		// The login counts as finished only when the flag is set and screen(activity) reports no
		// screen.
		waitUntil("the login", () -> MageApplication.appPreferences.getIsLogin(activity) && screen(activity) == null);
		// Sign-up sends fixed names with every registration.
		assertEquals("test", MageApplication.appPreferences.getFirstName());
	}

	@Test
	public void signUpChecksTheFormThenTheEmail() {
		DashboardActivity activity = launch();
		openMenu(activity, R.string.dashboard_menu_login);
		waitUntil("the login screen", () -> screen(activity) instanceof LoginFragment);
		screen(activity).getView().findViewById(R.id.btn_signup).performClick();
		waitUntil("the sign-up screen", () -> screen(activity) instanceof SignupFragment);
		// The order of the checks is: blank email, malformed email, blank password, then length.
		signUp(activity, "", "abc123");
		assertEquals(activity.getString(R.string.alert_enter_email), dialogMessage());
		signUp(activity, "new@", "abc123");
		assertEquals(activity.getString(R.string.alert_invalid_email), dialogMessage());
		signUp(activity, "new@example.com", "");
		assertEquals(activity.getString(R.string.alert_enter_password), dialogMessage());
		// Five characters are rejected while "abc123" is accepted above, so six is the shortest
		// password allowed.
		signUp(activity, "new@example.com", "abc12");
		assertEquals(activity.getString(R.string.alert_password_length), dialogMessage());

		signUp(activity, JANE, "abc123");
		// JANE already exists, so the store refuses the address and the sign-up screen stays.
		waitUntil("the store's answer", () -> dialogMessage().equals("There is already an account with this email address."));
		assertTrue(screen(activity) instanceof SignupFragment);
	}

	@Test
	public void forgotPasswordChecksTheEmailThenShowsTheStoresMessage() {
		DashboardActivity activity = launch();
		openMenu(activity, R.string.dashboard_menu_login);
		waitUntil("the login screen", () -> screen(activity) instanceof LoginFragment);
		screen(activity).getView().findViewById(R.id.btn_forgotPassword).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog's email field is found by the id R.id.enter_coupon_code.
		EditText email = (EditText) dialog.findViewById(R.id.enter_coupon_code);
		dialog.findViewById(R.id.btn_ok_alert_dialog).performClick();
		// In this dialog, form errors appear as toasts, and the dialog stays open for another try.
		assertEquals(activity.getString(R.string.alert_enter_email), ShadowToast.getTextOfLatestToast());
		email.setText("jane@");
		dialog.findViewById(R.id.btn_ok_alert_dialog).performClick();
		assertEquals(activity.getString(R.string.alert_invalid_email), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		email.setText(JANE);
		dialog.findViewById(R.id.btn_ok_alert_dialog).performClick();
		// The store's success message names the address it was sent to.
		waitUntil("the store's message",
				() -> dialogMessage().equals("A link to reset your password has been sent to jane@example.com."));

		// An address the store does not know gets the store's own message too.
		screen(activity).getView().findViewById(R.id.btn_forgotPassword).performClick();
		// Each press of the button opens a new dialog, so the latest one is fetched again.
		Dialog again = ShadowDialog.getLatestDialog();
		((EditText) again.findViewById(R.id.enter_coupon_code)).setText("nobody@example.com");
		again.findViewById(R.id.btn_ok_alert_dialog).performClick();
		waitUntil("the store's message",
				() -> dialogMessage().equals("There is no account with the email address nobody@example.com."));
	}

	@Test
	public void logoutClearsTheLoginAndTheAppIsAGuestWithANewSession() {
		DashboardActivity activity = launch();
		logInAndWait(activity, JANE, JANE_PASSWORD);
		String customerSession = MageApplication.appPreferences.getSessionId(activity);
		// Waiting for the customer's badge first means the later "0" proves the cart was reset
		// rather than never loaded.
		waitUntil("the customer's cart badge", () -> activity.txtCartCount.getText().toString().equals("2"));

		openMenu(activity, R.string.dashboard_menu_logout);
		// The flag and email are cleared at once on the menu tap, with no wait.
		assertFalse(MageApplication.appPreferences.getIsLogin(activity));
		assertEquals("", MageApplication.appPreferences.getEmailId());
		// The new guest session must be non-empty and differ from the customer's, and its cart
		// badge must read 0.
		waitUntil("a new guest session and its empty cart", () -> {
			String session = MageApplication.appPreferences.getSessionId(activity);
			return !session.equals("") && !session.equals(customerSession)
					&& activity.txtCartCount.getText().toString().equals("0");
		});
		assertEquals("Hello, Guest", ((TextView) activity.findViewById(R.id.txtUserName)).getText().toString());
		// A guest sees Login in place of the order, download, address and logout entries.
		assertEquals(Arrays.asList("Login", "Wishlist", "More Options", "Contact Us"), menuLabels(activity));
	}

	@Test
	public void profileIsFilledFromTheLoginAndSavedInTheStore() {
		DashboardActivity activity = launch();
		// The fresh account starts with the names test and server, as the form shows below.
		String email = newCustomer("abc123");
		logInAndWait(activity, email, "abc123");
		// Tapping the greeting opens the profile.
		activity.findViewById(R.id.txtUserName).performClick();
		waitUntil("the profile", () -> screen(activity) instanceof CustomerUpdateFragment);
		View form = screen(activity).getView();
		assertEquals("test", text(form, R.id.first_name));
		assertEquals("server", text(form, R.id.last_name));
		assertEquals(email, text(form, R.id.email));

		((EditText) form.findViewById(R.id.first_name)).setText("Ada");
		((EditText) form.findViewById(R.id.last_name)).setText("Lovelace");
		((EditText) form.findViewById(R.id.phone)).setText("+441234567890");
		form.findViewById(R.id.save).performClick();
		// Saving closes the profile screen; after that the toast, the preferences and the greeting
		// all show the new values.
		waitUntil("the saved profile", () -> screen(activity) == null);
		assertEquals(activity.getString(R.string.msg_customer_updated), ShadowToast.getTextOfLatestToast());
		assertEquals("Ada", MageApplication.appPreferences.getFirstName());
		assertEquals("+441234567890", MageApplication.appPreferences.getMobileNumber());
		assertEquals("Hello, Ada Lovelace", ((TextView) activity.findViewById(R.id.txtUserName)).getText().toString());
	}

	@Test
	public void profileChecksNamesAndPhoneBeforeSaving() {
		DashboardActivity activity = launch();
		logInAndWait(activity, newCustomer("abc123"), "abc123");
		activity.findViewById(R.id.txtUserName).performClick();
		waitUntil("the profile", () -> screen(activity) instanceof CustomerUpdateFragment);
		View form = screen(activity).getView();
		// Each case is first name, last name, phone and expected message. A last name of one space
		// counts as blank. A 13-digit phone and the short "+12345" are both refused, while
		// "+441234567890" was accepted above.
		String[][] cases = {
				{ "", "", "", activity.getString(R.string.msg_provide_all_details) },
				{ "", "Lee", "", activity.getString(R.string.hint_first_name) },
				{ "Ann", " ", "", activity.getString(R.string.hint_last_name) },
				{ "Ann", "Lee", "1234567890123", activity.getString(R.string.msg_valid_mobile_number) },
				{ "Ann", "Lee", "+12345", activity.getString(R.string.msg_valid_mobile_number) } };
		for (String[] c : cases) {
			((EditText) form.findViewById(R.id.first_name)).setText(c[0]);
			((EditText) form.findViewById(R.id.last_name)).setText(c[1]);
			((EditText) form.findViewById(R.id.phone)).setText(c[2]);
			form.findViewById(R.id.save).performClick();
			assertEquals(c[3], dialogMessage());
			// Each alert is dismissed so the next case's message is read from its own dialog.
			ShadowDialog.getLatestDialog().dismiss();
		}
		assertTrue(screen(activity) instanceof CustomerUpdateFragment);
		// No failed case saved anything, so the stored first name is still "test".
		assertEquals("test", MageApplication.appPreferences.getFirstName());
		// A blank phone is allowed: the names alone are saved.
		((EditText) form.findViewById(R.id.first_name)).setText("Ann");
		((EditText) form.findViewById(R.id.last_name)).setText("Lee");
		((EditText) form.findViewById(R.id.phone)).setText("");
		form.findViewById(R.id.save).performClick();
		waitUntil("the saved profile", () -> "Ann".equals(MageApplication.appPreferences.getFirstName()));
	}

	/**
	 * The login screen must be the current screen when this is called.
	 */
	private static void typeAndLogIn(DashboardActivity activity, String email, String password) {
		View login = screen(activity).getView();
		((EditText) login.findViewById(R.id.user_id)).setText(email);
		((EditText) login.findViewById(R.id.user_password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
	}

	private static void signUp(DashboardActivity activity, String email, String password) {
		View signup = screen(activity).getView();
		((EditText) signup.findViewById(R.id.user_id)).setText(email);
		((EditText) signup.findViewById(R.id.user_password)).setText(password);
		signup.findViewById(R.id.btn_signup).performClick();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * The menu adapter's items are read as Strings. The method is package-visible so other tests
	 * can compare menus too.
	 */
	static List<String> menuLabels(DashboardActivity activity) {
		ListView menu = (ListView) activity.findViewById(R.id.accountMenuList);
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			labels.add((String) menu.getAdapter().getItem(i));
		return labels;
	}
}
