/*
 * Drives a three-level category menu in an ExpandableListView. Groups are the maps in the "level3"
 * list, and each group's children are looked up in childDataList by that group's "name". Group
 * rows show a name, an optional title, an icon and an indicator whose drawable state follows
 * expansion. Tapping the indicator area expands a collapsed group or opens a ProductListFragment
 * for an expanded one. Tapping a child opens a subcategory or product screen and closes the left
 * drawer. All navigation goes through DashboardActivity.replaceFragment, so the context must be
 * that activity.
 */
package com.dramemex.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.dramemex.DashboardActivity;
import com.dramemex.MageApplication;
import com.dramemex.R;
import com.dramemex.fragments.FeaturedCatagoryFragment;
import com.dramemex.fragments.ProductListFragment;
import com.dramemex.interfaces.APPConstants;

import java.util.ArrayList;
import java.util.HashMap;

public class ExpandableListAdapter extends BaseExpandableListAdapter implements APPConstants {

    /**
     * Indicator drawable states: index 0 gives the collapsed look and index 1 the expanded one,
     * matching the id chosen in getGroupView.
     */
    private static final int[] EMPTY_STATE_SET = {android.R.attr.state_empty};
    private static final int[] GROUP_EXPANDED_STATE_SET = {android.R.attr.state_expanded};
    private static final int[][] GROUP_STATE_SETS = {EMPTY_STATE_SET,
            GROUP_EXPANDED_STATE_SET};
    private Context _context;
    /**
     * Source of the "level3" group list, which is read once in the constructor.
     */
    private HashMap<String, ArrayList<HashMap<String, String>>> _listDataChild;
    /**
     * Maps a group's name to its child rows; each child map is read for name, children_count and
     * category_id.
     */
    private HashMap<String, ArrayList<HashMap<String, String>>> childDataList;
    private ArrayList<HashMap<String, String>> lvl3Data;
    /**
     * When true, group rows show or hide the title label based on the group's "title" value.
     */
    private boolean showTitle = false;

    public ExpandableListAdapter(Context context, HashMap<String, ArrayList<HashMap<String, String>>> listChildData, HashMap<String, ArrayList<HashMap<String, String>>> chldList, boolean shotTitle) {
        this._context = context;
        this._listDataChild = listChildData;
        this.childDataList = chldList;
        this.showTitle = shotTitle;
        // Groups are fixed at construction, and listChildData must hold a "level3" list for
        // getGroupCount and getGroup to work.
        this.lvl3Data = _listDataChild.get("level3");
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int size = 0;
        try {
            // A missing group, name or child list is caught and reported as 0 children, which also
            // hides that group's indicator.
            size = childDataList.get(lvl3Data.get(groupPosition).get("name")).size();
        } catch (Exception e) {
        }
        return size;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are just positions; because hasStableIds returns false, the list does not rely
        // on them across data changes.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, final ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(_context).inflate(R.layout.list_item, null);
        }

        TextView txtListChild = (TextView) convertView.findViewById(R.id.lbllevel3);

        // This only runs for child positions below getChildrenCount, which has already found this
        // child list.
        final HashMap<String, String> childMap = childDataList.get(lvl3Data.get(groupPosition).get("name")).get(childPosition);

        final String childText = childMap.get("name");
        txtListChild.setText(childText);

        // The listener covers the whole row and is rebound on each call, so a recycled row acts on
        // its current child map.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // children_count is parsed as a float. For example, "3" opens the subcategory
                // screen and "0" opens the product list; a missing or non-numeric value throws.
                if (Float.parseFloat(childMap.get("children_count")) > 0) {
                    FeaturedCatagoryFragment featuredCatagoryFragment = new FeaturedCatagoryFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("category_id", childMap.get("category_id"));
                    featuredCatagoryFragment.setArguments(bundle);
                    ((DashboardActivity) _context).replaceFragment(featuredCatagoryFragment, null);
                } else {
                    Bundle bundle = new Bundle();
                    // The whole child map is passed as "data", together with requestCode
                    // getProductsByCategory.
                    bundle.putSerializable("data", childMap);
                    bundle.putInt("requestCode", getProductsByCategory);
                    ProductListFragment productListFragment = new ProductListFragment();
                    productListFragment.setArguments(bundle);
                    ((DashboardActivity) _context).replaceFragment(productListFragment, "ProductList");

                    // Gravity.LEFT identifies the drawer on the left edge.
                    if (((DashboardActivity) _context).mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                        ((DashboardActivity) _context).mDrawerLayout.closeDrawer(Gravity.LEFT);
                    }
                }
            }
        });

        return convertView;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return lvl3Data.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return lvl3Data.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(_context).inflate(R.layout.list_group, null);
        }

        TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblHeader2);
        TextView lblGroupTitle = (TextView) convertView.findViewById(R.id.lblHeader1);

        final ImageView catagory_icon = (ImageView) convertView.findViewById(R.id.logo);
        final ImageView indicator = (ImageView) convertView.findViewById(R.id.indicator);
        LinearLayout indicator_layout = (LinearLayout) convertView.findViewById(R.id.indicator_layout);

        final HashMap<String, String> headerMap = lvl3Data.get(groupPosition);

        // isExpanded is the value from this bind. After an expand the list redraws the group, so
        // the next tap sees the updated state.
        indicator_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isExpanded) {
                    Drawable d = indicator.getDrawable();
                    // Sets the expanded look and then opens this group's products; the group
                    // itself is not collapsed.
                    d.setState(GROUP_STATE_SETS[1]);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("data", headerMap);
                    bundle.putInt("requestCode", getProductsByCategory);
                    ProductListFragment productListFragment = new ProductListFragment();
                    productListFragment.setArguments(bundle);
                    ((DashboardActivity) _context).replaceFragment(productListFragment, "ProductList");

                    if (((DashboardActivity) _context).mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                        ((DashboardActivity) _context).mDrawerLayout.closeDrawer(Gravity.LEFT);
                    }
                } else {
                    ((ExpandableListView) parent).expandGroup(groupPosition);
                }
            }
        });

        // When showTitle is false, the title label keeps whatever visibility and text it was
        // inflated or recycled with. When it is true, "title" must be present, since equals is
        // called on it.
        if (showTitle) {
            if (!headerMap.get("title").equals("")) {
                lblGroupTitle.setVisibility(View.VISIBLE);
                lblGroupTitle.setText(headerMap.get("title"));
            } else {
                lblGroupTitle.setVisibility(View.GONE);
            }
        }

        String headerTitle = headerMap.get("name");

        lblListHeader.setText(headerTitle);

        // id selects the GROUP_STATE_SETS entry: 1 when expanded, 0 when collapsed.
        int id;
        if (getChildrenCount(groupPosition) == 0) {
            // INVISIBLE rather than GONE keeps the row layout the same for groups with and without
            // children.
            indicator.setVisibility(View.INVISIBLE);
        } else {
            indicator.setVisibility(View.VISIBLE);
            if (isExpanded) {
                id = 1;
            } else {
                id = 0;
            }

            Drawable d = indicator.getDrawable();
            d.setState(GROUP_STATE_SETS[id]);
        }

        // Without an icon_url the recycled row shows the default image, not its previous icon.
        if (headerMap.get("icon_url") != null && !headerMap.get("icon_url").equals("")) {
            // Volley's image listener shows default_img while loading and on error.
            MageApplication.imageLoader.get(headerMap.get("icon_url"), ImageLoader.getImageListener(catagory_icon, R.drawable.default_img, R.drawable.default_img));
        } else {
            catagory_icon.setImageResource(R.drawable.default_img);
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }
}
