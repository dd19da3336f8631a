/*
 * Binds address-book entries to list rows and lets each row delete its address on the server.
 * getView fills in the name, a label built from the two default flags, and a
 * street/city/postcode/phone block. It also wires the delete icon to start a ManageCustomerAddress
 * task with that entry's address_id. The task shows a non-cancelable progress dialog and posts a
 * request carrying the session id. On a "success" reply it passes the row position to
 * MageApplication.onManageCustomerAddress.removeCustomerAddress; otherwise it shows the server's
 * message through DashboardActivity.
 */
package com.dramemex.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dramemex.APICall;
import com.dramemex.APIRequests;
import com.dramemex.DashboardActivity;
import com.dramemex.MageApplication;
import com.dramemex.R;
import com.dramemex.Utils;
import com.dramemex.customviews.CustomProgressDialog;
import com.dramemex.dtos.AddressBookListDTO;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddressBookAdapter extends BaseAdapter {

    /**
     * Backing list that getCount, getItem and getView all index into; updateList replaces this
     * reference.
     */
    ArrayList<AddressBookListDTO> addressBookListDTOs;
    Context mContext;
    Resources res;

    public AddressBookAdapter(Context context, ArrayList<AddressBookListDTO> addressBookListDTOs) {
        mContext = context;
        this.addressBookListDTOs = addressBookListDTOs;
        res = mContext.getResources();
    }

    @Override
    public int getCount() {
        return addressBookListDTOs.size();
    }

    @Override
    public Object getItem(int position) {
        return addressBookListDTOs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids shift whenever an earlier entry is removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final View row;

        if (convertView == null) {
            row = LayoutInflater.from(mContext).inflate(R.layout.address_book_list_item, null);
        } else {
            row = convertView;
        }

        TextView tv_name = (TextView) row.findViewById(R.id.tv_name);
        TextView tv_shipping = (TextView) row.findViewById(R.id.tv_shipping);
        TextView tv_address = (TextView) row.findViewById(R.id.tv_address);

        ImageView iv_delete_address = (ImageView) row.findViewById(R.id.iv_delete_address);
        // The listener is reattached on every bind, so a recycled row deletes the entry at its
        // current position, not the one it first showed.
        iv_delete_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    JSONArray addressIds = new JSONArray();
                    // The request carries a one-element array holding just this entry's
                    // address_id.
                    addressIds.put(addressBookListDTOs.get(position).address_id);
                    // Running on the thread-pool executor keeps this task from waiting behind
                    // other AsyncTasks on the default serial executor.
                    new ManageCustomerAddress(position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, addressIds);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        final AddressBookListDTO addDto = addressBookListDTOs.get(position);

        // The label stays empty when neither flag is "1" and they are not both "0", for example
        // billing "0" with shipping null.
        String shipping = "";
        // Both flags "1" gives "Billing & Shipping address" and both "0" gives "Address".
        // Otherwise the first flag equal to "1" decides, with billing checked before shipping.
        // Values are trimmed, so " 1" counts as "1".
        if (addDto.is_default_billing != null && !addDto.is_default_billing.trim().equals("") && addDto.is_default_billing.trim().equals("1") && addDto.is_default_shipping != null && !addDto.is_default_shipping.trim().equals("") && addDto.is_default_shipping.trim().equals("1"))
            shipping = "Billing & Shipping address";
        else if (addDto.is_default_billing != null && !addDto.is_default_billing.trim().equals("") && addDto.is_default_billing.trim().equals("0") && addDto.is_default_shipping != null && !addDto.is_default_shipping.trim().equals("") && addDto.is_default_shipping.trim().equals("0"))
            shipping = "Address";
        else {
            if (addDto.is_default_billing != null && !addDto.is_default_billing.trim().equals("") && addDto.is_default_billing.trim().equals("1"))
                shipping = "Billing address";
            else if (addDto.is_default_shipping != null && !addDto.is_default_shipping.trim().equals("") && addDto.is_default_shipping.trim().equals("1"))
                shipping = "Shipping address";
        }

        tv_name.setText(addDto.firstname + " " + addDto.lastname);
        tv_shipping.setText(shipping);

        // Produces three lines: the street, then "city - postcode", then "Ph:" followed by the
        // telephone; a null field prints as "null".
        tv_address.setText(addDto.street + "\n" + addDto.city + " - " + addDto.postcode + "\nPh:" + addDto.telephone);

        return row;
    }

    /**
     * Swaps in the new list and notifies observers so the ListView rebinds every visible row.
     */
    public void updateList(ArrayList<AddressBookListDTO> addressBookListDTOs) {
        this.addressBookListDTOs = addressBookListDTOs;
        notifyDataSetChanged();
    }

    /**
     * Deletes one address on the server; itemPosition is fixed at click time and is what gets
     * reported back on success.
     */
    public class ManageCustomerAddress extends AsyncTask<JSONArray, Void, Void> {

        JSONObject response;
        CustomProgressDialog progressDialog;
        int itemPosition;

        public ManageCustomerAddress(int position) {
            this.itemPosition = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is built on mContext, so the adapter needs an Activity context for it to
            // show.
            progressDialog = new CustomProgressDialog(mContext);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(JSONArray... params) {
            try {
                JSONObject request = new JSONObject();
                // The common block carries the session id, with an empty string as its second
                // argument.
                request.put("common", APIRequests.makeCommonRequest(MageApplication.appPreferences.getSessionId(mContext), ""));
                request.put("manageCustomerAddress", APIRequests.makeManageCustomerAddress(null, params[0]));
                // Any exception while building or sending the request is only printed and leaves
                // response null.
                response = APICall.getResponse(request, Utils.REQUEST_URL, MageApplication.appPreferences.getSessionId(MageApplication.appContext), mContext);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The dialog is dismissed before the reply is parsed, so it closes whether or not the
            // reply is usable.
            progressDialog.dismiss();
            try {
                // Removal happens only when response_type equals "success", ignoring case and
                // surrounding spaces. The other branch casts mContext to DashboardActivity. A null
                // response throws here, and the catch only prints it, so nothing is removed and no
                // message appears.
                if (response.getJSONObject("manageCustomerAddress").getString("response_type").trim().equalsIgnoreCase("success")) {
                    MageApplication.onManageCustomerAddress.removeCustomerAddress(itemPosition);
                } else {
                    ((DashboardActivity) mContext).showMesasgeDialog(response.getJSONObject("manageCustomerAddress").getString("message"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
