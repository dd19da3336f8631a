package com.dramemex;

import static com.dramemex.AppTestSupport.launch;
import static com.dramemex.AppTestSupport.texts;
import static com.dramemex.AppTestSupport.waitUntil;
import static com.dramemex.AppTestSupport.withText;
import static com.dramemex.ProductPageTest.openElectronics;
import static com.dramemex.ProductPageTest.openFromCategory;
import static com.dramemex.ProductPageTest.page;
import static com.dramemex.ProductPageTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dramemex.fragments.ProductCustomOptionFragment;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The options screen of the product page: custom options, configurable attributes, bundle items. */
@RunWith(RobolectricTestRunner.class)
public class ProductOptionsTest {

	/** Nothing of a test's background work reaches the next test. */
	@After
	public void finishBackgroundWork() {
		AppTestSupport.finishBackgroundWork();
	}

	/** Taps the product page's select-options row. */
	static ProductCustomOptionFragment openOptions(DashboardActivity activity, Fragment pager) {
		// The options screen is added asynchronously, so the test waits until it is attached and
		// has a view, then draws so its lists are laid out.
		page(pager).getView().findViewById(R.id.lay_select_option).performClick();
		waitUntil("the options", () -> options(activity) != null && options(activity).getView() != null);
		settle(activity);
		return options(activity);
	}

	/**
	 * This is null once the options screen has closed, and done() waits on exactly that.
	 */
	private static ProductCustomOptionFragment options(DashboardActivity activity) {
		return (ProductCustomOptionFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fullscreenContainer);
	}

	/**
	 * A block is a child of optionsContainer, counted in screen order from 0.
	 */
	private static View block(ProductCustomOptionFragment options, int block) {
		return ((ViewGroup) options.getView().findViewById(R.id.optionsContainer)).getChildAt(block);
	}

	/** Taps a value row of a list block (attributes and choice custom options, in screen order). */
	private static void choose(ProductCustomOptionFragment options, int block, int row) {
		ListView list = (ListView) block(options, block).findViewById(R.id.list_costom_options);
		// The row is a child index of the list, not an adapter position. It matches the value only
		// while the list is scrolled to the top.
		list.getChildAt(row).findViewById(R.id.checkBox).performClick();
	}

	/** Taps the bundle choice showing that title. */
	private static void chooseBundle(ProductCustomOptionFragment options, int block, String title) {
		withText(block(options, block).findViewById(R.id.ll_fields), title).performClick();
	}

	/** The text box of a field or area option. */
	private static EditText textBox(ProductCustomOptionFragment options, int block) {
		return (EditText) ((ViewGroup) block(options, block).findViewById(R.id.ll_fields)).getChildAt(0);
	}

	/** The quantity box of a single-choice bundle item. */
	private static EditText quantity(ProductCustomOptionFragment options, int block) {
		return (EditText) block(options, block).findViewById(R.id.ll_fields).findViewById(R.id.optionQty);
	}

	/**
	 * Done must refuse with this toast and leave the options screen open and resumed.
	 */
	private static void assertRefused(ProductCustomOptionFragment options, String message) {
		options.getView().findViewById(R.id.btnDone).performClick();
		assertEquals(message, ShadowToast.getTextOfLatestToast());
		assertTrue(options.isResumed());
	}

	private static String total(ProductCustomOptionFragment options) {
		return ((TextView) options.getView().findViewById(R.id.txtPriceTotal)).getText().toString();
	}

	/** Done; back on the product page, returns its selected-options summary and price. */
	private static List<String> done(DashboardActivity activity, Fragment pager, ProductCustomOptionFragment options) {
		options.getView().findViewById(R.id.btnDone).performClick();
		// The options screen is gone from fullscreenContainer only after Done has accepted the
		// choices.
		waitUntil("the product page", () -> options(activity) == null);
		View view = page(pager).getView();
		return Arrays.asList(((TextView) view.findViewById(R.id.txtSelectedOptions)).getText().toString(),
				((TextView) view.findViewById(R.id.txt_offer_price)).getText().toString());
	}

