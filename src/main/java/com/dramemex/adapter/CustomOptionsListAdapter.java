/*
 * Renders an option's values as styled checkbox rows inside a ListView and keeps each checkbox
 * matched to the list's own checked positions. Clicking a checkbox sets its look and then forwards
 * the click to performItemClick, so the ListView's choice mode and item-click listener record the
 * choice. Values whose value_id is in selectedIds, or that are flagged default, are clicked once
 * automatically. Prices show with the configured currency symbol only when they are non-zero.
 */
package com.dramemex.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dramemex.MageApplication;
import com.dramemex.R;
import com.dramemex.Utils;
import com.dramemex.dtos.CustomOptionsValueDTO;

import java.util.ArrayList;

public class CustomOptionsListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<CustomOptionsValueDTO> arrayList;
    /**
     * Drawable resource id used as each checkbox's button image.
     */
    private int bgDrawable;
    /**
     * value_id strings that start out selected.
     */
    private ArrayList<String> selectedIds;
    private Typeface face;
    /**
     * Positions already auto-clicked. The list is never cleared, so a value is auto-selected at
     * most once per adapter, even after the user unchecks it and it scrolls back into view.
     */
    private ArrayList<Integer> preselected = new ArrayList<Integer>();

    public CustomOptionsListAdapter(Context context, ArrayList<CustomOptionsValueDTO> arrayList, ArrayList<String> selectedIds, int drawable) {
        this.context = context;
        this.arrayList = arrayList;
        this.selectedIds = selectedIds;
        this.bgDrawable = drawable;
        // The font path is read from R.string.font, and the font is loaded once per adapter, not
        // once per row.
        face = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font));
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return arrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View row, final ViewGroup parent) {

        // A new row is inflated on every call and the recycled row is ignored, so the tag and
        // checked state are set from the list's own checked state each time.
        final View convertView = LayoutInflater.from(context).inflate(R.layout.row_radio, null);

        final TextView textPrice = (TextView) convertView.findViewById(R.id.textPrice);
        final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);

        checkBox.setVisibility(View.VISIBLE);
        checkBox.setTypeface(face);
        checkBox.setButtonDrawable(bgDrawable);
        checkBox.setTextColor(context.getResources().getColor(R.color.grey_text_color));
        checkBox.setPadding(10, 8, 10, 8);
        checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        checkBox.setCompoundDrawablePadding(8);

        final CustomOptionsValueDTO valueDto = arrayList.get(position);

        checkBox.setText(valueDto.title);
        // parent must be a ListView, because the cast here and in the click listener depends on
        // it.
        checkBox.setChecked(((ListView) parent).isItemChecked(position));
        // The tag mirrors the checked state as 1 or 0, which the multiple-choice branch reads to
        // toggle.
        checkBox.setTag(checkBox.isChecked() ? 1 : 0);

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListView listView = (ListView) parent;
                // Only multiple-choice lists toggle; every other mode just checks the item
                if (listView.getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE) {
                    checkBox.setChecked(true);
                } else {
                    int tag = (int) checkBox.getTag();
                    if (tag == 1) {
                        checkBox.setTag(0);
                        checkBox.setChecked(false);
                    } else {
                        checkBox.setTag(1);
                        checkBox.setChecked(true);
                    }
                }
                // Passes the click to the ListView with id 0 so its choice tracking and listeners
                // see it; in single-choice mode the list then clears its other checked positions.
                listView.performItemClick(convertView, position, 0);
            }
        });

        // A price of "5" shows the symbol plus formatWith2Precision applied to 5.0, while "0" or
        // "0.00" shows empty text. A null or blank price leaves textPrice as inflated, and a
        // non-numeric price throws NumberFormatException out of getView.
        if(valueDto.price != null && !valueDto.price.trim().equals("")){
            double price = Double.parseDouble(valueDto.price);
            if(price != 0){
                textPrice.setText(MageApplication.CONFIG_DATA.currency_symbol + Utils.formatWith2Precision.format(price));
            } else {
                textPrice.setText("");
            }
        }

        // Preselection goes through performClick, so it also fires performItemClick on the list;
        // it is done once, the first time the row is bound.
        if (!preselected.contains(position) && (selectedIds.contains(valueDto.value_id) || (valueDto.is_default != null && valueDto.is_default.trim().equals("1")))) {
            preselected.add(position);
            checkBox.performClick();
        }

        return convertView;
    }
}
