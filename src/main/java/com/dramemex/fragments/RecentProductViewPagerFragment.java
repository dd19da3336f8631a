/*
 * Pages through product details over a list passed in the `productListInfo` argument rather than a
 * shared list, flagging cart mode when `fromWhere` is "cart". It registers as
 * `MageApplication.onProductPositionChanged` so left-panel picks move the pager. Each swipe
 * reports the position back and moves the product to the top of the recently viewed table. A fresh
 * `LeftPanelListFragment` over the same list is installed on every resume. Left-menu sliding is
 * enabled while the fragment is resumed and disabled on pause and on destroy.
 */
package com.dramemex.fragments;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dramemex.DashboardActivity;
import com.dramemex.MageApplication;
import com.dramemex.R;
import com.dramemex.adapter.ProductInfoPagerAdapter;
import com.dramemex.dbhelper.DBConstants;
import com.dramemex.dtos.ProductInfoDTO;
import com.dramemex.interfaces.APPConstants;
import com.dramemex.interfaces.OnLeftPanelListItemClicked;

import java.io.Serializable;
import java.util.ArrayList;

public class RecentProductViewPagerFragment extends Fragment implements APPConstants, DBConstants, Serializable, OnLeftPanelListItemClicked {
    private View recentProductsView;
    private ViewPager viewPager;
    private ProductInfoPagerAdapter adapter;
    /**
     * Kept current by onPageSelected so the panel rebuilt in onResume opens at the last viewed
     * page.
     */
    private int currentPostion = 0;
    private String title = "";
    private ArrayList<ProductInfoDTO> mData;
    private LeftPanelListFragment leftPanelListFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            MageApplication.onProductPositionChanged = this;
            title = getArguments().getString("title");
            currentPostion = getArguments().getInt("currentPosition");
            String fromWhere = getArguments().getString("fromWhere");
            boolean isFromCart = false;
            // Unchecked cast: the argument must be an ArrayList of ProductInfoDTO; the adapter and
            // onPageSelected both index this list.
            mData = (ArrayList<ProductInfoDTO>) getArguments().getSerializable("productListInfo");
            // Exact, case-sensitive match; a null fromWhere throws here and the catch leaves the
            // adapter null.
            if (fromWhere.equals("cart")) {
                isFromCart = true;
            }
            adapter = new ProductInfoPagerAdapter(getChildFragmentManager(), mData, isFromCart);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        recentProductsView = inflater.inflate(R.layout.lay_product_info_view_pager, null);
        viewPager = (ViewPager) recentProductsView.findViewById(R.id.productInfoPager);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentPostion);
        // As in ProductViewPagerFragment, attaching the listener after setCurrentItem means the
        // opening product is not recorded.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int position) {
                try {
                    currentPostion = position;
                    // The position is reported before the id lookup, so the left panel has already
                    // moved even if mData.get throws.
                    MageApplication.onProductInfoItemPositionChanged.setLeftPanelListItemPosition(position);
                    String product_id = mData.get(position).product_id;
                    String whereClause = "Product_Id = " + DatabaseUtils.sqlEscapeString(product_id);
                    MageApplication.dbAdapter.deleteData("Recently_Viewed_Product", whereClause);
                    ContentValues values = new ContentValues();
                    values.put("Product_Id", product_id);
                    MageApplication.dbAdapter.insertData("Recently_Viewed_Product", values);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        return recentProductsView;
    }

    @Override
    public void setPorductInfoItemPosition(int position) {
        // Unlike ProductViewPagerFragment, this does not close the left menu before paging.
        viewPager.setCurrentItem(position);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on each resume; the list is passed under the key "productInfoLIst" and
        // fromRecent is always true.
        leftPanelListFragment = new LeftPanelListFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("productInfoLIst", mData);
        bundle.putString("title", title);
        bundle.putInt("position", currentPostion);
        bundle.putBoolean("fromRecent", true);
        leftPanelListFragment.setArguments(bundle);
        ((DashboardActivity) getActivity()).replaceLeftPanelList(leftPanelListFragment);
        ((DashboardActivity) getActivity()).setLeftMenuSlidingEnabled(true, 1);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((DashboardActivity) getActivity()).setLeftMenuSlidingEnabled(false, View.GONE);
    }

    @Override
    public void onDestroy() {
        // Sends updateData(1) to the dashboard and disables left sliding again before
        // super.onDestroy.
        MageApplication.updateDashboardData.updateData(1);
        ((DashboardActivity) getActivity()).setLeftMenuSlidingEnabled(false, View.GONE);
        super.onDestroy();
    }
}
