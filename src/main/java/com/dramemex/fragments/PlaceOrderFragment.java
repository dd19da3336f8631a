/*
 * Shows the store's checkout page in a WebView that is opened with the saved session id appended
 * to the checkout URL. Each page start is matched against known store URLs to steer the app: back
 * to the cart, a success page, the home page or the forgot-password page. After each page
 * finishes, injected JavaScript passes the page's `customer_session` value to the `HTMLOUT`
 * bridge. Five seconds later that value drives `GetLoginData`, which on a success reply saves the
 * returned customer as logged in. The right nav bar is hidden while the fragment is resumed and
 * shown again on pause.
 */
package com.dramemex.fragments;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dramemex.APICall;
import com.dramemex.DashboardActivity;
import com.dramemex.MageApplication;
import com.dramemex.R;
import com.dramemex.Utils;
import com.dramemex.customviews.ProgressBarCircularIndeterminate;

import java.io.Serializable;

import org.json.JSONObject;

public class PlaceOrderFragment extends Fragment implements Serializable {

    private WebView webView;
    private View view;
    private String URL;
    private ProgressBarCircularIndeterminate progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the contact_us layout for its WebView (contact_us_view) and loader
        // (webview_loader).
        view = inflater.inflate(R.layout.contact_us, null);
        webView = (WebView) view.findViewById(R.id.contact_us_view);
        progressBar = (ProgressBarCircularIndeterminate) view.findViewById(R.id.webview_loader);
        // String concatenation puts the raw session id straight after CHECKOUT_URL; a null id
        // would become the text "null".
        URL = Utils.CHECKOUT_URL + MageApplication.appPreferences.getSessionId(getActivity());
        Log.v("log_tag", "Place Order URL = " + URL);
        // JavaScript is needed both by the checkout page and by the `javascript:` URL loaded in
        // onPageFinished, which calls this bridge as window.HTMLOUT.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JavascriptInterface(), "HTMLOUT");
        // The client is set before loadUrl so the first page already passes through the URL
        // routing below.
        webView.setWebViewClient(new CustomWebViewClient());
        webView.loadUrl(URL);
        return view;
    }

    public class CustomWebViewClient extends WebViewClient {
        /**
         * Returning true cancels the load, so any link outside BASE_URL is dropped; store links
         * fall to the default, which returns false and lets the WebView load them.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only the store's own pages load here, since every page can call the HTMLOUT bridge.
            return !url.startsWith(Utils.BASE_URL) || super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Hides the loader that onPageStarted showed.
            progressBar.setVisibility(View.GONE);
            Log.v("log_tag", "onPageFinished");
            // Hands the page's customer session id back to the app
            webView.loadUrl("javascript:window.HTMLOUT.processHTML(document.getElementById('customer_session').value);");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
            Log.v("log_tag", "pageStarted URL PlaceOrder : " + url);

            // URLs are trimmed before matching, and the first branch that matches wins; the cart,
            // home and forgot-password URLs must match in full, while success only needs to end
            // with CHECKOUT_SUCCESS.
            if (url.trim().equalsIgnoreCase(Utils.BASE_URL + "checkout/cart/")) {
                getFragmentManager().popBackStack();
            } else if (url.trim().endsWith(Utils.CHECKOUT_SUCCESS)) {
                // On success the cart badge is set to "0" and hidden at once, then the cart is
                // fetched again on the thread pool.
                Toast.makeText(getActivity(), "Order SuccessFully Created", Toast.LENGTH_SHORT).show();
                ((DashboardActivity) getActivity()).txtCartCount.setText("0");
                ((DashboardActivity) getActivity()).txtCartCount.setVisibility(View.GONE);
                new Utils.GetCartItemsForProductInfo(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (url.trim().equalsIgnoreCase(Utils.BASE_URL)) {
                ((DashboardActivity) getActivity()).btnHome.performClick();
            } else if (url.trim().equalsIgnoreCase(Utils.FORGOT_PASS_URL)) {
                // Pops the checkout off the back stack first, then opens LoginFragment with
                // FromPlaceOrder set to true.
                getFragmentManager().popBackStack();
                LoginFragment fragment = new LoginFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("FromPlaceOrder", true);
                fragment.setArguments(bundle);
                ((DashboardActivity) getActivity()).replaceFragment(fragment, "Login");
            }

        }
    }


    /**
     * Hiding here and showing again in onPause keeps the nav bar change limited to this screen.
     */
    @Override
    public void onResume() {
        ((DashboardActivity) getActivity()).hideShowRightNavBar(View.GONE);
        super.onResume();
    }

    @Override
    public void onPause() {
        ((DashboardActivity) getActivity()).hideShowRightNavBar(View.VISIBLE);
        super.onPause();
    }

    public class JavascriptInterface {
        JavascriptInterface() {
        }

        @android.webkit.JavascriptInterface
        public void processHTML(final String sessionId) {
            Log.v("log_tag", "HTML : " + sessionId);
            // An empty or whitespace-only id from the page is ignored.
            if (!sessionId.trim().equals("")) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        new GetLoginData(sessionId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }, 5000);
            }
        }
    }

    /**
     * Sends an updateCustomer request with the page's session id and empty customer fields; the
     * response field carries the reply from doInBackground to onPostExecute.
     */
    private class GetLoginData extends AsyncTask<Void, Void, Void> {
        JSONObject response = null;
        private String sessionID = "";

        public GetLoginData(String sessionID) {
            this.sessionID = sessionID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Builds {"common":{session_id, version, website_id, store_id},
                // "updateCustomer":{first_name, last_name, mobile_number}}, with every value
                // except session_id left empty.
                JSONObject request = new JSONObject();

                JSONObject common = new JSONObject();
                common.put("session_id", sessionID);
                common.put("version", "");
                common.put("website_id", "");
                common.put("store_id", "");
                request.put("common", common);

                JSONObject data = new JSONObject();
                data.put("first_name", "");
                data.put("last_name", "");
                data.put("mobile_number", "");
                request.put("updateCustomer", data);

                // Any exception leaves response null, so onPostExecute then changes nothing.
                response = APICall.getResponse(request, Utils.REQUEST_URL, sessionID, getActivity());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (response != null) {
                    // response is narrowed in steps (updateCustomer, then data); a missing key
                    // throws and is caught below, and any setters that already ran stay applied.
                    response = response.getJSONObject("updateCustomer");
                    if (response.getString("response_type").equals("success")) {
                        response = response.getJSONObject("data");
                        MageApplication.appPreferences.setSessionId(response.getString("session_id"));
                        MageApplication.appPreferences.setFirstName(response.getString("first_name"));
                        MageApplication.appPreferences.setLastName(response.getString("last_name"));
                        // After the profile fields, the user is marked logged in with account type
                        // "system", and setUserStatus then updates the dashboard.
                        MageApplication.appPreferences.setIsLogin(true);
                        MageApplication.appPreferences.setAccountType("system");
                        MageApplication.appPreferences.setEmailId(response.getString("email"));
                        ((DashboardActivity) getActivity()).setUserStatus();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
