/*
 * Feeds a list of string maps to a list view, one platform simple_list_item_1 row per map showing
 * its "query_text" value. The list is kept by reference, so its owner edits it and then notifies
 * the adapter.
 */
package com.dramemex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter for the search suggestions: one row per term, showing its "query_text". getItem returns
 * the term's map itself.
 */
public class SearchListAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<HashMap<String, String>> searchList;

	public SearchListAdapter(Context context,
			ArrayList<HashMap<String, String>> searchList) {
		super();
		this.context = context;
		this.searchList = searchList;
	}

	@Override
	public int getCount() {
		return searchList.size();
	}

	@Override
	public Object getItem(int position) {
		return searchList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so ids shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are reused, and a new one is inflated only when none is recycled. It is not
		// attached to the parent, because the list adds it itself.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					android.R.layout.simple_list_item_1, parent, false);
		}
		TextView txtSearchTerm = (TextView) convertView.findViewById(android.R.id.text1);
		txtSearchTerm.setText(searchList.get(position).get("query_text"));
		return convertView;
	}
}
