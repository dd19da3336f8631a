/*
 * Fills a LinearLayout with one recently_viewed_item view per product passed in the arguments,
 * showing its name, image, offer badge and price. Tapping an item opens
 * RecentProductViewPagerFragment on the full list at that item's position.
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
import com.dramemex.Utils;
import com.dramemex.dtos.ProductInfoDTO;
import com.dramemex.interfaces.APPConstants;

import java.io.Serializable;
import java.util.ArrayList;

public class DontMissFragment extends Fragment implements APPConstants,
		Serializable {
	
	private ArrayList<ProductInfoDTO> recentItemDataList;
	private View dontMissView;
	private LinearLayout dontMissLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments must hold the product list under "recently_viewed". An empty list just leaves
		// the layout empty.
		recentItemDataList = (ArrayList<ProductInfoDTO>) getArguments()
				.getSerializable("recently_viewed");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		dontMissView = inflater.inflate(R.layout.lay_dont_miss, null);
		dontMissLayout = (LinearLayout) dontMissView
				.findViewById(R.id.dontMissView);

		for (int i = 0; i < recentItemDataList.size(); i++) {
			final View view = inflater.inflate(R.layout.recently_viewed_item, null);
			ImageView imageView = (ImageView) view
					.findViewById(R.id.img_recent_item);
			TextView txtHotItemTitle = (TextView) view
					.findViewById(R.id.recent_image_title);
			TextView txtHotItemPrice = (TextView) view
					.findViewById(R.id.recent_image_price);
			ImageView offerImage=(ImageView) view.findViewById(R.id.product_offer);
			
			// The view id doubles as the list index, which the click handler reads back: the third
			// item gets id 2 and opens the pager at position 2.
			view.setId(i);
			ProductInfoDTO productListDataDTO = recentItemDataList.get(i);
			
			txtHotItemTitle.setText(productListDataDTO.name);
			// With no image URL nothing is requested. Otherwise default_img shows while the image
			// loads and also on error.
			if (productListDataDTO.image_url != null
					&& !productListDataDTO.image_url.equals("")) {		
				MageApplication.imageLoader.get(
						productListDataDTO.image_url,
						ImageLoader.getImageListener(imageView,
								R.drawable.default_img, R.drawable.default_img));
			} 
			// offer_count must be a numeric string. parseInt throws on null or other text, and
			// nothing here catches it.
			if(Integer.parseInt(productListDataDTO.offer_count)>0){
				offerImage.setVisibility(View.VISIBLE);
			}else{
				offerImage.setVisibility(View.GONE);
			}
			txtHotItemPrice
					.setText(MageApplication.CONFIG_DATA.currency_symbol
							+ Utils.formatProductPrice(productListDataDTO.final_price));
			// Only the last item keeps right padding, so neighbours are spaced by the next item's
			// left padding alone. With three items, only item 2 has 6 px on every side.
			if (i == recentItemDataList.size() - 1) {
				view.setPadding(6, 6, 6, 6);
			} else {
				view.setPadding(6, 6, 0, 6);
			}

			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					RecentProductViewPagerFragment productViewPagerFragment = new RecentProductViewPagerFragment();
					Bundle bundle = new Bundle();
					bundle.putString("fromWhere", "recent");
					bundle.putSerializable("productListInfo", recentItemDataList);
					bundle.putInt("currentPosition", view.getId());
					bundle.putString("title", getActivity().getResources().getString(R.string.lbl_recent_viewed));
					productViewPagerFragment.setArguments(bundle);
					((DashboardActivity) getActivity()).replaceFragment(
							productViewPagerFragment, null);

				}
			});
			dontMissLayout.addView(view);
		}

		return dontMissView;
	}

}
