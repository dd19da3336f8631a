/*
 * Builds one row per order: increment id, reformatted creation date, status, grand total, a
 * ship-to line, and a text row per ordered item beneath a separator. Tapping a row opens
 * OrderInfoFragment with the increment id through DashboardActivity, so context must be that
 * activity. Every getView inflates a fresh row and ignores convertView. Because of that, item rows
 * added to the container are never left over from another order.
 */
package com.dramemex.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dramemex.DashboardActivity;
import com.dramemex.MageApplication;
import com.dramemex.R;
import com.dramemex.Utils;
import com.dramemex.dbhelper.DBConstants;
import com.dramemex.dtos.OrderListDTO;
import com.dramemex.fragments.OrderInfoFragment;
import com.dramemex.interfaces.APPConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class OrderListAdapter extends BaseAdapter implements APPConstants, DBConstants {

	private Context mContext;
	private ArrayList<OrderListDTO> listDTO;
	/**
	 * Parses the server timestamp with the 12-hour "hh" field. Only the date part reaches
	 * displayDateFormat, so rows show month-day-year.
	 */
	private SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
	private SimpleDateFormat displayDateFormat = new SimpleDateFormat("MM-dd-yyyy");

	public OrderListAdapter(Context context, ArrayList<OrderListDTO> listDTO) {

		mContext = context;
		this.listDTO = listDTO;
	}

	@Override
	public int getCount() {

		return listDTO.size();
	}

	@Override
	public Object getItem(int position) {

		return listDTO.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View view;

		view = LayoutInflater.from(mContext).inflate(R.layout.order_list_item,
				null);

		TextView txtOrderIncrementId = (TextView) view.findViewById(R.id.order_increment_id);
		TextView txtOrderTotal = (TextView) view.findViewById(R.id.order_total);
		TextView txtOrderCreated = (TextView) view.findViewById(R.id.order_created_date);
		TextView txtOrderStatus = (TextView) view.findViewById(R.id.order_status);
		TextView txtOrderShipTo = (TextView) view.findViewById(R.id.order_ship_to);

		txtOrderIncrementId.setText("#" + listDTO.get(position).increment_id);
		// If parsing fails, the date keeps the layout's default text and the rest of the row still
		// binds.
		try {
			txtOrderCreated.setText(displayDateFormat.format(serverDateFormat
					.parse(listDTO.get(position).created_at)));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		txtOrderStatus.setText(listDTO.get(position).status);
		
		// A null or blank grand_total gives an empty total. Otherwise, for example, "12.5" is
		// parsed as a double, formatted by Utils.formatWith2Precision and prefixed with the
		// currency symbol.
		if(listDTO.get(position).grand_total != null && !listDTO.get(position).grand_total.trim().equals("")){
			txtOrderTotal.setText(MageApplication.CONFIG_DATA.currency_symbol
					+ Utils.formatWith2Precision.format(Double.parseDouble(listDTO.get(position).grand_total)));
		} else {
			txtOrderTotal.setText("");
		}
		
		// The name comes from appPreferences, not from the order, so every row shows the same
		// ship-to name.
		txtOrderShipTo.setText("Ship To : "
				+ MageApplication.appPreferences.getFirstName() + " "
				+ MageApplication.appPreferences.getLastName());

		LinearLayout itemContainer = (LinearLayout) view
				.findViewById(R.id.lay_order_item_holder);
		
		// The separator is added only when the order has items, and it goes above them.
		if(listDTO.get(position).items.size()>0){
			View separator = new View(mContext);
			separator.setBackgroundResource(R.drawable.gray_layout_line);
			itemContainer.addView(separator);
		}

		for (int i = 0; i < listDTO.get(position).items.size(); i++) {
			HashMap<String, String> itemMap = listDTO.get(position).items.get(i);

			View itemView = LayoutInflater.from(mContext).inflate(
					R.layout.order_item_text_row, null);
			TextView txtItemName = (TextView) itemView
					.findViewById(R.id.txt_order_item);

			txtItemName.setText(itemMap.get("name"));

			// itemView was just inflated without a parent, so removeView finds nothing to remove
			// and addView appends it after earlier items.
			itemContainer.removeView(itemView);
			itemContainer.addView(itemView);
		}

		// position is captured as final, so the click reads increment_id from listDTO at click
		// time.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OrderInfoFragment orderInfoFragment = new OrderInfoFragment();
				Bundle bundle = new Bundle();
				bundle.putString("incrementId", listDTO.get(position).increment_id);
				orderInfoFragment.setArguments(bundle);
				((DashboardActivity) mContext).replaceFragment(orderInfoFragment, null);
			}
		});

		return view;
	}
}
