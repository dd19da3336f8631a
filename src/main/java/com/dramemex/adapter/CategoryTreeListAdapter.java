/*
 * Shows category-tree children as a plain list, one row per CategoryTreeDTO, each displaying only
 * the entry's name.
 */
package com.dramemex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dramemex.R;
import com.dramemex.dbhelper.DBConstants;
import com.dramemex.dtos.CategoryTreeDTO;
import com.dramemex.interfaces.APPConstants;

import java.util.ArrayList;

public class CategoryTreeListAdapter extends BaseAdapter implements APPConstants, DBConstants {
    private Context context;
    private ArrayList<CategoryTreeDTO> childList;

    /**
     * The list is kept by reference, so getCount and getView read its current contents.
     */
    public CategoryTreeListAdapter(Context context, ArrayList<CategoryTreeDTO> childList) {
        this.context = context;
        this.childList = childList;
    }

    @Override
    public int getCount() {
        return childList.size();
    }

    /**
     * Returns the typed DTO so callers can read fields such as name without casting.
     */
    @Override
    public CategoryTreeDTO getItem(int position) {
        return childList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Recycled rows are reused as they are; only the title is rebound, since it is the only
        // view this row sets.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.category_tree_list_view_item, null);
        }

        TextView txtChildTitle = (TextView) convertView.findViewById(R.id.txtCategoryChildTitle);

        txtChildTitle.setText(getItem(position).name);
        return convertView;
    }
}
