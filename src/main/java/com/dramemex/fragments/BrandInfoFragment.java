/*
 * Shows one brand's name, logo, HTML description and a horizontal row of its products, using the
 * "Brand_Id" argument. onCreate builds a getBrandInfo request and looks its JSON text up in the
 * request/response cache. If a cached response is found, onCreateView renders it at once and
 * GetBrandInfo refreshes it silently. If not, GetBrandInfo shows a blocking progress dialog until
 * the network reply arrives. In both cases parseBrandInfo turns the reply into mBrandDto and
 * setData binds it to the views, and the task stores the fresh reply back under the same request
 * text.
 */
package com.dramemex.fragments;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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
import com.dramemex.dtos.ProductInfoDTO;
import com.dramemex.interfaces.APPConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrandInfoFragment extends Fragment implements APPConstants, DBConstants, Serializable {
    private static final long serialVersionUID = 1L;
    private BrandDTO mBrandDto;
    private View brandView;
    private TextView mTextBrandName;
    private LinearLayout mListProducts;
    private LinearLayout mLlViewAll;
    private WebView webShortDesc;
    private ImageView mImgBrandLogo;
    /**
     * Stays empty only until onCreate reads the "Brand_Id" argument.
     */
    private String mBrandId = "";
    /**
     * Holds the cached reply's JSON text, and later the network reply's text once doInBackground
     * overwrites it on the worker thread.
     */
    private String strResponse = "";
    /**
     * Read both by onCreateView, to decide whether to render the cache immediately, and by
     * GetBrandInfo.onPreExecute, to decide whether a progress dialog is needed.
     */
    private boolean isResponseExist = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Precondition: the fragment must be created with arguments holding "Brand_Id", as
        // BrandListFragment does; without arguments this line throws.
        mBrandId = getArguments().getString("Brand_Id");
        JSONObject getBrandInfo = new JSONObject();
        try {
            // The whole request, common block included, is later written as the Request column, so
            // its exact text is what a later cache lookup must match.
            getBrandInfo.put("common", APIRequests.makeCommonRequest(MageApplication.appPreferences.getSessionId(getActivity()), ""));
            JSONObject brandInfo = new JSONObject();
            JSONArray brandIds = new JSONArray();
            // A single-element array, so the request reads like
            // {"common":{…},"getBrandInfo":{"brand_ids":["12"]}} for brand id "12".
            brandIds.put(mBrandId);
            brandInfo.put("brand_ids", brandIds);
            getBrandInfo.put("getBrandInfo", brandInfo);
        } catch (JSONException e) {
            // On a JSON error the partly built request is still looked up and sent.
            e.printStackTrace();
        }
        strResponse = MageApplication.mDBQuery.getMethodResponseByRequest(getBrandInfo.toString());
        // Both branches start the same task; only the flag differs, and it decides whether a
        // progress dialog appears.
        if (strResponse != null && !strResponse.equals("")) {
            isResponseExist = true;
            // THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of
            // queuing behind them on the default serial executor.
            new GetBrandInfo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getBrandInfo);
        } else {
            isResponseExist = false;
            new GetBrandInfo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getBrandInfo);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        brandView = inflater.inflate(R.layout.lay_brand_info, null);
        mTextBrandName = (TextView) brandView.findViewById(R.id.text_brand_name);
        mListProducts = (LinearLayout) brandView.findViewById(R.id.list);
        mLlViewAll = (LinearLayout) brandView.findViewById(R.id.ll_view_all);
        webShortDesc = (WebView) brandView.findViewById(R.id.web_brand_desc);
        mImgBrandLogo = (ImageView) brandView.findViewById(R.id.img_brand);
        // In the cached case the views are filled here from stored data; the network reply later
        // re-renders them through onPostExecute.
        if (isResponseExist) {
            try {
                parseBrandInfo(new JSONObject(strResponse));
            } catch (JSONException e) {
                // Unparsable cached text is only logged, so the screen stays empty until the
                // network reply is parsed.
                e.printStackTrace();
            }
        }
        return brandView;
    }

    /**
     * Binds mBrandDto to the views, so it needs both a non-null mBrandDto and the views created in
     * onCreateView; it can run twice, once for the cache and once for the network reply.
     */
    private void setData() {
        mLlViewAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //********************Store the selected category in ProductList**********************************************/
                HashMap<String, String> dataMap = new HashMap<String, String>();
                // The brand id travels under the "category_id" key, paired with the
                // getProductsByBrand request code.
                dataMap.put("category_id", mBrandDto.brand_id);
                dataMap.put("name", mBrandDto.name);
                Bundle bundle = new Bundle();
                bundle.putSerializable("data", dataMap);
                bundle.putInt("requestCode", getProductsByBrand);
                ProductListFragment fragment = new ProductListFragment();
                fragment.setArguments(bundle);
                ((DashboardActivity) getActivity()).replaceFragment(fragment, "ProductList");
            }
        });

        mTextBrandName.setText(mBrandDto.name);
        // A null or blank thumbnail URL shows the placeholder directly; otherwise Volley shows the
        // same placeholder while loading and on error.
        if (mBrandDto.thumbnail_url != null && !mBrandDto.thumbnail_url.trim().equals("")) {
            MageApplication.imageLoader.get(mBrandDto.thumbnail_url, ImageLoader.getImageListener(mImgBrandLogo, R.drawable.placeholder_brand, R.drawable.placeholder_brand));
        } else {
            mImgBrandLogo.setImageResource(R.drawable.placeholder_brand);
        }

        webShortDesc.getSettings().setJavaScriptEnabled(true);
        // The description string is rendered as an HTML page with an empty base URL.
        webShortDesc.loadDataWithBaseURL("", mBrandDto.description, "text/html", "UTF-8", "");
        webShortDesc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                return;
            }
        });

        if (mBrandDto.products != null && mBrandDto.products.size() > 0) {
            // Clearing first keeps a second render from appending a duplicate set of product rows.
            mListProducts.removeAllViews();
            for (int i = 0; i < mBrandDto.products.size(); i++) {
                try {
                    View view = getActivity().getLayoutInflater().inflate(R.layout.recently_viewed_item, null);
                    ImageView imageView = (ImageView) view.findViewById(R.id.img_recent_item);
                    TextView txtHotItemTitle = (TextView) view.findViewById(R.id.recent_image_title);
                    TextView txtHotItemPrice = (TextView) view.findViewById(R.id.recent_image_price);
                    ImageView offerImage = (ImageView) view.findViewById(R.id.product_offer);

                    // The row's index into mBrandDto.products is kept in its tag so the click
                    // handler can find the product again.
                    view.setTag(i);
                    ProductInfoDTO productListDataDTO = mBrandDto.products.get(i);
                    txtHotItemTitle.setText(productListDataDTO.name);
                    if ((productListDataDTO.image_url != null) && !productListDataDTO.image_url.equals("")) {
                        MageApplication.imageLoader.get(productListDataDTO.image_url, ImageLoader.getImageListener(imageView, R.drawable.placeholder_cat, R.drawable.placeholder_cat));
                    }
                    // Bundle prices: configurable_price 0 with price_view "1" shows "from"; 0
                    // otherwise shows a range, e.g. from "10" and to "25" give symbol+"10 -
                    // "+symbol+"25", or an empty price when from equals to; a non-zero value is
                    // shown formatted; a blank value leaves the price text unset.
                    if (productListDataDTO.bundle_products != null) {
                        if (productListDataDTO.bundle_products.configurable_price != null && !productListDataDTO.bundle_products.configurable_price.trim().equals("")) {
                            if (Double.parseDouble(productListDataDTO.bundle_products.configurable_price) == 0) {
                                if (productListDataDTO.bundle_products.price_view != null && productListDataDTO.bundle_products.price_view.trim().equals("1")) {
                                    txtHotItemPrice.setText(MageApplication.CONFIG_DATA.currency_symbol + productListDataDTO.bundle_products.from);
                                } else {
                                    if (productListDataDTO.bundle_products.from != null && productListDataDTO.bundle_products.to != null && productListDataDTO.bundle_products.from.trim().equals(productListDataDTO.bundle_products.to)) {
                                        txtHotItemPrice.setText("");
                                    } else {
                                        txtHotItemPrice.setText(MageApplication.CONFIG_DATA.currency_symbol + productListDataDTO.bundle_products.from + " - " + MageApplication.CONFIG_DATA.currency_symbol + productListDataDTO.bundle_products.to);
                                    }
                                }
                            } else {
                                txtHotItemPrice.setText(MageApplication.CONFIG_DATA.currency_symbol + Utils.formatProductPrice(productListDataDTO.bundle_products.configurable_price));
                            }
                        }
                    } else if (productListDataDTO.final_price != null && !productListDataDTO.final_price.equals("") && Float.parseFloat(productListDataDTO.final_price) != 0) {
                        txtHotItemPrice.setText(MageApplication.CONFIG_DATA.currency_symbol + Utils.formatProductPrice(productListDataDTO.final_price));
                    } else
                        txtHotItemPrice.setText(MageApplication.CONFIG_DATA.currency_symbol + Utils.formatProductPrice(productListDataDTO.price));

                    // A missing final_price counts as equal to price, which hides the offer badge;
                    // e.g. final "8.00" against price "10.00" shows it. If price does not parse,
                    // the row throws before addView and is skipped.
                    float finalPrice = productListDataDTO.final_price != null && !productListDataDTO.final_price.equals("") ? Float.parseFloat(productListDataDTO.final_price) : Float.parseFloat(productListDataDTO.price);
                    float origPrice = Float.parseFloat(productListDataDTO.price);
                    if (finalPrice == origPrice) {
                        offerImage.setVisibility(View.GONE);
                    } else {
                        offerImage.setVisibility(View.VISIBLE);
                    }
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // The index comes from the row's tag and is the position handed to
                                // the pager.
                                int position = (Integer) view.getTag();
                                ProductViewPagerFragment productViewPagerFragment = new ProductViewPagerFragment();
                                ProductInfoDTO productListDataDTO = mBrandDto.products.get(position);
                                String whereClause = "Product_Id = " + productListDataDTO.product_id;
                                // Deleting before inserting leaves a single
                                // Recently_Viewed_Product row per product, the newest one.
                                MageApplication.dbAdapter.deleteData("Recently_Viewed_Product", whereClause);
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("Product_Id", productListDataDTO.product_id);
                                // The pager is handed its data through ProductListFragment's
                                // static list and count, so these must be set before the fragment
                                // is replaced; currentPosition indexes into this list.
                                ProductListFragment.dataList = mBrandDto.products;
                                ProductListFragment.mProductCount = ProductListFragment.dataList.size();
                                MageApplication.dbAdapter.insertData("Recently_Viewed_Product", contentValues);
                                Bundle bundle = new Bundle();
                                bundle.putInt("currentPosition", position);
                                bundle.putString("title", mBrandDto.name);
                                bundle.putString("fromWhere", "recent");
                                productViewPagerFragment.setArguments(bundle);
                                ((DashboardActivity) getActivity()).replaceFragment(productViewPagerFragment, null);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    mListProducts.addView(view);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Does nothing for a null response, e.g. when the network call failed, leaving any cached
     * render in place.
     */
    private void parseBrandInfo(JSONObject response) {
        if (response != null) {
            try {
                JSONObject jsonObject = response.getJSONObject("getBrandInfo");
                if (jsonObject.getString("response_type").equals("success")) {
                    // Only a "success" reply with a non-empty data array is bound; anything else
                    // keeps the previous mBrandDto.
                    if (jsonObject.has("data") && jsonObject.getJSONArray("data").length() > 0) {
                        JSONArray dataObject = jsonObject.getJSONArray("data");
                        GsonBuilder gsonBuilder = new GsonBuilder();
                        Gson gson = gsonBuilder.create();
                        // Only the first brand in data is used, matching the single id sent in
                        // brand_ids.
                        mBrandDto = ((ArrayList<BrandDTO>) gson.fromJson(dataObject.toString(), new TypeToken<ArrayList<BrandDTO>>() {
                        }.getType())).get(0);
                        if (mBrandDto != null)
                            setData();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private class GetBrandInfo extends AsyncTask<JSONObject, Void, Void> {
        /**
         * Stays null if the network call or caching step throws, which parseBrandInfo then
         * ignores.
         */
        JSONObject response = null;
        CustomProgressDialog pd;
        String methodName = "getBrandInfo";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is shown only when nothing was cached, and it is not cancelable, so it
            // stays up until onPostExecute dismisses it.
            if (!isResponseExist) {
                pd = new CustomProgressDialog(getActivity());
                pd.setCancelable(false);
                pd.show();
            }
        }

        @Override
        protected Void doInBackground(JSONObject... params) {
            try {
                response = APICall.getResponse(params[0], Utils.REQUEST_URL, "", getActivity());
                // These shared fields are written on the worker thread, after onCreateView may
                // already have read them.
                strResponse = response.toString();
                isResponseExist = true;
                ContentValues contentValues = new ContentValues();
                contentValues.put("Method_Name", methodName);
                contentValues.put("Request", params[0].toString());
                contentValues.put("Response", response.toString());
                // Upsert keyed by the exact request text: the existing row is updated, otherwise a
                // new row is inserted, so each request has one row.
                if (MageApplication.mDBQuery.isRequestExist(params[0].toString())) {
                    // Quotes inside the request are doubled for the SQL literal
                    String whereClause = "Request = '" + params[0].toString().replace("'", "''") + "'";
                    MageApplication.dbAdapter.updateData("Method_Request_Response", contentValues, whereClause);
                } else {
                    MageApplication.dbAdapter.insertData("Method_Request_Response", contentValues);
                }
            } catch (Exception e) {
                // A null reply from getResponse fails at toString above, so response may be
                // non-null here while the cache write is skipped.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the main thread, so the views are re-rendered with the network reply before
            // the dialog closes.
            parseBrandInfo(response);
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
        }
    }
}