	@Test
	public void choicesAddUpAndDoneShowsThemWithTheNewPriceOnThePage() {
		DashboardActivity activity = launch();
		Fragment pager = openElectronics(activity, "Nova X1 Smartphone");
		assertEquals("Select options ›", ((TextView) page(pager).getView().findViewById(R.id.txtSelectOption)).getText().toString());
		ProductCustomOptionFragment options = openOptions(activity, pager);
		// The warranty is optional, so it has a "None" row.
		assertEquals(Arrays.asList("Extended warranty", "1 year", "$29.00", "2 years", "$49.00", "None",
				"Accessories", "Screen protector", "$9.00", "Fast charger", "$19.00", "Total : $279.00", "Cancel", "Done"),
				texts(options.getView()));
		// Row 1 of the warranty is "2 years": $279.00 + $49.00 = $328.00.
		choose(options, 0, 1);
		assertEquals("Total : $328.00", total(options));
		// Both accessories are added: $328.00 + $9.00 + $19.00 = $356.00.
		choose(options, 1, 0);
		choose(options, 1, 1);
		assertEquals("Total : $356.00", total(options));
		// A second tap on the screen protector unchecks it: $356.00 - $9.00 = $347.00.
		choose(options, 1, 0);
		assertEquals("Total : $347.00", total(options));
		assertEquals(Arrays.asList("» 2 years (Extended warranty)\n» Fast charger (Accessories)", "$347.00"),
				done(activity, pager, options));

		// Opened again it starts from the choices made; "None" drops the warranty.
		options = openOptions(activity, pager);
		assertEquals("Total : $347.00", total(options));
		// Row 2 is "None": $347.00 - $49.00 = $298.00.
		choose(options, 0, 2);
		assertEquals("Total : $298.00", total(options));
		assertEquals(Arrays.asList("» Fast charger (Accessories)", "$298.00"), done(activity, pager, options));

		// With every choice taken back the page drops them and shows the plain price.
		options = openOptions(activity, pager);
		// This unchecks the fast charger: $298.00 - $19.00 = $279.00, and the summary becomes
		// empty.
		choose(options, 1, 1);
		assertEquals("Total : $279.00", total(options));
		assertEquals(Arrays.asList("", "$279.00"), done(activity, pager, options));
	}

	/** Binds a list block's rows again, as when they scroll off and back; gives their checked states. */
	private static List<Boolean> rebind(DashboardActivity activity, ProductCustomOptionFragment options, int block) {
		ListView list = (ListView) block(options, block).findViewById(R.id.list_costom_options);
		// invalidateViews makes the adapter bind every row again. The checked states must come
		// from the stored picks, not from the recycled views.
		list.invalidateViews();
		settle(activity);
		List<Boolean> out = new java.util.ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			out.add(((android.widget.CheckBox) list.getChildAt(i).findViewById(R.id.checkBox)).isChecked());
		return out;
	}

	@Test
	public void checkedValuesStayCheckedWhenBoundAgainAndTheSameChoiceIsTheCartLine() {
		DashboardActivity activity = launch();
		Fragment pager = openElectronics(activity, "Nova X1 Smartphone");
		ProductCustomOptionFragment options = openOptions(activity, pager);
		// $279.00 + $9.00 + $19.00 = $307.00.
		choose(options, 1, 0);
		choose(options, 1, 1);
		assertEquals(Arrays.asList(true, true), rebind(activity, options, 1));
		assertEquals("Total : $307.00", total(options));
		assertEquals(Arrays.asList("» Screen protector, Fast charger (Accessories)", "$307.00"), done(activity, pager, options));
		TextView cart = (TextView) page(pager).getView().findViewById(R.id.txtCart);
		CartTest.click(page(pager).getView().findViewById(R.id.layout_add_to_cart));
		// The cart count reads "1" only once the add to cart has finished in the background.
		waitUntil("the cart line", () -> activity.txtCartCount.getText().toString().equals("1"));

		// Opened again, the stored picks count, also when bound again and again; unchanged, they are the cart line's.
		options = openOptions(activity, pager);
		// A first rebind followed by a second one checks that binding does not toggle the stored
		// picks.
		rebind(activity, options, 1);
		assertEquals(Arrays.asList(true, true), rebind(activity, options, 1));
		assertEquals("Total : $307.00", total(options));
		assertEquals(Arrays.asList("» Screen protector, Fast charger (Accessories)", "$307.00"), done(activity, pager, options));
		// "Go to cart" shows that the unchanged picks were matched to the cart line added above.
		assertEquals(activity.getString(R.string.lbl_go_to_cart), cart.getText().toString());
	}

	@Test
	public void aTextFieldKeepsToItsLengthAndARequiredChoiceStartsAtItsDefault() {
		DashboardActivity activity = launch();
		Fragment pager = openElectronics(activity, "Volta Wireless Headphones");
		ProductCustomOptionFragment options = openOptions(activity, pager);
		// The required gift wrap starts on its "No gift wrap" default, which adds nothing to
		// $80.10.
		assertEquals(Arrays.asList("Engraving", "$5.00", "Gift wrap*", "No gift wrap", "Gift wrap", "$4.00", "Total : $80.10"),
				texts(options.getView()).subList(0, 7));
		EditText engraving = textBox(options, 0);
		// GO on the box left empty adds nothing.
		engraving.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO);
		assertEquals("Total : $80.10", total(options));
		engraving.setText("Happy birthday Ana");
		// The box keeps only the first 12 characters: "Happy birthday Ana" becomes "Happy birthd".
		assertEquals("Happy birthd", engraving.getText().toString());
		choose(options, 1, 1);
		// The text is not counted yet, so only the gift wrap is added: $80.10 + $4.00 = $84.10.
		assertEquals("Total : $84.10", total(options));
		// The text counts once it is done.
		assertEquals(Arrays.asList("» Gift wrap (Gift wrap)\n» Happy birthd (Engraving)", "$89.10"), done(activity, pager, options));

