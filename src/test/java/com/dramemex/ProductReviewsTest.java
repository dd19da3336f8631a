/*
 * Drives the app from the dashboard to a product's reviews and its review form. It checks the
 * store's approved reviews, the average and per-criterion ratings, the form's refusal dialogs and
 * the toast shown after submitting. Both tests start from launch() and reach a product with
 * ProductPageTest.openElectronics. They poll with waitUntil because the screens fill in the
 * background. fill, assertRefused and awaitWriteReview all act on the WriteReviewsFragment that
 * the current screen shows.
 */
package com.dramemex;

import static com.dramemex.AppTestSupport.launch;
import static com.dramemex.AppTestSupport.screen;
import static com.dramemex.AppTestSupport.texts;
import static com.dramemex.AppTestSupport.waitUntil;
import static com.dramemex.ProductPageTest.openElectronics;
import static com.dramemex.ProductPageTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;

import com.dramemex.fragments.UserReviewFragment;
import com.dramemex.fragments.WriteReviewsFragment;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Reviews of a product: the store's approved reviews and ratings, and writing a review. */
@RunWith(RobolectricTestRunner.class)
public class ProductReviewsTest {

	/** Nothing of a test's background work reaches the next test. */
	@After
	public void finishBackgroundWork() {
		AppTestSupport.finishBackgroundWork();
	}

	@Test
	public void reviewsShowTheRatingsAndReviewsAndANewReviewAwaitsApproval() {
		DashboardActivity activity = launch();
		Fragment pager = openElectronics(activity, "Nova X1 Smartphone");
		page(pager).getView().findViewById(R.id.users_reviews).performClick();
		// The assertions below read the fragment's view, so checking the fragment type is not
		// enough; the wait also needs the view built and lay_user_review visible.
		waitUntil("the reviews", () -> screen(activity) instanceof UserReviewFragment && screen(activity).getView() != null
				&& screen(activity).getView().findViewById(R.id.lay_user_review).getVisibility() == View.VISIBLE);
		// This instance is kept so the test can check later that submitting returns to this very
		// fragment.
		Fragment reviews = screen(activity);
		View view = reviews.getView();
		// The store's scale is a percentage: (5+4+4 + 4+4+5) stars of 2 reviews is 87%, 4.4 stars.
		assertEquals(Arrays.asList("Nova X1 Smartphone's Reviews", "$279.00", "4.4/5.0", "Based on 2 reviews",
				"Quality", "Price", "Value",
				"By Luis", "10 Mar 2016", "Good value", "Does everything I need.",
				"By Ana", "02 Mar 2016", "Great phone", "Fast, and the battery really lasts all day."), texts(view));
		// getRating returns a float, so the average bar is compared with a 0.01 tolerance. It
		// holds 4.4 itself, unlike the half-star bars checked next.
		assertEquals(4.4f, ((RatingBar) view.findViewById(R.id.avg_ratings)).getRating(), 0.01f);
		// Criteria 90%, 80%, 90%; each review 87% (4.4), which its bar shows in half stars.
		assertEquals(Arrays.asList(4.5f, 4.0f, 4.5f, 4.5f, 4.5f), ratings(view));

		// The header's add-review action writes about the product shown.
		View addReview = activity.findViewById(R.id.btnAddReview);
		// btnAddReview belongs to the activity's header, not to the fragment. The asserts check
		// that it is visible on the reviews screen, hidden on the form and visible again after
		// submitting.
		assertEquals(View.VISIBLE, addReview.getVisibility());
		addReview.performClick();
		WriteReviewsFragment write = awaitWriteReview(activity);
		assertEquals(View.GONE, addReview.getVisibility());
		// The form's first text is its heading, built from the product name.
		assertEquals("Review Nova X1 Smartphone", texts(write.getView()).get(0));
		// Kim gives Quality 4, Price 3 and Value 5, in the order the container lists the criteria.
		fill(write, "Kim", "Solid", "Works well.", 4, 3, 5);
		write.getView().findViewById(R.id.btn_submit).performClick();
		// The wait compares identity, so only a return to the kept reviews fragment satisfies it;
		// a newly created reviews screen would not.
		waitUntil("the reviews again", () -> screen(activity) == reviews && reviews.getView() != null);
		assertEquals("Thank you! Your review has been submitted and is awaiting approval.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, addReview.getVisibility());

		// The store keeps it until it is approved.
		activity.onBackPressed();
		// Back from the reviews lands on the pager that openElectronics returned.
		waitUntil("the product", () -> screen(activity) == pager && page(pager).getView() != null);
		page(pager).getView().findViewById(R.id.users_reviews).performClick();
		// Requiring a fragment other than reviews makes the counts below come from a fresh load,
		// not from the view already checked.
		waitUntil("the reviews", () -> screen(activity) instanceof UserReviewFragment && screen(activity) != reviews
				&& screen(activity).getView() != null
				&& screen(activity).getView().findViewById(R.id.lay_user_review).getVisibility() == View.VISIBLE);
		// Still 2 reviews and no entry by Kim: the submitted review is held until approval.
		assertTrue(texts(screen(activity).getView()).contains("Based on 2 reviews"));
		assertTrue(!texts(screen(activity).getView()).contains("By Kim"));
	}

	@Test
	public void aReviewNeedsANicknameTitleTextAndEveryRating() {
		DashboardActivity activity = launch();
		// The speaker has no reviews, so its page offers "write a review".
		Fragment pager = openElectronics(activity, "Volta Bluetooth Speaker");
		View entry = page(pager).getView().findViewById(R.id.write_reviews);
		assertEquals(View.VISIBLE, entry.getVisibility());
		entry.performClick();
		WriteReviewsFragment write = awaitWriteReview(activity);
		// Each row of user_rating_container is one criterion, and its label is read here.
		assertEquals(Arrays.asList("Quality", "Price", "Value"), texts(write.getView().findViewById(R.id.user_rating_container)));

		// Each case fills every field ahead of the one under test, which shows that the checks run
		// in the order nickname, title, review text, ratings. With no stars passed here, fill
		// leaves the bars as they are.
		assertRefused(write, "Please enter a nickname.", "", "", "");
		// A nickname of spaces alone is refused like an empty one, even with every other field
		// filled.
		assertRefused(write, "Please enter a nickname.", "   ", "Loud", "Great sound.", 5, 5, 5);
		// A title of a single space is refused in the same way.
		assertRefused(write, "Please enter a title for your review.", "Jo", " ", "Great sound.", 5, 5, 5);
		assertRefused(write, "Please enter your review.", "Jo", "Loud", "", 5, 5, 5);
		// One unrated criterion, Price at 0, is enough to refuse the whole review.
		assertRefused(write, "Please rate every category.", "Jo", "Loud", "Great sound.", 5, 0, 5);
		// A rating taken back to no stars counts as not given.
		assertRefused(write, "Please rate every category.", "Jo", "Loud", "Great sound.", 5, 0, 0);

		// A valid review, with a different star count for each criterion: 1, 2 and 3.
		fill(write, "Jo", "Loud", "Great sound.", 1, 2, 3);
		write.getView().findViewById(R.id.btn_submit).performClick();
		// Opened from the product page, the form returns there once the review is accepted.
		waitUntil("the product", () -> screen(activity) == pager && page(pager).getView() != null);
		assertEquals("Thank you! Your review has been submitted and is awaiting approval.", ShadowToast.getTextOfLatestToast());

		// With the network down the categories do not load, so a review cannot be rated.
		AppTestSupport.storeDown(true);
		try {
			page(pager).getView().findViewById(R.id.write_reviews).performClick();
			// The failed criteria request shows up as the timeout dialog. Its message is compared
			// with the app's timeout string.
			waitUntil("the timeout message", () -> AppTestSupport.dialogMessage().equals(activity.getString(R.string.timeout_msg)));
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok_alert_dialog).performClick();
			// The screen is cast directly instead of going through awaitWriteReview. That wait
			// needs three criterion rows, which never arrive here. With no bars to rate, the texts
			// alone are refused.
			assertRefused((WriteReviewsFragment) screen(activity), "Please rate every category.", "Jo", "Loud", "Great sound.");
		} finally {
			// Runs in finally so the store comes back up even if an assertion fails, and later
			// tests are not left offline.
			AppTestSupport.storeDown(false);
		}
	}

