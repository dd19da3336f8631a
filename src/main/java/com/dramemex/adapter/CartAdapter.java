/*
 * Shows the items of a shopping cart as list rows and sends row actions to a remote API through
 * background tasks. getView fills each row with prices, stock or error messages and option lines,
 * and wires the delete, quantity and product-image controls. Deleting or changing a quantity runs
 * UpdateProductFromCart, which then starts getCrossSellProductList; tapping the image runs
 * GetProduct, which opens the product page. Every task shares one progress dialog, and the results
 * are pushed into static fields of CartFragment, the DashboardActivity badge and the
 * MageApplication footer callback.
 */
package com.dramemex.adapter;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dramemex.APICall;
import com.dramemex.APIRequests;
import com.dramemex.DashboardActivity;
import com.dramemex.MageApplication;
import com.dramemex.R;
import com.dramemex.Utils;
import com.dramemex.customviews.CustomProgressDialog;
import com.dramemex.dbhelper.DBConstants;
import com.dramemex.dtos.CartInfoDTO;
import com.dramemex.dtos.CartItemDTO;
import com.dramemex.dtos.ProductInfoDTO;
import com.dramemex.dtos.SubItemValueDTO;
import com.dramemex.fragments.CartFragment;
import com.dramemex.fragments.ProductInfoFragment;
import com.dramemex.fragments.RecentViewedFragment;
import com.dramemex.interfaces.APPConstants;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both interfaces are implemented only for their constants. dataList and productDto are read at
 * the same index, so both must keep the same order and length for row actions to act on the right
 * product.
 */
public class CartAdapter extends BaseAdapter implements APPConstants, DBConstants {

    private Context context;
    /**
     * When the cart has items, this holds the items list of the CartInfoDTO passed to the
     * constructor, not a copy of it, so quantity edits made here change those item objects too.
     */
    private ArrayList<CartItemDTO> dataList;
    private CartInfoDTO cartInfoDTO;
    /**
     * Two fixed decimals for every price; for example 1234.5 becomes "1234.50" and 0.5 becomes
     * "0.50", and the "0" before the point keeps a leading zero.
     */
    private DecimalFormat format = new DecimalFormat("#0.00");
    /**
     * Product details per cart row, indexed like dataList; GetProduct reads from here the selected
     * options to carry onto the fetched product.
     */
    private ArrayList<ProductInfoDTO> productDto;
    private LayoutInflater inflater;
    /**
     * Becomes true once any rendered row has messages, and only the constructor or a non-empty
     * updateCartData sets it back to false. While it is true, rows without messages leave the
     * place-order button as it is.
     */
    private boolean mIsError = false;
    /**
     * Filled only by parseCrossSellProductResponse on a success response; otherwise it keeps its
     * previous value, which starts as null.
     */
    private ArrayList<ProductInfoDTO> crossSellProductListData;
    private RecentViewedFragment recentViewedFragment;
    /**
     * One dialog shared by all three tasks: UpdateProductFromCart and GetProduct show it, and
     * GetProduct and getCrossSellProductList dismiss it.
     */
    private CustomProgressDialog pd;

    /**
     * A null or empty items list gives a new empty dataList, so getCount returns 0 rather than
     * failing. The progress dialog cannot be cancelled, so the user waits until a task dismisses
     * it.
     */
    public CartAdapter(Context context, CartInfoDTO cartInfoDTO, ArrayList<ProductInfoDTO> dto) {
        mIsError = false;
        this.context = context;
        this.cartInfoDTO = cartInfoDTO;
        productDto = dto;
        if (cartInfoDTO.items != null && cartInfoDTO.items.size() > 0) {
            dataList = cartInfoDTO.items;
        } else {
            dataList = new ArrayList<>();
        }
        pd = new CustomProgressDialog(context);
        pd.setCancelable(false);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids are not stable when the list is replaced.
        return position;
    }

