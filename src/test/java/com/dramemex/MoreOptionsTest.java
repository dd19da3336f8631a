/*
 * Robolectric tests of the More menu and Contact Us entry. Both open ContactUsFragment, whose
 * WebView URL is built from Utils.BASE_URL, a page path and the current session id as SID. The
 * tests read that URL from the WebView's shadow and call the page's WebViewClient with it to check
 * the loader's visibility.
 */
package com.dramemex;

import static com.dramemex.AppTestSupport.launch;
import static com.dramemex.AppTestSupport.openMenu;
import static com.dramemex.AppTestSupport.screen;
import static com.dramemex.AppTestSupport.texts;
import static com.dramemex.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.dramemex.fragments.ContactUsFragment;
import com.dramemex.fragments.MoreOptionsFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Under Robolectric a WebView loads nothing: the tests read the URL the page was asked for and
 * drive the page's WebViewClient with it.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreOptionsTest {

	/** Nothing of a test's background work reaches the next test. */
	@After
	public void finishBackgroundWork() {
		AppTestSupport.finishBackgroundWork();
	}

	/**
	 * Both the More rows and the Contact Us entry show their page in this WebView of the current
	 * screen.
	 */
	private static WebView page(DashboardActivity activity) {
		return (WebView) screen(activity).getView().findViewById(R.id.contact_us_view);
	}

	private static String session(DashboardActivity activity) {
		return MageApplication.appPreferences.getSessionId(activity);
	}

	@Test
	public void moreOptionsListsTheStoresPagesAndARowOpensItWithTheSession() {
		DashboardActivity activity = launch();
		waitUntil("the guest session", () -> !session(activity).equals(""));
		openMenu(activity, R.string.dashboard_menu_more);
		// The list's adapter is set only after the pages reply arrives, so the wait covers both
		// the fragment and the adapter.
		waitUntil("the pages", () -> screen(activity) instanceof MoreOptionsFragment
				&& ((ListView) screen(activity).getView().findViewById(R.id.list)).getAdapter() != null);
		ListView list = (ListView) screen(activity).getView().findViewById(R.id.list);
		List<String> titles = new ArrayList<>();
		// The index stays -1 if no row is titled About Us, and the later getView call would then
		// fail.
		int aboutUs = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.addAll(texts(list.getAdapter().getView(i, null, list)));
			// titles.get(i) is row i's title only while each row yields exactly one text.
			if (titles.get(i).equals("About Us"))
				aboutUs = i;
		}
		// The titles are compared as sets, so the store's order of pages does not matter.
		assertEquals(new HashSet<>(Arrays.asList("Contact Us", "About Us", "Privacy Policy")), new HashSet<>(titles));

		list.getAdapter().getView(aboutUs, null, list).performClick();
		waitUntil("the page", () -> screen(activity) instanceof ContactUsFragment && screen(activity).getView() != null);
		String url = shadowOf(page(activity)).getLastLoadedUrl();
		// The URL for About Us is BASE_URL + "cms/about-us?SID=" + the session id.
		assertEquals(Utils.BASE_URL + "cms/about-us?SID=" + session(activity), url);

		View loader = screen(activity).getView().findViewById(R.id.webview_loader);
		WebViewClient client = shadowOf(page(activity)).getWebViewClient();
		// The page start shows the loader and the page finish hides it; the favicon argument is
		// null.
		client.onPageStarted(page(activity), url, null);
		assertEquals(View.VISIBLE, loader.getVisibility());
		client.onPageFinished(page(activity), url);
		assertEquals(View.GONE, loader.getVisibility());
	}

	@Test
	public void contactUsEntryOpensTheStoresContactPageForAGuestToo() {
		DashboardActivity activity = launch();
		waitUntil("the guest session", () -> !session(activity).equals(""));
		openMenu(activity, R.string.dashboard_menu_contact_us);
		waitUntil("the contact page", () -> screen(activity) instanceof ContactUsFragment && screen(activity).getView() != null);
		String url = shadowOf(page(activity)).getLastLoadedUrl();
		// The contact entry uses the app-contact-us path and works before any login.
		assertEquals(Utils.BASE_URL + "cms/app-contact-us?SID=" + session(activity), url);
	}
}
