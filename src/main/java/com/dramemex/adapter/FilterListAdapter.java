/*
 * Lists filter values, each with a count and a checkbox that starts checked when the value is in
 * valuesList. Clicking the row or the checkbox adds or removes the value in the static
 * FilterListFragment.valuesList and changes the label colour. The adapter's own valuesList is only
 * read while binding. Values with a missing, blank or zero count show "(0)" and are disabled.
 */
package com.dramemex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dramemex.R;
import com.dramemex.dbhelper.DBConstants;
import com.dramemex.dtos.ProductOptionsDTO;
import com.dramemex.fragments.FilterListFragment;
import com.dramemex.interfaces.APPConstants;

import java.util.ArrayList;

public class FilterListAdapter extends BaseAdapter implements APPConstants, DBConstants {
    private Context context;
    private ArrayList<ProductOptionsDTO> filterDataList;
    /**
     * Read only when binding; clicks change FilterListFragment.valuesList, so rebinding shows
     * those clicks only if both refer to the same list.
     */
    private ArrayList<String> valuesList;

    public FilterListAdapter(Context context, ArrayList<ProductOptionsDTO> filterDataList, ArrayList<String> valuesList) {
        this.context = context;
        this.filterDataList = filterDataList;
        this.valuesList = valuesList;
    }

    @Override
    public int getCount() {
        return filterDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return filterDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.filter_list_item, null);
        }

        final TextView txtFilterText = (TextView) convertView.findViewById(R.id.filterText);
        final CheckBox chkFilterState = (CheckBox) convertView.findViewById(R.id.chkFilterState);


        final ProductOptionsDTO filterOption = filterDataList.get(position);

        // Checked values get black text and the rest grey; both branches run so a recycled row is
        // fully reset.
        if (valuesList.contains(filterOption.value)) {
            chkFilterState.setChecked(true);
            txtFilterText.setTextColor(context.getResources().getColor(R.color.black));
        } else {
            chkFilterState.setChecked(false);
            txtFilterText.setTextColor(context.getResources().getColor(R.color.grey_text_color));
        }

        String quantity = filterOption.count;
        // For example, count "12" gives "Label (12)" and enables the row; count null, "" or "0"
        // gives "Label (0)" with the row and checkbox disabled.
        if (quantity == null || quantity.trim().equals("") || quantity.trim().equals("0")) {
            convertView.setEnabled(false);
            chkFilterState.setClickable(false);
            chkFilterState.setEnabled(false);
            txtFilterText.setText(filterOption.label + " (0)");
        } else {
            txtFilterText.setText(filterOption.label + " (" + quantity + ")");
            chkFilterState.setClickable(true);
            chkFilterState.setEnabled(true);
            convertView.setEnabled(true);
        }

        chkFilterState.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The checkbox has already toggled itself before this runs; the list update and
                // colour follow list membership, not the checkbox's own state.
                if (FilterListFragment.valuesList.contains(filterOption.value)) {
                    FilterListFragment.valuesList.remove(filterOption.value);
                    txtFilterText.setTextColor(context.getResources().getColor(R.color.grey_text_color));

                } else {
                    FilterListFragment.valuesList.add(filterOption.value);
                    txtFilterText.setTextColor(context.getResources().getColor(R.color.black));
                }
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Row taps are forwarded to the checkbox, so both paths go through the single
                // toggle above.
                chkFilterState.performClick();
            }
        });

        return convertView;
    }
}
