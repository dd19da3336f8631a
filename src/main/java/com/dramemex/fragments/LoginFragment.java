/*
 * Implements the login screen: it checks email and password input, sends a login request, and
 * after a successful login runs a chain of background tasks that sync the wishlist and fetch a CMS
 * page URL. A password login and a Google sign-in both build the same key map and pass it to
 * GetLoginData. On success, GetLoginData stores the session and profile in app preferences and
 * starts a cart fetch and ManageWishList. ManageWishList then starts GetWishlistData and
 * GetCmsPagesData. The single progress dialog `pd` is shown by GetLoginData and stays visible
 * until GetWishlistData finishes or a step fails. A separate forgot-password dialog sends its
 * request through SendForgotPasswordRequest.
 */
package com.dramemex.fragments;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.dramemex.APICall;
import com.dramemex.APIRequests;
import com.dramemex.DashboardActivity;
import com.dramemex.MageApplication;
import com.dramemex.R;
import com.dramemex.Utils;
import com.dramemex.customviews.CustomProgressDialog;
import com.dramemex.dbhelper.DBConstants;
import com.dramemex.interfaces.APPConstants;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * REQUEST_CODE_GPLUS is used unqualified and is not declared here, so it is inherited from one of
 * the implemented constant interfaces.
 */
public class LoginFragment extends Fragment implements DBConstants, Serializable, APPConstants {
    private View loginView;
    /**
     * One progress dialog is shared by every task in this fragment, so a show in one task may be
     * matched by a dismiss in a later task. It is made non-cancelable so the user cannot close it
     * while a request is running.
     */
    private CustomProgressDialog pd;
    private EditText edtEmail, edtPassword;
    private CheckBox showPassword;
    private TextView forgotPassword;
    private LinearLayout signUp;
    private Button btnLogin;
    private ImageView btnFacebook, btnGoogle;
    private boolean mIsFromPlaceOrder;
    /**
     * Static and replaced on every Google button tap. The connection callbacks read whichever
     * client was built last.
     */
    private static GoogleApiClient mPlusClient;
    private static final String TAG_GPLUS = "google";
    private static final String TAG_FACEBOOK = "facebook";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with a null parent, so the layout parameters of its root element
        // are not applied.
        loginView = inflater.inflate(R.layout.login_page, null);
        forgotPassword = (TextView) loginView.findViewById(R.id.btn_forgotPassword);
        signUp = (LinearLayout) loginView.findViewById(R.id.btn_signup);
        edtEmail = (EditText) loginView.findViewById(R.id.user_id);
        edtPassword = (EditText) loginView.findViewById(R.id.user_password);
        showPassword = (CheckBox) loginView.findViewById(R.id.checkbox_show_password);
        btnLogin = (Button) loginView.findViewById(R.id.btn_login);
        btnFacebook = (ImageView) loginView.findViewById(R.id.btn_login_facebook);
        btnGoogle = (ImageView) loginView.findViewById(R.id.btn_login_google);
        pd = new CustomProgressDialog(getActivity());
        pd.setCancelable(false);
        try {
            // Computes a SHA-1 digest of each signing certificate of the package and prints it in
            // Base64. If the package is not found or SHA-1 is unavailable, the exception is
            // ignored and view setup continues.
            PackageInfo info = getActivity().getPackageManager().getPackageInfo("com.dramemex", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA1");
                md.update(signature.toByteArray());
                System.out.println("KeyHash: ====> " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {

        }
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in this order: empty email, empty password, email format, then
                // network. Only the first failing check shows a dialog. For example, email "" with
                // password "x" shows only the enter-email alert.
                String email = edtEmail.getText().toString();
                String password = edtPassword.getText().toString();
                if (email.equals(""))
                    ((DashboardActivity) getActivity()).showMesasgeDialog(getActivity().getResources().getString(R.string.alert_enter_email));
                else if (password.equals(""))
                    ((DashboardActivity) getActivity()).showMesasgeDialog(getActivity().getResources().getString(R.string.alert_enter_password));
                else {
                    if (Utils.isValidEmail(email)) {
                        if (!Utils.isNetworkAvailable(getActivity()))
                            ((DashboardActivity) getActivity()).showMesasgeDialog(getActivity().getResources().getString(R.string.alert_network_not_avail));
                        else {
                            // No account_id key is put for password login, so GetLoginData reads
                            // null for it and stores null as the account id.
                            HashMap<String, String> loginDataMap = new HashMap<String, String>();
                            loginDataMap.put("email", email);
                            loginDataMap.put("password", password);
                            // "system" marks a password login, while Google sign-in sends
                            // "google". The first name, last name and website id are sent as fixed
                            // values.
                            loginDataMap.put("account_type", "system");
                            loginDataMap.put("first_name", "test");
                            loginDataMap.put("last_name", "server");
                            loginDataMap.put("website_id", "1");
                            // Plain execute() uses AsyncTask's serial executor. The Google path
                            // and the later tasks use the thread pool instead.
                            new GetLoginData().execute(loginDataMap);
                        }
                    }
                    else
                        ((DashboardActivity) getActivity()).showMesasgeDialog(getActivity().getResources().getString(R.string.alert_invalid_email));
                }
            }
        });
        showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // When the box is checked the password is shown as plain text. When it is
                // unchecked, characters are masked again.
                if (isChecked)
                    edtPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                else
                    edtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForgotPasswordInputDialog();
            }
        });
        signUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DashboardActivity) getActivity()).replaceFragment(new SignupFragment(), null);
            }
        });
        btnGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googlePlusLogin();
            }
        });
        // When the fragment arguments carry FromPlaceOrder=true, the forgot-password dialog opens
        // as soon as the view is created.
        if (getArguments() != null && getArguments().getBoolean("FromPlaceOrder"))
            forgotPassword.performClick();
        return loginView;
    }

    private void googlePlusLogin() {
        // A new client is built on each tap. connect() returns at once, and the outcome arrives
        // later in `callbacks` or `connectionFailedListener`.
        mPlusClient = new GoogleApiClient.Builder(getActivity()).addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
                .addConnectionCallbacks(callbacks).addOnConnectionFailedListener(connectionFailedListener).build();
        mPlusClient.connect();
    }

    private GoogleApiClient.ConnectionCallbacks callbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle bundle) {
            Log.v("log_tag", "Gplus onConnected");
            // If no current person is available, nothing more happens and no login request is
            // sent.
            if (Plus.PeopleApi.getCurrentPerson(mPlusClient) != null) {
                Person currentPerson = Plus.PeopleApi.getCurrentPerson(mPlusClient);
                saveGooglePlusUserData(currentPerson);
            }
        }

        @Override
        public void onConnectionSuspended(int i) {
        }
    };

    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            Log.v("log_tag", "onConnectionFailed result = " + result);
            // Failures without a resolution are only logged. With a resolution, an activity is
            // started for result under REQUEST_CODE_GPLUS. If that intent cannot be sent,
            // connect() is simply retried.
            if (result.hasResolution()) {
                try {
                    result.startResolutionForResult(getActivity(), REQUEST_CODE_GPLUS);
                } catch (IntentSender.SendIntentException e) {
                    mPlusClient.connect();
                }
            }
        }
    };

    private void saveGooglePlusUserData(Person currentPerson) {
        // The names default to empty strings, so a failed parse below still sends a request with
        // blank first and last names.
        String firstName = "", lastName = "";
        Person.Name name = currentPerson.getName();
        String account_id = currentPerson.getId();
        String email = Plus.AccountApi.getAccountName(mPlusClient);
        try {
            // The given and family names are read by parsing the Person.Name string form as JSON.
            // A missing key throws JSONException, which leaves both names at whatever was set
            // before the failure.
            JSONObject jObj = new JSONObject(name.toString());
            firstName = jObj.getString("givenName");
            lastName = jObj.getString("familyName");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("email", email);
        // Google logins send an empty password together with account_type "google" and the Google
        // person id as account_id.
        map.put("password", "");
        map.put("account_type", TAG_GPLUS);
        map.put("account_id", account_id);
        map.put("first_name", firstName);
        map.put("last_name", lastName);
        map.put("website_id", "1");
        new GetLoginData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, map);
    }

    /**
     * Displays alert dialog for entering the e-mail address to recover the password
     */
    private void showForgotPasswordInputDialog() {
        try {
            // The dialog reuses the cart alert layout. Its coupon-code field serves here as the
            // email input, and the title and hint are overwritten to fit.
            final Dialog alertDialog = new Dialog(getActivity());
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            alertDialog.setContentView(R.layout.cart_alert_dialog);
            alertDialog.setCanceledOnTouchOutside(false);

            TextView textTitle = (TextView) alertDialog.findViewById(R.id.title);
            textTitle.setText(getResources().getString(R.string.forgot_password));

            final EditText edt_email = (EditText) alertDialog.findViewById(R.id.enter_coupon_code);
            edt_email.setHint(getResources().getString(R.string.hint_email)); // hint for the edit text is set

            Button btn_ok = (Button) alertDialog.findViewById(R.id.btn_ok_alert_dialog);
            Button btn_cancel = (Button) alertDialog.findViewById(R.id.btn_cancel_alert_dialog);
            // Ok button click state
            btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String emailAddress = edt_email.getText().toString().trim();
                    // An empty or invalid address shows a toast and leaves the dialog open. Only a
                    // valid address dismisses the dialog and starts the request.
                    if (emailAddress.equalsIgnoreCase("")) {
                        ((DashboardActivity) getActivity()).showToast(getResources().getString(R.string.alert_enter_email));
                    } else if (!Utils.isValidEmail(emailAddress)) {
                        ((DashboardActivity) getActivity()).showToast(getResources().getString(R.string.alert_invalid_email));
                    } else {
                        alertDialog.dismiss();
                        new SendForgotPasswordRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, emailAddress);
                    }
                }
            });
            // cancel button click state
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the login request and, on success, saves session and profile data before starting the
     * post-login chain. accountType, accountId and emailId are captured in doInBackground so
     * onPostExecute can store them.
     */
    public class GetLoginData extends AsyncTask<HashMap<String, String>, Void, JSONObject> {
        JSONObject response = null;
        JSONObject dataObject = null, loginObject = null;
        String accountType = "", accountId = "", emailId = "";
        ArrayList<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> dataMap = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is not dismissed on success here. It stays open until GetWishlistData
            // finishes, or until ManageWishList hits an error.
            pd.show();
        }

        @Override
        protected JSONObject doInBackground(HashMap<String, String>... params) {
            try {
                accountType = params[0].get("account_type");
                accountId = params[0].get("account_id");
                emailId = params[0].get("email");
                JSONObject loginDataRequestObject = new JSONObject();
                // The request body has two parts, "common" (built from the current session id) and
                // "login" (built from the key map). The session id is also passed separately to
                // APICall.
                JSONObject commonObject = APIRequests.makeCommonRequest(MageApplication.appPreferences.getSessionId(getActivity()), "");
                loginDataRequestObject.put("common", commonObject);
                JSONObject loginObject = APIRequests.makeLoginRequest(params[0]);
                loginDataRequestObject.put("login", loginObject);
                response = APICall.getResponse(loginDataRequestObject, Utils.REQUEST_URL,
                        MageApplication.appPreferences.getSessionId(MageApplication.appContext), getActivity());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns null if any step threw, and onPostExecute treats null as a generic try-again
            // failure.
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            try {
                if (result != null) {
                    dataList = new ArrayList<HashMap<String, String>>();
                    // Expects a body like
                    // {"login":{"response_type":"success","data":{"session_id","first_name","last_name"}}},
                    // or a "message" when the response is not a success.
                    response = result.getJSONObject("login");
                    if (response.getString("response_type").equals("success")) {
                        dataObject = response.getJSONObject("data");
                        // The new session id is saved first, so the tasks started below build
                        // their common objects with it. For example, a Google login stores account
                        // type "google", the Google person id and the account email.
                        MageApplication.appPreferences.setSessionId(dataObject.getString("session_id"));
                        MageApplication.appPreferences.setFirstName(dataObject.getString("first_name"));
                        MageApplication.appPreferences.setLastName(dataObject.getString("last_name"));
                        MageApplication.appPreferences.setIsLogin(true);
                        MageApplication.appPreferences.setAccountType(accountType);
                        MageApplication.appPreferences.setAccountId(accountId);
                        MageApplication.appPreferences.setEmailId(emailId);
                        // The cart fetch and the wishlist sync start in parallel on the thread
                        // pool. Only the wishlist branch leads on to dismissing `pd` and
                        // navigating.
                        new Utils.GetCartItemsForProductInfo(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        new ManageWishList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        // For a non-success response, the server's own message is shown.
                        pd.dismiss();
                        ((DashboardActivity) getActivity()).showMesasgeDialog(response.getString("message"));
                    }
                } else {
                    pd.dismiss();
                    ((DashboardActivity) getActivity()).showMesasgeDialog(getActivity().getResources().getString(R.string.alert_please_try_agian));
                }
            } catch (Exception e) {
                e.printStackTrace();
                pd.dismiss();
                ((DashboardActivity) getActivity()).showMesasgeDialog(getActivity().getResources().getString(R.string.alert_please_try_agian));
            }
        }
    }

    /**
     * Uploads locally stored wishlist product ids to the server as additions, with an empty
     * removal list, and then triggers the wishlist and CMS fetches.
     */
    public class ManageWishList extends AsyncTask<Void, Void, Void> {
        JSONObject response = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                JSONArray addProductsIds = MageApplication.mDBQuery.getAllWishlistIds();
                // When there are no local ids, no request is made. response stays null, and
                // onPostExecute goes straight to the two fetch tasks.
                if (addProductsIds.length() > 0) {
                    JSONObject wishlistDataObject = new JSONObject();
                    JSONObject commonObject = APIRequests.makeCommonRequest(MageApplication.appPreferences.getSessionId(getActivity()), "");
                    wishlistDataObject.put("common", commonObject);
                    JSONArray removeProductIds = new JSONArray();
                    JSONObject manageWishListObject = APIRequests.makeManageWishlistRequest(addProductsIds, removeProductIds);
                    wishlistDataObject.put("manageWishlist", manageWishListObject);
                    response = APICall.getResponse(wishlistDataObject, Utils.REQUEST_URL, MageApplication.appPreferences.getSessionId(MageApplication.appContext), getActivity());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A null response covers both the nothing-to-upload case and a request that threw. In
            // both cases the chain continues.
            if (response == null) {
                new GetWishlistData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                new GetCmsPagesData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                try {
                    JSONObject jsonObject = response.getJSONObject("manageWishlist");
                    if (jsonObject.getString("response_type").trim().equalsIgnoreCase("success")) {
                        if (jsonObject.has("data")) {
                            JSONObject dataObject = jsonObject.getJSONObject("data");
                            if (dataObject.has("added_ids")) {
                                // This runs only when the server reports added_ids. deleteData is
                                // called on the Wishlist_Product_Ids table, the same table that
                                // GetWishlistData later refills from the server's list.
                                MageApplication.dbAdapter.deleteData("Wishlist_Product_Ids", null);
                            }
                        }
                        new GetWishlistData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        new GetCmsPagesData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        // A non-success reply stops the chain here: the dialog is dismissed and
                        // the server message is shown. An exception also dismisses the dialog but
                        // shows nothing, and the later fetches never run.
                        pd.dismiss();
                        ((DashboardActivity) getActivity()).showMesasgeDialog(jsonObject.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    pd.dismiss();
                }
            }
        }
    }

    /**
     * Fetches the server-side wishlist and rewrites the local Wishlist_Product_Ids table from it.
     * It then broadcasts an update and returns to the home screen, which ends the login flow.
     */
    public class GetWishlistData extends AsyncTask<Void, Void, Void> {
        JSONObject response = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                JSONObject getWishlistObject = new JSONObject();
                JSONObject commonObject = APIRequests.makeCommonRequest(MageApplication.appPreferences.getSessionId(getActivity()), "");
                getWishlistObject.put("common", commonObject);
                // The request is built with "1" and an empty id array, matching the website_id
                // sent at login.
                JSONObject wishlistObject = APIRequests.makeGetWishlistRequest("1", new JSONArray());
                getWishlistObject.put("getWishlist", wishlistObject);
                response = APICall.getResponse(getWishlistObject, Utils.REQUEST_URL, MageApplication.appPreferences.getSessionId(MageApplication.appContext), getActivity());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // This is where the progress dialog shown by GetLoginData is normally closed. It is
            // closed before the response is parsed, so it closes even when parsing fails.
            if (pd != null){
                pd.dismiss();
            }
            try {
                // A null response throws a NullPointerException on this line. The catch block
                // swallows it, so neither the broadcast nor the home navigation happens.
                JSONObject jsonObject = response.getJSONObject("getWishlist");
                if (jsonObject.getString("response_type").trim().equalsIgnoreCase("success")){
                    // The local table is emptied first and then refilled row by row. For example,
                    // product_ids ["12","40"] produces two inserts, with Product_Id "12" and then
                    // "40".
                    MageApplication.dbAdapter.deleteData("Wishlist_Product_Ids", "");
                    if (jsonObject.has("data")){
                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        if (dataObject.has("product_ids")){
                            JSONArray productIds = dataObject.getJSONArray("product_ids");
                            for (int i = 0; i < productIds.length(); i++) {
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("Product_Id", productIds.getString(i));
                                MageApplication.dbAdapter.insertData("Wishlist_Product_Ids", contentValues);
                            }
                        }
                    }
                }
                // These steps run whenever the "getWishlist" part parses, even if response_type is
                // not success. The broadcast uses the action string "abc", and navigation works by
                // clicking the activity's home button.
                getActivity().sendBroadcast(new Intent("abc"));
                ((DashboardActivity) getActivity()).btnHome.performClick();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the forgot-password request for one email address and shows the server's reply in a
     * simple alert.
     */
    public class SendForgotPasswordRequest extends AsyncTask<String, Void, JSONObject> {
        JSONObject response = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This shows the shared dialog. Because the task starts from the forgot dialog, no
            // login task is normally running at the same time.
            pd.show();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            try {
                JSONObject forgotPasswordObject = new JSONObject();
                JSONObject commonObject = APIRequests.makeCommonRequest(MageApplication.appPreferences.getSessionId(getActivity()), "");
                forgotPasswordObject.put("common", commonObject);
                JSONObject requestObject = APIRequests.makeForgotPasswordRequest(params[0]);
                forgotPasswordObject.put("forgotPassword", requestObject);
                response = APICall.getResponse(forgotPasswordObject, Utils.REQUEST_URL, MageApplication.appPreferences.getSessionId(MageApplication.appContext), getActivity());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The same object is both stored in the response field and returned. onPostExecute
            // reads the field.
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // The dialog is dismissed before parsing, so it closes even if the reply is missing or
            // malformed.
            pd.dismiss();
            try {
                // When the request failed and response is null, nothing is shown to the user.
                // Otherwise, the message is displayed whatever the response_type.
                if (response != null) {
                    response = response.getJSONObject("forgotPassword");
                    String msg = response.getString("message");
                    ((DashboardActivity) getActivity()).simpleAlertDialog(getActivity(), msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Requests the CMS page with url key "app-contact-us" and stores its URL both in the static
     * CONTACT_US_URL and in preferences. It runs in parallel with GetWishlistData and never
     * touches the progress dialog.
     */
    public class GetCmsPagesData extends AsyncTask<Void, Void, Void> {
        JSONObject response = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                JSONObject getCmsPagesObject = new JSONObject();
                JSONObject commonObject = APIRequests.makeCommonRequest(MageApplication.appPreferences.getSessionId(getActivity()), "");
                getCmsPagesObject.put("common", commonObject);
                ArrayList<String> cmsUrlKeys = new ArrayList<>();
                cmsUrlKeys.add("app-contact-us");
                JSONArray requestObject = APIRequests.makeGetCmsPagesRequest(cmsUrlKeys);
                getCmsPagesObject.put("getCmsPages", requestObject);
                response = APICall.getResponse(getCmsPagesObject, Utils.REQUEST_URL, MageApplication.appPreferences.getSessionId(MageApplication.appContext), getActivity());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // A null response or a missing key is caught and printed, which leaves the
                // previously stored contact URL unchanged.
                JSONObject jsonObject = response.getJSONObject("getCmsPages");
                if (jsonObject.getString("response_type").trim().equalsIgnoreCase("success")){
                    if (jsonObject.has("data")){
                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        if (dataObject.has("app-contact-us")){
                            // The URL is set only when response_type is success and data contains
                            // the "app-contact-us" object.
                            MageApplication.CONTACT_US_URL = dataObject.getJSONObject("app-contact-us").getString("url");
                            MageApplication.appPreferences.setUrls(MageApplication.CONTACT_US_URL);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
