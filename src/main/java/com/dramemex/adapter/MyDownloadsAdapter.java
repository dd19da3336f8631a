/*
 * Lists downloadable order items. Each row shows the order number, purchase date, status, title
 * and remaining download count. The Open button sends the item's URL to an ACTION_VIEW intent, so
 * whatever app handles that URL opens it. A row click opens OrderInfoFragment for that order
 * through DashboardActivity, so context must be that activity. Child views are cached in a
 * ViewHolder kept as the row's tag.
 */
package com.dramemex.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dramemex.DashboardActivity;
import com.dramemex.R;
import com.dramemex.dtos.DownloadableOrderDTO;
import com.dramemex.fragments.OrderInfoFragment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class MyDownloadsAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<DownloadableOrderDTO> dataList;

	/**
	 * Created only when a row is inflated fresh and stored with setTag, so a recycled convertView
	 * always carries one.
	 */
	static class ViewHolder {
		public TextView order_number, created_at, status, title, remaining_download;
		public Button open;
	}

	public MyDownloadsAdapter(Context context,
			ArrayList<DownloadableOrderDTO> dataList) {
		this.context = context;
		this.dataList = dataList;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v;
		if (convertView == null) {
			v = LayoutInflater.from(context).inflate(R.layout.my_downloads_item,
					null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.open = (Button) v.findViewById(R.id.open);
			viewHolder.order_number = (TextView) v.findViewById(R.id.order_number);
			viewHolder.created_at = (TextView) v.findViewById(R.id.order_date);
			viewHolder.status = (TextView) v.findViewById(R.id.order_status);
			viewHolder.title = (TextView) v.findViewById(R.id.order_title);
			viewHolder.remaining_download = (TextView) v
					.findViewById(R.id.remaining_downloads);
			v.setTag(viewHolder);
		} else {
			v = convertView;
		}

		// Rebound on every call so recycled rows open the URL of their current item
		((ViewHolder) v.getTag()).open.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(dataList.get(position).item_url));
				context.startActivity(browserIntent);
			}
		});

		// Converts the server timestamp to day-month-year; the time part is dropped. Both formats
		// are built anew on each call.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		DateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
		// The texts and the row listener are set only after the date parses. On ParseException
		// they stay as they were: layout defaults for a fresh row, or the earlier item's for a
		// recycled one.
		try {
			String date = formatter.format(df.parse(dataList.get(position).created_at));
			ViewHolder holder = (ViewHolder) v.getTag();
			holder.order_number.setText("#" + dataList.get(position).order_id);
			holder.created_at.setText(date);
			holder.status.setText(dataList.get(position).status);
			holder.title.setText(dataList.get(position).item_title);
			holder.remaining_download.setText(dataList.get(position).remaining_downloads);
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					OrderInfoFragment orderInfoFragment = new OrderInfoFragment();
					Bundle bundle = new Bundle();
					// order_id is sent under the same "incrementId" key that OrderListAdapter
					// fills with increment_id.
					bundle.putString("incrementId", dataList.get(position).order_id);
					orderInfoFragment.setArguments(bundle);
					((DashboardActivity) context).replaceFragment(orderInfoFragment, null);
				}
			});
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return v;
	}
}
