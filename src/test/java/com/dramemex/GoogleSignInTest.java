/*
 * Robolectric tests of LoginFragment's Google button. Each test launches the dashboard and records
 * Play services packages so GoogleApiClient's availability check passes. googleButton then opens
 * the login screen through the account menu and returns the button. With a device account of
 * Plus.ACCOUNT_TYPE carrying names and an id, a click logs in and stores the account type, email
 * and names. With no such account, the connection fails with SIGN_IN_REQUIRED, no resolution is
 * offered, and the login screen stays.
 */
package com.dramemex;

import static com.dramemex.AppTestSupport.launch;
import static com.dramemex.AppTestSupport.openMenu;
import static com.dramemex.AppTestSupport.screen;
import static com.dramemex.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.dramemex.fragments.LoginFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Google sign-in: LoginFragment's Google button connects the real GoogleApiClient with the Plus
 * stand-in, whose person is the device's Google account.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {

	/** Nothing of a test's background work reaches the next test. */
	@After
	public void finishBackgroundWork() {
		AppTestSupport.finishBackgroundWork();
	}

	@Test
	public void googleAccountOfTheDeviceLogsInAsANewCustomer() throws Exception {
		DashboardActivity activity = launch();
		installPlayServices(activity);
		// nanoTime makes the email, and below the id, differ on every run, so the store always
		// sees a customer it has not met.
		String email = "g" + System.nanoTime() + "@gmail.com";
		AccountManager accounts = AccountManager.get(activity);
		Account account = new Account(email, Plus.ACCOUNT_TYPE);
		shadowOf(accounts).addAccount(account);
		// These user-data entries hold the names the preferences are expected to carry after
		// login.
		accounts.setUserData(account, Plus.KEY_GIVEN_NAME, "Grace");
		accounts.setUserData(account, Plus.KEY_FAMILY_NAME, "Hopper");
		accounts.setUserData(account, Plus.KEY_ID, "g-" + System.nanoTime());

		googleButton(activity).performClick();
		// Both conditions are needed: the flag is set by the login reply, and a null screen shows
		// the login screen has closed.
		waitUntil("the Google login", () -> MageApplication.appPreferences.getIsLogin(activity) && screen(activity) == null);
		assertEquals("google", MageApplication.appPreferences.getAccountType());
		assertEquals(email, MageApplication.appPreferences.getEmailId());
		assertEquals("Grace", MageApplication.appPreferences.getFirstName());
		assertEquals("Hopper", MageApplication.appPreferences.getLastName());
		// A Logout entry in the account menu is the visible sign of the logged-in state.
		assertTrue(AccountTest.menuLabels(activity).contains("Logout"));
	}

	@Test
	public void withoutAGoogleAccountNothingIsLoggedIn() throws Exception {
		DashboardActivity activity = launch();
		installPlayServices(activity);

		googleButton(activity).performClick();
		// mPlusClient is static, so get(null) reads it; it is set only once the button click has
		// built the client.
		Field field = LoginFragment.class.getDeclaredField("mPlusClient");
		field.setAccessible(true);
		GoogleApiClient client = (GoogleApiClient) field.get(null);
		AtomicReference<ConnectionResult> failure = new AtomicReference<ConnectionResult>();
		// This listener gets the same failure result as the fragment's own, and the
		// AtomicReference carries it out of the lambda to the wait below.
		client.registerConnectionFailedListener(result -> failure.set(result));
		waitUntil("the connection result", () -> failure.get() != null);
		assertEquals(ConnectionResult.SIGN_IN_REQUIRED, failure.get().getErrorCode());
		// Without a resolution there is no sign-in screen to start, so the app has nothing to
		// continue with.
		assertFalse(failure.get().hasResolution());
		assertFalse(MageApplication.appPreferences.getIsLogin(activity));
		assertTrue(screen(activity) instanceof LoginFragment);
	}

	private static android.view.View googleButton(DashboardActivity activity) {
		// The button is looked up in the login fragment's own view, which exists only after the
		// fragment is shown; the guest session is awaited before the menu is opened.
		waitUntil("the guest session", () -> !MageApplication.appPreferences.getSessionId(activity).equals(""));
		openMenu(activity, R.string.dashboard_menu_login);
		waitUntil("the login screen", () -> screen(activity) instanceof LoginFragment);
		return screen(activity).getView().findViewById(R.id.btn_login_google);
	}

	/**
	 * The device's part: GoogleApiClient first checks that Google Play services is installed and
	 * signed by Google, so the packages com.google.android.gms and com.android.vending are installed
	 * signed with the Google certificate that basement itself embeds (obfuscated
	 * com.google.android.gms.common.zzd$zzd.zzafK[0]).
	 */
	private static void installPlayServices(Context ctx) throws Exception {
		// The first element of this static array is read by reflection, and the class's getBytes
		// method yields the bytes wrapped in the Signature that both packages carry.
		Field certs = Class.forName("com.google.android.gms.common.zzd$zzd").getDeclaredField("zzafK");
		certs.setAccessible(true);
		Method getBytes = Class.forName("com.google.android.gms.common.zzd$zza").getDeclaredMethod("getBytes");
		getBytes.setAccessible(true);
		Signature google = new Signature((byte[]) getBytes.invoke(((Object[]) certs.get(null))[0]));
		// The version code is taken from the library's own required-version resource, so the
		// installed version meets it exactly.
		int version = ctx.getResources().getInteger(com.google.android.gms.R.integer.google_play_services_version);
		for (String pkg : new String[] { "com.google.android.gms", "com.android.vending" }) {
			PackageInfo p = new PackageInfo();
			p.packageName = pkg;
			p.versionCode = version;
			p.signatures = new Signature[] { google };
			p.applicationInfo = new ApplicationInfo();
			p.applicationInfo.packageName = pkg;
			// The package is marked enabled, so the availability check sees it as installed and
			// enabled rather than disabled.
			p.applicationInfo.enabled = true;
			shadowOf(ctx.getPackageManager()).installPackage(p);
		}
	}
}
