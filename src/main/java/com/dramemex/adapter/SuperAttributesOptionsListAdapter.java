/*
 * Lists the option values of one super attribute as checkbox rows, each with an optional price. A
 * checkbox click checks the box and forwards an item click to the parent ListView, so that list's
 * own item listener handles the choice. Rows whose value_id is in mSelected start checked and fire
 * the same item click after a 100 ms delay. The parent view must be a ListView.
 */
package com.dramemex.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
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
import com.dramemex.dtos.SuperAttributesValuesDTO;

import java.util.ArrayList;

public class SuperAttributesOptionsListAdapter extends BaseAdapter {
    private ArrayList<SuperAttributesValuesDTO> arrayList;
    private Typeface fontTypeface;
    private Context context;
    private ArrayList<String> mSelected;
    public SuperAttributesOptionsListAdapter(Context context, ArrayList<SuperAttributesValuesDTO> arrayList, ArrayList<String> selected) {
        this.context = context;
        this.arrayList = arrayList;
        this.mSelected = selected;
        // The typeface is loaded once from the asset path named by R.string.font, and every row
        // shares it.
        fontTypeface = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font));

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
    public View getView(final int position, View view, final ViewGroup parent) {
        // A fresh row is inflated on every call and the passed view is ignored, so no checked
        // state or listener carries over from another row.
        final View convertView = LayoutInflater.from(context).inflate(R.layout.row_radio, null);
        TextView textPrice = (TextView) convertView.findViewById(R.id.textPrice);

        final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
        checkBox.setVisibility(View.VISIBLE);

        checkBox.setTypeface(fontTypeface);
        checkBox.setButtonDrawable(R.drawable.checkbox_drawable);
        checkBox.setTextColor(context.getResources().getColor(R.color.grey_text_color));
        checkBox.setPadding(10, 8, 10, 8);
        checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        checkBox.setCompoundDrawablePadding(8);

        final SuperAttributesValuesDTO dto = arrayList.get(position);

        checkBox.setText(dto.title);

        checkBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The cast needs this adapter to be attached to a ListView.
                ListView list = (ListView) parent;
                checkBox.setChecked(true);

                // An id of 0 is passed, so the list's OnItemClickListener must go by position
                // rather than by id.
                list.performItemClick(convertView, position, 0);
            }
        });
        // A null or blank price leaves textPrice unchanged. A price of "0" clears it. Any other
        // number shows the currency symbol followed by Utils.formatWith2Precision. Text that is
        // not a number throws here.
        if (dto.price != null && !dto.price.trim().equals("")) {
            double price = Double.parseDouble(dto.price);
            if (price != 0) {
                textPrice.setText(MageApplication.CONFIG_DATA.currency_symbol + Utils.formatWith2Precision.format(price));
            } else {
                textPrice.setText("");
            }
        }
        // mSelected holds value_id strings, and membership in it decides whether the row starts
        // checked.
        if (mSelected.contains(dto.value_id)) {
            checkBox.setChecked(true);

            final ListView list = (ListView) parent;
            // re-select the previously chosen option once the list has laid out
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    list.performItemClick(convertView, position, 0);
                }
            }, 100);
        }
        return convertView;
    }
}