	/**
	 * Fills the form, submits, and checks the message of the newest dialog. After OK the form must
	 * still be resumed, so a refused review never leaves the screen.
	 */
	private static void assertRefused(WriteReviewsFragment write, String message, String nickname, String title,
			String text, int... stars) {
		fill(write, nickname, title, text, stars);
		write.getView().findViewById(R.id.btn_submit).performClick();
		// If the submit raised no dialog, the latest dialog would be the previous case's alert,
		// already dismissed. isShowing then fails instead of passing on a stale message.
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(message, ((android.widget.TextView) dialog.findViewById(R.id.text_message_alert_dialog)).getText().toString());
		dialog.findViewById(R.id.btn_ok_alert_dialog).performClick();
		assertTrue(write.isResumed());
	}

	/**
	 * Polls until the screen is the write form with its view built and exactly three criterion
	 * rows. fill addresses the bars by index and would miss rows still loading.
	 */
	static WriteReviewsFragment awaitWriteReview(DashboardActivity activity) {
		waitUntil("the review form", () -> screen(activity) instanceof WriteReviewsFragment && screen(activity).getView() != null
				&& ((ViewGroup) screen(activity).getView().findViewById(R.id.user_rating_container)).getChildCount() == 3);
		return (WriteReviewsFragment) screen(activity);
	}

	/** Types the texts and gives each rating criterion its stars (0: left unrated). */
	static void fill(WriteReviewsFragment write, String nickname, String title, String text, int... stars) {
		View view = write.getView();
		((EditText) view.findViewById(R.id.ed_nickname)).setText(nickname);
		((EditText) view.findViewById(R.id.ed_title)).setText(title);
		((EditText) view.findViewById(R.id.ed_description)).setText(text);
		// Stars go to the criteria in container order. Passing fewer values than there are rows
		// leaves the remaining bars untouched, and 0 resets a bar to unrated.
		ViewGroup bars = (ViewGroup) view.findViewById(R.id.user_rating_container);
		for (int i = 0; i < stars.length; i++)
			((RatingBar) bars.getChildAt(i).findViewById(R.id.product_ratings)).setRating(stars[i]);
	}

	/** The ratings of the criteria grid, then of each review. */
	private static java.util.List<Float> ratings(View view) {
		java.util.List<Float> out = new java.util.ArrayList<>();
		// ll_reviews is read before ll_user_reviews, so the list holds the criteria bars first and
		// then one bar per review.
		collectRatings(view.findViewById(R.id.ll_reviews), out);
		collectRatings(view.findViewById(R.id.ll_user_reviews), out);
		return out;
	}

	/**
	 * Walks the view tree depth first in child order, adding the rating of each RatingBar it
	 * meets.
	 */
	private static void collectRatings(View view, java.util.List<Float> out) {
		if (view instanceof RatingBar)
			out.add(((RatingBar) view).getRating());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectRatings(((ViewGroup) view).getChildAt(i), out);
	}
}
