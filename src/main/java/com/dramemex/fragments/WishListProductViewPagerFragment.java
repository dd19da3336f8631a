/*
 * Pages through wishlist products in a ViewPager and loads more when the user nears the end. The
 * list, adapter, pager, fragment manager and position are static, so resetAdapter and other
 * classes reach them without an instance. Each page selection moves the product to the top of the
 * recently viewed table. On the second-to-last page, a Handler message starts GetWishlistData with
 * the next batch of up to ten ids from WishlistFragment's static id array. The task stores the
 * parsed items in WishlistFragment.dataList and broadcasts reloadWishList. onResume hands the list
 * to a new left panel, which selects pages through setPorductInfoItemPosition.
 */
package com.dramemex.fragments;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dramemex.APICall;
import com.dramemex.APIRequests;
import com.dramemex.DashboardActivity;
import com.dramemex.MageApplication;
import com.dramemex.R;
import com.dramemex.Utils;
import com.dramemex.adapter.ProductInfoPagerAdapter;
import com.dramemex.dbhelper.DBConstants;
import com.dramemex.dtos.ProductInfoDTO;
import com.dramemex.interfaces.APPConstants;
import com.dramemex.interfaces.OnLeftPanelListItemClicked;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WishListProductViewPagerFragment extends Fragment implements
        APPConstants, DBConstants, Serializable, OnLeftPanelListItemClicked {
    /**
     * These statics are shared by every instance, so a later instance's onCreate overwrites them
     * for any earlier one.
     */
    private static ViewPager viewPager;
    public static ProductInfoPagerAdapter adapter;
    private static ArrayList<ProductInfoDTO> ItemDTOs;
    private String title = "";
    private static FragmentManager manager;
    private View pagerView;
    public static int currentPosition = 0;
    private LeftPanelListFragment leftPanelListFragment;
    private GetWishlistData getWishlistData;
    /**
     * True from onPreExecute until onPostExecute or a background exception; the handler checks it
     * so only one wishlist fetch runs at a time.
     */
    private boolean isTaskRunning = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any failure here, such as absent arguments, is caught and printed, and the statics keep
        // their earlier values.
        try {
            getWishlistData = new GetWishlistData();
            // Registers this fragment as the application's onProductPositionChanged listener.
            MageApplication.onProductPositionChanged = this;
            title = getArguments().getString("title");
            ItemDTOs = (ArrayList<ProductInfoDTO>) getArguments().getSerializable(
                    "productInfoLIst");
            // Bundle.getInt returns 0 when the key is absent, so the pager then opens on the first
            // page.
            currentPosition = getArguments().getInt("currentPosition");

            manager = getChildFragmentManager();
            adapter = new ProductInfoPagerAdapter(manager, ItemDTOs, false);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds the adapter over the current static list and jumps to the first page. It needs
     * viewPager from onCreateView; before that, the exception is caught and printed.
     */
    public static void resetAdapter() {
        try {
            adapter = new ProductInfoPagerAdapter(manager, ItemDTOs, false);
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        pagerView = inflater.inflate(R.layout.lay_product_info_view_pager, null);

        viewPager = (ViewPager) pagerView.findViewById(R.id.productInfoPager);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentPosition);
        // Keeps one page on each side of the current page alive.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                MageApplication.onProductInfoItemPositionChanged
                        .setLeftPanelListItemPosition(position);
                String whereClause = null;
                ContentValues contentValues = null;
                String product_id = ItemDTOs.get(position).product_id;
                // Move the product to the top of the recently viewed list
                whereClause = "Product_Id = "
                        + (product_id == null ? "NULL" : DatabaseUtils.sqlEscapeString(product_id));
                // sqlEscapeString quotes the id, so quotes inside it cannot break the WHERE
                // clause.
                MageApplication.dbAdapter.deleteData("Recently_Viewed_Product", whereClause);
                contentValues = new ContentValues();
                contentValues.put("Product_Id", product_id);
                MageApplication.dbAdapter.insertData("Recently_Viewed_Product", contentValues);
                // Load the next page of wishlist items when nearing the end
                if (position == (ItemDTOs
                        .size() - 2)) {
                    // Only the exact second-to-last index triggers this: with 12 items, that is
                    // position 10.
                    handler.sendEmptyMessageAtTime(0, 1000);

                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        return pagerView;
    }


    /**
     * Runs on the thread that created the fragment, so the batch counters in WishlistFragment are
     * changed there and not on the task's thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            try {
                // The batch is reset only when a request follows, so a running fetch keeps its ids.
                if ((!isTaskRunning) && (WishlistFragment.productIdsCount < WishlistFragment.allProductIdsArray.length())) {
                    WishlistFragment.productIds = new JSONArray();
                    // Takes up to ten ids per batch. With 25 ids and a count of 20, it takes 5 and
                    // the count becomes 25, so the length check above stops any later request.
                    for (int i = 0; i < 10; i++) {
                        if (WishlistFragment.productIdsCount < WishlistFragment.allProductIdsArray.length()) {
                            WishlistFragment.productIds.put(WishlistFragment.allProductIdsArray.getString(WishlistFragment.productIdsCount));
                            WishlistFragment.productIdsCount++;
                        } else {
                            break;
                        }
                    }
                    // The page number sent with the request goes up by one for each batch.
                    WishlistFragment.requestCount++;
                    getWishlistData = new GetWishlistData();
                    getWishlistData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public void updatePagerData(ArrayList<ProductInfoDTO> infoDTO) {
        // Makes the pager re-read the list the adapter already holds.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setPorductInfoItemPosition(int itemPosition) {
        // Called when an item is picked in the left panel; changing the page fires onPageSelected,
        // which updates recently viewed items and may load the next batch.
        viewPager.setCurrentItem(itemPosition);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume builds a new left panel from the shared list, opened at currentPosition, the
        // page now shown.
        leftPanelListFragment = new LeftPanelListFragment();
        // Places ItemDTOs in ProductListFragment's static dataList before the panel is built.
        ProductListFragment.dataList = ItemDTOs;
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putInt("position", currentPosition);
        bundle.putBoolean("fromRecent", true);
        leftPanelListFragment.setArguments(bundle);

        ((DashboardActivity) getActivity())
                .replaceLeftPanelList(leftPanelListFragment);
        ((DashboardActivity) getActivity()).setLeftMenuSlidingEnabled(true, 1);
    }

    @Override
    public void onPause() {
        // Turns left-menu sliding off while this fragment is not in front; onResume turns it back
        // on.
        super.onPause();
        ((DashboardActivity) getActivity()).setLeftMenuSlidingEnabled(false, View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Asks the dashboard listener to refresh and cancels any running fetch, so its
        // onPostExecute, which calls getActivity, does not run after this fragment is destroyed.
        MageApplication.updateDashboardData.updateData(1);
        getWishlistData.cancel(true);
        ((DashboardActivity) getActivity()).setLeftMenuSlidingEnabled(false, View.GONE);
    }

    /**
     * Each task keeps its own response, so a new batch never reads an older task's reply.
     */
    public class GetWishlistData extends AsyncTask<Void, Void, Void> {
        JSONObject response = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isTaskRunning = true;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                JSONObject getWishlistObject = new JSONObject();
                getWishlistObject.put(
                        "common",
                        APIRequests.makeCommonRequest(MageApplication.appPreferences.getSessionId(getActivity()), ""));
                getWishlistObject.put("getWishlist", APIRequests.makeGetWishlistRequest(String.valueOf(WishlistFragment.requestCount), WishlistFragment.productIds));
                response = APICall.getResponse(getWishlistObject, Utils.REQUEST_URL,
                        MageApplication.appPreferences.getSessionId(MageApplication.appContext), getActivity());
                // Replaces WishlistFragment.dataList from the background thread; the broadcast in
                // onPostExecute is what tells the rest of the app that new data is there.
                WishlistFragment.dataList = WishlistFragment.parseProductListData(response);

            } catch (Exception ex) {
                isTaskRunning = false;
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            isTaskRunning = false;
            try {
                isTaskRunning = false;
                // A failed page adds nothing and gives its ids back, so reaching the end again
                // asks for them once more.
                if (response == null) {
                    // With a batch of 10 ids and a count of 30, the count drops back to 20, and
                    // requestCount returns to the page that failed.
                    WishlistFragment.productIdsCount -= WishlistFragment.productIds.length();
                    WishlistFragment.requestCount--;
                    return;
                }
                // Receivers of the reloadWishList action get the new page; the intent carries an
                // addData extra.
                Intent intent = new Intent("reloadWishList");
                intent.putExtra("addData", "addData");
                getActivity().sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
