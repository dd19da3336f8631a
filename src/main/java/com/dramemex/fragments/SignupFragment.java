/*
 * Shows a sign-up form with email, password, a show-password checkbox and a login link that pops
 * the back stack. The sign-up button checks its inputs in a fixed order and shows the first
 * failure through DashboardActivity's message dialog. When every check passes, it starts
 * GetSignupData on the thread-pool executor. That task shows a non-cancelable progress dialog,
 * posts a JSON body with "common" and "register" sections through APICall, and on a success
 * response stores the returned customer_id and returns to the previous screen.
 */
package com.dramemex.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dramemex.APICall;
import com.dramemex.APIRequests;
import com.dramemex.DashboardActivity;
import com.dramemex.MageApplication;
import com.dramemex.R;
import com.dramemex.Utils;
import com.dramemex.customviews.CustomProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class SignupFragment extends Fragment {

	private View signupView;
	private EditText edtEmail, edtPassword;
	private CheckBox showPassword;
	private LinearLayout btnLogin;
	private Button btnSignup;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		signupView = inflater.inflate(R.layout.signup, null);

		edtEmail = (EditText) signupView.findViewById(R.id.user_id);
		edtPassword = (EditText) signupView.findViewById(R.id.user_password);
		showPassword = (CheckBox) signupView.findViewById(R.id.checkbox_show_password);
		btnLogin = (LinearLayout) signupView.findViewById(R.id.btn_login);
		btnSignup = (Button) signupView.findViewById(R.id.btn_signup);

		// behavior for show password
		showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// When checked, the password is shown as plain text, since
				// HideReturnsTransformationMethod only hides line breaks. When unchecked, each
				// character is masked again.
				if(isChecked)
				{
					edtPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}
				else
				{
					edtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}
		});

		btnLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Returns to whatever fragment sits under this one on the back stack instead of
				// creating a login screen.
				getFragmentManager().popBackStack();
			}
		});

		btnSignup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String email = edtEmail.getText().toString();
				String password = edtPassword.getText().toString();
				if(!Utils.isNetworkAvailable(getActivity())) {
					((DashboardActivity)getActivity()).showMesasgeDialog(getActivity().getResources().getString(R.string.alert_network_not_avail));
				}else if(email.equals("")){
					((DashboardActivity)getActivity()).showMesasgeDialog(getActivity().getResources().getString(R.string.alert_enter_email));
				}else if(!Utils.isValidEmail(email)){
					((DashboardActivity)getActivity()).showMesasgeDialog(getActivity().getResources().getString(R.string.alert_invalid_email));
				}else if(password.equals("")){
					((DashboardActivity)getActivity()).showMesasgeDialog(getActivity().getResources().getString(R.string.alert_enter_password));
				}else if(password.length()<6){
					((DashboardActivity)getActivity()).showMesasgeDialog(getActivity().getResources().getString(R.string.alert_password_length));
				}else if(Utils.isValidEmail(email) && password.length()>=6)
				{
					// Only email and password come from the form. The name, area, zipcode and
					// street1 fields are sent with the fixed strings set here.
					HashMap<String, String> dataMap = new HashMap<String, String>();
					dataMap.put("first_name", "test");
					dataMap.put("last_name", "server");
					dataMap.put("email", email);
					dataMap.put("password", password);
					dataMap.put("area", "area");
					dataMap.put("zipcode", "2250");
					dataMap.put("street1", "street1");
					
					// THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead
					// of waiting in the default serial queue.
					new GetSignupData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,dataMap);
				}
			}
		});

		return signupView;
	}

	/**
	 * Sends the registration request off the UI thread and handles the reply on it. Of its fields,
	 * response is used twice: it holds the whole reply and then the "register" object inside it.
	 */
	public class GetSignupData extends AsyncTask<HashMap<String, String>, Void, JSONObject>{
		CustomProgressDialog pd;
		JSONObject response = null;
		JSONObject dataObject = null;
		JSONObject localObject = null;
		ArrayList<HashMap<String, String>> dataList = new ArrayList<HashMap<String,String>>();
		HashMap<String, String> dataMap = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog cannot be dismissed by the user, so the form stays blocked until
			// onPostExecute dismisses it.
			pd = new CustomProgressDialog(getActivity());
			pd.setCancelable(false);
			pd.show();
		}
		@Override
		protected JSONObject doInBackground(HashMap<String, String>... params) {
			// Any exception while building the JSON or calling the server is printed, and response
			// stays null. onPostExecute then reports a null response as a connection failure.
			try {
				JSONObject registerRequestObject = new JSONObject();
				registerRequestObject
						.put("common", APIRequests.makeCommonRequest(MageApplication.appPreferences.getSessionId(getActivity()), ""));
				registerRequestObject.put("register",
						APIRequests.makeRegistratonRequest(params[0]));
				response = APICall.getResponse(registerRequestObject, Utils.REQUEST_URL,
						MageApplication.appPreferences.getSessionId(MageApplication.appContext), getActivity());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return response;
		}
		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			pd.dismiss();
			try {
				// A successful reply has the shape
				// {"register":{"response_type":"success","data":{"customer_id":...}}}. Any other
				// response_type shows the server's "message" text.
				if(result != null){
					dataList = new ArrayList<HashMap<String,String>>();
					response = result.getJSONObject("register");
					if(response.getString("response_type").equals("success"))
					{
						dataObject = response.getJSONObject("data");
						MageApplication.appPreferences.setCustomerId(dataObject.getString("customer_id"));
						FragmentManager fm = getFragmentManager();
						// The back stack is popped only if it has an entry, so when sign-up is the
						// only screen on it, the user stays here after registering.
						if(fm.getBackStackEntryCount()>0)
							fm.popBackStack();
					}else{
						((DashboardActivity)getActivity()).showMesasgeDialog(response.getString("message"));
					}
				}else{
					((DashboardActivity)getActivity()).showMesasgeDialog("Could not connect to server try again later");
				}
			} catch (Exception e) {
				// Missing keys or other parse errors are only printed. The progress dialog has
				// already been dismissed, and no message is shown.
				e.printStackTrace();
			}
		}
	}
}
