/*
 * Binds product rows for a side list: name, a shown price picked from bundle or final price data,
 * a struck-through original price, a discount percentage, an offer badge, the selected-row
 * highlight, and an image fetched through Volley's ImageLoader. Each getView call first stores its
 * row's offer layout in the layoutOffer field, and only then calls calculateOffPercentaqge, which
 * may hide that layout. That order ties the helper to the row being bound. The highlighted row is
 * fixed by selectedPosition, passed in at construction.
 */
package com.dramemex.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.dramemex.MageApplication;
import com.dramemex.R;
import com.dramemex.Utils;
import com.dramemex.dbhelper.DBConstants;
import com.dramemex.dtos.ProductInfoDTO;
import com.dramemex.interfaces.APPConstants;

import java.util.ArrayList;

public class LeftPanelListAdapter extends BaseAdapter implements APPConstants, DBConstants{

	private Context context;	
	private ArrayList<ProductInfoDTO> productInfoList;
	/**
	 * Reassigned on every getView call to the current row's offer layout, so
	 * calculateOffPercentaqge always acts on the row being bound at that moment.
	 */
	private LinearLayout layoutOffer;
	/**
	 * Only the constructor sets this; no method here changes it later.
	 */
	private int selectedPosition=0;

	public LeftPanelListAdapter(Context context, ArrayList<ProductInfoDTO> productInfoList, int selectedPosition) {
		this.context = context;		
		this.productInfoList = productInfoList;
		this.selectedPosition = selectedPosition;		
	}	

	@Override
	public int getCount() {
		return productInfoList.size();
	}

