/*
 * Collects a product review with one rating per category the server defines, then submits it.
 * onCreate reads the product arguments and, when a network is available, starts GetRatting. Its
 * result goes to parseGetRattingResponse, which fills userRattings, and setViews then builds one
 * RatingBar row per category. Each row records the chosen option in selectedRatings. The submit
 * button checks the three text fields and that every category has an entry, then starts
 * AddReviewAndRating. That task sends the fields and selectedRatings and, on success, shows a
 * toast and pops this fragment off the back stack.
 */
package com.dramemex.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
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
import com.dramemex.dbhelper.DBConstants;
import com.dramemex.dtos.UserRatingsDTO;
import com.dramemex.interfaces.APPConstants;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WriteReviewsFragment extends Fragment implements APPConstants, DBConstants, Serializable {
    private View userView;
    private TextView tv_product_title;
    private EditText ed_nickname;
    private EditText ed_title;
    private EditText ed_description;
    private Button btn_submit;
    private String procuct_name = ""; // its contains the product name
    private String product_id = ""; // its contains product id.
    private LinearLayout ratingbars_container;
    /**
     * Null until GetRatting succeeds; the submit check refuses the review while it is null.
     */
    private ArrayList<UserRatingsDTO> userRattings;
    /**
     * Maps each category's rating_id to the option object picked on its RatingBar. It is created
     * anew by setViews, so it exists whenever userRattings has been loaded and setViews has run.
     */
    private JSONObject selectedRatings;
    /**
     * Set from the text fields on each submit click and read by AddReviewAndRating's background
     * request.
     */
    private String nickName = "", title = "", description = "", productPrice = "";
    private TextView txtProductPrice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here; a missing key yields a null string rather than "".
        procuct_name = getArguments().getString("product_name");
        product_id = getArguments().getString("product_id");
        productPrice = getArguments().getString("price");
        // With no network the ratings are never fetched, so userRattings stays null and submit
        // refuses the review.
        if (!Utils.isNetworkAvailable(getActivity())) {
            ((DashboardActivity) getActivity()).showMesasgeDialog(getActivity().getResources().getString(R.string.alert_network_not_avail));
        } else {
            // Runs on the thread pool executor, so it is not queued behind other AsyncTasks on the
            // default serial executor.
            new GetRatting().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        userView = inflater.inflate(R.layout.write_reviews, null);
        tv_product_title = (TextView) userView.findViewById(R.id.txt_product_title);
        ed_nickname = (EditText) userView.findViewById(R.id.ed_nickname);
        ed_title = (EditText) userView.findViewById(R.id.ed_title);
        ed_description = (EditText) userView.findViewById(R.id.ed_description);
        btn_submit = (Button) userView.findViewById(R.id.btn_submit);
        txtProductPrice = (TextView) userView.findViewById(R.id.txt_product_price);
        ratingbars_container = (LinearLayout) userView.findViewById(R.id.user_rating_container);
        txtProductPrice.setText(productPrice);
        tv_product_title.setText("Review " + procuct_name);
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nickName = ed_nickname.getText().toString().trim();
                title = ed_title.getText().toString().trim();
                description = ed_description.getText().toString().trim();
                // The checks run in order and only the first empty field is reported, so a user
                // with no nickname and no title sees only the nickname alert.
                if (nickName.equals(""))
                    ((DashboardActivity) getActivity()).showMesasgeDialog(getActivity().getResources().getString(R.string.alert_enter_nickname));
                else if (title.equals(""))
                    ((DashboardActivity) getActivity()).showMesasgeDialog(getActivity().getResources().getString(R.string.alert_enter_title));
                else if (description.equals(""))
                    ((DashboardActivity) getActivity()).showMesasgeDialog(getActivity().getResources().getString(R.string.alert_enter_desc));
                else {
                    // every rating category must have a selected value; none can be given when
                    // the categories did not load
                    if (userRattings == null) {
                        ((DashboardActivity) getActivity()).showMesasgeDialog(getActivity().getResources().getString(R.string.alert_provide_all_rating));
                        return;
                    }
                    // Example: with categories A and B loaded and only A rated, B's rating_id is
                    // missing from selectedRatings, so the alert shows and no request is sent.
                    for (int i = 0; i < userRattings.size(); i++)
                        if (!selectedRatings.has(userRattings.get(i).rating_id)) {
                            ((DashboardActivity) getActivity()).showMesasgeDialog(getActivity().getResources().getString(R.string.alert_provide_all_rating));
                            return;
                        }
                    // Started only after every check passes, so the task can rely on userRattings
                    // and selectedRatings being set.
                    new AddReviewAndRating().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
        return userView;
    }

    /**
     * Builds one row per loaded category, each with its label and a RatingBar, and resets
     * selectedRatings so earlier picks are dropped. It needs userRattings loaded and
     * ratingbars_container inflated; any exception is caught and printed, leaving the rows built
     * so far.
     */
    private void setViews() {
        try {
            selectedRatings = new JSONObject();
            // Clears rows from an earlier load so that loading again does not duplicate them.
            ratingbars_container.removeAllViews();
            for (int i = 0; i < userRattings.size(); i++) {
                View mView = getActivity().getLayoutInflater().inflate(R.layout.user_rating_item, null);
                TextView tv_rating_title = (TextView) mView.findViewById(R.id.rating_title);
                RatingBar ratingBar = (RatingBar) mView.findViewById(R.id.product_ratings);
                tv_rating_title.setText(userRattings.get(i).label);
                tv_rating_title.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                ratingBar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                ratingBar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                // The anonymous listener needs a final copy of the loop index to find its own
                // category later.
                final int j = i;
                ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                    @Override
                    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                        try {
                            // Clearing a bar back to zero removes the category's entry, so submit
                            // treats it as unrated again.
                            if (rating == 0) {
                                selectedRatings.remove(userRattings.get(j).rating_id);
                            } else
                                selectedRatings.put(userRattings.get(j).rating_id, userRattings.get(j).options.get((int) (rating - 1)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                ratingbars_container.addView(mView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the "data" array of the unwrapped getRatings object into userRattings with Gson, then
     * builds the rating rows. Without a "data" key nothing changes and userRattings stays null, so
     * submit keeps refusing. Parse errors are caught and printed.
     */
    public void parseGetRattingResponse(JSONObject response) {
        try {
            if (response.has("data")) {
                JSONArray data = response.getJSONArray("data");
                userRattings = new ArrayList<UserRatingsDTO>();
                userRattings = new Gson().fromJson(data.toString(), new TypeToken<ArrayList<UserRatingsDTO>>() {
                }.getType());
                setViews();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fetches the rating categories for the form while a progress dialog blocks the screen.
     */
    public class GetRatting extends AsyncTask<Void, Void, JSONObject> {
        JSONObject response = null;
        CustomProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new CustomProgressDialog(getActivity());
            // The dialog cannot be dismissed with back, so the user waits until onPostExecute
            // closes it.
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                JSONObject request = new JSONObject();
                request.put("common", APIRequests.makeCommonRequest(MageApplication.appPreferences.getSessionId(getActivity()), ""));
                request.put("getRatings", APIRequests.makeGetRatingsRequest());
                // On any exception the response field stays null and onPostExecute skips parsing.
                response = APICall.getResponse(request, Utils.REQUEST_URL, MageApplication.appPreferences.getSessionId(MageApplication.appContext), getActivity());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            try {
                // Dismissed first, so the dialog closes whatever the response holds.
                pd.dismiss();
                // The response field holds the same object that doInBackground returned. It is
                // then replaced by its inner "getRatings" object.
                if (response != null && response.has("getRatings")) {
                    response = response.getJSONObject("getRatings");
                    // The match ignores case, so "SUCCESS" also passes. Any other value leaves the
                    // categories unloaded with no message.
                    if (response.getString("response_type").equalsIgnoreCase("success")) {
                        parseGetRattingResponse(response);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Sends the review and the selected ratings for product_id. The fragment closes only on a
     * success reply; failures are silent.
     */
    public class AddReviewAndRating extends AsyncTask<Void, Void, JSONObject> {
        JSONObject response = null;
        CustomProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new CustomProgressDialog(getActivity());
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                JSONObject request = new JSONObject();
                request.put("common", APIRequests.makeCommonRequest(MageApplication.appPreferences.getSessionId(getActivity()), ""));
                // Uses the field values captured at the submit click together with the option
                // objects collected in selectedRatings.
                request.put("addReviewAndRating", APIRequests.makeAddReviewAndRatingRequest(product_id, selectedRatings, nickName, title, description));
                response = APICall.getResponse(request, Utils.REQUEST_URL, MageApplication.appPreferences.getSessionId(MageApplication.appContext), getActivity());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            pd.dismiss();
            // A null result means the request threw in doInBackground; only the dialog is closed.
            if (result != null) {
                try {
                    if (result.has("addReviewAndRating")) {
                        if (result.getJSONObject("addReviewAndRating").getString("response_type").equalsIgnoreCase("success")) {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.msg_review_waiting_for_approve), Toast.LENGTH_SHORT).show();
                            // Leaves the review screen only after the server reports success. On
                            // any other reply the form stays filled in for another try.
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
