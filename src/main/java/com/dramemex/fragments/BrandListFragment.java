/*
 * Lists brands in a vertical list with an A–Z letter bar above it. The same cache-then-network
 * pattern is used: the getBrands request text is looked up in the cache, a hit is rendered in
 * onCreateView, and GetBrands refreshes it, showing a dialog only on a miss. Scrolling the list
 * slides the letter bar to the first visible brand's initial, and tapping a letter scrolls the
 * list to the first brand starting with that letter. Tapping a row opens the brand's product list;
 * tapping its logo opens BrandInfoFragment.
 */
package com.dramemex.fragments;

import android.animation.ObjectAnimator;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.dramemex.APICall;
import com.dramemex.APIRequests;
import com.dramemex.DashboardActivity;
import com.dramemex.MageApplication;
import com.dramemex.R;
import com.dramemex.Utils;
import com.dramemex.customviews.CustomProgressDialog;
import com.dramemex.dbhelper.DBConstants;
import com.dramemex.dtos.BrandDTO;
import com.dramemex.interfaces.APPConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrandListFragment extends Fragment implements Serializable, APPConstants, DBConstants {
    private static final long serialVersionUID = 1L;
    /**
     * Null until the first successful parse, and replaced on each later one; the adapter, the
     * scroll listener and the letter lookup all read it.
     */
    private ArrayList<BrandDTO> mData;
    private View brandView;
    private ListView mList;
    private LinearLayout mLLAlphabet;
    private HorizontalScrollView mScrollView;
    /**
     * The initial the letter bar was last moved to; the bar is animated only when the first
     * visible brand's initial differs from it.
     */
    private String mCurrentSelection = "A";
    /**
     * Uppercase only; a letter's position here is both its button order and its scroll step in the
     * letter bar.
     */
    private String[] mAlphabets = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
    private boolean isResponseExist = false;
    private String strResponse;
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // An empty list has no first visible item to read.
            if (totalItemCount == 0) {
                return;
            }
            // The match is case-sensitive, so an initial outside "A"–"Z" gives an index of -1
            // below.
            String firstVisible = mData.get(firstVisibleItem).name;
            if (!firstVisible.startsWith(mCurrentSelection)) {
                mCurrentSelection = firstVisible.substring(0, 1);
                int index = Arrays.asList(mAlphabets).indexOf(mCurrentSelection);
                // The bar moves 30dp per letter: for a first visible brand "Nike" the index is 13,
                // so at 2 pixels per dp it scrolls to 13 × 60 = 780px over 600ms.
                ObjectAnimator objectAnimator = ObjectAnimator.ofInt(mScrollView, "scrollX", Utils.convertDpToPixel(30, getActivity()) * index);
                objectAnimator.setDuration(600);
                objectAnimator.start();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JSONObject root = new JSONObject();
        JSONObject getBrands = new JSONObject();
        try {
            // An empty brand_ids array and is_featured false mean the request names no specific
            // brands.
            getBrands.put("brand_ids", new JSONArray());
            getBrands.put("is_featured", false);
            root.put("common", APIRequests.makeCommonRequest(MageApplication.appPreferences.getSessionId(getActivity()), ""));
            root.put("getBrands", getBrands);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A hit means a stored Response whose Request text equals this request.
        strResponse = MageApplication.mDBQuery.getMethodResponseByRequest(root.toString());
        if (strResponse != null && !strResponse.equals("")) {
            isResponseExist = true;
            GetBrands getBrandsTask = new GetBrands();
            getBrandsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    root);
        } else {
            isResponseExist = false;
            GetBrands getBrandsTask = new GetBrands();
            getBrandsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    root);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        brandView = inflater.inflate(R.layout.lay_brand_list, null);
        mScrollView = (HorizontalScrollView) brandView.findViewById(R.id.scroll);
        mScrollView.setSmoothScrollingEnabled(true);

        mLLAlphabet = (LinearLayout) brandView.findViewById(R.id.ll_alphabet);
        mList = (ListView) brandView.findViewById(R.id.list);
        // The buttons exist before any data; until mData is set, getPositionFromList returns -1
        // and taps do nothing.
        setAlphabets();

        if (isResponseExist) {
            try {
                parseBrandData(new JSONObject(strResponse));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return brandView;
    }

    /**
     * Each successful parse installs a new adapter, so the network reply replaces a cached render
     * and resets the list.
     */
    private void parseBrandData(JSONObject response) {
        try {
            JSONObject jsonObject = response.getJSONObject("getBrands");
            if (jsonObject.getString("response_type").equals("success")) {
                // A reply without "data" leaves mData and the current adapter as they were.
                if (jsonObject.has("data")) {
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    Gson gson = gsonBuilder.create();
                    JSONArray dataObject = jsonObject.getJSONArray("data");
                    mData = (gson.fromJson(dataObject.toString(), new TypeToken<ArrayList<BrandDTO>>() {
                    }.getType()));
                    ListAdapter adapter = new ListAdapter();
                    mList.setAdapter(adapter);
                    // The scroll listener is attached only now because onScroll reads mData.
                    mList.setOnScrollListener(scrollListener);
                }
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setAlphabets() {
        mLLAlphabet.removeAllViews();
        // 35dp square buttons; setMargins takes pixels, so the 2/1 margins are not scaled by
        // density.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utils.convertDpToPixel(35, getActivity()),
                Utils.convertDpToPixel(35, getActivity()));
        params.setMargins(2, 1, 2, 1);
        for (int i = 0; i < mAlphabets.length; i++) {
            final Button btn = new Button(getActivity());
            btn.setText(mAlphabets[i]);
            btn.setTag(i);
            btn.setLayoutParams(params);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            btn.setBackgroundColor(getResources().getColor(R.color.filter_black_bg));
            btn.setTextColor(getResources().getColor(R.color.white));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String alphabet = btn.getText().toString();
                    int pos = getPositionFromList(alphabet);
                    if (pos != -1) {
                        // Brings the first matching brand to the top of the list over 500ms.
                        mList.smoothScrollToPositionFromTop(pos, 0, 500);
                    }
                }
            });
            mLLAlphabet.addView(btn);
        }
    }

    /**
     * Linear scan returning the first brand whose name starts with the letter, case-sensitive, or
     * -1 when none matches or no data is loaded.
     */
    private int getPositionFromList(String value) {
        int pos = -1;
        // Brands may not be loaded yet
        if (mData == null) {
            return pos;
        }
        for (BrandDTO data : mData) {
            if (data.name.startsWith(value)) {
                pos = mData.indexOf(data);
                break;
            }
        }
        return pos;
    }

    private class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Sized by mData, which parseBrandData assigns before creating the adapter.
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row view is inflated on every call.
            View view = getActivity().getLayoutInflater().inflate(R.layout.row_brand_list, null);
            TextView textName = (TextView) view.findViewById(R.id.text_brand_name);
            textName.setText(mData.get(position).name);
            ImageView imgBrand = (ImageView) view.findViewById(R.id.img_brand);
            if (mData.get(position).thumbnail_url != null && !mData.get(position).thumbnail_url.trim().equals("")) {
                MageApplication.imageLoader.get(mData.get(position).thumbnail_url, ImageLoader.getImageListener(imgBrand, R.drawable.placeholder_brand, R.drawable.placeholder_brand));
            } else {
                imgBrand.setImageResource(R.drawable.placeholder_brand);
            }
            // The logo and the rest of the row lead to different screens: brand details here, the
            // brand's product list below.
            imgBrand.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BrandInfoFragment fragment = new BrandInfoFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("Brand_Id", mData.get(position).brand_id);
                    fragment.setArguments(bundle);
                    ((DashboardActivity) getActivity()).replaceFragment(fragment, "BrandInfo");
                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //********************Store the selected category in ProductList**********************************************/
                    HashMap<String, String> dataMap = new HashMap<String, String>();
                    // Same hand-off as BrandInfoFragment's "view all": the brand id goes under
                    // "category_id" with the getProductsByBrand code.
                    dataMap.put("category_id", mData.get(position).brand_id);
                    dataMap.put("name", mData.get(position).name);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("data", dataMap);
                    bundle.putInt("requestCode", getProductsByBrand);
                    ProductListFragment fragment = new ProductListFragment();
                    fragment.setArguments(bundle);
                    ((DashboardActivity) getActivity()).replaceFragment(fragment, "ProductList");
                }
            });
            return view;
        }

    }

    private class GetBrands extends AsyncTask<JSONObject, Void, Void> {
        JSONObject response = null;
        CustomProgressDialog pd;
        String methodName = "getBrands";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only a cache miss shows the non-cancelable dialog.
            if (!isResponseExist) {
                pd = new CustomProgressDialog(getActivity());
                pd.setCancelable(false);
                pd.show();
            }
        }

        @Override
        protected Void doInBackground(JSONObject... params) {
            try {
                // The session id is passed here, unlike the empty string in BrandInfoFragment's
                // call.
                response = APICall.getResponse(params[0], Utils.REQUEST_URL, MageApplication.appPreferences.getSessionId(MageApplication.appContext), getActivity());
                strResponse = response.toString();
                isResponseExist = true;
                ContentValues contentValues = new ContentValues();
                contentValues.put("Method_Name", methodName);
                contentValues.put("Request", params[0].toString());
                contentValues.put("Response", response.toString());
                // One cache row per request text: an existing row is updated, otherwise a new row
                // is inserted.
                if (MageApplication.mDBQuery.isRequestExist(params[0].toString())) {
                    // Quotes inside the request are doubled for the SQL literal
                    String whereClause = "Request = '" + params[0].toString().replace("'", "''") + "'";
                    MageApplication.dbAdapter.updateData("Method_Request_Response", contentValues, whereClause);
                } else {
                    MageApplication.dbAdapter.insertData("Method_Request_Response", contentValues);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // parseBrandData would throw on a null response, so a failed call leaves the cached
            // render untouched.
            if (response != null)
                parseBrandData(response);
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
        }
    }
}
