/*
 * Lists the offers passed in through the fragment arguments as tappable rows separated by thin
 * dividers. Tapping a row, or the "view all" area when there is at least one offer, replaces the
 * screen with a ProductListFragment. That fragment gets a data map with rule_id and title and the
 * getProductFromOffer request code.
 */
package com.dramemex.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dramemex.DashboardActivity;
import com.dramemex.R;
import com.dramemex.dtos.OffersDTO;
import com.dramemex.interfaces.APPConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class OfferFragment extends Fragment implements APPConstants,
	Serializable {
 private View offerView;
 private LinearLayout offerListView;
 private RelativeLayout rlViewAll;
 private ArrayList<OffersDTO> offerList;

 @Override
 public View onCreateView(LayoutInflater inflater, ViewGroup container,
	 Bundle savedInstanceState) {

	offerView = inflater.inflate(R.layout.lay_offer, null);
	offerListView = (LinearLayout) offerView.findViewById(R.id.offerList);
	rlViewAll = (RelativeLayout) offerView.findViewById(R.id.big_offer);
	// Requires the arguments to carry an ArrayList of OffersDTO under "offerList"; the click
	// handler and setOfferList both read it.
	offerList = (ArrayList<OffersDTO>) getArguments().getSerializable(
		"offerList");
	rlViewAll.setOnClickListener(new View.OnClickListener() {
	 @Override
	 public void onClick(View v) {
		// With no offers, tapping view all does nothing.
		if (offerList.size() > 0) {

		 HashMap<String, String> dataMap = new HashMap<>();

		 // An empty rule_id with the title "Offers" asks for the general offer listing rather than
		 // a single rule.
		 dataMap.put("rule_id", "");
		 dataMap.put("title", "Offers");
		 Bundle bundle = new Bundle();
		 bundle.putSerializable("data", dataMap);
		 bundle.putInt("requestCode", getProductFromOffer);
		 ProductListFragment fragment = new ProductListFragment();
		 fragment.setArguments(bundle);
		 ((DashboardActivity) getActivity()).replaceFragment(fragment,
			 "ProductList");
		}
	 }
	});

	setOfferList(inflater);
	return offerView;
 }

 public void setOfferList(LayoutInflater inflater) {
	try {
	 // One shared params object gives every divider full width and a height of 1 pixel.
	 LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
		 LinearLayout.LayoutParams.MATCH_PARENT, 1);
	 for (int i = 0; i < offerList.size(); i++) {
		// This local offerView is the row view and hides the fragment's field of the same name
		// inside the loop.
		View offerView = inflater.inflate(R.layout.offer_item_raw, null);
		TextView txtOffer = (TextView) offerView
			.findViewById(R.id.offer_text);
		// The final local lets each click listener keep its own offer.
		final OffersDTO offer = offerList.get(i);
		txtOffer.setText(offer.title);
		offerView.setOnClickListener(new View.OnClickListener() {
		 @Override
		 public void onClick(View v) {
			HashMap<String, String> dataMap = new HashMap<>();

			dataMap.put("rule_id", offer.rule_id);
			dataMap.put("title", offer.title);
			Bundle bundle = new Bundle();
			bundle.putSerializable("data", dataMap);
			bundle.putInt("requestCode", getProductFromOffer);
			ProductListFragment fragment = new ProductListFragment();
			fragment.setArguments(bundle);
			((DashboardActivity) getActivity()).replaceFragment(
				fragment, "ProductList");
		 }
		});
		offerListView.addView(offerView);
		// Dividers go only between rows: 3 offers give 3 rows and 2 dividers.
		if (i != offerList.size() - 1) {
		 View dividerView = new View(getActivity());
		 dividerView.setBackgroundColor(getResources().getColor(
			 R.color.grey_divider_light));
		 dividerView.setLayoutParams(layoutParams);
		 offerListView.addView(dividerView);
		}
	 }
	} catch (Exception e) {
	 e.printStackTrace();
	}
 }
}