	@Override
	public ProductInfoDTO getItem(int position) {
		return productInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		
		// A recycled row is reused as is, so every child view is looked up again and each
		// visibility below is reassigned for the new item.
		if(convertView != null)
			view = convertView;
		else 
			view = LayoutInflater.from(context).inflate(R.layout.left_panel_list_item, null);
		
		
		ImageView productImage = (ImageView) view.findViewById(R.id.img_left_panel);
		ImageView productOffer = (ImageView) view.findViewById(R.id.product_offer);
		TextView txtProductName = (TextView) view.findViewById(R.id.product_image_title);
		TextView txtProductPrice = (TextView) view.findViewById(R.id.product_image_price);
		TextView originalPrice = (TextView) view.findViewById(R.id.txt_original_price);
		TextView offer_percentage=(TextView) view.findViewById(R.id.txt_off_percentage);
		layoutOffer=(LinearLayout)view.findViewById(R.id.layout_offer_percentage);

		ProductInfoDTO productInfo = getItem(position);
		
		txtProductName.setText(productInfo.name);

		// A non-blank configurable_price selects the bundle branch. When it parses to zero, the
		// price comes from from/to: price_view "1" shows only from, equal from and to show one
		// formatted price, and otherwise an unformatted range appears. For example, from "10" and
		// to "25" show symbol10 - symbol25. A non-zero configurable price is shown formatted, and
		// without bundle data final_price is used.
		if(productInfo.bundle_products != null && productInfo.bundle_products.configurable_price != null && !productInfo.bundle_products.configurable_price.trim().equals("")){				
			if(Double.parseDouble(productInfo.bundle_products.configurable_price) == 0.0){					
				if(productInfo.bundle_products.price_view != null && productInfo.bundle_products.price_view.trim().equals("1")){
					txtProductPrice.setText(MageApplication.CONFIG_DATA.currency_symbol+productInfo.bundle_products.from);					
				}else if(productInfo.bundle_products.from != null && productInfo.bundle_products.to != null 
						&& productInfo.bundle_products.from.trim().equals(productInfo.bundle_products.to)){
					txtProductPrice.setText(MageApplication.CONFIG_DATA.currency_symbol + Utils.formatProductPrice(productInfo.bundle_products.from));
				} else {
					txtProductPrice.setText(MageApplication.CONFIG_DATA.currency_symbol+productInfo.bundle_products.from +" - "+MageApplication.CONFIG_DATA.currency_symbol+productInfo.bundle_products.to);
				}								
			}else{
				txtProductPrice.setText(MageApplication.CONFIG_DATA.currency_symbol + Utils.formatProductPrice(productInfo.bundle_products.configurable_price));
			}
		}else{
			txtProductPrice.setText(MageApplication.CONFIG_DATA.currency_symbol + Utils.formatProductPrice(productInfo.final_price));
		}	
		//Calculate Offer%
		originalPrice.setText(MageApplication.CONFIG_DATA.currency_symbol + Utils.formatProductPrice(productInfo.price));				
		// ORs in the strike-through flag so the view's other paint flags are kept.
		originalPrice.setPaintFlags(originalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);	
		
		float finalPrice=Float.parseFloat(productInfo.final_price);
	    float origPrice=Float.parseFloat(productInfo.price);
		float disPrice=Float.parseFloat(productInfo.discount_price);
		
		// Plain float equality on the parsed strings: price "9.99" and final "9.99" hide the offer
		// layout, and any difference shows it.
		if(finalPrice==origPrice){
			layoutOffer.setVisibility(View.GONE);
		}else{
			layoutOffer.setVisibility(View.VISIBLE);													
		}
		
		String per;
		// Picks which string serves as the reduced price. Since the floats are equal in the first
		// branch, both branches compare price against the same number.
		if(finalPrice==disPrice){			
			per=calculateOffPercentaqge(productInfo.price,productInfo.discount_price); //Calculate Discount Percentaqge			
		}else{
			per=calculateOffPercentaqge(productInfo.price,productInfo.final_price);	//Calculate Final Percentaqge			
		}
		// "0" marks no saving. Any other result is shown, and the badge then depends on whether
		// the text before its first "%" parses above zero.
		if(!per.trim().equals("0")){			
			offer_percentage.setText(per);			
			if(Float.parseFloat(per.split("%")[0])>0){				
				productOffer.setVisibility(View.VISIBLE);
			}else{				
				productOffer.setVisibility(View.GONE);
			}										
		}else{			
			productOffer.setVisibility(View.GONE);
		}				
		// A non-empty offers list forces the badge visible whatever the percentage. With no offers
		// and a "0" result it is hidden; otherwise the choice above stands.
		if (productInfo.offers.size()>0) {
			productOffer.setVisibility(View.VISIBLE);			
		}else{
			if(per.trim().equals("0")){
				productOffer.setVisibility(View.GONE);
			}
		}
		
		// Both flags are set on every bind, so a recycled row drops the highlight of its earlier
		// position.
		if(position == selectedPosition){			
			view.setActivated(true);
			view.setSelected(true);
		}else{
			view.setActivated(false);
			view.setSelected(false);
		}
		// The listener shows default_img while loading and on error, then sets the fetched bitmap
		// on productImage.
		MageApplication.imageLoader.get(productInfo.image_url		, ImageLoader.getImageListener(productImage, R.drawable.default_img, R.drawable.default_img));

		return view;
	}	
	/**
	 * Returns the rounded saving as a percent of price, followed by lbl_off_percentage. Example:
	 * price "80" and final "60" give diff 20, and 100*20/80 gives 25. A non-positive result
	 * returns "0" and hides layoutOffer, the current row's layout. Any parse exception is caught
	 * and also yields "0".
	 */
	private String calculateOffPercentaqge(String price,String finalPrice){
		String offer_percentage="0";
		try{
			float finPrice=Float.parseFloat(finalPrice);
			float orgPrice=Float.parseFloat(price);
			float diff=orgPrice-finPrice;
			float percentage= 100 * diff / orgPrice;
			if(percentage>0){
				offer_percentage=""+Math.round(percentage)+context.getResources().getString(R.string.lbl_off_percentage);	
				
			}else{
				layoutOffer.setVisibility(View.GONE);
			}
		}catch(Exception e){e.printStackTrace();
		}
		return offer_percentage;
	}
}
