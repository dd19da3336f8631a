/*
 * Builds a strip of up to six product tiles from the list passed in the arguments under
 * "recently_viewed". When the "from" argument is "up_sells" or "cross_sells", the strip is titled
 * as suggestions instead of recent items. Each tile shows a name, an image and a price text chosen
 * by bundle or plain pricing. Its offer badge is settled by three checks in turn: a price
 * comparison, a computed discount percentage, then the offers list. Tapping a tile re-records the
 * product in Recently_Viewed_Product and opens a pager over the whole list at that tile's index;
 * tapping the title row opens the full list instead.
 */
package com.dramemex.fragments;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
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
import com.dramemex.dbhelper.DBConstants;
import com.dramemex.dtos.ProductInfoDTO;
import com.dramemex.interfaces.APPConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class RecentViewedFragment extends Fragment implements APPConstants, Serializable,DBConstants{

	private View recentView;
	private TextView title, tvMore;;
	private ArrayList<ProductInfoDTO> recentItemDataList;

	private LinearLayout layRecentItemView;
	private LinearLayout llRecentTitle;
	/**
	 * Set when the "from" argument is "up_sells" or "cross_sells"; it picks the list name the
	 * title row sends on.
	 */
	private boolean mIsfromUpsell=false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		recentView = inflater.inflate(R.layout.lay_recently_viewed, null);
		title = (TextView) recentView.findViewById(R.id.title);
		tvMore = (TextView) recentView.findViewById(R.id.text_recent_more);
		llRecentTitle = (LinearLayout) recentView.findViewById(R.id.ll_recent_title);
		if(getArguments()!=null) {
			if(getArguments().getString("from")!=null) {
				if(getArguments().getString("from").trim().equalsIgnoreCase("up_sells")){
					mIsfromUpsell=true;
					title.setText(getActivity().getResources().getString(R.string.lbl_you_may_like));
				}else if(getArguments().getString("from").trim().equalsIgnoreCase("cross_sells")){
					mIsfromUpsell=true;
					title.setText(getActivity().getResources().getString(R.string.lbl_you_may_like));
				}
			}
		}
		layRecentItemView = (LinearLayout) recentView.findViewById(R.id.recentItemView);
		recentItemDataList = (ArrayList<ProductInfoDTO>) getArguments().getSerializable("recently_viewed");
		// Caps the strip at six tiles, and the "more" label shows only above that: 8 items give 6
		// tiles plus the label, while 4 items give 4 tiles and no label.
		int size = 6;
		if(recentItemDataList.size() > size){
			tvMore.setVisibility(View.VISIBLE);
		}else{
			size = recentItemDataList.size();
			tvMore.setVisibility(View.GONE);
		}
		for (int i = 0; i < size; i++) {
			try {
				View view = inflater.inflate(R.layout.recently_viewed_item, null);
				ImageView imageView = (ImageView) view.findViewById(R.id.img_recent_item);
				TextView txtHotItemTitle = (TextView) view.findViewById(R.id.recent_image_title);
				TextView txtHotItemPrice = (TextView) view.findViewById(R.id.recent_image_price);
				ImageView offerImage = (ImageView)view.findViewById(R.id.product_offer);
				// The loop index doubles as the view id, so the click handler can pass it as the
				// pager's starting position.
				view.setId(i);

				final ProductInfoDTO productListDataDTO = recentItemDataList.get(i);
				txtHotItemTitle.setText(productListDataDTO.name);
				// Without a non-empty URL the image view keeps whatever the layout gives it.
				if (productListDataDTO.image_url != null && !productListDataDTO.image_url.equals("")) {
					MageApplication.imageLoader.get(productListDataDTO.image_url, ImageLoader.getImageListener(imageView, R.drawable.placeholder_cat, R.drawable.placeholder_cat));
				}
				// For bundles, a zero configurable price means the price comes from the from/to
				// range. A price_view of "1" shows only the lower bound, equal bounds show no
				// price, and anything else shows "from - to" with the currency symbol on each. A
				// null or blank configurable price leaves the text unchanged.
				if (productListDataDTO.bundle_products != null) {
					if (productListDataDTO.bundle_products.configurable_price != null  && !productListDataDTO.bundle_products.configurable_price.trim().equals("")) {
						if (Double.parseDouble(productListDataDTO.bundle_products.configurable_price) == 0) {
							if (productListDataDTO.bundle_products.price_view != null && productListDataDTO.bundle_products.price_view.trim().equals("1")) {
								txtHotItemPrice.setText(MageApplication.CONFIG_DATA.currency_symbol + productListDataDTO.bundle_products.from);
							} else if(productListDataDTO.bundle_products.from != null && productListDataDTO.bundle_products.to != null && productListDataDTO.bundle_products.from.trim().equals(productListDataDTO.bundle_products.to)){
								txtHotItemPrice.setText("");
							}else {
								txtHotItemPrice.setText(MageApplication.CONFIG_DATA.currency_symbol + productListDataDTO.bundle_products.from + " - " + MageApplication.CONFIG_DATA.currency_symbol+productListDataDTO.bundle_products.to);
							}
						} else {
							txtHotItemPrice.setText(MageApplication.CONFIG_DATA.currency_symbol +Utils.formatProductPrice(productListDataDTO.bundle_products.configurable_price));
						}
					}
				} else {
					// Plain products show final_price when it parses to a nonzero value, otherwise
					// price. A parse failure throws into the catch below, and that skips adding
					// the whole tile.
					if(productListDataDTO.final_price != null && !productListDataDTO.final_price.equals("") && Float.parseFloat(productListDataDTO.final_price) != 0){
						txtHotItemPrice.setText(MageApplication.CONFIG_DATA.currency_symbol + Utils.formatProductPrice(productListDataDTO.final_price));
					} else {
						txtHotItemPrice.setText(MageApplication.CONFIG_DATA.currency_symbol + Utils.formatProductPrice(productListDataDTO.price));
					}
				}

				// A missing (null or empty) price reads as NaN, which equals nothing: it only leaves
				// the offer badge to the other prices, and the item is still added to the strip.
				float finalPrice			= TextUtils.isEmpty(productListDataDTO.final_price) ? Float.NaN : Float.parseFloat(productListDataDTO.final_price);
				float origPrice				= TextUtils.isEmpty(productListDataDTO.price) ? Float.NaN : Float.parseFloat(productListDataDTO.price);
				float disPrice				= TextUtils.isEmpty(productListDataDTO.discount_price) ? Float.NaN : Float.parseFloat(productListDataDTO.discount_price);
				String per					="";


				// This first badge decision follows whether the final price differs from the list
				// price; the next two checks may override it.
				if(finalPrice==origPrice){
					offerImage.setVisibility(View.GONE);
				}else{
					offerImage.setVisibility(View.VISIBLE);
				}
				// If the final price equals the discount price, the percentage uses
				// discount_price, otherwise final_price; price is always the base.
				if(finalPrice==disPrice){
					per = calculateOffPercentaqge(productListDataDTO.price, productListDataDTO.discount_price);
				}
				else{
					per = calculateOffPercentaqge(productListDataDTO.price, productListDataDTO.final_price);
				}

				// A result other than "0" is parsed up to its first "%"; a value above zero shows
				// the badge.
				if(!per.trim().equals("0")){
					if(Float.parseFloat(per.split("%")[0]) > 0){
						offerImage.setVisibility(View.VISIBLE);
					}else{
						offerImage.setVisibility(View.GONE);
					}
				}else{
					offerImage.setVisibility(View.GONE);
				}

				// Any entry in offers forces the badge on. Without offers, a "0" percentage hides
				// it, and otherwise the earlier decision stands.
				if(productListDataDTO.offers.size() > 0){
					offerImage.setVisibility(View.VISIBLE);
				}else if(per.trim().equals("0")){
					offerImage.setVisibility(View.GONE);
				}

				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Removes any rows for this product id before inserting one, so repeated
						// taps leave a single row for it.
						String whereClause = "Product_Id = " + productListDataDTO.product_id;
						MageApplication.dbAdapter.deleteData("Recently_Viewed_Product", whereClause);
						ContentValues contentValues;
						contentValues = new ContentValues();
						contentValues.put("Product_Id", productListDataDTO.product_id);
						MageApplication.dbAdapter.insertData("Recently_Viewed_Product", contentValues);

						Fragment productViewPagerFragment = new ProductViewPagerFragment();
						// Puts this strip's items and their count into ProductListFragment's
						// static fields before opening the pager at the tapped index.
						ProductListFragment.dataList = recentItemDataList;
						ProductListFragment.mProductCount=ProductListFragment.dataList.size();
						Bundle bundle = new Bundle();
						bundle.putInt("currentPosition", view.getId());
						bundle.putString("title",getActivity().getResources().getString(R.string.lbl_recent_viewed));
						bundle.putString("fromWhere","recent");
						productViewPagerFragment.setArguments(bundle);
						((DashboardActivity) getActivity()).replaceFragment(productViewPagerFragment, null);
					}
				});

				layRecentItemView.addView(view);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		llRecentTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// With a single product, the title row reuses the first tile's click handler and
				// opens that product's pager directly.
				if(recentItemDataList.size() == 1){
					layRecentItemView.getChildAt(0).performClick();
				}else{
					// Otherwise it opens a product list over the same items with request code
					// getRecent. The list is named "Recommended Products" for up-sell or
					// cross-sell strips and "Recent" otherwise.
					HashMap<String, String> dataMap = new HashMap<String, String>();
					if(mIsfromUpsell){
						dataMap.put("name", "Recommended Products");
					}else{
						dataMap.put("name", "Recent");
					}
					Bundle bundle = new Bundle();
					bundle.putSerializable("recentData", recentItemDataList);
					bundle.putSerializable("data", dataMap);
					bundle.putInt("requestCode", getRecent);
					Fragment productListFragment = new ProductListFragment();
					productListFragment.setArguments(bundle);
					((DashboardActivity) getActivity()).replaceFragment(productListFragment, null);

				}
			}
		});
		return recentView;
	}

	/**
	 * Returns the rounded discount of the second price against the first, followed by the off
	 * label. For example, 80 against 100 gives a diff of 20 and 20 percent, so the result is "20"
	 * plus the label. No discount, a price rise or any parse failure gives "0".
	 */
	private String calculateOffPercentaqge(String price, String finalPrice) {
		String offer_percentage="0";
		try {
			float finPrice	= Float.parseFloat(finalPrice);
			float orgPrice	= Float.parseFloat(price);
			float diff		=orgPrice-finPrice;
			float percentage= ((diff / orgPrice) * 100);
			if(percentage>0){
				offer_percentage=String.valueOf(Math.round(percentage))+getActivity().getResources().getString(R.string.lbl_off_percentage);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return offer_percentage;
	}
}
