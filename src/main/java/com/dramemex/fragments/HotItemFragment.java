/*
 * Shows the hot items passed in the "hot_itemList" argument as rows of thumbnail and title, and
 * opens a product list for an item's category when its row is tapped.
 */
package com.dramemex.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.dramemex.DashboardActivity;
import com.dramemex.MageApplication;
import com.dramemex.R;
import com.dramemex.dtos.HotItemsDTO;
import com.dramemex.interfaces.APPConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class HotItemFragment extends Fragment implements APPConstants,
		Serializable {

	private static final long serialVersionUID = 1L;
	private ArrayList<HotItemsDTO> hotItemDataList;
	private LinearLayout layHotItemView;
	private View hotFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		hotFragment = inflater.inflate(R.layout.lay_hot_on, null);
		layHotItemView = (LinearLayout) hotFragment
				.findViewById(R.id.hotItemView);
		hotItemDataList = (ArrayList<HotItemsDTO>) getArguments()
				.getSerializable("hot_itemList");
		// One row per item, added in list order; an empty list leaves the container empty.
		for (int i = 0; i < hotItemDataList.size(); i++) {
			final View hotView = inflater.inflate(R.layout.hot_on_item, null);
			ImageView imgHotItem = (ImageView) hotView
					.findViewById(R.id.img_hot_item);
			TextView txtHotItemTitle = (TextView) hotView
					.findViewById(R.id.hot_image_title);
			final HotItemsDTO hotItem = hotItemDataList.get(i);
			txtHotItemTitle.setText(hotItem.title);
			// Items without a thumbnail URL skip the Volley request; otherwise the placeholder
			// shows while loading and again on error.
			if (hotItem.thumbnail_url != null
					&& !hotItem.thumbnail_url.equals("")) {
				MageApplication.imageLoader.get(
						hotItem.thumbnail_url,
						ImageLoader.getImageListener(imgHotItem,
								R.drawable.placeholder_cat,
								R.drawable.placeholder_cat));
			}
			hotView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The product list receives the item's category id and title in a map under
					// "data", plus the getProductsUsingFeatureType request code.
					HashMap<String, String> dataMap = new HashMap<String, String>();
					dataMap.put("category_id", hotItem.category_id);
					dataMap.put("title", hotItem.title);
					Bundle bundle = new Bundle();
					bundle.putSerializable("data", dataMap);
					bundle.putInt("requestCode", getProductsUsingFeatureType);
					ProductListFragment productListFragment = new ProductListFragment();
					productListFragment.setArguments(bundle);
					((DashboardActivity) getActivity()).replaceFragment(productListFragment,
							"ProductList");

				}
			});
			layHotItemView.addView(hotView);
		}
		return hotFragment;
	}

}