    /**
     * A new cart_item row is inflated on each call; convertView is not reused, so nothing set on
     * an earlier row carries over. The place-order button in CartFragment is enabled or disabled
     * here as a side effect of drawing rows.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = inflater.inflate(R.layout.cart_item, null);
        TextView productName = (TextView) view.findViewById(R.id.product_name);
        TextView textSku = (TextView) view.findViewById(R.id.text_sku);
        LinearLayout llCustomOption = (LinearLayout) view.findViewById(R.id.ll_custom_option);
        llCustomOption.removeAllViews();
        TextView price = (TextView) view.findViewById(R.id.actual_price);
        final EditText quantity = (EditText) view.findViewById(R.id.quantity);
        TextView total_price = (TextView) view.findViewById(R.id.total_price);
        TextView error_message = (TextView) view.findViewById(R.id.error_message);
        final ImageView productImage = (ImageView) view.findViewById(R.id.product_image);
        LinearLayout llSelectOption = (LinearLayout) view.findViewById(R.id.ll_select_option);
        TextView txtEdit = (TextView) view.findViewById(R.id.txt_edit);
        ImageView deleteItem = (ImageView) view.findViewById(R.id.delete_item);

        productName.setText(dataList.get(position).name);
        textSku.setText(dataList.get(position).sku);

        if (dataList.get(position) != null) {
            // A tax flag of "include" or "both" (trimmed, any case) shows the inclusive unit price
            // and subtotal, and any other flag shows the exclusive ones. For example, with
            // currency symbol "$" and inc_price "12.5", the price reads "$12.50". Each price
            // string must parse as a double.
            if (dataList.get(position).product_price_tax_flag.trim().equalsIgnoreCase("include") || dataList.get(position).product_price_tax_flag.trim().equalsIgnoreCase("both")) {
                price.setText(cartInfoDTO.currency_symbol + format.format(Double.parseDouble(dataList.get(position).inc_price)));
                total_price.setText(cartInfoDTO.currency_symbol + format.format(Double.parseDouble(dataList.get(position).inc_subtotal_price)));
            } else {
                price.setText(cartInfoDTO.currency_symbol + format.format(Double.parseDouble(dataList.get(position).exc_price)));
                total_price.setText(cartInfoDTO.currency_symbol + format.format(Double.parseDouble(dataList.get(position).exc_subtotal_price)));
            }
        }

        // The "text" values of all messages are joined with newlines; for example, entries with
        // text "A" and "B" give "A\nB". The quantity then turns red and the place-order button is
        // greyed out and made unclickable.
        if (dataList.get(position).messages.size() > 0) {
            error_message.setVisibility(View.VISIBLE);
            mIsError = true;
            try {
                String error = "";
                for (LinkedHashMap<String, String> data : dataList.get(position).messages) {
                    if (error.trim().equals("")) {
                        error = data.get("text");
                    } else {
                        error = error + "\n" + data.get("text");
                    }
                }
                error_message.setText(error);
                quantity.setTextColor(context.getResources().getColor(R.color.red_text_color));
                CartFragment.placeOrder.setBackgroundResource(R.drawable.btn_bg_gray);
                CartFragment.placeOrder.setClickable(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (!mIsError) {
            error_message.setVisibility(View.GONE);
            quantity.setTextColor(context.getResources().getColor(R.color.black));
            CartFragment.placeOrder.setClickable(true);
            CartFragment.placeOrder.setBackgroundResource(R.drawable.btn_bg_orange);
        }

        // The quantity is set after the colour, so a red colour from the message branch also shows
        // on the entered value.
        quantity.setText(dataList.get(position).qty);

        // The default image is used both while the image loads and when the load fails.
        MageApplication.imageLoader.get(dataList.get(position).image_url, ImageLoader.getImageListener(productImage, R.drawable.default_img, R.drawable.default_img));

        // Each entry is a map with "label" and "value" keys. Each one adds a title row with the
        // label and a value row with the value and an optional price, all into llCustomOption.
        if (dataList.get(position).super_attribute_label != null && dataList.get(position).super_attribute_label.size() > 0) {
            for (int i = 0; i < dataList.get(position).super_attribute_label.size(); i++) {
                try {
                    String lbl = "";
                    String val = "";
                    String valprc = "";
                    HashMap<String, String> superAttributeLabelObj = dataList.get(position).super_attribute_label.get(i);
                    // Long text area values are shortened to their first 10 characters
                    if (superAttributeLabelObj.get("label").trim().equalsIgnoreCase("text area") && superAttributeLabelObj.get("value").length() > 10) {
                        lbl = superAttributeLabelObj.get("label");
                        // The value may carry a price after a "$"; for example, "Red$5.00" splits
                        // into the value "Red" and the price "5.00", and a value with no "$"
                        // leaves the price empty.
                        String[] valueArr = superAttributeLabelObj.get("value").split("\\$");
                        if (valueArr.length == 2) {
                            val = valueArr[0].substring(0, 10);
                            valprc = valueArr[1];
                        } else
                            val = valueArr[0].substring(0, 10);
                    } else {
                        lbl = superAttributeLabelObj.get("label");
                        String[] valueArr = superAttributeLabelObj.get("value").split("\\$");
                        if (valueArr.length == 2) {
                            val = valueArr[0];
                            valprc = valueArr[1];
                        } else
                            val = valueArr[0];
                    }
                    View optionRow = inflater.inflate(R.layout.row_option_title, null);
                    TextView textTitle = (TextView) optionRow.findViewById(R.id.text_option_title);
                    textTitle.setText(lbl);
                    llCustomOption.addView(optionRow);

                    optionRow = inflater.inflate(R.layout.row_option_value, null);
                    TextView textQty = (TextView) optionRow.findViewById(R.id.text_option_qty);
                    TextView textValue = (TextView) optionRow.findViewById(R.id.text_option_value);
                    TextView textPrice = (TextView) optionRow.findViewById(R.id.text_option_price);
                    textPrice.setText(valprc);
                    textValue.setText(val);
                    llCustomOption.addView(optionRow);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // label_options uses the same "label" / "value$price" format and produces the same title
        // and value rows as super_attribute_label, appended after them.
        if (dataList.get(position).label_options != null && dataList.get(position).label_options.size() > 0) {
            for (int i = 0; i < dataList.get(position).label_options.size(); i++) {
                try {
                    String lbl = "";
                    String val = "";
                    String valprc = "";
                    HashMap<String, String> superAttributeLabelObj = dataList.get(position).label_options.get(i);
                    if (superAttributeLabelObj.get("label").trim().equalsIgnoreCase("text area") && superAttributeLabelObj.get("value").length() > 10) {
                        lbl = superAttributeLabelObj.get("label");
                        String[] valueArr = superAttributeLabelObj.get("value").split("\\$");
                        if (valueArr.length == 2) {
                            val = valueArr[0].substring(0, 10);
                            valprc = valueArr[1];
                        } else
                            val = valueArr[0].substring(0, 10);
                    } else {
                        lbl = superAttributeLabelObj.get("label");
                        String[] valueArr = superAttributeLabelObj.get("value").split("\\$");
                        if (valueArr.length == 2) {
                            val = valueArr[0];
                            valprc = valueArr[1];
                        } else
                            val = valueArr[0];
                    }
                    View optionRow = inflater.inflate(R.layout.row_option_title, null);
                    TextView textTitle = (TextView) optionRow.findViewById(R.id.text_option_title);
                    textTitle.setText(lbl);
                    llCustomOption.addView(optionRow);

                    optionRow = inflater.inflate(R.layout.row_option_value, null);
                    TextView textQty = (TextView) optionRow.findViewById(R.id.text_option_qty);
                    TextView textValue = (TextView) optionRow.findViewById(R.id.text_option_value);
                    TextView textPrice = (TextView) optionRow.findViewById(R.id.text_option_price);
                    textPrice.setText(valprc);
                    textValue.setText(val);
                    llCustomOption.addView(optionRow);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // title is declared outside both loops, so it carries across sub-items as well. For
        // example, two sub-items both labelled "Size" show a single "Size" title row above all
        // their values.
        if (dataList.get(position).sub_items != null && dataList.get(position).sub_items.size() > 0) {
            String title = "";
            for (int i = 0; i < dataList.get(position).sub_items.size(); i++) {
                try {
                    SubItemValueDTO subItems = dataList.get(position).sub_items.get(i);
                    ArrayList<HashMap<String, String>> subItemsValue = subItems.value;
                    for (HashMap<String, String> value : subItemsValue) {
                        // Show the label only once per group of consecutive values
                        if (title.trim().equals("") || !(title.trim()).equals(subItems.label.trim())) {
                            View optionRow = inflater.inflate(R.layout.row_option_title, null);
                            TextView textTitle = (TextView) optionRow.findViewById(R.id.text_option_title);
                            textTitle.setText(subItems.label);
                            llCustomOption.addView(optionRow);
                        }

                        View optionRow = inflater.inflate(R.layout.row_option_value, null);
                        TextView textQty = (TextView) optionRow.findViewById(R.id.text_option_qty);
                        TextView textValue = (TextView) optionRow.findViewById(R.id.text_option_value);
                        TextView textPrice = (TextView) optionRow.findViewById(R.id.text_option_price);
                        // Each value row shows the application currency symbol plus the "price"
                        // entry, "x " plus the "title" entry, and the "qty" entry. For example,
                        // price "3.00", title "Cheese" and qty "2" show "2", "x Cheese" and
                        // "$3.00" when the symbol is "$".
                        textPrice.setText(MageApplication.CONFIG_DATA.currency_symbol + value.get("price"));
                        textValue.setText("x " + value.get("title"));
                        textQty.setText(value.get("qty"));
                        llCustomOption.addView(optionRow);
                        // The title is updated after each value row, so the next value is compared
                        // with the label it last printed.
                        title = subItems.label.trim();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The options block shows only when at least one option row was added above.
        if (llCustomOption.getChildCount() == 0) {
            llSelectOption.setVisibility(View.GONE);
        } else {
            llSelectOption.setVisibility(View.VISIBLE);
        }

        // The item name is put into the alert_delete format string, and nothing is removed until
        // the user confirms in alertDialog.
        deleteItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = String.format(context.getResources().getString(R.string.alert_delete), dataList.get(position).name);
                alertDialog(context, message, position);
            }
        });

        // Only the IME "done" action is handled. A blank entry or exactly "0" shows a toast and
        // sends nothing, and any other text is sent as the new quantity.
        quantity.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (quantity.getText().toString().trim().equalsIgnoreCase("")) {
                        ((DashboardActivity) context).showToast(context.getResources().getString(R.string.msg_cart_quantity_blank));
                    } else {
                        String enteredqQuantity = quantity.getText().toString().trim();
                        if (enteredqQuantity.equals("0")) {
                            ((DashboardActivity) context).showToast(context.getResources().getString(R.string.msg_cart_quantity_zero));
                        } else {
                            // The model quantity is changed before the request, so the row keeps
                            // the new value even if the server rejects it, until the cart data is
                            // replaced.
                            dataList.get(position).qty = enteredqQuantity;
                            new UpdateProductFromCart("updateProductsFromCart").execute(dataList.get(position));
                        }
                    }
                }
                // Returning false leaves the action unconsumed, so the editor's default handling
                // of "done" still runs.
                return false;
            }
        });

        productImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Move the product to the top of the recently viewed list
                String whereClause = "Product_Id = " + DatabaseUtils.sqlEscapeString(String.valueOf(dataList.get(position).product_id));

                MageApplication.dbAdapter.deleteData("Recently_Viewed_Product", whereClause);

                ContentValues contentValues = new ContentValues();
                contentValues.put("Product_Id", dataList.get(position).product_id);
                MageApplication.dbAdapter.insertData("Recently_Viewed_Product", contentValues);

                // The position and the tapped view's top offset are stored in static CartFragment
                // fields.
                CartFragment.currentPosition = position;
                CartFragment.yOffset = v.getTop();
                // The product is taken from productDto at the same position as the cart row, and
                // the task runs on the thread pool, so it does not wait behind other AsyncTasks.
                new GetProduct(productDto.get(position), dataList.get(position)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        txtEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit label does the same as tapping the product image, including the
                // recently-viewed update.
                productImage.performClick();
            }
        });

        return view;
    }

    /**
     * Returns a new, empty CartInfoDTO unless the response under methodName has response_type
     * "success" together with data.cart. Any parsing exception is printed and also yields that
     * empty object. The local variable shadows the cartInfoDTO field, which is left unchanged.
     */
    public CartInfoDTO parseCartData(JSONObject response, String methodName) {
        CartInfoDTO cartInfoDTO = new CartInfoDTO();
        try {
            JSONObject jsonObject = response.getJSONObject(methodName);
            if (jsonObject.getString("response_type").trim().equalsIgnoreCase("success")) {
                if (jsonObject.has("data")) {
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    if (dataObject.has("cart")) {
                        JSONObject cartObject = dataObject.getJSONObject("cart");
                        Gson gson = new Gson();
                        // Gson maps the cart JSON fields onto CartInfoDTO by name.
                        cartInfoDTO = gson.fromJson(cartObject.toString(), new TypeToken<CartInfoDTO>() {
                        }.getType());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cartInfoDTO;
    }

    /**
     * A null list changes nothing. An empty list empties dataList and shows the no-products layout.
     */
    public void updateCartData(ArrayList<CartItemDTO> moreData, ArrayList<ProductInfoDTO> dto) {

        // Both lists are copied into new ArrayLists, so later changes to the caller's lists do not
        // reach the adapter. On an empty list, productDto keeps its old contents.
        if (moreData != null) {
            if (moreData.size() > 0) {
                mIsError = false;
                dataList = new ArrayList<>();
                dataList.addAll(moreData);
                productDto = new ArrayList<>();
                productDto.addAll(dto);
                notifyDataSetChanged();
            } else {
                dataList = new ArrayList<>();
                notifyDataSetChanged();
                // With no items left, the list view is hidden and the no-products layout from
                // CartFragment is shown instead.
                CartFragment.listView.setVisibility(View.GONE);
                CartFragment.noProductLay.setVisibility(View.VISIBLE);
            }
            // The header count reads from the updated dataList; for example, three items show
            // "Cart (3)".
            CartFragment.cartlistCount.setText("Cart (" + String.valueOf(dataList.size()) + ")");
        }
    }

    /**
     * Builds a custom yes/no dialog from the alert_dialog layout, with no title and a transparent
     * window background, so only the layout's own shape is visible.
     */
    public void alertDialog(Context context, String message, final int position) {
        final Dialog alertDialog = new Dialog(context);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setContentView(R.layout.alert_dialog);
        // Touching outside does not close the dialog; only the two buttons dismiss it.
        alertDialog.setCanceledOnTouchOutside(false);

        TextView alert_title = (TextView) alertDialog.findViewById(R.id.text_title_alert_dialog);
        TextView alert_message = (TextView) alertDialog.findViewById(R.id.text_message_alert_dialog);
        Button btn_yes = (Button) alertDialog.findViewById(R.id.btn_yes_alert_dialog);
        Button btn_no = (Button) alertDialog.findViewById(R.id.btn_no_alert_dialog);
        alert_title.setText(context.getString(R.string.lbl_alert));
        alert_message.setText(message);

        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // dataList is read at the moment of confirmation, using the position captured when
                // the delete icon was tapped.
                new UpdateProductFromCart("removeProductsFromCart").execute(dataList.get(position));
            }
        });

        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /* Updates or removes a cart item on the server and refreshes the cart footer and count */
    public class UpdateProductFromCart extends AsyncTask<CartItemDTO, Void, Void> {
        /**
         * Holds the raw response at first; on success it is replaced by its methodName object
         * before the cart fields are read.
         */
        private JSONObject response;
        /**
         * Stays "0" unless the success response has data.cart.product_count, and a "0" hides the
         * badge.
         */
        private String cartCount = "0";
        private boolean isSuccess = false;
        private String methodName;
        /**
         * The parsed cart passed to the footer callback on success; it is the empty DTO when
         * parsing fails.
         */
        private CartInfoDTO updatedCartInfoDTO;

        /**
         * methodName must be "updateProductsFromCart" or "removeProductsFromCart" (trimmed, any
         * case); any other value sends a request with only the "common" part.
         */
        public UpdateProductFromCart(String methodName) {
            this.methodName = methodName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog shown here is not dismissed by this task; the getCrossSellProductList
            // task started in onPostExecute dismisses it.
            pd.show();
        }

        @Override
        protected Void doInBackground(CartItemDTO... params) {

            try {
                JSONObject request = new JSONObject();
                // Every request carries a "common" object built from the stored session id, next
                // to the method-specific object under its own key.
                request.put("common", APIRequests.makeCommonRequest(MageApplication.appPreferences.getSessionId(context), ""));
                if (methodName.trim().equalsIgnoreCase("updateProductsFromCart")) {
                    request.put(methodName, APIRequests.makeUpdateProductsFromCartRequest(params[0]));
                } else if (methodName.trim().equalsIgnoreCase("removeProductsFromCart")) {
                    request.put(methodName, APIRequests.makeRemoveProductsFromCartRequest(params[0]));
                }

                response = APICall.getResponse(request, Utils.REQUEST_URL, MageApplication.appPreferences.getSessionId(MageApplication.appContext), context);

                // getJSONObject throws when the methodName key is missing, and the catch below
                // then leaves isSuccess false.
                if (response != null && response.getJSONObject(methodName).getString("response_type").trim().equals("success")) {
                    isSuccess = true;
                    // The cart is parsed from the full response before response is narrowed to its
                    // methodName object, because parseCartData looks up methodName itself.
                    updatedCartInfoDTO = parseCartData(response, methodName);

                    if (response.has(methodName)) {
                        response = response.getJSONObject(methodName);

                        if (response.getString("response_type").equals("success")) {
                            if (response.has("data")) {
                                JSONObject dataObject = response.getJSONObject("data");
                                if (dataObject.has("cart")) {
                                    JSONObject cartObject = dataObject.getJSONObject("cart");
                                    if (cartObject.has("product_count"))
                                        cartCount = cartObject.getString("product_count");

                                    // The items array is handed to Utils.parseGetCartResponse to
                                    // refresh the cart data kept in Utils.
                                    if (cartObject.has("items"))
                                        Utils.parseGetCartResponse(context, cartObject.getJSONArray("items"));
                                } else Utils.cartData.clear();
                            } else Utils.cartData.clear();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The cross-sell fetch starts whether or not the update succeeded, and it is what
            // dismisses the progress dialog shown in onPreExecute.
            new getCrossSellProductList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            if (isSuccess) {
                // On success the footer gets the new cart totals, and the activity's cart badge
                // gets the product count.
                MageApplication.onCartListFooter.setCartListFooter(updatedCartInfoDTO);
                ((DashboardActivity) context).txtCartCount.setText(cartCount);
                if (cartCount.trim().equals("0")) {
                    ((DashboardActivity) context).txtCartCount.setVisibility(View.GONE);
                } else {
                    ((DashboardActivity) context).txtCartCount.setVisibility(View.VISIBLE);
                }
            } else {
                try {
                    // A message dialog appears only when the server answered with response_type
                    // "failure" and a message. A null response or any other result shows nothing
                    // more.
                    if (response != null && response.getJSONObject(methodName).getString("response_type").trim().equals("failure")) {
                        isSuccess = false;
                        if (response.getJSONObject(methodName).has("message")) {
                            ((DashboardActivity) context).showMesasgeDialog(response.getJSONObject(methodName).getString("message"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /* To intent the product information page*/
    public class GetProduct extends AsyncTask<CartItemDTO, Void, Void> {
        /**
         * The cart-side product whose selected options and labels are copied onto the freshly
         * fetched product.
         */
        private ProductInfoDTO product;
        private CartItemDTO cartDto;
        private JSONObject response;
        /**
         * Also the key read back from the response in onPostExecute.
         */
        private String methodName = "getProducts";

        public GetProduct(ProductInfoDTO product, CartItemDTO cartItemDto) {
            this.product = product;
            this.cartDto = cartItemDto;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown here and dismissed in onPostExecute, whether or not a product page opens.
            pd.show();
        }

        @Override
        protected Void doInBackground(CartItemDTO... params) {
            try {
                JSONObject root = new JSONObject();
                root.put("common", APIRequests.makeCommonRequest(MageApplication.appPreferences.getSessionId(context), ""));

                JSONObject getProduct = new JSONObject();
                // Asks for one product by id with empty filters, request type 2 and
                // name-descending sorting.
                getProduct.put("filters", new JSONObject());

                JSONArray productIds = new JSONArray();
                productIds.put(product.product_id);
                getProduct.put("product_ids", productIds);
                getProduct.put("request", 2);
                getProduct.put("sort_by", "name");
                getProduct.put("direction", "desc");

                root.put(methodName, getProduct);

                response = APICall.getResponse(root, Utils.REQUEST_URL, MageApplication.appPreferences.getSessionId(MageApplication.appContext),context);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            pd.dismiss();

            if (response != null) {
                try {
                    JSONObject getProduct = response.getJSONObject("getProducts");
                    if (getProduct.getString("response_type").equalsIgnoreCase("success")) {
                        if (getProduct.has("data")) {
                            JSONObject data = getProduct.getJSONObject("data");
                            if (data.has("products")) {
                                JSONArray products = data.getJSONArray("products");
                                Gson gson = new Gson();
                                ArrayList<ProductInfoDTO> dtos = gson.fromJson(products.toString(), new TypeToken<ArrayList<ProductInfoDTO>>() {
                                }.getType());

                                // Only the first returned product is used. The cart's selected
                                // attributes, custom options, labels and serialized item string
                                // are copied onto it, so the product page opens with the cart's
                                // current choices.
                                if (dtos.size() > 0) {
                                    ProductInfoFragment productInfoFragment = new ProductInfoFragment();
                                    ProductInfoDTO dto = dtos.get(0);
                                    dto.super_attribute_selected = product.super_attribute_selected;
                                    dto.custom_options_selected = product.custom_options_selected;
                                    dto.label_options = product.label_options;
                                    dto.super_attribute_label = product.super_attribute_label;
                                    dto.item_serialized_string = product.item_serialized_string;

                                    // "fromCart" together with the cart item lets
                                    // ProductInfoFragment know it was opened for an existing cart
                                    // entry.
                                    Bundle bundle = new Bundle();
                                    bundle.putParcelable("infoDTO", dto);
                                    bundle.putParcelable("CartItemDto", cartDto);
                                    bundle.putBoolean("fromCart", true);
                                    productInfoFragment.setArguments(bundle);
                                    ((DashboardActivity) context).replaceFragment(productInfoFragment, null);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Takes the getCrosssellProducts object. Only response_type "success" replaces
     * crossSellProductListData; any other type or any exception leaves the previous list in place.
     */
    private void parseCrossSellProductResponse(JSONObject response) {
        try {
            if (response.getString("response_type").equals("success")) {
                JSONObject dataObject = response.getJSONObject("data");
                JSONArray productJsonArray = dataObject.getJSONArray("products");
                crossSellProductListData = new ArrayList<>();
                Gson gson = new Gson();
                crossSellProductListData = gson.fromJson(productJsonArray.toString(), new TypeToken<ArrayList<ProductInfoDTO>>() {
                }.getType());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches cross-sell products after a cart update and hands them to the footer callback; it is
     * also the task that closes the shared progress dialog.
     */
    public class getCrossSellProductList extends AsyncTask<Void, Void, Void> {

        JSONObject getCrossSellProductResponse;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject getCrossSellProductObject = new JSONObject();
                getCrossSellProductObject.put("common", APIRequests.makeCommonRequest(MageApplication.appPreferences.getSessionId(context), ""));
                getCrossSellProductObject.put("getCrosssellProducts", APIRequests.makeGetCrosssellProductsRequest());
                getCrossSellProductResponse = APICall.getResponse(getCrossSellProductObject, Utils.REQUEST_URL, MageApplication.appPreferences.getSessionId(MageApplication.appContext),context);
                // When the response is null or lacks this key, the exception is caught and parsing
                // is skipped, so the footer gets the previous list.
                JSONObject crossSellProductsDataObject = getCrossSellProductResponse.getJSONObject("getCrosssellProducts");
                parseCrossSellProductResponse(crossSellProductsDataObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Dismissing here ends the progress shown by UpdateProductFromCart, after both the
            // update and the cross-sell requests have finished.
            pd.dismiss();
            // The footer gets the cross-sell list, which is null if no fetch has ever succeeded,
            // along with the recentViewedFragment field.
            MageApplication.onCartListFooter.setCrossSellsProducts(crossSellProductListData, recentViewedFragment);
        }
    }
}
