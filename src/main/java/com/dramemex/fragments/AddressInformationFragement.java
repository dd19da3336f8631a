/*
 * Shows a form for adding a new customer address or editing one passed in through the fragment
 * arguments, and sends the result to the server. onCreate chooses the mode and the address object,
 * and onCreateView binds the fields and wires the listeners; setViews then copies the address into
 * the form. Picking a country runs a state lookup, and its parsed result decides whether the state
 * comes from a picker dialog or a free-text field. Save validates the fields and runs
 * ManageCustomerAddress. On success that task updates the application's address list, reports a
 * refresh to the target fragment and pops this fragment off the back stack. country_id, region_id,
 * stateMap, stateArray and isStateAvailable are shared between the pickers, the state lookup and
 * the save handler.
 */
package com.dramemex.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dramemex.APICall;
import com.dramemex.APIRequests;
import com.dramemex.DashboardActivity;
import com.dramemex.MageApplication;
import com.dramemex.R;
import com.dramemex.Utils;
import com.dramemex.customviews.CustomProgressDialog;
import com.dramemex.dtos.AddressBookListDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressInformationFragement extends Fragment {
	private Context context;
	private View view;
	private CheckedTextView chk_billing_address, chk_shipping_address;
	private EditText ed_first_name, ed_last_name, ed_telephone, ed_address,
			ed_city, ed_pincode,state_edit;
	private Button save;
	private TextView tv_country,tv_state;
	private Bundle bundle;

	/**
	 * Becomes true only when arguments are present; it decides whether address_id is sent and
	 * whether a successful save replaces an existing list entry or adds a new one.
	 */
	private boolean isEditMode = false;
	private Resources res;
	/**
	 * Index into the application's country array, used to highlight and scroll to the selected
	 * country; it can be -1 when indexOf finds no match.
	 */
	private int mCountryPosition;
	/**
	 * Hold the trimmed form values read at save time; country_id and region_id are also written by
	 * the pickers, by setViews and by the edit-mode setup.
	 */
	private String fname = "", lname = "", street = "", country_id = "", region_id = "",stateName="", postcode = "",
			telephone = "";
	private String city = "";
	private Typeface tf;
	private AddressBookListDTO dto;
	/**
	 * String flags "0"/"1" mirrored from the two checkboxes and sent as they are; save is refused
	 * while both are "0".
	 */
	private String isDefaultBilling = "0", isDefaultShiping = "0";
	/**
	 * List position from the arguments, used to replace the edited entry after a successful
	 * update.
	 */
	private int itemPosition;

	/**
	 * Region id to region name, replaced by each successful state lookup and searched by name when
	 * a state is picked.
	 */
	private HashMap<String, String> stateMap = new HashMap<String, String>();
	/**
	 * Sorted region names shown in the state dialog; null until a lookup returns data, so the
	 * dialog shows only its title before then.
	 */
	private ArrayList<String> stateArray;
	/**
	 * Chooses which state field the save handler reads: the picker when true, the free-text field
	 * when false.
	 */
	private boolean isStateAvailable = false;
	/**
	 * Index of the picked state in stateArray; -1 means nothing is picked yet.
	 */
	private int mStatePosition = -1;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		res = context.getResources();
		dto = new AddressBookListDTO();
		bundle = getArguments(); 
		if (bundle != null) {
			dto = (AddressBookListDTO) bundle.getSerializable("address_info");
			itemPosition = bundle.getInt("position");
			isEditMode = true;
		} else {
			isEditMode = false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.address_info, null);
		// The font path comes from a string resource, and the loaded typeface is applied only to
		// the two checkboxes.
		tf = Typeface.createFromAsset(getActivity().getAssets(),
				getResources().getString(R.string.font));

		ed_first_name = (EditText) view.findViewById(R.id.first_name);
		ed_last_name = (EditText) view.findViewById(R.id.last_name);
		ed_telephone = (EditText) view.findViewById(R.id.telephone);
		state_edit = (EditText) view.findViewById(R.id.state_edit);
		ed_address = (EditText) view.findViewById(R.id.address);
		ed_city = (EditText) view.findViewById(R.id.city);
		tv_country = (TextView) view.findViewById(R.id.ed_country);
		tv_state = (TextView) view.findViewById(R.id.tv_state);
		ed_pincode = (EditText) view.findViewById(R.id.pincode);
		// The country and state text views take the address field's background so they look like
		// the editable fields around them.
		tv_country.setBackground(ed_address.getBackground());
		tv_state.setBackground(ed_address.getBackground());
		save = (Button) view.findViewById(R.id.save);
		chk_billing_address = (CheckedTextView) view
				.findViewById(R.id.billing_address);
		chk_billing_address.setTypeface(tf);
		chk_shipping_address = (CheckedTextView) view
				.findViewById(R.id.shipping_address);
		chk_shipping_address.setTypeface(tf);

		// Any exception during country setup is only printed, and the listeners below are still
		// wired, so the form stays usable with whatever country was resolved.
		try {
			
			// When the DTO already has a country, its saved region name and id are shown at once,
			// before the state lookup has returned.
			if(!dto.country.equals("")){
				tv_state.setText(dto.region);
				region_id = dto.region_id;
			}
			// In edit mode the stored country code is turned into a display name, then into that
			// name's index in the country list, and then back into a code through the
			// application's lookups.
			if (isEditMode) {

				String cname = ((MageApplication) getActivity()
						.getApplication()).getCountryName(dto.country);
				mCountryPosition = ((MageApplication) getActivity()
						.getApplication()).getCountryArray().indexOf(cname);
			
				tv_country.setText(cname);
				country_id = ((MageApplication) getActivity()
						.getApplication()).getCountryCode(cname);
		
				
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("country_code", country_id);
					// Starts the state lookup for the address's own country; its result decides
					// which state field is visible and which index is preselected.
					new GetStateByCountryCode().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,jsonObject);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			} else {
				// New addresses only preselect an index for the dialog, which falls back to 0 with
				// no default country. No state lookup runs and tv_country stays unset until the
				// user picks a country.
				String defaultCountry = ((MageApplication) getActivity()
						.getApplication()).getDefaultCountry();

				if (defaultCountry != null
						&& !defaultCountry.trim().equals(""))
					mCountryPosition = ((MageApplication) getActivity()
							.getApplication()).getCountryArray().indexOf(
									defaultCountry);
				else
					mCountryPosition = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The listener flips both the checked mark and the mirrored string flag, so the two always
		// agree when save reads them.
		chk_billing_address.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (chk_billing_address.isChecked()) {
					isDefaultBilling = "0";
					chk_billing_address.setChecked(false);
				} else {
					isDefaultBilling = "1";
					chk_billing_address.setChecked(true);
				}
			}
		});

		chk_shipping_address.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (chk_shipping_address.isChecked()) {
					isDefaultShiping = "0";
					chk_shipping_address.setChecked(false);
				} else {
					isDefaultShiping = "1";
					chk_shipping_address.setChecked(true);
				}
			}
		});

		// The keyboard is hidden before the picker opens so it does not cover the dialog; the
		// state picker below does the same.
		tv_country.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(ed_address.getWindowToken(), 0);
					showCountryDialog();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		tv_state.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(ed_address.getWindowToken(), 0);
					showStateDialog();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});


		save.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// All values are trimmed, so a field holding only spaces counts as empty in the
				// checks below.
				fname = ed_first_name.getText().toString().trim();
				lname = ed_last_name.getText().toString().trim();
				telephone = ed_telephone.getText().toString().trim();
				street = ed_address.getText().toString().trim();
				city = ed_city.getText().toString().trim();
				postcode = ed_pincode.getText().toString().trim();
				// Countries with a state list use the picker, others the free text field
				if(isStateAvailable)
					stateName = tv_state.getText().toString().trim();
				else
					stateName = state_edit.getText().toString().trim();
					

				// Only the first failing check shows its toast, in the order first name, last
				// name, phone, street, city, state, postcode, then at least one default flag. For
				// example, a complete form with both boxes unchecked shows alert_address_type.
				// region_id itself is never checked.
				if (fname.equalsIgnoreCase("")) {
					((DashboardActivity) getActivity()).showToast(getActivity()
							.getResources().getString(R.string.hint_first_name));
				} else if (lname.equalsIgnoreCase("")) {
					((DashboardActivity) getActivity()).showToast(getActivity()
							.getResources().getString(R.string.hint_last_name));
				} else if (telephone.equalsIgnoreCase("")) {
					((DashboardActivity) getActivity()).showToast(getActivity()
							.getResources().getString(R.string.hint_phone));
				} else if (street.equalsIgnoreCase("")) {
					((DashboardActivity) getActivity())
							.showToast(getActivity().getResources().getString(
									R.string.msg_enter_address));
				} else if (city.equalsIgnoreCase("")) {
					((DashboardActivity) getActivity())
							.showToast(getActivity().getResources().getString(
									R.string.msg_enter_city));
				} else if (stateName.equalsIgnoreCase("")) {
					((DashboardActivity) getActivity())
							.showToast(getActivity().getResources().getString(
									R.string.msg_enter_state));
				}
				else if (postcode.equalsIgnoreCase("")) {
					((DashboardActivity) getActivity())
							.showToast(getActivity().getResources().getString(
									R.string.msg_enter_pincode));
				} else if (isDefaultBilling.equalsIgnoreCase("0")
						&& isDefaultShiping.equalsIgnoreCase("0")) {

					((DashboardActivity) getActivity())
							.showToast(getActivity()
									.getResources()
									.getString(
											R.string.alert_address_type));

				} else {
					// The DTO is updated before the request is sent, and this same object is
					// handed to the application's list once the server reports success.
					try {
						dto.firstname = fname;
						dto.lastname = lname;
						dto.telephone = telephone;
						dto.street = street;
						dto.city = city;
						dto.country = country_id;
						dto.region = stateName;
						dto.region_id = region_id;
						dto.postcode = postcode;
						dto.is_default_shipping = isDefaultShiping;
						dto.is_default_billing = isDefaultBilling;

						JSONObject addObject = new JSONObject();
						// Only edits carry address_id; the rest of the payload is identical for
						// adding and editing.
						if (isEditMode)
							addObject.put("address_id", dto.address_id);
						addObject.put("firstname", fname);
						addObject.put("lastname", lname);
						addObject.put("street", street);
						addObject.put("country_id", country_id);
						addObject.put("region_id", region_id);
						addObject.put("region", stateName);
						addObject.put("postcode", postcode);
						addObject.put("telephone", telephone);
						addObject.put("city", city);
						addObject.put("is_default_billing", isDefaultBilling);
						addObject.put("is_default_shipping", isDefaultShiping);

						// The request runs off the UI thread, and its outcome is handled in
						// ManageCustomerAddress.onPostExecute.
						new ManageCustomerAddress().executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, addObject);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		// setViews runs after the country setup above, so its copies of country_id and region_id
		// from the DTO replace the values set there.
		setViews();
		return view;
	}

	/**
	 * Copies the DTO into the form and can only raise the default flags to "1". The state fields
	 * are left to the state lookup, and an exception here leaves any later fields unfilled.
	 */
	private void setViews() {
		try {
			ed_first_name.setText(dto.firstname);
			ed_last_name.setText(dto.lastname);
			ed_telephone.setText(dto.telephone);
			ed_address.setText(dto.street);
			ed_city.setText(dto.city);
			ed_pincode.setText(dto.postcode);

			if (dto.is_default_billing.equals("1")) {
				chk_billing_address.setChecked(true);
				isDefaultBilling = "1";
			}

			if (dto.is_default_shipping.equals("1")) {
				chk_shipping_address.setChecked(true);
				isDefaultShiping = "1";
			}
			country_id = dto.country;
			region_id = dto.region_id;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a new dialog on every call, with one row per country whose tag holds its index, so a
	 * tapped row maps straight back to the country array.
	 */
	private void showCountryDialog() {
		final Dialog countryDialog = new Dialog(getActivity());
		countryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		countryDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		countryDialog.setContentView(R.layout.custom_sort_dialog);

		LinearLayout llOptions = (LinearLayout) countryDialog
				.findViewById(R.id.ll_name);
		TextView titleText = (TextView) countryDialog
				.findViewById(R.id.text_title_alert_dialog);
		titleText.setText(R.string.lbl_select_country);
		final ArrayList<String> countryArray = ((MageApplication) getActivity()
				.getApplication()).getCountryArray();
		final ScrollView scroll = (ScrollView) countryDialog
				.findViewById(R.id.scroll);

		if (countryArray != null && countryArray.size() > 0) {
			for (int i = 0; i < countryArray.size(); i++) {
				View v = getActivity().getLayoutInflater().inflate(
						R.layout.sort_option, null);
				final TextView tv = (TextView) v
						.findViewById(R.id.checked_view);
				tv.setText(countryArray.get(i));
				tv.setTag(i);
				// The current selection is marked with a green circle and a bold typeface loaded
				// from the font_bold asset path.
				if (i == mCountryPosition) {
					tv.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
							R.drawable.green_circle, 0);
					Typeface tf = Typeface.createFromAsset(getActivity()
							.getAssets(),
							getActivity().getResources().getString(
									R.string.font_bold));
					tv.setTypeface(tf);
				}
				tv.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The tag set when the row was built gives the tapped country's index.
						int pos = (Integer) v.getTag();
						// Choosing a different country clears both state fields and region_id,
						// since a state from the old country is not valid.
						if (pos != mCountryPosition) {
							tv_state.setText("");
							state_edit.setText("");
							region_id = "";
						}
						mCountryPosition = pos;
						// Marks the tapped row, although the dialog is dismissed right after this.
						tv.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
								R.drawable.green_circle, 0);
						String selectedCountry = ((MageApplication) getActivity()
								.getApplication()).getCountryArray().get(pos);
						tv_country.setText(selectedCountry);

						// A new state lookup runs on every pick, even when the same country is
						// picked again.
						country_id = ((MageApplication) getActivity()
								.getApplication())
								.getCountryCode(selectedCountry);
						JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("country_code", country_id);
							new GetStateByCountryCode().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,jsonObject);
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						countryDialog.dismiss();
					}
				});
				llOptions.addView(v);
			}
			// Scroll the list so the selected country is in view
			if (mCountryPosition != 0) {
				// Row height comes from measuring the first row with unspecified size, and the
				// offset is index × height − 5. For example, position 10 with 48-pixel rows
				// scrolls to 475. The scroll is posted so it runs after the dialog is laid out.
				llOptions.getChildAt(0).measure(0, 0);
				final int height = llOptions.getChildAt(0).getMeasuredHeight();
				final float scrollValue = mCountryPosition * height - 5;
				scroll.post(new Runnable() {
					public void run() {
						scroll.scrollTo(0, (int) scrollValue);
					}
				});
			}
		}
		countryDialog.show();
	}
	
	/**
	 * Uses the same dialog layout as the country picker; when stateArray is null or empty no rows
	 * are added and only the title shows.
	 */
	private void showStateDialog() {
		final Dialog stateDialog = new Dialog(getActivity());
		stateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		stateDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		stateDialog.setContentView(R.layout.custom_sort_dialog);

		LinearLayout llOptions = (LinearLayout) stateDialog
				.findViewById(R.id.ll_name);
		final ScrollView scroll = (ScrollView) stateDialog
				.findViewById(R.id.scroll);
		TextView titleText = (TextView) stateDialog
				.findViewById(R.id.text_title_alert_dialog);
		titleText.setText(R.string.lbl_select_state);
		if (stateArray != null && stateArray.size() > 0) {
			for (int i = 0; i < stateArray.size(); i++) {
				View v = getActivity().getLayoutInflater().inflate(
						R.layout.sort_option, null);
				final TextView tv = (TextView) v
						.findViewById(R.id.checked_view);
				tv.setText(stateArray.get(i));
				tv.setTag(i);
				// Marks the previously picked state, which the lookup may have set from the saved
				// region name.
				if (i == mStatePosition) {
					tv.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
							R.drawable.green_circle, 0);
					Typeface tf = Typeface.createFromAsset(getActivity()
							.getAssets(),
							getActivity().getResources().getString(
									R.string.font_bold));
					tv.setTypeface(tf);
				}
				tv.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						tv.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
								R.drawable.green_circle, 0);
						int pos = (Integer) v.getTag();
						mStatePosition = pos;
						// If two regions share a name, the key loop keeps the last matching id in
						// the map's iteration order.
						String selectedState = stateArray.get(pos);
						tv_state.setText(selectedState);
						// stateArray holds only the names and stateMap is keyed by region id, so
						// region_id is the key of the picked name.
						for (String key : stateMap.keySet())
							if (stateMap.get(key).equals(selectedState))
								region_id = key;
						stateDialog.dismiss();
					}
				});
				llOptions.addView(v);
			}
			// Uses the same index × height − 5 scroll as the country dialog; for example, state 3
			// with 40-pixel rows scrolls to 115.
			if (mStatePosition != 0) {
				llOptions.getChildAt(0).measure(0, 0);
				int height = llOptions.getChildAt(0).getMeasuredHeight();
				final float scrollValue = mStatePosition * height - 5;
				scroll.post(new Runnable() {
					public void run() {
						scroll.scrollTo(0, (int) scrollValue);
					}
				});
			}
		}
		stateDialog.show();
	}

	/**
	 * Sends the add or update request built by the save handler and applies the server's answer to
	 * the app's address list and to the screen stack.
	 */
	public class ManageCustomerAddress extends AsyncTask<JSONObject, Void, Void> {
		JSONObject response;
		CustomProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The non-cancelable progress dialog keeps the user on this form until the response
			// arrives.
			progressDialog = new CustomProgressDialog(context);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(JSONObject... param) {
			try {
				JSONObject request = new JSONObject();
				// The request pairs the shared session part with the address payload, which is
				// built from the form object and an empty JSON array.
				request.put("common", APIRequests
						.makeCommonRequest(
								MageApplication.appPreferences
										.getSessionId(context), ""));
				
				request.put("manageCustomerAddress",
						APIRequests.makeManageCustomerAddress(param[0], new JSONArray()));
				
				// If building or sending the request throws, response stays null, and the catch in
				// onPostExecute then ends the handling without any message.
				response = APICall.getResponse(request, Utils.REQUEST_URL,
						MageApplication.appPreferences.getSessionId(MageApplication.appContext),getActivity());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The dialog is dismissed before parsing, so it closes whatever the response holds.
			progressDialog.dismiss();
			try {
				JSONObject responseObject = response
						.getJSONObject("manageCustomerAddress");
				if (responseObject.getString("response_type").trim()
						.equalsIgnoreCase("success")) {

					// The id returned by the server is stored on the DTO, so a newly added address
					// carries its server id into the list.
					JSONObject dataObject = responseObject.getJSONObject("data");
					String addressId = dataObject.getString("address_id");
					dto.address_id = addressId;
					// Edits replace the entry at itemPosition, while new addresses are appended
					// through the same application-level callback.
					if (isEditMode) {
						MageApplication.onManageCustomerAddress.updateCustomerAddress(itemPosition, dto);
						Toast.makeText(context, res.getString(R.string.msg_customer_address_updated), Toast.LENGTH_SHORT).show();
					} else {
						MageApplication.onManageCustomerAddress.addCustomerAddress(dto);
						Toast.makeText(context, res.getString(R.string.msg_customer_address_added), Toast.LENGTH_SHORT).show();
					}
					
					// The refresh result goes straight to the target fragment's onActivityResult
					// before this fragment is popped. If that call throws, the list is already
					// updated but the back stack is not popped.
					Intent intent = new Intent();
					intent.putExtra("refresh",true);
					getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);

					((DashboardActivity) context).getSupportFragmentManager()
							.popBackStack();

				} else {

					((DashboardActivity) getActivity()).showMesasgeDialog(responseObject.getString("message"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Fetches the state list for the country code in the given object and passes the raw response
	 * to parseGetStateResponse on the UI thread.
	 */
	public class GetStateByCountryCode extends AsyncTask<JSONObject, Void, Void> {
		JSONObject response;
		CustomProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new CustomProgressDialog(context);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(JSONObject... param) {
			try {
				JSONObject request = new JSONObject();
				request.put("common", APIRequests
						.makeCommonRequest(
								MageApplication.appPreferences
										.getSessionId(context), ""));
				
				// The country-code object is sent unchanged under the getStateByCountrycode key,
				// next to the common session part.
				request.put("getStateByCountrycode",param[0]);
				response = APICall.getResponse(request, Utils.REQUEST_URL,
						MageApplication.appPreferences.getSessionId(MageApplication.appContext),getActivity());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Parsing runs after the dialog closes; a null response from a failed call is caught
			// inside parseGetStateResponse.
			progressDialog.dismiss();
			parseGetStateResponse(response);
		}
	}
	
	
	/**
	 * Changes nothing unless the response holds getStateByCountrycode with a success type, so
	 * after a failed lookup both state views keep their previous visibility and contents.
	 */
	public void parseGetStateResponse(JSONObject response){

		try {
			if(response.has("getStateByCountrycode")){
				JSONObject stateResponseObject = response.getJSONObject("getStateByCountrycode");
				if(stateResponseObject.getString("response_type").trim().equalsIgnoreCase("success")){
					if(stateResponseObject.has("data")){
						isStateAvailable = true;
						JSONObject dataObject = stateResponseObject.getJSONObject("data");
						// The response's data object is read as a flat map of region id to
						// name, and stateArray is built from its values, so at pick time
						// region_id is the key of the shown name.
						stateMap = new Gson().fromJson(dataObject.toString(), new TypeToken<HashMap<String, String>>(){}.getType());
						
						// Names are sorted alphabetically, so dialog indexes follow this sorted
						// order rather than the map's order; a pick is mapped back to its id by
						// name.
						stateArray = new ArrayList<String>(stateMap.values());
						Collections.sort(stateArray);
						
						// Switches the form to the picker, which is the field the save handler
						// then reads.
						state_edit.setVisibility(View.GONE);
						tv_state.setVisibility(View.VISIBLE);

						
						// Preselects the saved region by name. For example, a saved "Ohio" at
						// sorted index 35 highlights row 35, while a name not in the list gives -1
						// and nothing is highlighted.
						if(dto != null && dto.region != null && !dto.region.equals(""))
						mStatePosition = stateArray.indexOf(dto.region);	
					}else{
						// Without a data object the country has no state list, so the save handler
						// reads the state from state_edit instead of tv_state. The saved region is
						// refilled only for the address's own country, not for one the user picked.
						isStateAvailable = false;
						if(isEditMode && country_id.equals(dto.country))
							state_edit.setText(dto.region);
						// Shows the free-text field and hides the picker, so the visible field
						// matches the one the save handler reads.
						state_edit.setVisibility(View.VISIBLE);
						tv_state.setVisibility(View.GONE);
					
						// stateMap here still holds whatever the previous successful lookup loaded
						// (empty at first), so this only refills the free text when the saved
						// region is not one of those earlier names.
						if(!dto.region.trim().equalsIgnoreCase("") && !stateMap.containsValue(dto.region) && country_id.equals(dto.country)){
							state_edit.setText(dto.region);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}
}
