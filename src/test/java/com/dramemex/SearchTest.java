package com.dramemex;

import static com.dramemex.AppTestSupport.launch;
import static com.dramemex.AppTestSupport.screen;
import static com.dramemex.AppTestSupport.texts;
import static com.dramemex.AppTestSupport.waitUntil;
import static com.dramemex.ProductListTest.names;
import static com.dramemex.ProductListTest.search;
import static com.dramemex.ProductListTest.waitForList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dramemex.fragments.ProductListFragment;
import com.dramemex.fragments.SearchFragment;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Search: suggestions from the store, stored terms, results and no results. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/** Nothing of a test's background work reaches the next test. */
	@After
	public void finishBackgroundWork() {
		AppTestSupport.finishBackgroundWork();
	}

	/** As in a new process: the sort key is static and otherwise outlives a test's lists. */
	@Before
	public void startWithThePositionSort() {
		ProductListFragment.SORTBYKEY = "position";
	}

	private static View openSearch(DashboardActivity activity) {
		activity.findViewById(R.id.btnSearch).performClick();
		waitUntil("search", () -> screen(activity) instanceof SearchFragment && screen(activity).getView() != null);
		return screen(activity).getView();
	}

	@Test
	public void suggestionsOpenResultsAndTheTappedTermIsListedNextTime() {
		DashboardActivity activity = launch();
		View search = openSearch(activity);
		ListView list = (ListView) search.findViewById(R.id.searchList);
		// A fresh launch has no stored terms, so the list starts empty.
		assertEquals(0, list.getAdapter().getCount());
		((EditText) search.findViewById(R.id.ed_searchbox)).setText("earb");
		// "earb" matches inside both names, whatever the case, so exactly two suggestions appear.
		waitUntil("the suggestions", () -> list.getAdapter().getCount() == 2);
		assertEquals(Arrays.asList("Volta Earbuds", "Volta Sport Earbuds"), texts(list));

		// Tapping a suggestion searches for its full text; both earbud products match it.
		list.performItemClick(list.getChildAt(0), 0, 0);
		waitForList(activity, "Volta Earbuds (2 Result)");
		assertEquals(Arrays.asList("Volta Earbuds", "Volta Sport Earbuds"), names());
		// The tapped term is stored, and the newest term is at index 0.
		assertEquals("Volta Earbuds", MageApplication.mDBQuery.getSearchTerms().get(0).get("query_text"));

		activity.btnHome.performClick();
		// No fragment on screen means the home screen.
		waitUntil("home", () -> screen(activity) == null);
		ListView stored = (ListView) openSearch(activity).findViewById(R.id.searchList);
		// Before anything is typed, the list holds stored terms as maps keyed "query_text".
		assertEquals("Volta Earbuds", ((HashMap<?, ?>) stored.getAdapter().getItem(0)).get("query_text"));

		// A keyword without a match: the list shows its no-result view.
		activity.btnHome.performClick();
		search(activity, "zzz");
		// With no results the title is the bare keyword, with no "(0 Result)" count.
		waitForList(activity, "zzz");
		waitUntil("the no-result view", () -> screen(activity).getView().findViewById(R.id.no_result_lay)
				.getVisibility() == View.VISIBLE);
	}

	@Test
	public void withoutAMatchingSuggestionTheAppOffersToSearchForTheText() {
		DashboardActivity activity = launch();
		// Typing asks for suggestions; with none matching, the app offers to search for the text.
		View search = openSearch(activity);
		((EditText) search.findViewById(R.id.ed_searchbox)).setText("qqq");
		waitUntil("the offer to search", () -> search.findViewById(R.id.text_search_for).getVisibility() == View.VISIBLE);
		assertTrue(texts(search).contains("Click here to search for qqq"));
		// Text beyond Latin-1 reaches the store as typed, so its reply is taken.
		((EditText) search.findViewById(R.id.ed_searchbox)).setText("słuchawki");
		waitUntil("the offer to search", () -> texts(search).contains("Click here to search for słuchawki"));
	}
}
