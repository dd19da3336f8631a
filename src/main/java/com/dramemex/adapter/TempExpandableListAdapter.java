/*
 * Shows one row per CategoryTreeDTO with its name and icon. A row click opens the next screen in
 * the DashboardActivity, which must be the context. A category with a positive child_count opens a
 * category tree fragment, and any other category opens a product list for it. Either way, the left
 * drawer is then closed if it is open.
 */
package com.dramemex.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.dramemex.DashboardActivity;
import com.dramemex.MageApplication;
import com.dramemex.R;
import com.dramemex.dbhelper.DBConstants;
import com.dramemex.dtos.CategoryTreeDTO;
import com.dramemex.fragments.FeaturedCatagoryFragment;
import com.dramemex.fragments.ProductListFragment;
import com.dramemex.interfaces.APPConstants;

import java.util.ArrayList;

public class TempExpandableListAdapter extends BaseAdapter implements APPConstants, DBConstants {
    private Context context;
    /**
     * The list is held by reference and read directly, so changes the caller makes show up after
     * notifyDataSetChanged.
     */
    private ArrayList<CategoryTreeDTO> childList;

    public TempExpandableListAdapter(Context mcontext, ArrayList<CategoryTreeDTO> childList) {
        this.context = mcontext;
        this.childList = childList;
    }

    @Override
    public int getCount() {
        return childList.size();
    }

    @Override
    public CategoryTreeDTO getItem(int position) {
        return childList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row view is reused, and every bind resets its title, icon and click listener.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.category_tree_list_view_item, null);
        }
        TextView txtChildTitle = (TextView) convertView.findViewById(R.id.txtCategoryChildTitle);
        final ImageView imgCat = (ImageView) convertView.findViewById(R.id.img_cat);
        final CategoryTreeDTO dto = getItem(position);
        txtChildTitle.setText(dto.name);
        // When there is no icon URL nothing is requested and the placeholder shows, so a recycled
        // row does not keep the previous category's icon.
        if (dto.icon_url != null && !dto.icon_url.equals("")) {
            // The placeholder serves as both the default and the error image while Volley loads
            // the icon.
            MageApplication.imageLoader.get(dto.icon_url, ImageLoader.getImageListener(imgCat, R.drawable.place_holder, R.drawable.place_holder));
        } else {
            imgCat.setImageResource(R.drawable.place_holder);
        }

        // A new listener is set on each bind, so a recycled row opens the category it now shows
        // rather than the one it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // if the selected category contains sub-categories, open category tree fragment
                if (Float.parseFloat(dto.child_count) > 0) {
                    FeaturedCatagoryFragment featuredCatagoryFragment = new FeaturedCatagoryFragment();
                    Bundle bundle = new Bundle();
                    // The whole DTO is passed as a Serializable, and its id and name are also
                    // passed under their own keys.
                    bundle.putSerializable("data", dto);
                    bundle.putString("category_id", dto.category_id);
                    bundle.putString("name", dto.name);
                    featuredCatagoryFragment.setArguments(bundle);
                    ((DashboardActivity) context).replaceFragment(featuredCatagoryFragment, null);
                } else { // else open product list fragment
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("data", dto);
                    // The request is tagged with getProductsByCategory, a constant inherited from
                    // the implemented interfaces.
                    bundle.putInt("requestCode", getProductsByCategory);
                    ProductListFragment fragment = new ProductListFragment();
                    fragment.setArguments(bundle);
                    ((DashboardActivity) context).replaceFragment(fragment, null);
                }
                // close left navigation drawer
                if (((DashboardActivity) context).mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    ((DashboardActivity) context).mDrawerLayout.closeDrawer(Gravity.LEFT);
                }
            }
        });

        return convertView;
    }
}
