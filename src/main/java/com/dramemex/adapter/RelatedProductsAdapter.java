/*
 * Binds related products to a compact list item that shows the image, name, final price and an
 * offer badge, and opens a product pager on tap. getView reuses convertView, so every bind resets
 * the badge and cancels the previous image request kept in the image view's tag. A tap deletes and
 * reinserts the product id in Recently_Viewed_Product, then passes the whole list and the tapped
 * position to RecentProductViewPagerFragment through the dashboard.
 */
package com.dramemex.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.dramemex.DashboardActivity;
import com.dramemex.MageApplication;
import com.dramemex.R;
import com.dramemex.Utils;
import com.dramemex.dbhelper.DBConstants;
import com.dramemex.dtos.ProductInfoDTO;
import com.dramemex.fragments.RecentProductViewPagerFragment;
import com.dramemex.interfaces.APPConstants;

import java.util.ArrayList;

public class RelatedProductsAdapter extends BaseAdapter implements APPConstants,DBConstants{

	private Context context;
	private ArrayList<ProductInfoDTO> relatedProductsList;

	public RelatedProductsAdapter(Context context,
			ArrayList<ProductInfoDTO> relatedProductsList) {
		super();
		this.context = context;
		this.relatedProductsList = relatedProductsList;
	}

	@Override
	public int getCount() {
		return relatedProductsList.size();
	}

	@Override
	public Object getItem(int position) {
		return relatedProductsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Like the list adapter, this returns "0%" when parsing fails, so splitting it on "%" and
	 * parsing it in getView gives 0 and no offer image.
	 */
	private String calculateOffPercentaqge(String price,String finalPrice)
	{
		String offer_percentage = "0%";
		try {
			float finPrice = Float.parseFloat(finalPrice);
			float orgPrice = Float.parseFloat(price);
			float diff = orgPrice - finPrice;
			// Unlike the list adapter, the sign is not checked here: price 80 and final 60 give
			// 25, while a price rise gives a negative value that hides the badge. A zero price
			// gives NaN, which rounds to 0, or negative infinity; both hide it.
			float percentage =  100 * diff / orgPrice;
			
			offer_percentage = String.valueOf(Math.round(percentage))+context.getResources().getString(R.string.lbl_off_percentage);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return offer_percentage;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if(convertView == null)
		{
			convertView =  LayoutInflater.from(context).inflate(R.layout.related_product_list_item, null);
		}

		ImageView relatedProductImage = (ImageView) convertView.findViewById(R.id.related_product_image);
		TextView relatedProductName = (TextView) convertView.findViewById(R.id.related_product_name); 
		TextView relatedProductPrice = (TextView) convertView.findViewById(R.id.related_product_price);
		ImageView offerImage = (ImageView) convertView.findViewById(R.id.product_offer);

		final ProductInfoDTO productDTO = relatedProductsList.get(position);
		
		relatedProductName.setText(productDTO.name);
		relatedProductPrice.setText(MageApplication.CONFIG_DATA.currency_symbol+Utils.formatProductPrice(productDTO.final_price));
		
		// A missing or non-numeric price stays NaN, which equals nothing, so the badge is left to
		// the helper, which gives "0%" for it.
		float finalPrice = Float.NaN, disPrice = Float.NaN;
		try {
			finalPrice = Float.parseFloat(productDTO.final_price);
			disPrice = Float.parseFloat(productDTO.discount_price);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(finalPrice==disPrice)
		{
			// Only the text before the first "%" is parsed, so "25" plus the label yields 25 and
			// shows the badge.
			if(Float.parseFloat(calculateOffPercentaqge(productDTO.price,productDTO.discount_price).split("%")[0])>0 )
				offerImage.setVisibility(View.VISIBLE);
			else offerImage.setVisibility(View.GONE);
		}else {
			if(Float.parseFloat(calculateOffPercentaqge(productDTO.price, productDTO.final_price).split("%")[0])>0 )
				offerImage.setVisibility(View.VISIBLE);
			else offerImage.setVisibility(View.GONE);
		}
		
		// A recycled row drops the image request of the product it showed before, so a late
		// reply cannot show that image on this product.
		if (relatedProductImage.getTag() instanceof ImageLoader.ImageContainer)
			((ImageLoader.ImageContainer) relatedProductImage.getTag()).cancelRequest();
		// The returned container is kept in the tag so the next rebind of this row can cancel it.
		relatedProductImage.setTag(MageApplication.imageLoader.get(productDTO.image_url, ImageLoader.getImageListener(relatedProductImage, R.drawable.default_img, R.drawable.default_img)));
		
		// A new listener replaces the earlier one on a recycled row, so it always refers to this
		// position's product.
		convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				// Deleting first keeps this path from adding a second row for the same id.
				String whereClause = "Product_Id" +" = "+DatabaseUtils.sqlEscapeString(productDTO.product_id);
				MageApplication.dbAdapter.deleteData("Recently_Viewed_Product", whereClause);
				
				ContentValues values = new ContentValues();
				values.put("Product_Id", productDTO.product_id);
				MageApplication.dbAdapter.insertData("Recently_Viewed_Product", values);
				
				RecentProductViewPagerFragment productViewPagerFragment = new RecentProductViewPagerFragment();
				Bundle bundle = new Bundle();
				// The fragment receives every related product together with the index of the one
				// tapped.
				bundle.putSerializable("productListInfo", relatedProductsList);
				bundle.putString("fromWhere", "related");
				bundle.putInt("currentPosition", position);
				bundle.putString("title", context.getResources().getString(R.string.lbl_related_products));
				productViewPagerFragment.setArguments(bundle);
				((DashboardActivity)context ).replaceFragment(productViewPagerFragment,null);
			}
		});
		
		return convertView;
	}

}
