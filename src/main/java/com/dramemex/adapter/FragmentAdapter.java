/*
 * Pages a list of banner images in a ViewPager. Each page loads its image from banner_url and
 * sizes it to the height passed in. Tapping a banner builds a map of image_url, category_id and
 * title and opens a ProductListFragment for that category through DashboardActivity. Pages are
 * added to and removed from the pager directly, and each page's view is its own key.
 */
package com.dramemex.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.toolbox.ImageLoader;
import com.dramemex.DashboardActivity;
import com.dramemex.MageApplication;
import com.dramemex.R;
import com.dramemex.dtos.BannerDTO;
import com.dramemex.fragments.ProductListFragment;
import com.dramemex.interfaces.APPConstants;

import java.util.ArrayList;
import java.util.HashMap;

public class FragmentAdapter extends PagerAdapter implements APPConstants {

    /**
     * Height of every banner image; the width matches the parent.
     */
    private int height = 0;
    private Activity act;
    /**
     * logo and layout hold only the most recently built page; each click listener uses the banner
     * captured with it instead.
     */
    private ImageView logo;
    private ArrayList<BannerDTO> listofBanners;
    private View layout;
    private static final long serialVersionUID = 1L;

    public FragmentAdapter(Activity mainActivity, ArrayList<BannerDTO> sliderImagesArray, int height) {
        this.act = mainActivity;
        this.listofBanners = sliderImagesArray;
        this.height = height;
    }

    @Override
    public int getCount() {
        return listofBanners.size();
    }

    @Override
    public Object instantiateItem(View container, final int position) {

        LayoutInflater inflater = (LayoutInflater) act
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = inflater.inflate(R.layout.view_pager_item, null);

        logo = (ImageView) layout.findViewById(R.id.logo);

        final BannerDTO banner = listofBanners.get(position);

        String bannerUrl = banner.banner_url;

        ((ViewPager) container).addView(layout, 0);

        // With no URL the image keeps what the layout defines; banner_bg appears only while
        // loading or on error.
        if (bannerUrl != null && !bannerUrl.equals("")) {
            MageApplication.imageLoader.get(bannerUrl, ImageLoader.getImageListener(logo, R.drawable.banner_bg, R.drawable.banner_bg));
        }
        // LinearLayout params are applied, so the image's parent in view_pager_item is expected to
        // be a LinearLayout.
        logo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));

        logo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                HashMap<String, String> dataMap = new HashMap<>();
                dataMap.put("image_url",banner.banner_url);
                dataMap.put("category_id",banner.category_id);
                dataMap.put("title",banner.title);
                Bundle bundle = new Bundle();
                bundle.putSerializable("data", dataMap);
                bundle.putInt("requestCode", getProductsByCategory);
                ProductListFragment productListFragment = new ProductListFragment();
                productListFragment.setArguments(bundle);
                ((DashboardActivity) act).replaceFragment(productListFragment, "ProductList");
            }
        });

        return layout;
    }

    /**
     * Removes exactly the view that instantiateItem returned as the page object.
     */
    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A plain identity check, because instantiateItem returns the page view itself as the key.
        return view == object;
    }

    @Override
    public Parcelable saveState() {
        // Returning null saves no adapter state, so nothing is restored for it.
        return null;
    }
}
