/*
 * Pages through product details over the shared `ProductListFragment.dataList`, starting at the
 * `currentPosition` argument, and keeps a `LeftPanelListFragment` in the dashboard's left panel in
 * step with it. The fragment registers itself as `MageApplication.onProductPositionChanged`, so a
 * left-panel pick moves the pager through setPorductInfoItemPosition. Each swipe reports the new
 * position back through `onProductInfoItemPositionChanged` and moves the product to the top of the
 * recently viewed table. Any message to `handler` asks for more products by showing the list
 * footer and broadcasting `reloadProductList`, guarded by the static `isTaskRunning` flag.
 */
package com.dramemex.fragments;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.dramemex.interfaces.APPConstants;
import com.dramemex.interfaces.OnLeftPanelListItemClicked;

import java.io.Serializable;

public class ProductViewPagerFragment extends Fragment implements APPConstants, DBConstants, Serializable, OnLeftPanelListItemClicked {
    /**
     * Set in onCreate, so it holds the most recently created instance.
     */
    public static ProductViewPagerFragment mContext;
    public ViewPager viewPager;
    /**
     * Once true, later handler messages do nothing; nothing in this class sets it back to false.
     */
    public static boolean isTaskRunning = false;
    public ProductInfoPagerAdapter adapter;
    public LeftPanelListFragment leftPanelListFragment;
    private boolean isFromRecent = false;
    private int currentPosition = 0;
    private String title = "";
    /**
     * The message's contents are ignored; any message starts the load-more step.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                if (!isTaskRunning) {
                    isTaskRunning = true;
                    if (leftPanelListFragment != null) {
                        leftPanelListFragment.listFooterView.setVisibility(View.VISIBLE);
                        // Layout-param heights are in pixels, so the footer becomes 70 px tall;
                        // both views then request layout so the new height shows.
                        leftPanelListFragment.listFooterView.getLayoutParams().height = 70;
                        leftPanelListFragment.listFooterView.requestLayout();
                        leftPanelListFragment.lst_left_panel.requestLayout();
                    }
                    Intent intent = new Intent("reloadProductList");
                    intent.putExtra("addData", "addData");
                    getActivity().sendBroadcast(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            mContext = this;
            leftPanelListFragment = new LeftPanelListFragment();
            MageApplication.onProductPositionChanged = this;
            // Arguments must carry title, currentPosition and fromWhere; a null fromWhere throws
            // at trim(), the catch swallows it, and the adapter and left panel are then never set
            // up.
            title = getArguments().getString("title");
            currentPosition = getArguments().getInt("currentPosition");
            isFromRecent = false;
            // Matches "recent" regardless of case or surrounding spaces.
            if (getArguments().getString("fromWhere").trim().equalsIgnoreCase("recent")) {
                isFromRecent = true;
            }
            // The adapter and onPageSelected both index the same static dataList, so pager
            // positions map straight to its entries.
            adapter = new ProductInfoPagerAdapter(getChildFragmentManager(), ProductListFragment.dataList, false);
            Bundle bundle = new Bundle();
            bundle.putString("title", title);
            bundle.putInt("position", currentPosition);
            bundle.putBoolean("fromRecent", isFromRecent);
            // The left panel starts at the same title and position as the pager and is installed
            // once, from onCreate.
            leftPanelListFragment.setArguments(bundle);
            ((DashboardActivity) getActivity()).replaceLeftPanelList(leftPanelListFragment);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View productInfoPagerView = inflater.inflate(R.layout.lay_product_info_view_pager, null);
        viewPager = (ViewPager) productInfoPagerView.findViewById(R.id.productInfoPager);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentPosition);
        // The listener is attached after setCurrentItem, so the first product shown is not written
        // to recently viewed.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int position) {
                try {
                    currentPosition = position;
                    String product_id = ProductListFragment.dataList.get(position).product_id;
                    MageApplication.onProductInfoItemPositionChanged.setLeftPanelListItemPosition(position);
                    // Move the product to the top of the recently viewed list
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
        return productInfoPagerView;
    }

    @Override
    public void setPorductInfoItemPosition(int position) {
        // Closes the left menu if it is open before moving to the chosen page.
        if (((DashboardActivity) getActivity()).leftSlidingMenu.isMenuShowing()) {
            ((DashboardActivity) getActivity()).leftSlidingMenu.toggle(true);
        }
        viewPager.setCurrentItem(position);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Notifies the dashboard with updateData(1) before the fragment is torn down.
        MageApplication.updateDashboardData.updateData(1);
        super.onDestroy();
    }

}
