/*
 * Shows one order's details. onCreate starts a GetOrderInfo task that sends a request built from
 * the incrementId argument, and the task's background step parses the reply into the shared
 * orderInfoDTO field. setViews then copies that object into the views, both from onPostExecute
 * once the reply arrives and from onCreateView whenever the view is built again. setItems adds one
 * row per ordered item, and getFormattedAddress turns an address into multi-line text. A
 * non-cancelable progress dialog covers the load, and onDestroy cancels the task and closes that
 * dialog.
 */
package com.dramemex.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.dramemex.dtos.OrderAddressDTO;
import com.dramemex.dtos.OrderInfoDTO;
import com.dramemex.dtos.OrderItemDTO;
import com.dramemex.interfaces.APPConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Arguments must hold an "incrementId" string, and the hosting activity must be a
 * DashboardActivity, because the keep-shopping button casts to it.
 */
public class OrderInfoFragment extends Fragment implements APPConstants, DBConstants, Serializable {

    private View orderInfoView;
    private LinearLayout itemsList, llDelieveryAdd, llPaymentInfo, llDiscount, llShippingMethod, llShippingHandling;
    private TextView titleView, txtShippingMethod, txtPaymentMethod, txtDiscountAmount, txtSubTotal, txtShippingAmount,
            txtGrandTotal, txtTotal, txtOrderDate, txtDeliveryAddress, txtBillingAddress;
    /**
     * Holds the order number sent to the server. onCreate copies it from the arguments.
     */
    private String incrementId = "";
    /**
     * The task's worker thread writes this in parseGetOrderInfoResponse, and setViews and setItems
     * read it on the main thread. It is null until a successful reply is parsed, and it is set
     * back to null when parsing throws.
     */
    private OrderInfoDTO orderInfoDTO;
    private GetOrderInfo getOrderInfo;
    private Button btnKeepShoping, btnViewAllOrders;
    /**
     * Counts the items whose product_type is "downloadable". Every setItems call resets and
     * recounts it, and when it equals the item count the shipping and handling row is hidden.
     */
    private int mDownloadableCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getOrderInfo = new GetOrderInfo();
        // getArguments must be non-null here. A missing key leaves incrementId null, and that null
        // is then passed to the request builder.
        incrementId = getArguments().getString("incrementId");
        // The request starts in onCreate, before the views exist. That is safe because setViews
        // runs on the main thread, from onPostExecute, which comes after onCreateView in the
        // normal lifecycle, and from onCreateView itself.
        getOrderInfo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        orderInfoView = inflater.inflate(R.layout.lay_order_info, null);
        // viewInit must run before the listeners below and before setViews, because both use the
        // fields it fills.
        viewInit();
        // Simulates a click on the activity's own home button, so the cast requires this fragment
        // to sit in a DashboardActivity.
        btnKeepShoping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DashboardActivity) (getActivity())).btnHome.performClick();
            }
        });

        btnViewAllOrders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getFragmentManager();
                // Pops only when there is an entry to pop, which returns to the previous screen.
                // With an empty back stack the tap does nothing.
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStack();
                }
            }
        });

        // An empty listener still makes the title clickable, so taps on it are handled here and do
        // nothing.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // A view made again when the user comes back to this screen shows the order already loaded.
        setViews();
        return orderInfoView;
    }

    /********
     * initialize all ui views
     ********/
    private void viewInit() {
        // All lookups share one try. If a cast throws, that field and every field after it in this
        // list stay null.
        try {
            llPaymentInfo = (LinearLayout) orderInfoView.findViewById(R.id.llPaymentInfo);
            llShippingMethod = (LinearLayout) orderInfoView.findViewById(R.id.ll_shippingMethod);
            llShippingHandling = (LinearLayout) orderInfoView.findViewById(R.id.ll_shipping_and_handling);
            llDelieveryAdd = (LinearLayout) orderInfoView.findViewById(R.id.ll_delievery_address);
            titleView = (TextView) orderInfoView.findViewById(R.id.txt_category_title);
            txtShippingMethod = (TextView) orderInfoView.findViewById(R.id.txt_shipping_method);
            txtPaymentMethod = (TextView) orderInfoView.findViewById(R.id.txt_payment_method);
            txtDiscountAmount = (TextView) orderInfoView.findViewById(R.id.txt_discount_amount);
            txtSubTotal = (TextView) orderInfoView.findViewById(R.id.txt_order_sub_total_amount);
            txtShippingAmount = (TextView) orderInfoView.findViewById(R.id.txt_shipping_amount);
            txtOrderDate = (TextView) orderInfoView.findViewById(R.id.txt_order_date);
            txtGrandTotal = (TextView) orderInfoView.findViewById(R.id.txt_grand_total);
            txtDeliveryAddress = (TextView) orderInfoView.findViewById(R.id.txt_delivery_address);
            txtBillingAddress = (TextView) orderInfoView.findViewById(R.id.txt_billing_address);
            txtTotal = (TextView) orderInfoView.findViewById(R.id.txt_order_total_amount);
            itemsList = (LinearLayout) orderInfoView.findViewById(R.id.order_items_list);
            llDiscount = (LinearLayout) orderInfoView.findViewById(R.id.ll_discount);
            btnKeepShoping = (Button) orderInfoView.findViewById(R.id.btn_keep_shoping);
            btnViewAllOrders = (Button) orderInfoView.findViewById(R.id.btn_view_all_products);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*********
     * Async task to get order info from server
     *********/

    public class GetOrderInfo extends AsyncTask<Void, Void, JSONObject> {
        /**
         * Kept as a field so doInBackground can return whatever was received even when parsing
         * throws. It stays null when the request itself throws.
         */
        JSONObject response = null;
        String methodName = "getOrderInfo";
        /**
         * Created in onPreExecute. onDestroy also reaches it through this field to close it.
         */
        CustomProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is non-cancelable, so the user cannot dismiss it with back or an outside
            // touch while the request runs.
            pd = new CustomProgressDialog(getActivity());
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                JSONObject request = getOrderInfoRequest();
                // Runs on a worker thread. This call reads the session id through the application
                // context, while the request body built just above reads it through the activity.
                response = APICall.getResponse(request, Utils.REQUEST_URL,
                        MageApplication.appPreferences.getSessionId(MageApplication.appContext), getActivity());
                // Parsing here, off the main thread, means orderInfoDTO is ready before
                // onPostExecute. If the request throws, parsing is skipped and the null response
                // is still returned.
                parseGetOrderInfoResponse(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            pd.dismiss();
            super.onPostExecute(result);
            // The result argument is not used. setViews reads orderInfoDTO instead, so a failed or
            // non-success reply leaves the screen as it was.
            setViews();
        }
    }

    /******
     * creates reuest for OrderInfo
     *****/

    private JSONObject getOrderInfoRequest() {
        // Produces {"common": ..., "getOrderInfo": ...}. A failing put is only logged, so the
        // request may lack a key.
        JSONObject request = new JSONObject();
        try {
            request.put("common",
                    APIRequests.makeCommonRequest(MageApplication.appPreferences.getSessionId(getActivity()), ""));
            request.put("getOrderInfo", APIRequests.makeGetOrderInfoRequest(incrementId));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return request;
    }

    /****
     * parses server response for OrderInfo
     ***/

    private void parseGetOrderInfoResponse(JSONObject response) {
        try {
            // Expects the shape {"getOrderInfo": {"response_type": "success", "data": {...}}}. Any
            // other response_type, or a missing data key, leaves orderInfoDTO as it was.
            if (response != null && response.has("getOrderInfo")) {
                JSONObject jsonObject = response.getJSONObject("getOrderInfo");
                // getString throws when response_type is absent, which lands in the catch below
                // and clears orderInfoDTO.
                if (jsonObject.getString("response_type").equals("success")) {

                    if (jsonObject.has("data")) {
                        // This instance is replaced immediately by Gson's result. If the parse
                        // throws, the catch below clears it again.
                        orderInfoDTO = new OrderInfoDTO();
                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        Gson gson = new Gson();
                        // By default Gson matches JSON keys to the DTO's field names, such as
                        // increment_id, status, grand_total and items.
                        orderInfoDTO = gson.fromJson(dataObject.toString(), new TypeToken<OrderInfoDTO>() {
                        }.getType());

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            orderInfoDTO = null;
        }
    }

    /****
     * Sets all views in Orderinfo
     ****/

    private void setViews() {
        try {
            // With no parsed order nothing changes. This is the case when onCreateView runs before
            // the reply arrives.
            if (orderInfoDTO != null) {
                // The title joins the localized order label, " #", the increment id, " - " and the
                // status, for example "label #100 - pending".
                titleView.setText(getActivity().getResources().getString(R.string.lbl_order) + " #"
                        + orderInfoDTO.increment_id + " - " + orderInfoDTO.status);
                // Utils converts the server's GMT time to local time. The result is set on
                // txtOrderDate further down.
                String orderDate = Utils.convertGMTDateToLocal(orderInfoDTO.created_at);

                // A section with no value is hidden, and a later call that finds a value shows it
                // again.
                if (orderInfoDTO.shipping_method != null && !orderInfoDTO.shipping_method.trim().equals("")) {
                    txtShippingMethod.setText(orderInfoDTO.shipping_method);
                    llShippingMethod.setVisibility(View.VISIBLE);
                } else {
                    llShippingMethod.setVisibility(View.GONE);
                }

                // payment is a map, and only its "method" entry is shown. A null or blank method
                // hides the payment section.
                if (orderInfoDTO.payment != null && orderInfoDTO.payment.get("method") != null
                        && !orderInfoDTO.payment.get("method").trim().equals("")) {
                    txtPaymentMethod.setText(orderInfoDTO.payment.get("method"));
                    llPaymentInfo.setVisibility(View.VISIBLE);
                } else {
                    llPaymentInfo.setVisibility(View.GONE);
                }

                txtOrderDate.setText(orderDate);
                // The grand total appears twice: here through formatProductPrice, and again in
                // txtTotal through formatWith2Precision.
                txtGrandTotal.setText(MageApplication.CONFIG_DATA.currency_symbol
                        + Utils.formatProductPrice(orderInfoDTO.grand_total));
                // The delivery address is shown only when it has an address_id. The billing
                // address below is always formatted.
                if (orderInfoDTO.shipping_address != null && orderInfoDTO.shipping_address.address_id != null) {
                    txtDeliveryAddress.setText(getFormattedAddress(orderInfoDTO.shipping_address));
                    llDelieveryAdd.setVisibility(View.VISIBLE);
                } else {
                    llDelieveryAdd.setVisibility(View.GONE);
                }
                txtBillingAddress.setText(getFormattedAddress(orderInfoDTO.billing_address));
                // Double.parseDouble throws on a null or non-numeric subtotal or shipping_amount.
                // That exception skips every later step, including setItems.
                txtSubTotal.setText(MageApplication.CONFIG_DATA.currency_symbol
                        + Utils.formatWith2Precision.format(Double.parseDouble(orderInfoDTO.subtotal)));
                txtShippingAmount.setText(MageApplication.CONFIG_DATA.currency_symbol
                        + Utils.formatWith2Precision.format(Double.parseDouble(orderInfoDTO.shipping_amount)));

                // The discount row is hidden when the amount is blank or numerically zero, so
                // "0.0000" hides it.
                if (orderInfoDTO.discount_amount != null && !orderInfoDTO.discount_amount.trim().equals("")
                        && Double.parseDouble(orderInfoDTO.discount_amount) != 0) {
                    llDiscount.setVisibility(View.VISIBLE);
                    double discount;
                    if (orderInfoDTO.discount_amount.startsWith("-")) {
                        // For "-12.5", split("-") gives ["", "12.5"], so index 1 is the unsigned
                        // amount. The minus sign is then placed before the currency symbol instead
                        // of after it.
                        discount = Double.parseDouble(orderInfoDTO.discount_amount.split("-")[1]);
                        txtDiscountAmount.setText("-" + MageApplication.CONFIG_DATA.currency_symbol
                                + Utils.formatWith2Precision.format(discount));
                    } else {
                        // A positive amount is shown with the currency symbol and no sign.
                        discount = Double.parseDouble(orderInfoDTO.discount_amount);
                        txtDiscountAmount.setText(MageApplication.CONFIG_DATA.currency_symbol
                                + Utils.formatWith2Precision.format(discount));
                    }
                } else {
                    llDiscount.setVisibility(View.GONE);
                }

                txtTotal.setText(MageApplication.CONFIG_DATA.currency_symbol
                        + Utils.formatWith2Precision.format(Double.parseDouble(orderInfoDTO.grand_total)));
                // Items are built last, so any exception above leaves the item list as it was.
                setItems();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**********
     * to set items in orderinfo
     **********/

    private void setItems() {
        // Clears rows from any earlier call, so a second setViews call does not duplicate the
        // items.
        itemsList.removeAllViews();
        mDownloadableCount = 0;
        // items must be non-null, and each item's product_type, qty_ordered, row_total and
        // tax_amount must be non-null. Otherwise the exception reaches setViews' catch and the
        // remaining rows are not added.
        for (OrderItemDTO itemDTO : orderInfoDTO.items) {
            if (itemDTO.product_type.trim().equalsIgnoreCase("downloadable"))
                mDownloadableCount++;
            // Each row is a freshly inflated layout added directly to a LinearLayout, so no views
            // are recycled.
            View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.order_info_items_list_row, null);
            TextView txtItemName = (TextView) convertView.findViewById(R.id.txt_item_name);
            TextView txtItemPrice = (TextView) convertView.findViewById(R.id.txt_item_price);
            TextView txtItemOauntity = (TextView) convertView.findViewById(R.id.txt_item_quantity);
            TextView txtItemAmnt = (TextView) convertView.findViewById(R.id.txt_item_amount);

            // Collects extra HTML lines shown under the item name. Each custom option and each
            // attribute adds "<br>   key : value", so {Size=M} adds "<br>   Size : M".
            String options = "";
            if (itemDTO.custom_options != null && itemDTO.custom_options.size() > 0) {
                for (HashMap<String, String> data : itemDTO.custom_options) {
                    for (String key : data.keySet()) {
                        if (options.trim().equals("")) {
                            options = "<br>   " + key + " : " + data.get(key);
                        } else {
                            options = options + "<br>   " + key + " : " + data.get(key);
                        }
                    }
                }
            }

            if (itemDTO.attributes_info != null && itemDTO.attributes_info.size() > 0) {
                for (HashMap<String, String> data : itemDTO.attributes_info) {
                    for (String key : data.keySet()) {
                        if (options.trim().equals("")) {
                            options = "<br>   " + key + " : " + data.get(key);
                        } else {
                            options = options + "<br>   " + key + " : " + data.get(key);
                        }
                    }
                }
            }

            // bundle_options maps each option title to lists of selected values. The title gets
            // its own line indented by two spaces, and each value follows on its own line indented
            // by three.
            if (itemDTO.bundle_options != null) {
                for (String key : itemDTO.bundle_options.keySet()) {
                    ArrayList<ArrayList<String>> optionSelections = itemDTO.bundle_options.get(key);
                    if (options.trim().equals("")) {
                        options = "<br>  " + key;
                    } else {
                        options = options + "<br>  " + key;
                    }

                    for (ArrayList<String> selection : optionSelections) {
                        for (String selectedValue : selection) {
                            options = options + "<br>   " + selectedValue;
                        }
                    }
                }
            }

            // A missing or blank price leaves the price cell empty rather than showing a zero
            // amount.
            if (itemDTO.price != null && !itemDTO.price.trim().equals("")) {
                txtItemPrice.setText(MageApplication.CONFIG_DATA.currency_symbol
                        + Utils.formatWith2Precision.format((Double.valueOf(itemDTO.price))));
            } else {
                txtItemPrice.setText("");
            }
            // Html.fromHtml bolds the name and turns each <br> into a line break.
            txtItemName
                    .setText(Html.fromHtml("<b>" + itemDTO.name + "</b>" + options));
            // Keeps the part before the decimal point, so "2.0000" shows as "2". A value with no
            // '.' makes indexOf return -1, and substring then throws.
            txtItemOauntity.setText(itemDTO.qty_ordered.substring(0, itemDTO.qty_ordered.indexOf('.')));
            // The line amount is row_total plus tax_amount, added as floats and passed through
            // String.valueOf. For example, "10.00" and "0.80" give 10.8.
            float row_total = Float.parseFloat(itemDTO.row_total);
            float item_tax = Float.parseFloat(itemDTO.tax_amount);
            txtItemAmnt.setText(MageApplication.CONFIG_DATA.currency_symbol
                    + Utils.formatWith2Precision.format((Double.valueOf(String.valueOf(row_total + item_tax)))));
            itemsList.addView(convertView);

        }
        // The shipping and handling row is hidden when every item is downloadable, and also when
        // there are no items, since 0 equals 0.
        if (mDownloadableCount == orderInfoDTO.items.size())
            llShippingHandling.setVisibility(View.GONE);
    }

    /*****
     * To get address in format
     *****/

    private String getFormattedAddress(OrderAddressDTO addressDTO) {
        // Builds text like "firstname lastname\nstreet\ncity,region -
        // postcode\ncountry\nPh:telephone". Street, city, region and postcode are skipped when
        // null or empty. Firstname, lastname and telephone are always appended, so a null one
        // shows as "null".
        StringBuilder formattedAddress = new StringBuilder();
        // A null addressDTO throws on the first append and yields an empty string. A later failure
        // returns whatever was appended so far.
        try {
            formattedAddress.append(addressDTO.firstname);
            formattedAddress.append(" " + addressDTO.lastname);
            if (addressDTO.street != null && !addressDTO.street.equals(""))
                formattedAddress.append("\n" + addressDTO.street);
            if (addressDTO.city != null && !addressDTO.city.equals(""))
                formattedAddress.append("\n" + addressDTO.city);
            if (addressDTO.region != null && !addressDTO.region.equals(""))
                formattedAddress.append("," + addressDTO.region);
            if (addressDTO.postcode != null && !addressDTO.postcode.equals(""))
                formattedAddress.append(" - " + addressDTO.postcode);

            if (addressDTO.country_id != null && !addressDTO.country_id.equals("")) {
                String country = "";

                // the country map holds name -> id, so look up the name by its id
                if (((MageApplication) getActivity().getApplication()).getCountryMap()
                        .containsValue(addressDTO.country_id)) {
                    // The loop compares ids ignoring case, but it only runs when containsValue
                    // finds the id exactly.
                    for (String key : ((MageApplication) getActivity().getApplication()).getCountryMap().keySet()) {
                        String value = ((MageApplication) getActivity().getApplication()).getCountryMap().get(key);
                        if (value.equalsIgnoreCase(addressDTO.country_id)) {
                            country = key;
                            break;
                        }
                    }
                }
                // If no country name was found, country stays empty and a blank line is still
                // appended.
                formattedAddress.append("\n" + country);
            }

            formattedAddress.append("\nPh:" + addressDTO.telephone);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return formattedAddress.toString();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops the pending onPostExecute from touching views of a destroyed fragment,
        // so the progress dialog it would close is dismissed here. The request itself may still
        // finish.
        getOrderInfo.cancel(true);
        getOrderInfo.pd.dismiss();
    }
}
