/*
 * Builds a two-pane filter screen: a column of attribute rows from ProductListFragment.filterList,
 * and a list of the open attribute's options whose checked values sit in the static valuesList.
 * The selection is kept in the shared static ProductListFragment.filterJsonObject, which maps each
 * attribute id to a JSONArray of chosen values. valuesList is written into it when another row is
 * picked or Done is pressed, and Reset clears it. Each change is announced with a
 * "reloadProductList" broadcast. The fields attribute_id, mSelectedView, mTextSelectedOption,
 * mTextSelectedOptionCount and mSelectedLabel describe the open row, and the row click handler
 * reads them as the previous row before overwriting them.
 */
package com.dramemex.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dramemex.DashboardActivity;
import com.dramemex.R;
import com.dramemex.adapter.FilterListAdapter;
import com.dramemex.dbhelper.DBConstants;
import com.dramemex.dtos.ProductFilterDTO;
import com.dramemex.dtos.ProductOptionsDTO;
import com.dramemex.interfaces.APPConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterListFragment extends Fragment implements APPConstants,
		DBConstants, Serializable {
	private Button btnResetFilterState, btnDone;
	private TextView mTextFilterTop, mTextSelectedOption,
			mTextSelectedOptionCount;
	private LinearLayout mLLFilterOptions;
	private ListView lstFilterList;
	private View mSelectedView, filterView;
	private String mSelectedLabel;
	/**
	 * Public and static, so it is not tied to this instance; each FilterListAdapter built here is
	 * given this same list object.
	 */
	public static ArrayList<String> valuesList;
	/**
	 * Attribute id of the open row, and the key under which valuesList is committed; empty until
	 * setFilterOptions opens a row.
	 */
	private String attribute_id = "";
	private FilterListAdapter adapter;
	private ArrayList<ProductOptionsDTO> productOptionsDTOs;
	/**
	 * True only during a setFilterOptions(true) rebuild, which then reopens the previously open
	 * row instead of the first.
	 */
	private boolean mIsRefresh = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		filterView = inflater.inflate(R.layout.lay_filter, null);
		btnResetFilterState = (Button) filterView
				.findViewById(R.id.btnResetFilterState);
		mTextFilterTop = (TextView) filterView
				.findViewById(R.id.text_filter_top);
		mLLFilterOptions = (LinearLayout) filterView
				.findViewById(R.id.ll_filter_options);
		lstFilterList = (ListView) filterView.findViewById(R.id.filterList);
		btnDone = (Button) filterView.findViewById(R.id.btnDone);
		// Starts empty so the first row's stored values, which setFilterOptions appends, are not
		// mixed with leftovers in the static list.
		valuesList = new ArrayList<String>();
		// Must run after the views above are bound, since it fills mLLFilterOptions and
		// lstFilterList.
		setFilterOptions(false);
		btnResetFilterState.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				valuesList.clear();
				// Replacing the object drops every attribute's selection at once, so the rebuild
				// that follows finds no stored arrays and shows no row bold or counted.
				ProductListFragment.filterJsonObject = new JSONObject();
				setFilterOptions(false);
				Intent intent = new Intent("reloadProductList");
				// Tagged "clear" so a reset can be told apart from the other reloadProductList
				// broadcasts here, which carry "process_filters" or no extra.
				intent.putExtra("process_filters", "clear");
				getActivity().sendBroadcast(intent);
			}
		});
		btnDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Removing first and re-adding only when non-empty means unchecking every value
				// deletes the key instead of storing an empty array.
				if (ProductListFragment.filterJsonObject.has(attribute_id)) {
					ProductListFragment.filterJsonObject.remove(attribute_id);
				}
				JSONArray filterArray = new JSONArray(valuesList);
				if (filterArray.length() > 0) {
					try {
						ProductListFragment.filterJsonObject.put(attribute_id, filterArray);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// A new list with the same values, not clear(), so the array just stored is not
				// emptied through a shared reference and the row keeps its values for the next commit.
				valuesList = new ArrayList<String>(valuesList);
				// Sent with no extra and even when nothing changed, unlike a row switch, which
				// compares the old and new arrays first.
				getActivity().sendBroadcast(new Intent("reloadProductList"));
			}
		});
		((DashboardActivity) getActivity()).setLeftMenuSlidingEnabled(false,
				View.GONE);
		return filterView;
	}

	public void goBack(View view) {
		FragmentManager fm = getFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
		}
	}

	/**
	 * Rebuilds every attribute row; with isRefresh true and a row already open it reopens that row
	 * by id, otherwise it opens the first row. A row's tag is 1 while it is open and 0 otherwise.
	 */
	public void setFilterOptions(boolean isRefresh) {
		mIsRefresh = isRefresh;
		if (ProductListFragment.mProductCount != 0) {
			// For example, a count of 42 shows "42 products"; a count of zero leaves the previous
			// text.
			mTextFilterTop.setText(ProductListFragment.mProductCount + " products");
		}
		// Cleared first so repeated calls do not stack duplicate rows.
		mLLFilterOptions.removeAllViews();
		if (ProductListFragment.filterList != null && ProductListFragment.filterList.size() > 0) {
			boolean isAttrMatch = false;
			int i = 0;
			for (Map.Entry<Integer, ProductFilterDTO> entry : ProductListFragment.filterList.entrySet()) {
				final ProductFilterDTO filterDTO = ProductListFragment.filterList.get(entry.getKey());
				final View view = getActivity().getLayoutInflater().inflate(
						R.layout.filter_opt_item, null);
				final LinearLayout llOption = (LinearLayout) view
						.findViewById(R.id.ll_filter_optn);
				final TextView textOption = (TextView) view
						.findViewById(R.id.text_filter_optn);
				final TextView textOptionCount = (TextView) view
						.findViewById(R.id.text_filter_optn_count);

				textOptionCount.setVisibility(View.GONE);
				final String option = filterDTO.label;
				final String attributeId = filterDTO.attribute_id;
				// Rows with a stored selection are drawn bold with the number of chosen values,
				// e.g. an array of three ids shows 3.
				if (ProductListFragment.filterJsonObject.has(attributeId)) {
					view.setTag(0);
					textOptionCount.setVisibility(View.VISIBLE);
					textOption.setTypeface(((DashboardActivity) getActivity()).tf_bold);

					try {
						textOptionCount
								.setText(""
										+ ProductListFragment.filterJsonObject.getJSONArray(
												attributeId).length());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					view.setTag(0);
					textOption.setTypeface(((DashboardActivity) getActivity()).tf_normal);
				}
				textOption.setText(option);

				// Reassigned on every pass, so after the loop it holds the last row's options; the
				// click handler sets it again from its own filterDTO.
				productOptionsDTOs = filterDTO.options;
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Tag 0 marks an option that is not the selected one
						int tag = (Integer) v.getTag();
						if (tag == 0) {

							try {
								// Commits the previous row before switching: attribute_id and
								// valuesList still belong to it at this point.
								JSONArray oldArray = new JSONArray();
								if (ProductListFragment.filterJsonObject.has(attribute_id)) {
									oldArray = ProductListFragment.filterJsonObject
											.getJSONArray(attribute_id);
									ProductListFragment.filterJsonObject.remove(attribute_id);
								}
								JSONArray filterArray = new JSONArray(
										valuesList);
								if (filterArray.length() > 0) {
									ProductListFragment.filterJsonObject.put(attribute_id,
											filterArray);
								}
								// Compares serialised text, so order counts: old ["3","5"] and new
								// ["3","5"] send nothing, while ["5","3"] or an added "7" sends a
								// process_filters reload.
								if (!oldArray.toString().equals(
										filterArray.toString())) {
									Intent intent = new Intent(
											"reloadProductList");
									intent.putExtra("process_filters",
											"process_filters");
									getActivity().sendBroadcast(intent);
								}
								// A fresh list, so the array just stored under the previous
								// attribute keeps its values.
								valuesList = new ArrayList<String>();
								if (ProductListFragment.filterJsonObject.has(attributeId)) {
									// Re-parsing the text gives a separate copy, so checking
									// options does not change the stored array until the next
									// commit.
									JSONArray storedArray = new JSONArray(
											ProductListFragment.filterJsonObject.getJSONArray(
													attributeId).toString());

									if (storedArray != null) {
										for (int i = 0; i < storedArray
												.length(); i++) {
											valuesList
													.add(storedArray
															.getString(i));
										}
									}
								}
								productOptionsDTOs = filterDTO.options;
							} catch (Exception e2) {
								e2.printStackTrace();
							}

							// A new adapter on every switch, bound to the fresh valuesList, so the
							// option list shows the clicked attribute.
							adapter = new FilterListAdapter(getActivity(),
									productOptionsDTOs, valuesList);
							lstFilterList.setAdapter(adapter);
							llOption.setSelected(true);
							textOption.setSelected(true);
							llOption.setBackgroundColor(getResources()
									.getColor(R.color.white));
							textOption.setTextColor(getResources().getColor(
									R.color.black));
							view.setTag(1);
							if (mSelectedView != null) {
								mSelectedView.findViewById(R.id.ll_filter_optn)
										.setBackgroundColor(
												getResources().getColor(
														R.color.exp_list_title_color));
								((TextView) mSelectedView
										.findViewById(R.id.text_filter_optn))
										.setTextColor(getResources().getColor(
												R.color.black));
							}
							// mTextSelectedOption still points at the previous row, so its label
							// is redrawn with the count just committed, or plain if its key was
							// removed.
							if (ProductListFragment.filterJsonObject.has(attribute_id)) {

								try {

									if (ProductListFragment.filterJsonObject.getJSONArray(
											attribute_id).length() > 0) {
										mTextSelectedOption
												.setTypeface(((DashboardActivity) getActivity()).tf_bold);
										mTextSelectedOptionCount
												.setVisibility(View.VISIBLE);
										mTextSelectedOptionCount
												.setText(""
														+ ProductListFragment.filterJsonObject
																.getJSONArray(
																		attribute_id)
																.length());
									} else {
										mTextSelectedOption
												.setTypeface(((DashboardActivity) getActivity()).tf_normal);
										mTextSelectedOptionCount
												.setVisibility(View.GONE);
									}
									mTextSelectedOption.setText(mSelectedLabel);

								} catch (JSONException e1) {
									e1.printStackTrace();
								}

							} else {
								mTextSelectedOptionCount
										.setVisibility(View.GONE);
								mTextSelectedOption.setText(mSelectedLabel);
								mTextSelectedOption
										.setTypeface(((DashboardActivity) getActivity()).tf_normal);
							}
							// The selection fields move to the clicked row only now, because the
							// steps above need their old values.
							mSelectedLabel = option;
							mTextSelectedOption = textOption;
							mTextSelectedOptionCount = textOptionCount;
							attribute_id = attributeId;

							// The old row returns to tag 0 so it can be opened again later.
							mSelectedView.setTag(0);
							mSelectedView = view;
						}
					}
				});

				// Refresh path: the row matching the remembered attribute_id is reopened by a
				// click, which also commits valuesList for it; rows that do not match get no
				// colour set here.
				if (mSelectedView != null && attribute_id != null
						&& !attribute_id.trim().equals("") && mIsRefresh) {
					if (attribute_id.trim().equals(attributeId)) {
						isAttrMatch = true;
						// Tag 0 lets the performClick below pass the handler's check.
						view.setTag(0);
						llOption.setBackgroundColor(getResources().getColor(
								R.color.white));
						textOption.setTextColor(getResources().getColor(
								R.color.black));
						view.performClick();
					}
				} else if (i == 0) {
					try {
						if (ProductListFragment.filterJsonObject.has(attributeId)) {
							JSONArray filterArray = new JSONArray(
									ProductListFragment.filterJsonObject.getJSONArray(attributeId)
											.toString());
							if (filterArray != null) {
								for (int j = 0; j < filterArray.length(); j++) {
									valuesList
											.add(filterArray.getString(j));
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					isAttrMatch = true;
					mSelectedLabel = option;
					mTextSelectedOption = textOption;
					mSelectedView = view;
					mTextSelectedOptionCount = textOptionCount;
					attribute_id = attributeId;
					view.setTag(1);
					mSelectedView.setTag(1);
					llOption.setBackgroundColor(getResources().getColor(
							R.color.white));
					textOption.setTextColor(getResources().getColor(
							R.color.black));
					adapter = new FilterListAdapter(getActivity(),
							productOptionsDTOs, valuesList);
					lstFilterList.setAdapter(adapter);
				} else {
					view.setTag(0);
					llOption.setBackgroundColor(getResources().getColor(
							R.color.exp_list_title_color));
					textOption.setTextColor(getResources().getColor(
							R.color.black));
				}
				mLLFilterOptions.addView(view);
				i++;
			}
			// Refresh found no row with the remembered id, e.g. that attribute is no longer
			// listed, so the first row is opened by a click instead.
			if (!isAttrMatch && mLLFilterOptions.getChildCount() > 0) {
				View view = mLLFilterOptions.getChildAt(0);
				view.setTag(0);
				LinearLayout llOption = (LinearLayout) view
						.findViewById(R.id.ll_filter_optn);
				TextView textOption = (TextView) view
						.findViewById(R.id.text_filter_optn);
				llOption.setBackgroundColor(getResources().getColor(
						R.color.white));
				textOption.setTextColor(getResources().getColor(R.color.black));
				view.performClick();
			}
		} else {
			// With no filters there is nothing to reset.
			btnResetFilterState.setVisibility(View.GONE);
		}
	}
}
