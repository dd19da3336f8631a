/*
 * Lets the signed-in customer edit their name and mobile number. The fields are filled from
 * MageApplication.appPreferences and checked on save. Valid input is sent by an UpdateCustomerData
 * task, which shows a non-cancelable progress dialog while it runs. A success reply with data
 * writes the returned names and mobile number back to the preferences, shows a toast and pops this
 * fragment off the DashboardActivity back stack. Validation errors and server messages appear in
 * the dialog from simpleAlertDialog. The email field is filled but never read or sent.
 */
package com.dramemex.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dramemex.APICall;
import com.dramemex.APIRequests;
import com.dramemex.DashboardActivity;
import com.dramemex.MageApplication;
import com.dramemex.R;
import com.dramemex.Utils;
import com.dramemex.customviews.CustomProgressDialog;

import java.util.HashMap;

import org.json.JSONObject;

public class CustomerUpdateFragment extends Fragment {

	private View view;
	private EditText first_name, last_name, email, phone;
	private TextView customer_name;
	private Button save;

	/**
	 * Set in onCreate and used later by the save handler and UpdateCustomerData, so neither may
	 * run before onCreate.
	 */
	private Activity activity;
	private Resources res;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		res = activity.getResources();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.customer_update, null);

		first_name = (EditText) view.findViewById(R.id.first_name);
		last_name = (EditText) view.findViewById(R.id.last_name);
		email = (EditText) view.findViewById(R.id.email);
		phone = (EditText) view.findViewById(R.id.phone);
		customer_name = (TextView) view.findViewById(R.id.customer_firstname);

		/* set customer first name, last name,phone number and email id */

		first_name.setText(MageApplication.appPreferences.getFirstName());
		last_name.setText(MageApplication.appPreferences.getLastName());
		phone.setText(MageApplication.appPreferences.getMobileNumber());
		email.setText(MageApplication.appPreferences.getEmailId());

		// The greeting uses the stored first name, not the edited field, so it changes only when
		// the view is built again.
		customer_name.setText("Hi, "
				+ MageApplication.appPreferences.getFirstName());
		save = (Button) view.findViewById(R.id.save);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String firstName = first_name.getText().toString();
				String lastName = last_name.getText().toString();
				String phoneNo = phone.getText().toString();
				// Checks stop at the first hit. Both names blank gives the all-details message.
				// Otherwise a blank first or last name gives that field's hint. Only then is the
				// phone checked. Blank means empty or only whitespace, since each value is trimmed
				// before the comparison.
				if (firstName.trim().equalsIgnoreCase("")
						&& lastName.trim().equalsIgnoreCase("")) {
					simpleAlertDialog(getActivity(),
							res.getString(R.string.msg_provide_all_details));
				} else if (firstName.trim().equalsIgnoreCase("")) {
					simpleAlertDialog(getActivity(),
							res.getString(R.string.hint_first_name));
				} else if (lastName.trim().equalsIgnoreCase("")) {
					simpleAlertDialog(getActivity(),
							res.getString(R.string.hint_last_name));
				} else if (phoneNo.trim().equals("")
						|| isValidPhoneNumber(phoneNo)) {
					// Values are sent untrimmed, and the email is not part of the map.
					HashMap<String, String> data = new HashMap<String, String>();
					data.put("first_name", firstName);
					data.put("last_name", lastName);
					data.put("mobile_number", phoneNo);
					// THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of
					// queuing on the default serial executor.
					new UpdateCustomerData().executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, data);
				} else {
					simpleAlertDialog(getActivity(),
							res.getString(R.string.msg_valid_mobile_number));

				}
			}
		});

		return view;
	}

	/**
	 * Only the first character and the length are checked: '+' followed by any 12 characters
	 * passes. The caller screens out blank input first, which keeps charAt(0) from throwing on an
	 * empty string.
	 */
	public boolean isValidPhoneNumber(String number) {
		return number != null && number.charAt(0) == '+'
				&& number.length() == 13;
	}

	public class UpdateCustomerData extends
			AsyncTask<HashMap<String, String>, Void, JSONObject> {
		JSONObject response = null;
		CustomProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new CustomProgressDialog(activity);
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected JSONObject doInBackground(HashMap<String, String>... params) {
			JSONObject updateCustomerObj = new JSONObject();
			try {
				// The request pairs a common block, built from the session id and an empty string,
				// with the updateCustomer block built from the form map. Any exception is printed
				// and leaves response null.
				updateCustomerObj.put("common", APIRequests
						.makeCommonRequest(MageApplication.appPreferences
								.getSessionId(activity), ""));
				updateCustomerObj.put("updateCustomer",
						APIRequests.makeUpdateCustomerRequest(params[0]));
				response = APICall.getResponse(updateCustomerObj,
						Utils.REQUEST_URL, MageApplication.appPreferences
								.getSessionId(MageApplication.appContext), getActivity());

			} catch (Exception e) {
				e.printStackTrace();
			}
			// The return value goes unused, because onPostExecute reads the response field set
			// above, not its result argument.
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			dialog.dismiss();
			try {
				// If the call failed, response is null and this throws; the catch below swallows
				// it, as APICall has shown its time-out message already.
				JSONObject jsonObject = response.getJSONObject("updateCustomer");
				if (jsonObject.getString("response_type").trim()
						.equalsIgnoreCase("success")) {

					// A success reply without data changes nothing: no values are saved, no toast
					// is shown and the form stays open.
					if (jsonObject.has("data")) {
						JSONObject dataObject = jsonObject
								.getJSONObject("data");
						String firstName = dataObject.getString("first_name");
						String lastName = dataObject.getString("last_name");
						String mobileNumber = dataObject
								.getString("mobile_number");
						MageApplication.appPreferences.setFirstName(firstName);
						MageApplication.appPreferences.setLastName(lastName);
						MageApplication.appPreferences.setMobileNumber(mobileNumber);

						Toast.makeText(activity,
								res.getString(R.string.msg_customer_updated),
								Toast.LENGTH_SHORT).show();
						
						((DashboardActivity) activity)
								.getSupportFragmentManager().popBackStack();
					}
				} else {
					simpleAlertDialog(activity, jsonObject.getString("message"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds an untitled Dialog with a transparent window so the alert_dialog_ok layout draws its
	 * own frame. The title is always the alert label, and OK only dismisses. Touches outside do
	 * not close it.
	 */
	public void simpleAlertDialog(Context context, String message) {
		final Dialog alertDialog = new Dialog(context);

		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		alertDialog.setContentView(R.layout.alert_dialog_ok);
		alertDialog.setCanceledOnTouchOutside(false);
		TextView alert_title = (TextView) alertDialog
				.findViewById(R.id.text_title_alert_dialog);
		TextView alert_message = (TextView) alertDialog
				.findViewById(R.id.text_message_alert_dialog);
		Button btn_ok = (Button) alertDialog.findViewById(R.id.btn_ok_alert_dialog);
		alert_title.setText(getString(R.string.lbl_alert));
		alert_message.setText(message);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
		alertDialog.show();
	}
}
