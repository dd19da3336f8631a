/*
 * Binds the wishlist rows held in WishlistFragment's static dataList, which this adapter reads and
 * changes directly instead of keeping its own copy. Each row shows price, discount and rating,
 * plus a menu overlay with add to cart, share and delete. Add to cart and server-side delete run
 * as AsyncTasks, and their onPostExecute either updates the dashboard's cart badge or removes rows
 * from dataList and the local Wishlist_Product_Ids table. A logged-out user's delete touches only
 * that local table. The context must be a DashboardActivity.
 */
package com.dramemex.adapter;

import android.app.Dialog;
import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.dramemex.APICall;
import com.dramemex.APIRequests;
import com.dramemex.DashboardActivity;
import com.dramemex.MageApplication;
import com.dramemex.R;
import com.dramemex.Utils;
import com.dramemex.customviews.CustomProgressDialog;
import com.dramemex.dbhelper.DBConstants;
import com.dramemex.dtos.ProductInfoDTO;
import com.dramemex.fragments.WishlistFragment;
import com.dramemex.interfaces.APPConstants;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class WishlistAdapter extends BaseAdapter implements APPConstants, DBConstants {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Holds the row most recently bound by getView. simpleAlertDialog passes it to
     * performItemClick.
     */
    private View view;
    /**
     * Holds the overlay of the row whose menu was opened last, so opening another row's menu can
     * hide it first. It is null until the first menu click.
     */
    private View grayOutView;
    /**
     * Holds the offer block of the row currently being bound. calculateOffPercentaqge may hide it,
     * so getView must set it before that helper runs.
     */
    private LinearLayout layoutOffer;

    public WishlistAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        int size = 0;
        // Any exception while reading the shared list, such as a NullPointerException before
        // dataList is assigned, yields a count of zero, so the list draws empty.
        try {
            size = WishlistFragment.dataList.size();
        } catch (Exception e) {
        }
        return size;
    }

    @Override
    public ProductInfoDTO getItem(int position) {
        return WishlistFragment.dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Parses both prices as floats and returns the rounded discount percentage followed by the
     * lbl_off_percentage string. For price "200" and finalPrice "150", diff is 50, percentage is
     * 25.0 and the result is "25" plus that label. A discount of zero or less returns an empty
     * string and hides the current layoutOffer. Unparseable input is logged and also returns an
     * empty string.
     */
    private String calculateOffPercentaqge(String price, String finalPrice) {
        String offer_percentage = "";
        try {
            float finPrice = Float.parseFloat(finalPrice);
            float orgPrice = Float.parseFloat(price);
            float diff = orgPrice - finPrice;
            float percentage = diff * 100 / orgPrice;
            if (percentage > 0.0) {
                offer_percentage = String.valueOf(Math.round(percentage)) + context.getResources().getString(R.string.lbl_off_percentage);
            } else {
                layoutOffer.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return offer_percentage;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row view is reused, so each value set below overwrites the previous
        // product's.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.wishlist_item, null);
        }
        view = convertView;
        layoutOffer = (LinearLayout) convertView.findViewById(R.id.layout_offer_percentage);
        LinearLayout lylProductReviews = (LinearLayout) convertView.findViewById(R.id.lylProductReviews);
        final LinearLayout lyl_gray_out_view = (LinearLayout) convertView.findViewById(R.id.gray_out_view);
        RelativeLayout lay_Cart = (RelativeLayout) convertView.findViewById(R.id.lay_add_cart);
        RelativeLayout lay_Share = (RelativeLayout) convertView.findViewById(R.id.lay_share);

        TextView productName = (TextView) convertView.findViewById(R.id.product_name);
        TextView price = (TextView) convertView.findViewById(R.id.price);
        TextView originalPrice = (TextView) convertView.findViewById(R.id.txt_original_price);
        TextView offer_percentage = (TextView) convertView.findViewById(R.id.txt_off_percentage);
        final TextView txtCart = (TextView) convertView.findViewById(R.id.txtCart);
        TextView ratingValue = (TextView) convertView.findViewById(R.id.rating_value);
        RatingBar ratingBar = (RatingBar) convertView.findViewById(R.id.rating_bar);
        ImageView productImage = (ImageView) convertView.findViewById(R.id.product_image);
        ImageView offerImage = (ImageView) convertView.findViewById(R.id.product_offer);
        final LinearLayout llDelete = (LinearLayout) convertView.findViewById(R.id.rl_delete);
        final TextView textRemoving = (TextView) convertView.findViewById(R.id.text_remove);
        // A recycled row may still show the removing label from an earlier delete, so it is hidden
        // on every bind.
        textRemoving.setVisibility(View.INVISIBLE);
        ImageView dotDot = (ImageView) convertView.findViewById(R.id.dotdotdot);

        final ProductInfoDTO dto = WishlistFragment.dataList.get(position);
        productName.setText(dto.name);
        // All three prices must be numeric strings. A null or unparseable value throws here and
        // the row cannot be bound.
        float finalPrice = Float.parseFloat(dto.final_price);
        float origPrice = Float.parseFloat(dto.price);
        float disPrice = Float.parseFloat(dto.discount_price);
        price.setText(MageApplication.CONFIG_DATA.currency_symbol + Utils.formatProductPrice(dto.final_price));
        originalPrice.setText(MageApplication.CONFIG_DATA.currency_symbol + Utils.formatProductPrice(dto.price));
        // The original price is drawn struck through beside the final price.
        originalPrice.setPaintFlags(originalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        // When the final price equals the discount price, the discount runs from price to
        // discount_price; otherwise it runs from price to final_price. For example, price 100 with
        // final and discount both 80 gives "20" plus the off label.
        if (finalPrice == disPrice) {
            String per = calculateOffPercentaqge(dto.price, dto.discount_price);
            offer_percentage.setText(per);
            // The offer icon shows only when the text before the first '%' parses to a number
            // above zero. An empty percentage string hides it.
            if (!per.trim().equals("") && Float.parseFloat(per.split("%")[0]) > 0) {
                offerImage.setVisibility(View.VISIBLE);
            } else {
                offerImage.setVisibility(View.GONE);
            }
        } else {
            String per = calculateOffPercentaqge(dto.price, dto.final_price);
            offer_percentage.setText(per);
            if (!per.trim().equals("") && Float.parseFloat(per.split("%")[0]) > 0) {
                offerImage.setVisibility(View.VISIBLE);
            } else {
                offerImage.setVisibility(View.GONE);
            }
        }
        // This runs after the percentage helper, so it decides the offer block's final visibility:
        // shown only when the final price differs from the original.
        if (finalPrice == origPrice) {
            layoutOffer.setVisibility(View.GONE);
        } else {
            layoutOffer.setVisibility(View.VISIBLE);
        }
        // A present rating goes through Utils.getProductRatings and is parsed back to a float. A
        // missing rating shows zero stars.
        if (dto.rating != null && !dto.rating.equals("")) {
            ratingBar.setRating(Float.parseFloat(Utils.getProductRatings(Float.parseFloat(dto.rating))));
        } else {
            ratingBar.setRating(0);
        }
        // A missing review count still shows "0" in front of the reviews label.
        if (dto.review_count != null && !dto.review_count.equals("")) {
            ratingValue.setText(dto.review_count + " " + context.getString(R.string.lbl_reviews));
        } else {
            ratingValue.setText("0" + context.getString(R.string.lbl_reviews));
        }
        // The ratings block appears only when review_count and rating are both present and parse
        // to non-zero numbers. A non-numeric value throws.
        if (dto.review_count != null && !dto.review_count.equals("") && Float.parseFloat(dto.review_count) != 0 && dto.rating != null && !dto.rating.equals("") && Float.parseFloat(dto.rating) != 0) {
            lylProductReviews.setVisibility(View.VISIBLE);
        } else {
            lylProductReviews.setVisibility(View.GONE);
        }
        if (dto.review_count != null && !dto.review_count.equals("")) {
            ratingValue.setText(dto.review_count + " " + context.getString(R.string.lbl_reviews));
        } else {
            ratingValue.setText("0" + context.getString(R.string.lbl_reviews));
        }

        if (dto.review_count != null && !dto.review_count.equals("") && Float.parseFloat(dto.review_count) != 0 && dto.rating != null && !dto.rating.equals("") && Float.parseFloat(dto.rating) != 0) {
            lylProductReviews.setVisibility(View.VISIBLE);
        } else {
            lylProductReviews.setVisibility(View.GONE);
        }
        llDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String productId = dto.product_id;
                //check whether customer is logged in or not
                if (MageApplication.appPreferences.getIsLogin(context)) {
                    //If user is logged in
                    textRemoving.setVisibility(View.VISIBLE);
                    // The manage request carries an empty add array and a one-item remove array
                    // holding this product id.
                    JSONArray addProductsIds = new JSONArray();
                    JSONArray removeProductsIds = new JSONArray();
                    removeProductsIds.put(productId);
                    HashMap<String, JSONArray> map = new HashMap<String, JSONArray>();
                    map.put("add", addProductsIds);
                    map.put("remove", removeProductsIds);
                    // The reply removes rows by product id, not by this bind-time position.
                    new ManageWishList(position).execute(map);
                } else {
                    // if user is not logged in - delete product in wish list from local db
                    String query = "Product_Id = " + DatabaseUtils.sqlEscapeString(productId);
                    // Any result from deleteData other than -1 counts as success. Only then is the
                    // row at this bind-time position removed and the count label rewritten, so two
                    // items become "Wishlist(1)".
                    if (MageApplication.dbAdapter.deleteData("Wishlist_Product_Ids", query) != -1) {
                        WishlistFragment.dataList.remove(position);
                        //refresh view after deleting from db
                        WishlistAdapter.this.notifyDataSetChanged();
                        WishlistFragment.wishlistCount.setText("Wishlist(" + String.valueOf(WishlistFragment.dataList.size()) + ")");
                        Toast.makeText(context, "Item removed from wishlist", Toast.LENGTH_SHORT).show();
                    }
                    //if wish list is empty, set no products view to visible
                    if (WishlistFragment.dataList.size() == 0) {
                        WishlistFragment.clearList.setVisibility(View.GONE);
                        WishlistFragment.listView.setVisibility(View.GONE);
                        WishlistFragment.saveList.setVisibility(View.GONE);
                        WishlistFragment.noProductLay.setVisibility(View.VISIBLE);
                    }
                }

            }
        });
        dotDot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Products with custom options, super attributes or bundle products must be set up
                // on the detail page, so their label always reads add to cart. For other products
                // it reads go to cart only when Utils.cartData already holds this product id.
                if (dto.custom_options.size() > 0 || dto.super_attribute.size() > 0 || dto.bundle_products != null) {
                    txtCart.setText(context.getResources().getString(R.string.lbl_add_to_cart));
                } else {
                    if (Utils.cartData != null) {
                        if (Utils.cartData.containsKey(dto.product_id)) {
                            txtCart.setText(context.getResources().getString(R.string.lbl_go_to_cart));
                        } else {
                            txtCart.setText(context.getResources().getString(R.string.lbl_add_to_cart));
                        }
                    } else {
                        txtCart.setText(context.getResources().getString(R.string.lbl_add_to_cart));
                    }
                }
                // The overlay left open on another row is hidden first, so only one row's overlay
                // is open through this path, and then this row's overlay is recorded.
                if (grayOutView != null) {
                    grayOutView.setVisibility(View.GONE);
                }
                lyl_gray_out_view.setVisibility(View.VISIBLE);
                grayOutView = lyl_gray_out_view;
            }
        });
        lyl_gray_out_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Tapping the overlay itself closes it without any action.
                lyl_gray_out_view.setVisibility(View.GONE);
            }
        });
        lay_Cart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // This uses the same option check as the menu label. A configurable product gets
                // an alert whose OK forwards an item click at this position. A product already in
                // the cart opens the cart through the dashboard's cart button. Any other product
                // is added with quantity 1 on the thread pool executor, so the task can run
                // alongside other AsyncTasks.
                if (dto.custom_options.size() > 0 || dto.super_attribute.size() > 0 || dto.bundle_products != null) {
                    simpleAlertDialog(context.getResources().getString(R.string.alert_select_option_from_detail), position);
                } else {
                    if (Utils.cartData != null) {
                        if (Utils.cartData.containsKey(dto.product_id)) {
                            ((DashboardActivity) context).btnCart.performClick();
                        } else {
                            new AddProductToCart().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dto.product_id);
                        }
                    } else {
                        new AddProductToCart().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dto.product_id);
                    }
                }
                // The overlay closes in every branch, without waiting for the cart request.
                lyl_gray_out_view.setVisibility(View.GONE);
            }

        });
        lay_Share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ((DashboardActivity) context).shareProduct(dto);
            }
        });

        //load product image
        MageApplication.imageLoader.get(dto.image_url, ImageLoader.getImageListener(productImage, R.drawable.default_img, R.drawable.default_img));
        return convertView;
    }

    /**
     * Adds the product whose id is params[0] to the cart and updates the dashboard's cart badge.
     * The non-cancelable progress dialog shown in onPreExecute is dismissed in onPostExecute
     * whatever the outcome. cartCount stays "0" unless the reply carries product_count.
     */
    public class AddProductToCart extends AsyncTask<String, Void, JSONObject> {
        CustomProgressDialog pd;
        JSONObject response = null;
        private String cartCount = "0";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new CustomProgressDialog(context);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            try {
                JSONObject request = new JSONObject();
                // The common section carries the current session id with an empty second argument.
                request.put("common", APIRequests.makeCommonRequest(MageApplication.appPreferences.getSessionId(context), ""));

                JSONArray products = new JSONArray();
                JSONObject productObject = new JSONObject();
                JSONObject optionsObject = new JSONObject();
                JSONObject super_option = new JSONObject();
                productObject.put("product_id", params[0]);
                // The quantity is fixed at one, with empty options and super_attribute objects.
                // Only products with no custom options, super attributes or bundle products reach
                // this task from the cart button.
                productObject.put("qty", "1");
                productObject.put("options", optionsObject);
                productObject.put("super_attribute", super_option);
                products.put(productObject);
                request.put("addProductToCart", APIRequests.makeAddProductToCartRequest(products));
                response = APICall.getResponse(request, Utils.REQUEST_URL, MageApplication.appPreferences.getSessionId(MageApplication.appContext), context);
                // The reply is parsed here, off the UI thread: product_count becomes cartCount and
                // the items array goes to Utils.parseGetCartResponse. A JSON error is logged and
                // the raw response is still returned.
                if (response != null) {
                    JSONObject responseObject = response.getJSONObject("addProductToCart");
                    if (responseObject.getString("response_type").equals("success") && responseObject.has("data")) {
                        JSONObject cartObject = responseObject.getJSONObject("data").getJSONObject("cart");
                        if (cartObject.has("product_count")) {
                            cartCount = cartObject.getString("product_count");
                        }
                        if (cartObject.has("items")) {
                            JSONArray itemsArray = cartObject.getJSONArray("items");
                            Utils.parseGetCartResponse(context, itemsArray);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            pd.dismiss();
            try {
                // The response field is read rather than result, though both hold the same object.
                // response_type is checked again here. On success the badge shows cartCount and is
                // hidden when it is "0".
                if (response != null) {
                    response = response.getJSONObject("addProductToCart");
                    if (response.getString("response_type").equals("success")) {
                        ((DashboardActivity) context).txtCartCount.setText(cartCount);
                        if (cartCount.trim().equals("0")) {
                            ((DashboardActivity) context).txtCartCount.setVisibility(View.GONE);
                        } else {
                            ((DashboardActivity) context).txtCartCount.setVisibility(View.VISIBLE);
                        }
                        ((DashboardActivity) context).showToast(context.getResources().getString(R.string.msg_added_to_cart));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * request to add and remove product to/from wish list
     */
    public class ManageWishList extends AsyncTask<HashMap<String, JSONArray>, Void, Void> {
        /**
         * This field is written in doInBackground and read in onPostExecute. AsyncTask runs these
         * two in that order.
         */
        JSONObject response = null;
        int position;

        public ManageWishList(int position) {
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Reads the arrays under the map's add and remove keys and sends them with the common
         * session section. Any error is logged and leaves response null.
         */
        @Override
        protected Void doInBackground(HashMap<String, JSONArray>... params) {
            try {
                JSONObject wishlistDataObject = new JSONObject();
                wishlistDataObject.put("common", APIRequests.makeCommonRequest(MageApplication.appPreferences.getSessionId(context), ""));
                JSONArray addProductsIds = params[0].get("add");
                JSONArray removeProductIds = params[0].get("remove");
                wishlistDataObject.put("manageWishlist", APIRequests.makeManageWishlistRequest(addProductsIds, removeProductIds));
                response = APICall.getResponse(wishlistDataObject, Utils.REQUEST_URL, MageApplication.appPreferences.getSessionId(MageApplication.appContext), context);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // A null response from a failed request makes this throw, and the exception is
                // caught and logged (APICall has shown its timeout dialog).
                JSONObject jsonObject = response.getJSONObject("manageWishlist");
                // The success check trims response_type and ignores its case.
                if (jsonObject.getString("response_type").trim().equalsIgnoreCase("success")) {
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    if (dataObject.has("removed_ids")) {
                        JSONArray removedIds = dataObject.getJSONArray("removed_ids");
                        // Each id in removed_ids is deleted from the local table and from
                        // dataList, then followed by a refresh, a count update and a toast. Two
                        // removed ids therefore show two toasts.
                        for (int i = 0; i < removedIds.length(); i++) {
                            String productId = removedIds.getString(i);
                            String query = "Product_Id = " + DatabaseUtils.sqlEscapeString(productId);
                            MageApplication.dbAdapter.deleteData("Wishlist_Product_Ids", query);
                            // Removes the row of each returned id, wherever it is now: the list
                            // may have changed since the click.
                            for (int j = 0; j < WishlistFragment.dataList.size(); j++) {
                                if (productId.equals(WishlistFragment.dataList.get(j).product_id)) {
                                    WishlistFragment.dataList.remove(j);
                                    break;
                                }
                            }
                            //refresh view after deleting from db
                            WishlistAdapter.this.notifyDataSetChanged();
                            WishlistFragment.wishlistCount.setText("Wishlist(" + String.valueOf(WishlistFragment.dataList.size()) + ")");
                            Toast.makeText(context, "Removed from wishlist", Toast.LENGTH_SHORT).show();
                            // Once the list is empty, the clear button and list are hidden and the
                            // no-products layout is shown.
                            if (WishlistFragment.dataList.size() == 0) {
                                WishlistFragment.clearList.setVisibility(View.GONE);
                                WishlistFragment.listView.setVisibility(View.GONE);
                                WishlistFragment.noProductLay.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Rebinding the rows hides the removing label of a failed request too.
            WishlistAdapter.this.notifyDataSetChanged();
        }
    }

    /**
     * add to load next wish list items
     *
     * @param moreData
     */
    public void addMoreData(ArrayList<ProductInfoDTO> moreData) {
        // Appends a further page of items to the shared list and redraws. Nothing is filtered, so
        // an item passed twice appears twice.
        WishlistFragment.dataList.addAll(moreData);
        this.notifyDataSetChanged();
    }

    /**
     * Custom alert dialog
     *
     * @param message - alert message
     */
    public void simpleAlertDialog(String message, final int position) {
        // Shows a dialog with no title bar, a transparent window and the app name as its title
        // text. Touching outside does not close it; only OK does, and OK also forwards an item
        // click at position to WishlistFragment.listView, using the view field and its id.
        final Dialog alertDialog = new Dialog(context);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        alertDialog.setContentView(R.layout.alert_dialog_ok);
        alertDialog.setCanceledOnTouchOutside(false);

        TextView alert_title = (TextView) alertDialog.findViewById(R.id.text_title_alert_dialog);
        final TextView alert_message = (TextView) alertDialog.findViewById(R.id.text_message_alert_dialog);
        Button btn_ok = (Button) alertDialog.findViewById(R.id.btn_ok_alert_dialog);
        alert_title.setText(context.getResources().getString(R.string.app_name));
        alert_message.setText(message);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                alertDialog.dismiss();
                WishlistFragment.listView.performItemClick(view, position, view.getId());
            }
        });
        alertDialog.show();
    }
}
