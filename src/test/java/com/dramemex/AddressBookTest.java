/*
 * Drives the address book screens end to end in Robolectric against the local store server. Each
 * test launches the dashboard, then registers and logs in a fresh customer, so the book starts
 * empty. The first test adds, edits and deletes an address whose country has a state list. The
 * second walks the form's checks field by field and saves with a country that has none. Helpers
 * find the list and its items on the fragment the dashboard's container shows, and pick answers
 * the country and state dialogs.
 */
package com.dramemex;

import static com.dramemex.AppTestSupport.dialogMessage;
import static com.dramemex.AppTestSupport.launch;
import static com.dramemex.AppTestSupport.logInAndWait;
import static com.dramemex.AppTestSupport.newCustomer;
import static com.dramemex.AppTestSupport.openMenu;
import static com.dramemex.AppTestSupport.screen;
import static com.dramemex.AppTestSupport.texts;
import static com.dramemex.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dramemex.dtos.AddressBookListDTO;
import com.dramemex.fragments.AddressBookFragment;
import com.dramemex.fragments.AddressInformationFragement;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The address book: list, add, edit and delete through the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AddressBookTest {

	/** Nothing of a test's background work reaches the next test. */
	@After
	public void finishBackgroundWork() {
		AppTestSupport.finishBackgroundWork();
	}

	@Test
	public void addEditAndDeleteAnAddressWithAStateFromThePicker() {
		DashboardActivity activity = launch();
		logInAndWait(activity, newCustomer("abc123"), "abc123");
		openAddressBook(activity);
		// A customer registered moments ago owns no addresses, so the count starts at 0.
		assertEquals(0, list(activity).getAdapter().getCount());

		// The add icon belongs to the address book fragment's own view, so it is looked up there
		// and not on the activity.
		screen(activity).getView().findViewById(R.id.iv_add_address).performClick();
		waitUntil("the address form", () -> screen(activity) instanceof AddressInformationFragement);
		View form = screen(activity).getView();
		// Fills every text field except the state, which comes from the picker once a country with
		// states is chosen.
		fill(form, "Ann", "Lee", "5550100", "1 Main St", "New York City", "10001");
		pick(activity, form, R.id.ed_country, "United States");
		// Choosing a country loads its states, and the wait ends when the picker shows. The next
		// line checks that the free state field is hidden.
		waitUntil("the state picker", () -> form.findViewById(R.id.tv_state).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, form.findViewById(R.id.state_edit).getVisibility());
		pick(activity, form, R.id.tv_state, "New York");
		// Marks the address as default billing only, which comes back below as is_default_billing
		// "1" and is_default_shipping "0".
		form.findViewById(R.id.billing_address).performClick();
		form.findViewById(R.id.save).performClick();

		// The list follows the store: the picked state went with its region id.
		waitUntil("the added address", () -> screen(activity) instanceof AddressBookFragment
				&& list(activity).getAdapter().getCount() == 1 && "43".equals(item(activity, 0).region_id));
		// The toast is read only after the list shows the saved row, so it is the reply to the
		// save and not an earlier message.
		assertEquals(activity.getString(R.string.msg_customer_address_added), ShadowToast.getTextOfLatestToast());
		AddressBookListDTO added = item(activity, 0);
		// The country comes back as a code ("US") although the form showed its name, and both
		// flags are strings.
		assertEquals("US New York 1 0", added.country + " " + added.region + " " + added.is_default_billing + " "
				+ added.is_default_shipping);
		// Builds the row from the adapter outside the list's layout. texts keeps only visible,
		// non-empty texts, so the check covers what a user sees: street, city, postcode and phone
		// joined into one block.
		View row = list(activity).getAdapter().getView(0, null, list(activity));
		assertTrue(texts(row).containsAll(Arrays.asList("Ann Lee", "Billing address",
				"1 Main St\nNew York City - 10001\nPh:5550100")));

		// Edit: the form opens filled, with the state list of the address's country.
		ListView list = list(activity);
		// Tapping a row opens the same form in edit mode. Position and id are both 0 for the
		// single row.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		waitUntil("the filled form", () -> screen(activity) instanceof AddressInformationFragement);
		View edit = screen(activity).getView();
		assertEquals("United States", ((TextView) edit.findViewById(R.id.ed_country)).getText().toString());
		assertEquals("1 Main St", ((EditText) edit.findViewById(R.id.address)).getText().toString());
		// The state picker shows again because the form reloads the states of the stored country.
		waitUntil("the state picker", () -> edit.findViewById(R.id.tv_state).getVisibility() == View.VISIBLE);
		((EditText) edit.findViewById(R.id.city)).setText("Albany");
		edit.findViewById(R.id.save).performClick();
		waitUntil("the updated address", () -> screen(activity) instanceof AddressBookFragment
				&& list(activity).getAdapter().getCount() == 1 && "Albany".equals(item(activity, 0).city));
		assertEquals(activity.getString(R.string.msg_customer_address_updated), ShadowToast.getTextOfLatestToast());
		assertEquals("43", item(activity, 0).region_id);
		// The edit keeps the id the add produced, so saving updated the entry instead of adding a
		// second one.
		String addressId = item(activity, 0).address_id;
		assertEquals(addressId, added.address_id);

		// Delete from the row.
		list(activity).getAdapter().getView(0, null, list(activity)).findViewById(R.id.iv_delete_address).performClick();
		// No confirmation is tapped, so the delete icon alone removes the row.
		waitUntil("the removed row", () -> list(activity).getAdapter().getCount() == 0);
		// Going home and opening the book again rebuilds the screen. An empty list there shows
		// that the deletion outlasted the screen that made it.
		activity.btnHome.performClick();
		openAddressBook(activity);
		assertEquals(0, list(activity).getAdapter().getCount());
	}

	@Test
	public void formChecksThenACountryWithoutStatesKeepsTheFreeStateField() {
		DashboardActivity activity = launch();
		logInAndWait(activity, newCustomer("abc123"), "abc123");
		openAddressBook(activity);
		screen(activity).getView().findViewById(R.id.iv_add_address).performClick();
		waitUntil("the address form", () -> screen(activity) instanceof AddressInformationFragement);
		View form = screen(activity).getView();

		// The three arrays line up by index: the field, the toast shown while that field is empty,
		// and the value then typed in. Their order must follow the form's own check order, since
		// each save stops at the first empty field.
		int[] fields = { R.id.first_name, R.id.last_name, R.id.telephone, R.id.address, R.id.city, R.id.state_edit,
				R.id.pincode };
		int[] messages = { R.string.hint_first_name, R.string.hint_last_name, R.string.hint_phone,
				R.string.msg_enter_address, R.string.msg_enter_city, R.string.msg_enter_state,
				R.string.msg_enter_pincode };
		String[] values = { "Max", "Muster", "301234", "Hauptstr. 5", "Berlin", "Berlin", "10115" };
		// Worked case: on the first pass every field is empty, so save toasts hint_first_name and
		// "Max" is typed. On the last pass only the postcode is empty, so the toast is
		// msg_enter_pincode. state_edit is included because the free state field shows while no
		// country is chosen.
		for (int i = 0; i < fields.length; i++) {
			form.findViewById(R.id.save).performClick();
			assertEquals(activity.getString(messages[i]), ShadowToast.getTextOfLatestToast());
			((EditText) form.findViewById(fields[i])).setText(values[i]);
		}
		// With every text filled, the next check is the address type, since neither billing nor
		// shipping is ticked.
		form.findViewById(R.id.save).performClick();
		assertEquals(activity.getString(R.string.alert_address_type), ShadowToast.getTextOfLatestToast());
		// Ticks shipping only, which gives the "0 1" flags checked at the end.
		form.findViewById(R.id.shipping_address).performClick();
		// No country picked yet: the store asks for one.
		form.findViewById(R.id.save).performClick();
		// dialogMessage gives "" while no alert shows, so the wait keeps polling until the alert
		// appears.
		waitUntil("the store's message", () -> dialogMessage().equals("Please select a country."));
		// Closes the alert so the country field can be tapped next.
		ShadowDialog.getLatestDialog().dismiss();

		// A country without states: the free field stays.
		pick(activity, form, R.id.ed_country, "Germany");
		// Both conditions are needed: the picker hidden and the free field shown, since this
		// country has no state list.
		waitUntil("the free state field", () -> form.findViewById(R.id.tv_state).getVisibility() == View.GONE
				&& form.findViewById(R.id.state_edit).getVisibility() == View.VISIBLE);
		((EditText) form.findViewById(R.id.state_edit)).setText("Berlin");
		form.findViewById(R.id.save).performClick();
		waitUntil("the added address", () -> screen(activity) instanceof AddressBookFragment
				&& list(activity).getAdapter().getCount() == 1 && item(activity, 0).country.equals("DE"));
		assertEquals("Berlin", item(activity, 0).region);
		// A state typed by hand is stored as region text with an empty region id, unlike the
		// picked state in the other test.
		assertEquals("", item(activity, 0).region_id);
		assertEquals("0 1", item(activity, 0).is_default_billing + " " + item(activity, 0).is_default_shipping);
	}

	/**
	 * Opens the book from the account menu and waits for the fragment and an adapter on its list,
	 * which the callers' counts read.
	 */
	private static void openAddressBook(DashboardActivity activity) {
		openMenu(activity, R.string.dashboard_menu_address_book);
		waitUntil("the address book", () -> screen(activity) instanceof AddressBookFragment
				&& list(activity).getAdapter() != null);
	}

	private static ListView list(DashboardActivity activity) {
		return (ListView) screen(activity).getView().findViewById(R.id.address_book_list);
	}

	/**
	 * Items are the adapter's DTOs, read straight from the list the screen shows.
	 */
	private static AddressBookListDTO item(DashboardActivity activity, int position) {
		return (AddressBookListDTO) list(activity).getAdapter().getItem(position);
	}

	private static void fill(View form, String first, String last, String phone, String street, String city,
			String postcode) {
		((EditText) form.findViewById(R.id.first_name)).setText(first);
		((EditText) form.findViewById(R.id.last_name)).setText(last);
		((EditText) form.findViewById(R.id.telephone)).setText(phone);
		((EditText) form.findViewById(R.id.address)).setText(street);
		((EditText) form.findViewById(R.id.city)).setText(city);
		((EditText) form.findViewById(R.id.pincode)).setText(postcode);
	}

	/** Opens the country or state dialog of that field and taps the row of that name. */
	private static void pick(DashboardActivity activity, View form, int field, String name) {
		// The tap opens a dialog of names, and the latest dialog is taken to be that one.
		form.findViewById(field).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		LinearLayout rows = (LinearLayout) dialog.findViewById(R.id.ll_name);
		for (int i = 0; i < rows.getChildCount(); i++) {
			// Each child row holds its name in the checked_view text, and that view is the one
			// that takes the tap.
			TextView row = (TextView) rows.getChildAt(i).findViewById(R.id.checked_view);
			if (row.getText().toString().equals(name)) {
				row.performClick();
				return;
			}
		}
		// Fails the test when no row carries the name, such as a country absent from the store's
		// list.
		throw new AssertionError("no row " + name);
	}
}