		// Opened again and emptied, the engraving is dropped.
		options = openOptions(activity, pager);
		// An emptied box drops the engraving: $89.10 - $5.00 = $84.10.
		textBox(options, 0).setText("");
		assertEquals(Arrays.asList("» Gift wrap (Gift wrap)", "$84.10"), done(activity, pager, options));
	}

	@Test
	public void eachAttributeChoiceNarrowsTheNextAndAllAreRequired() {
		DashboardActivity activity = launch();
		Fragment pager = openFromCategory(activity, "Men", "Classic Cotton T-Shirt");
		ProductCustomOptionFragment options = openOptions(activity, pager);
		// Only the color block shows text until a color is chosen. The message ends in ", "
		// because each missing name is followed by a comma.
		assertEquals(Arrays.asList("Color*", "Black", "White", "Total : $19.00", "Cancel", "Done"), texts(options.getView()));
		// Any attribute missing names them all (followed by the empty quantity message).
		assertRefused(options, "Please select Color, Size, ");

		// White M is sold out, so white comes only in S.
		choose(options, 0, 1);
		// The size block is rebuilt from the chosen color, so the test draws before reading it.
		settle(activity);
		assertEquals(Arrays.asList("Size*", "S"), texts(block(options, 1)));
		choose(options, 0, 0);
		settle(activity);
		// Black has both sizes, and M costs $2.00 more.
		assertEquals(Arrays.asList("Size*", "S", "M", "$2.00"), texts(block(options, 1)));
		// Choosing another color leaves no size picked, so Done is still refused.
		assertRefused(options, "Please select Color, Size, ");
		choose(options, 1, 1);
		// $19.00 + $2.00 = $21.00.
		assertEquals("Total : $21.00", total(options));
		assertEquals(Arrays.asList("» Black (Color)\n» M (Size)", "$21.00"), done(activity, pager, options));
	}

	@Test
	public void bundleItemsTakeAQuantityWithinStock() {
		DashboardActivity activity = launch();
		Fragment pager = openFromCategory(activity, "Home & Kitchen", "Breakfast Set");
		// The only mug choice is preselected.
		assertEquals(Arrays.asList("Mugs\n» 1 x Ceramic Coffee Mug", "$49.00"), Arrays.asList(
				((TextView) page(pager).getView().findViewById(R.id.txtSelectedOptions)).getText().toString(),
				((TextView) page(pager).getView().findViewById(R.id.txt_offer_price)).getText().toString()));
		ProductCustomOptionFragment options = openOptions(activity, pager);
		assertEquals(Arrays.asList("Mugs*", "Ceramic Coffee Mug", "Qty :", "1", "Add-ons", "Stainless Steel Kettle", "$30.00",
				"Chef Knife Set", "$60.00", "Total : $49.00"), texts(options.getView()).subList(0, 10));
		// The quantity must lie between 1 and the item's stock of 100.
		EditText qty = quantity(options, 0);
		qty.setText("0");
		assertRefused(options, "Select available Quantity for Ceramic Coffee Mug");
		// 100 mugs are in stock.
		qty.setText("101");
		// The error shows on the box as soon as the text changes, before Done is pressed.
		assertEquals("Requested quantity is not available.", qty.getError().toString());
		assertRefused(options, "Select available Quantity for Ceramic Coffee Mug");
		qty.setText("");
		// An empty box gets its own message, which differs from the one for 0 or over stock.
		assertRefused(options, "Select Quantity for Ceramic Coffee Mug");
		qty.setText("3");
		chooseBundle(options, 1, "Stainless Steel Kettle");
		assertEquals("Total : $79.00", total(options));
		assertEquals(Arrays.asList("Mugs\n» 3 x Ceramic Coffee Mug\n\nAdd-ons\n» 1 x Stainless Steel Kettle", "$79.00"),
				done(activity, pager, options));

		// Added with the knives picked before the kettle, the add-ons opened again unchanged are the cart line's.
		options = openOptions(activity, pager);
		// The kettle goes off, the knives on, then the kettle back on. The picks now run in a
		// different order from the cart line's.
		chooseBundle(options, 1, "Stainless Steel Kettle");
		chooseBundle(options, 1, "Chef Knife Set");
		chooseBundle(options, 1, "Stainless Steel Kettle");
		done(activity, pager, options);
		CartTest.click(page(pager).getView().findViewById(R.id.layout_add_to_cart));
		waitUntil("the cart line", () -> activity.txtCartCount.getText().toString().equals("1"));
		// Done with nothing changed, so the page should match the cart line and offer "go to
		// cart".
		done(activity, pager, openOptions(activity, pager));
		assertEquals(activity.getString(R.string.lbl_go_to_cart),
				((TextView) page(pager).getView().findViewById(R.id.txtCart)).getText().toString());

		// Sent to the background with the options open, the app's saved state (the bundle items with it) parcels.
		openOptions(activity, pager);
		android.os.Bundle state = new android.os.Bundle();
		// This saves the state the way the system does when the app goes to the background.
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, state);
		// writeToParcel throws if any saved value cannot be written to a Parcel, bundle items
		// included.
		state.writeToParcel(android.os.Parcel.obtain(), 0);
	}
}
