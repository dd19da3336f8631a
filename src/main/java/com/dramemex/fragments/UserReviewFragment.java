/*
 * Shows one product's review page: the average rating, a grid of per-category star ratings and the
 * list of individual reviews. onCreate reads the product from the arguments and starts
 * GetUsersRatingAndReviews at once, before any view exists. The task stores the reply in the
 * shared response field, and onPostExecute passes it to setData. Because the reply can arrive
 * before or after onCreateView, onCreateView also calls setData when a response is already stored,
 * so the page is drawn whichever comes first. setData fills the header, turns the category ratings
 * into maps for setRatings and the reviews into maps for setUserReviews.
 */
package com.dramemex.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dramemex.APICall;
import com.dramemex.APIRequests;
import com.dramemex.DashboardActivity;
import com.dramemex.MageApplication;
import com.dramemex.R;
import com.dramemex.Utils;
import com.dramemex.customviews.CustomProgressDialog;
import com.dramemex.customviews.ExpandableTextView;
import com.dramemex.dbhelper.DBConstants;
import com.dramemex.interfaces.APPConstants;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserReviewFragment extends Fragment implements APPConstants, DBConstants, Serializable {

    private String productId = "";
    private TextView txtProduct_title, txt_base_rating, txtProductPrice;
    private LinearLayout llUserReviews;
    private LinearLayout lay_reviews;
    private RatingBar avg_product_rating;
    private TextView txt_avg_rating;
    private View userReviewView;
    private ArrayList<HashMap<String, String>> avg_start_review;
    private String product_name = "";
    private LinearLayout llGrid;
    private GetUsersRatingAndReviews getUsersRatingAndReviews;
    /**
     * Sent as the page number of the review request; nothing in this class changes it, so every
     * request asks for page 1.
     */
    private int requestCount = 1;
    private JSONArray reviewIds;
    /**
     * Written on the background thread in doInBackground and again in onPostExecute, and read by
     * onCreateView so a view built after the reply still shows it.
     */
    private JSONObject response;
    private String productPrice = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getUsersRatingAndReviews = new GetUsersRatingAndReviews();
        // getArguments must be non-null here; the keys product_id, product_name and price are
        // supplied by whoever opens this fragment.
        productId = getArguments().getString("product_id");
        product_name = getArguments().getString("product_name");
        productPrice = getArguments().getString("price");
        // Registers this product as the one currently viewed with the application-wide listener
        // before the fetch starts.
        MageApplication.onProductInfoViewed.setCurrentProductInfo(productId, product_name);
        // The thread-pool executor runs this task in parallel instead of queuing it behind other
        // AsyncTasks on the default serial executor.
        getUsersRatingAndReviews.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        userReviewView = inflater.inflate(R.layout.lay_users_reviews, null);
        txtProduct_title = (TextView) userReviewView
                .findViewById(R.id.txt_product_title);
        txtProductPrice = (TextView) userReviewView.findViewById(R.id.txt_product_price);
        avg_product_rating = (RatingBar) userReviewView
                .findViewById(R.id.avg_ratings);
        txt_avg_rating = (TextView) userReviewView
                .findViewById(R.id.txt_avg_ratings);
        txt_base_rating = (TextView) userReviewView
                .findViewById(R.id.based_user_rating);
        llUserReviews = (LinearLayout) userReviewView
                .findViewById(R.id.ll_user_reviews);
        lay_reviews = (LinearLayout) userReviewView
                .findViewById(R.id.lay_user_review);
        llGrid = (LinearLayout) userReviewView.findViewById(R.id.ll_reviews);
        // The reviews section stays hidden until setData sees a success reply.
        lay_reviews.setVisibility(View.GONE);
        txtProduct_title.setText(product_name + "'s Reviews");
        txtProductPrice.setText(productPrice);

        // Covers the case where the request finished while the fragment had no view, so setData
        // could not draw it then.
        if (response != null) {
            setData(response);
       }

        return userReviewView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling with interrupt stops a pending result from reaching setData after the
        // fragment is gone; onPostExecute then never runs, so the progress dialog is closed here.
        getUsersRatingAndReviews.cancel(true);
        getUsersRatingAndReviews.pd.dismiss();
    }

    @Override
    public void onResume() {
        // The activity's add-review state is on only while this fragment is resumed; onPause turns
        // it off again.
        super.onResume();
        ((DashboardActivity) getActivity()).setAddReviewState(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((DashboardActivity) getActivity()).setAddReviewState(false);
    }

    /**
     * Rebuilds llGrid from avg_start_review, three items per row. With five entries, i=0 and i=3
     * each start a new row, while i=1 and 2 join row 0 and i=4 joins row 4/3=1, giving rows
     * [0,1,2] and [3,4].
     */
    private void setRatings() {
        if (avg_start_review != null && avg_start_review.size() > 0) {
            llGrid.removeAllViews();
            for (int i = 0; i < avg_start_review.size(); i++) {

                HashMap<String, String> data = avg_start_review.get(i);
                View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.reviews_grid_item, null);
                TextView ratingTitle = (TextView) convertView.findViewById(R.id.ratingTitle);
                RatingBar ratingBar = (RatingBar) convertView.findViewById(R.id.ratings);

                ratingTitle.setText(data.get("title"));
                // A non-numeric rating throws NumberFormatException, which reaches setData's catch
                // and leaves the grid partly built.
                ratingBar.setRating(Float.parseFloat(Utils.getProductRatings(Float.parseFloat(data.get("rating")))));

                // Zero width with weight 1 splits each row equally among its items, so a last row
                // of two items gives each half the width.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);

                convertView.setLayoutParams(params);

                // Three rating items per horizontal row
                if (i == 0 || i % 3 == 0) {

                    LinearLayout llRow = new LinearLayout(getActivity());
                    llRow.setOrientation(LinearLayout.HORIZONTAL);
                    llRow.addView(convertView);
                    llGrid.addView(llRow);

                } else {

                    // i/3 is the row index because rows are created only at multiples of three and
                    // appended in order after removeAllViews.
                    LinearLayout llRow = (LinearLayout) llGrid.getChildAt(i / 3);
                    if (llRow != null) {
                        llRow.addView(convertView);
                    }

                }
            }
        }
    }


    /**
     * Fetches the review data off the UI thread while a non-cancelable progress dialog is shown.
     * The request holds a common part with the session id and a getReviewAndRating part with
     * productId, requestCount and reviewIds.
     */
    public class GetUsersRatingAndReviews extends AsyncTask<String, Void, JSONObject> {

        CustomProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new CustomProgressDialog(getActivity());
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected JSONObject doInBackground(String... strings) {

            try {
                JSONObject getReviewsJsonRequest = new JSONObject();
                getReviewsJsonRequest.put("common", APIRequests.makeCommonRequest(MageApplication.appPreferences.getSessionId(getActivity()), ""));
                getReviewsJsonRequest.put("getReviewAndRating", APIRequests.makeGetReviewAndRatingRequest(productId, String.valueOf(requestCount), reviewIds));

                // If anything throws before this assignment, the method returns whatever response
                // already held, which is null on the first run.
                response = APICall.getResponse(getReviewsJsonRequest, Utils.REQUEST_URL,
                        MageApplication.appPreferences.getSessionId(MageApplication.appContext), getActivity());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // The dialog is closed before the views are filled, so it is gone even if setData
            // fails.
            pd.dismiss();
            response = result;
            setData(result);
        }
    }

    /**
     * Expects getReviewAndRating.response_type equal to "success", then data.rating.ratings with
     * rating and review_count, an optional data.rating.avg_star object and a data.reviews array.
     * Any other response type leaves the section hidden. A missing key throws JSONException, which
     * is caught here, and views filled before that point keep their values.
     */
    public void setData(JSONObject result){
        if (result != null) {
            JSONObject jsonObject;
            try {
                jsonObject = result.getJSONObject("getReviewAndRating");
                JSONObject dataObject;
                if (jsonObject.getString("response_type").equals("success")) {
                    lay_reviews.setVisibility(View.VISIBLE);
                    dataObject = jsonObject.getJSONObject("data");
                    JSONObject ratingObject = dataObject.getJSONObject("rating");

                    // The same formatted value is shown as text with "/5.0" appended and is fed to
                    // the rating bar below.
                    txt_avg_rating.setText(Utils.getProductRatings(Float.parseFloat(ratingObject
                            .getJSONObject("ratings").getString("rating")))
                            + "/5.0");

                    // A 0.01 step lets the bar show fractional stars rather than rounding to the
                    // default half-star steps.
                    avg_product_rating.setStepSize((float) 0.01);
                    avg_product_rating.setRating(Float.parseFloat(Utils.getProductRatings(Float.parseFloat(ratingObject
                            .getJSONObject("ratings").getString("rating")))));
                    // review_count is parsed as an int and passed to the lbl_based_on_rating
                    // format string, so that string must take an integer argument.
                    txt_base_rating.setText(String.format(getActivity().getResources().getString(R.string.lbl_based_on_rating), Integer.parseInt(ratingObject
                            .getJSONObject("ratings").getString("review_count"))));

                    if (ratingObject.has("avg_star")) {
                        JSONObject avg_rating_object = ratingObject.getJSONObject("avg_star");

                        // Each key of avg_star becomes a category title paired with its rating
                        // string.
                        avg_start_review = new ArrayList<HashMap<String, String>>();
                        Iterator<String> iterator = avg_rating_object.keys();
                        while (iterator.hasNext()) {

                            String key = iterator.next();
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("title", key);
                            map.put("rating", avg_rating_object.getString(key));

                            avg_start_review.add(map);
                        }
                        // setRatings runs only when avg_star is present; otherwise the grid keeps
                        // whatever it showed before.
                        setRatings();
                    }

                    ArrayList<HashMap<String, String>> reviewsList = new ArrayList<HashMap<String, String>>();
                    HashMap<String, String> reviewMap = new HashMap<String, String>();
                    JSONArray reviews = dataObject.getJSONArray("reviews");
                    JSONObject reviewObject;
                    for (int i = 0; i < reviews.length(); i++) {
                        reviewMap = new HashMap<String, String>();
                        reviewObject = reviews.getJSONObject(i);
                        reviewMap.put("name", reviewObject.getString("name"));
                        reviewMap.put("title", reviewObject.getString("title"));
                        reviewMap.put("review", reviewObject.getString("review"));
                        reviewMap.put("created_date",
                                reviewObject.getString("created_date"));
                        reviewMap.put("summary_rating",
                                reviewObject.getString("summary_rating"));

                        reviewsList.add(reviewMap);
                    }
                    // An empty reviews array still clears the list, because setUserReviews removes
                    // all views before adding new ones.
                    setUserReviews(reviewsList);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Rebuilds llUserReviews with one inflated item per review map. created_date is first
     * converted to local time by Utils.convertGMTDateToLocalReview, whose output must match the
     * "yyyy-MM-dd hh:mm:ss a" pattern, and is then reformatted as "dd MMM yyyy". Both formats use
     * the device's default locale for the AM/PM marker and month names.
     */
    private void setUserReviews(ArrayList<HashMap<String, String>> reviewsList) {
        View convertView;

        SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
        SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd MMM yyyy");

        if (reviewsList != null) {
            llUserReviews.removeAllViews();
            for (HashMap<String, String> userReviewMap : reviewsList) {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.user_review_list_item, null);

                TextView txtUserName = (TextView) convertView
                        .findViewById(R.id.review_user);
                TextView txtReviewDate = (TextView) convertView
                        .findViewById(R.id.review_date);
                RatingBar usetRating = (RatingBar) convertView
                        .findViewById(R.id.user_rating);
                TextView txtReviewTitle = (TextView) convertView
                        .findViewById(R.id.txtReviewTitle);
                ExpandableTextView userReview = (ExpandableTextView) convertView
                        .findViewById(R.id.txt_user_review);

                txtUserName.setText("By "
                        + userReviewMap.get("name"));
                try {
                    String reviewDate = displayDateFormat.format(localDateFormat.parse(Utils.convertGMTDateToLocalReview(userReviewMap
                            .get("created_date"))));
                    // If the date cannot be parsed, only the date text is left unset; the other
                    // fields of the item are still filled.
                    txtReviewDate.setText(reviewDate);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                txtReviewTitle.setText(userReviewMap.get("title"));
                userReview.setText(userReviewMap.get("review"));
                // A non-numeric summary_rating is not caught here. The exception reaches setData's
                // catch, so this review and the later ones are not added.
                usetRating.setRating(Float.parseFloat(Utils.getProductRatings(Float.parseFloat(userReviewMap
                        .get("summary_rating")))));

                llUserReviews.addView(convertView);
            }
        }
    }



}
