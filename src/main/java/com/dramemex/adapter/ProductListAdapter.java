/*
 * Binds product records to list rows and wires each row's actions: a pop-up panel opened by the
 * three-dot icon, add-to-cart, share and wishlist toggling. getView fills the price, discount
 * percentage, offer badge, rating and image for one row. It calls calculateOffPercentaqge, which
 * also toggles the offer layout through the layoutOffer field that getView has just set for the
 * same row. Adding to the cart runs in the AddProductToCart task, which posts the request off the
 * UI thread and then updates the dashboard's cart count; products needing option choices show a
 * dialog instead. Wishlist changes go to the server when logged in, and to a local database table
 * otherwise.
 */
package com.dramemex.adapter;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.dramemex.APICall;
import com.dramemex.APIRequests;
import com.dramemex.DashboardActivity;
import com.dramemex.MageApplication;
import com.dramemex.R;
import com.dramemex.Utils;
import com.dramemex.customviews.CustomProgressDialog;
import com.dramemex.dbhelper.DBConstants;
import com.dramemex.dtos.LinksDTO;
import com.dramemex.dtos.ProductInfoDTO;
import com.dramemex.fragments.ProductListFragment;
import com.dramemex.interfaces.APPConstants;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductListAdapter extends BaseAdapter implements APPConstants,DBConstants{

	private Context context;

	private LayoutInflater   inflater;

	private ArrayList<ProductInfoDTO> dataList;

	/**
	 * Offer-percentage layout of the row that getView is binding right now; it is overwritten on
	 * every getView call, and calculateOffPercentaqge reads it, so getView must assign it before
	 * calling that helper.
	 */
	private LinearLayout layoutOffer;
	
	/**
	 * Gray-out panel of the row whose three-dot menu was opened last, kept so that opening another
	 * row's panel can hide this one first.
	 */
	private View grayOutView;
	/**
	 * Layout resource id inflated for every row, chosen by the caller.
	 */
	private int mCurrentLayout;
	/**
	 * When true, rows load main_image_url instead of image_url.
	 */
	private boolean isFullView = false;
	public ProductListAdapter(Context context, ArrayList<ProductInfoDTO> dataList,int mCurrentLayout,boolean isFullView) {
		this.context = context;
		this.dataList = dataList;
		this.mCurrentLayout = mCurrentLayout;
		this.isFullView = isFullView;
		inflater = LayoutInflater.from(context);
	}
	@Override
	public int getCount() {
		// Reports zero rows instead of failing when dataList is null, because the catch swallows
		// the exception.
		int size = 0;
		try
		{
			size = dataList.size();
		}
		catch (Exception e) {}
		return size;
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids change when items are inserted or removed.
		return position;
	}
	
	/**
	 * Returns the rounded discount of finalPrice against price plus the off label, e.g. price 200
	 * and finalPrice 150 give 100*50/200 = 25, so "25" plus the label; it also shows layoutOffer
	 * for a positive result and hides it otherwise. A price rise gives a negative result, and a
	 * zero price gives NaN or negative infinity, none above zero, so "0%" comes back; unparseable
	 * input returns "0%" and leaves layoutOffer as it was.
	 */
	private String calculateOffPercentaqge(String price,String finalPrice)
	{
		String offer_percentage ="0%";
		try {
			float finPrice = Float.parseFloat(finalPrice);
			float orgPrice = Float.parseFloat(price);
			float diff = orgPrice - finPrice;
			float percentage =  100 * diff / orgPrice;
			if(percentage > 0){
				
				offer_percentage = String.valueOf(Math.round(percentage))+context.getResources().getString(R.string.lbl_off_percentage);
				layoutOffer.setVisibility(View.VISIBLE);
			}else{
				layoutOffer.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return offer_percentage;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a fresh row on every call instead of reusing convertView, so listeners and
		// visibility set below never carry over from another product.
		View row = inflater.inflate(mCurrentLayout,null);
		try
		{
			TextView productName = (TextView)row.findViewById(R.id.product_name);
			
			TextView price =(TextView)row.findViewById(R.id.price);
			TextView priceFromTo = (TextView) row.findViewById(R.id.price_from_to);
			// Must be assigned before calculateOffPercentaqge runs further down, since that helper
			// toggles this view.
			layoutOffer = (LinearLayout) row.findViewById(R.id.layout_offer_percentage);
			LinearLayout lylProductReviews = (LinearLayout) row.findViewById(R.id.lylProductReviews);
			final LinearLayout lyl_gray_out_view = (LinearLayout) row.findViewById(R.id.gray_out_view);
			TextView originalPrice =(TextView)row.findViewById(R.id.txt_original_price);
			TextView offer_percentage = (TextView) row.findViewById(R.id.txt_off_percentage);
			final TextView txtCart = (TextView) row.findViewById(R.id.txtCart);
			TextView ratingValue = (TextView)row.findViewById(R.id.rating_value);
			final TextView txtAddRemoveWishList = (TextView) row.findViewById(R.id.wishlist_add_remove);

			RatingBar ratingBar = (RatingBar) row.findViewById(R.id.rating_bar);

			ImageView productImage = (ImageView)row.findViewById(R.id.product_image);

			ImageView offerImage = (ImageView) row.findViewById(R.id.product_offer); 

			ImageView dotDot = (ImageView) row.findViewById(R.id.dotdotdot);

			RelativeLayout lay_Cart = (RelativeLayout) row.findViewById(R.id.lay_add_cart);
			RelativeLayout lay_Share = (RelativeLayout) row.findViewById(R.id.lay_share);
			final ImageView wishList = (ImageView) row.findViewById(R.id.wishlist);
			final LinearLayout rlWishList = (LinearLayout) row.findViewById(R.id.rl_wishlist);

			final ProductInfoDTO productListDataDTO = dataList.get(position);
			productName.setText(productListDataDTO.name);
			
			// If any of these three prices fails to parse, control jumps to the outer catch and
			// the remaining views of the row stay unbound.
			float finalPrice = Float.parseFloat(productListDataDTO.final_price);
			float origPrice = Float.parseFloat(productListDataDTO.price);
			float disPrice = Float.parseFloat(productListDataDTO.discount_price);
			// Bundle products hide the struck-through original price and show configurable_price
			// when it is non-zero, otherwise a range; a null or blank configurable_price leaves
			// the price views untouched.
			if(productListDataDTO.bundle_products != null){
				if(productListDataDTO.bundle_products.configurable_price != null && !productListDataDTO.bundle_products.configurable_price.trim().equals("")){
					originalPrice.setVisibility(View.GONE);

					// A zero configurable price switches to the range text: price_view "1" shows
					// only the from value, equal from and to show nothing, and otherwise, e.g.
					// from 10 and to 25, show symbol10 - symbol25.
					if(Double.parseDouble(productListDataDTO.bundle_products.configurable_price)  == 0){
						price.setVisibility(View.GONE);
						priceFromTo.setVisibility(View.VISIBLE);
						if(productListDataDTO.bundle_products.price_view != null && productListDataDTO.bundle_products.price_view.trim().equals("1")){
							priceFromTo.setText(MageApplication.CONFIG_DATA.currency_symbol+productListDataDTO.bundle_products.from);
						}else {
							if(productListDataDTO.bundle_products.from != null && productListDataDTO.bundle_products.to != null && productListDataDTO.bundle_products.from.trim().equals(productListDataDTO.bundle_products.to)){
								priceFromTo.setText("");
							}else{
								priceFromTo.setText(MageApplication.CONFIG_DATA.currency_symbol+productListDataDTO.bundle_products.from+" - "+MageApplication.CONFIG_DATA.currency_symbol+productListDataDTO.bundle_products.to);
							}
						}
					}else{
						price.setVisibility(View.VISIBLE);
						priceFromTo.setVisibility(View.GONE);
						price.setText(MageApplication.CONFIG_DATA.currency_symbol+Utils.formatProductPrice(productListDataDTO.bundle_products.configurable_price));
					}
				}
			}else{
				price.setText(MageApplication.CONFIG_DATA.currency_symbol+Utils.formatProductPrice(productListDataDTO.final_price));
				originalPrice.setVisibility(View.VISIBLE);
			}
			// The text is set on every path, even when the bundle branch has hidden this view.
			originalPrice.setText(MageApplication.CONFIG_DATA.currency_symbol+Utils.formatProductPrice(productListDataDTO.price));
			originalPrice.setPaintFlags(originalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			String per; 
			if(finalPrice == disPrice)
			{
				per = calculateOffPercentaqge(productListDataDTO.price,productListDataDTO.discount_price);
			}else{
				per = calculateOffPercentaqge(productListDataDTO.price, productListDataDTO.final_price);	
			}

			// A "0%" result, from no discount or a failed parse, starts with "0" and hides the
			// label; "25" plus the label passes, and its leading 25 turns the offer image on.
			if(!per.trim().startsWith("0")){

				offer_percentage.setVisibility(View.VISIBLE);
				offer_percentage.setText(per);
				if(Float.parseFloat(per.split("%")[0])>0)
					offerImage.setVisibility(View.VISIBLE);
				else offerImage.setVisibility(View.GONE);

			}else{
				offer_percentage.setVisibility(View.GONE);
			}
			// The offer image finally depends only on whether the product has any offers entries,
			// replacing the choice made just above.
			if(productListDataDTO.offers.size() > 0){
				offerImage.setVisibility(View.VISIBLE);
			}else{
				offerImage.setVisibility(View.GONE); 
			}
			// Overrides the layoutOffer visibility chosen by calculateOffPercentaqge: the block
			// shows whenever the final and original prices differ in either direction.
			if(finalPrice == origPrice){
				layoutOffer.setVisibility(View.GONE);
			}else{
				layoutOffer.setVisibility(View.VISIBLE);
			}
			// A 0.01 step lets the bar show fractional ratings instead of snapping to the default
			// half-star steps.
			ratingBar.setStepSize((float) 0.01);
			if(productListDataDTO.rating != null && !productListDataDTO.rating.equals("")){
				ratingBar.setRating(Float.parseFloat(Utils.getProductRatings(Float.parseFloat(productListDataDTO.rating))));
			}
			else{
				ratingBar.setRating(0);
			}
			if(productListDataDTO.review_count != null && !productListDataDTO.review_count.equals("")){
				ratingValue.setText(productListDataDTO.review_count +" "+ context.getString(R.string.lbl_reviews));
			}else{
				ratingValue.setText("0"+ context.getString(R.string.lbl_reviews));
			}

			// The review block shows only when the review count and the rating are both present
			// and parse to non-zero numbers.
			if (productListDataDTO.review_count != null && !productListDataDTO.review_count.equals("") && Float.parseFloat(productListDataDTO.review_count) != 0 && productListDataDTO.rating != null && !productListDataDTO.rating.equals("") && Float.parseFloat(productListDataDTO.rating) != 0)
				lylProductReviews.setVisibility(View.VISIBLE);
			else 
				lylProductReviews.setVisibility(View.GONE);
			
			if(isFullView){
				MageApplication.imageLoader.get(productListDataDTO.main_image_url, ImageLoader.getImageListener(productImage, R.drawable.default_img, R.drawable.default_img)); 
			}else{
				MageApplication.imageLoader.get(productListDataDTO.image_url, ImageLoader.getImageListener(productImage, R.drawable.default_img, R.drawable.default_img)); 
			
			}
			// Opening the menu picks the cart label: products with custom options, super
			// attributes or bundle data always say add to cart, because they need choices first;
			// the others say go to cart when their product_id is a key of Utils.cartData.
			dotDot.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					if(productListDataDTO.custom_options.size() > 0 || productListDataDTO.super_attribute.size() > 0 || productListDataDTO.bundle_products != null)
						txtCart.setText(context.getResources().getString(R.string.lbl_add_to_cart));
					else
					{
						if(Utils.cartData != null)
						{
							if(Utils.cartData.containsKey(productListDataDTO.product_id)){
								txtCart.setText(context.getResources().getString(R.string.lbl_go_to_cart));
							}
							else txtCart.setText(context.getResources().getString(R.string.lbl_add_to_cart));
						}
						else{
							txtCart.setText(context.getResources().getString(R.string.lbl_add_to_cart));
						}
					}
					
					// Hides the panel of the previously opened row before this one is shown.
					if(grayOutView != null){
						grayOutView.setVisibility(View.GONE);
					}
					lyl_gray_out_view.setVisibility(View.VISIBLE);
					grayOutView = lyl_gray_out_view;
				}
			});

			lyl_gray_out_view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					lyl_gray_out_view.setVisibility(View.GONE);
				}
			});

			// Only is_available "1" enables the cart button; a null value throws into the outer
			// catch.
			if(dataList.get(position).is_available.equals("1")){
				lay_Cart.setEnabled(true);
				lay_Cart.setClickable(true);
			}
			else{
				lay_Cart.setEnabled(false);
				lay_Cart.setClickable(false);
			}

			// Follows the same rules as the menu label: option-bearing products get a dialog,
			// products already in the cart open the cart through the dashboard's button, and the
			// rest are added by AddProductToCart on the thread pool, so several adds can run at
			// once. The panel closes in every case.
			lay_Cart.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					if(productListDataDTO.custom_options.size() > 0 || productListDataDTO.super_attribute.size() > 0 || productListDataDTO.bundle_products != null)
					{
						simpleAlertDialog(context.getResources().getString(R.string.alert_select_option_first), position,row);
					}
					else 
					{
						if(Utils.cartData != null)
						{
							if(Utils.cartData.containsKey(productListDataDTO.product_id))
								((DashboardActivity)context).btnCart.performClick();
							else {
								new AddProductToCart().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dataList.get(position));
							}
						}
						else {
							new AddProductToCart().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dataList.get(position));
						}
					}
					lyl_gray_out_view.setVisibility(View.GONE);
				}
			});

			// The cast requires the adapter's context to be a DashboardActivity, as the cart and
			// dialog paths also do.
			lay_Share.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((DashboardActivity)context).shareProduct(dataList.get(position));

				}
			});

			rlWishList.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Logged in, the id goes into exactly one of the "add" or "remove" arrays,
					// depending on the local wishlist table, and Utils.ManageWishList sends it
					// with a progress label shown. Logged out, the id is toggled in
					// Wishlist_Product_Ids directly, and the icon flips only when the database
					// call does not return -1.
					String productId = dataList.get(position).product_id;
					if(MageApplication.appPreferences.getIsLogin(context))
					{
						JSONArray addProductsIds = new JSONArray();
						JSONArray removeProductsIds = new JSONArray();

						txtAddRemoveWishList.setVisibility(View.VISIBLE);
						if(MageApplication.mDBQuery.isProductExistinWhichlist(productId))
						{
							removeProductsIds.put(productId);
							txtAddRemoveWishList.setText("Removing...");
						}
						else
						{
							addProductsIds.put(productId);
							txtAddRemoveWishList.setText("Adding...");
						}	

						HashMap<String, JSONArray> map = new HashMap<String, JSONArray>();
						map.put("add", addProductsIds);
						map.put("remove", removeProductsIds);	
						new Utils.ManageWishList(context,wishList,txtAddRemoveWishList).execute(map);
					}
					else
					{
						if(MageApplication.mDBQuery.isProductExistinWhichlist(productId))
						{
							// sqlEscapeString quotes and escapes the id so it enters the where
							// clause as a literal.
							String queryString =  "Product_Id" +" = "+DatabaseUtils.sqlEscapeString(productId);
							int result = MageApplication.dbAdapter.deleteData("Wishlist_Product_Ids", queryString);
							if(result!=-1){
								wishList.setImageResource(R.drawable.wishlist_m);
							}
						}
						else 
						{
							ContentValues values = new ContentValues();
							values.put("Product_Id", dataList.get(position).product_id);
							int result = MageApplication.dbAdapter.insertData("Wishlist_Product_Ids", values);
							if(result!=-1){
								wishList.setImageResource(R.drawable.wishlist_m_selected);
							}
						}
					}
				}
			});

			// The starting icon reflects the local wishlist table, which both login states
			// consult.
			if(MageApplication.mDBQuery.isProductExistinWhichlist(dataList.get(position).product_id))
				wishList.setImageResource(R.drawable.wishlist_m_selected);
			else wishList.setImageResource(R.drawable.wishlist_m);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return row;
	}

	/**
	 * Shows a title-less dialog with the app name and message that ignores outside touches; OK
	 * dismisses it and performs an item click on ProductListFragment.productList at the adapter
	 * position plus one.
	 */
	public void simpleAlertDialog(String message,final int position, final View view)
	{
		final Dialog alertDialog= new Dialog(context);
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		alertDialog.setContentView(R.layout.alert_dialog_ok);
		alertDialog.setCanceledOnTouchOutside(false);

		TextView alert_title = (TextView)alertDialog.findViewById(R.id.text_title_alert_dialog);
		TextView alert_message = (TextView)alertDialog.findViewById(R.id.text_message_alert_dialog);
		Button btn_ok = (Button)alertDialog.findViewById(R.id.btn_ok_alert_dialog);

		alert_title.setText(context.getResources().getString(R.string.app_name));
		alert_message.setText(message);

		btn_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				ProductListFragment.productList.performItemClick(view, position+1, view.getId());
			}
		});
		alertDialog.show();
	}

	/**
	 * Adds one product with quantity 1 to the remote cart: onPreExecute shows a blocking progress
	 * dialog, doInBackground builds and posts the request and records the cart count and items,
	 * and onPostExecute dismisses the dialog and updates the dashboard. Only params[0] is used.
	 */
	public class AddProductToCart extends AsyncTask<ProductInfoDTO, Void, JSONObject>{

		private CustomProgressDialog pd;
		/**
		 * Read again in onPostExecute instead of the result parameter, which holds the same
		 * object.
		 */
		private JSONObject response = null;
		/**
		 * Stays "0" unless a successful response carries product_count.
		 */
		private String cartCount = "0";

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();		
			pd = new CustomProgressDialog(context);
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected JSONObject doInBackground(ProductInfoDTO... params) {
			try
			{
				JSONObject request = new JSONObject();
				request.put("common", APIRequests.makeCommonRequest(MageApplication.appPreferences.getSessionId(context),""));
				JSONArray products = new JSONArray();
				JSONObject productObject;
				JSONObject optionsObject;
				JSONObject super_option;
				
				{
					productObject = new JSONObject();
					optionsObject = new JSONObject();
					super_option = new JSONObject();
					ProductInfoDTO dto = params[0];
					productObject.put("product_id", dto.product_id);
					productObject.put("qty", "1");
					// Options and super attributes are sent empty, which fits the click handler
					// only reaching this task for products that have neither.
					productObject.put("options",optionsObject);
					productObject.put("super_attribute", super_option);

					// Downloadable products send every link_id from links_info.links; a null
					// links_info throws into the catch, and the task then returns null.
					if(dto.type.trim().equalsIgnoreCase("downloadable")){
						JSONArray links = new JSONArray();
						for(LinksDTO linkDto:dto.links_info.links){
							links.put(linkDto.link_id);
						}
						productObject.put("links", links);
					}

					products.put(productObject);
				}

				request.put("addProductToCart",  APIRequests.makeAddProductToCartRequest(products));
				response = APICall.getResponse(request, Utils.REQUEST_URL,MageApplication.appPreferences.getSessionId(MageApplication.appContext),context);

				if(response != null)
				{
					JSONObject responseObject = response.getJSONObject("addProductToCart");
					
					// Cart details are read only when response_type is "success" and a data object
					// exists; the items go to Utils.parseGetCartResponse.
					if(responseObject.getString("response_type").equals("success") && responseObject.has("data"))
					{
						JSONObject cartObject = responseObject.getJSONObject("data").getJSONObject("cart");
						
						if(cartObject.has("product_count"))
						{
							cartCount = cartObject.getString("product_count");
						}
						if(cartObject.has("items"))
						{
							JSONArray itemsArray = cartObject.getJSONArray("items");
							
							Utils.parseGetCartResponse(context,itemsArray);
						}
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return response;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			// Dismissed before parsing, so an exception below cannot leave the progress dialog on
			// screen.
			pd.dismiss();
			try
			{
				if(response != null)
				{
					// Narrows response to the addProductToCart object, so the success check reads
					// the same field doInBackground checked.
					response = response.getJSONObject("addProductToCart");
					if(response.getString("response_type").equals("success"))
					{
						((DashboardActivity)context).showToast(context.getResources().getString(R.string.msg_added_to_cart));

						((DashboardActivity)context).txtCartCount.setText(cartCount);
						// A count of "0" hides the badge; any other value, e.g. "3", shows it.
						if(cartCount.trim().equals("0"))
						{
							((DashboardActivity)context).txtCartCount.setVisibility(View.GONE);
						}
						else {
							((DashboardActivity)context).txtCartCount.setVisibility(View.VISIBLE); 
						}
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
