/*
 * Lists the customer's orders for the current session. onCreate starts a GetOrderList task. Its
 * worker step sends the request, stores the request and response text in the local
 * Method_Request_Response table, and parses the reply into orderListDTOs sorted newest first.
 * onPostExecute binds that list to the ListView through a new OrderListAdapter, or shows the
 * no-result layout. onCreateView also binds the list when one is already loaded, and onDestroy
 * cancels the task and closes its progress dialog.
 */
package com.dramemex.fragments;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dramemex.APICall;
import com.dramemex.APIRequests;
import com.dramemex.MageApplication;
import com.dramemex.R;
import com.dramemex.Utils;
import com.dramemex.adapter.OrderListAdapter;
import com.dramemex.customviews.CustomProgressDialog;
import com.dramemex.dbhelper.DBConstants;
import com.dramemex.dtos.OrderListDTO;
import com.dramemex.interfaces.APPConstants;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderListFragment extends Fragment implements APPConstants, DBConstants, Serializable {

    private View orderListView;
    private ListView orderList;
    private OrderListAdapter adapter;
    private GetOrderList getOrderList;
    private LinearLayout no_result_layout;
    private TextView titleView;
    /**
     * Null until the first successful reply. It is written on the task's worker thread and read on
     * the main thread in onCreateView and onPostExecute.
     */
    private ArrayList<OrderListDTO> orderListDTOs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            getOrderList = new GetOrderList();
            getOrderList.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        orderListView = inflater.inflate(R.layout.lay_order_list, null);
        orderList = (ListView) orderListView.findViewById(R.id.orderilist);
        titleView = (TextView) orderListView.findViewById(R.id.txt_category_title);
        no_result_layout = (LinearLayout) orderListView.findViewById(R.id.no_result_lay);

        // While the list is still null this block is skipped, and onPostExecute sets the no-result
        // visibility later.
        if (orderListDTOs != null && orderListDTOs.size() > 0) {
            no_result_layout.setVisibility(View.GONE);
            adapter = new OrderListAdapter(getActivity(), orderListDTOs);
            orderList.setAdapter(adapter);
        }

        // The empty listener makes the title clickable, so taps on it do nothing.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        return orderListView;
    }

    /**************
     * async task to get orderlist from server
     *************/
    public class GetOrderList extends AsyncTask<Void, Void, JSONObject> {
        /**
         * Stored as Method_Name in the cached row.
         */
        String methodName = "getCustomerOrders";
        CustomProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new CustomProgressDialog(getActivity());
            pd.setCancelable(false);
            // The dialog is shown only while orderListDTOs is null. It is still created, so
            // onDestroy and onPostExecute can always dismiss it.
            if (orderListDTOs == null)
                pd.show();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject request = getOrderListRequest();
            JSONObject response = APICall.getResponse(request, Utils.REQUEST_URL,
                    MageApplication.appPreferences.getSessionId(MageApplication.appContext), getActivity());
            // A failed request (null) is neither cached nor parsed; onPostExecute shows no orders.
            if (response == null)
                return null;

            // cache the request/response pair locally
            ContentValues contentValues = new ContentValues();
            contentValues.put("Method_Name", methodName);
            contentValues.put("Request", request.toString());
            contentValues.put("Response", response.toString());

            // The full request JSON text is the cache key: a row with the same text is updated,
            // otherwise a new row is inserted. sqlEscapeString quotes and escapes the text so it
            // can sit inside the where clause.
            if (MageApplication.mDBQuery.isRequestExist(request.toString())) {
                String whereClause = "Request = " + DatabaseUtils.sqlEscapeString(request.toString());
                MageApplication.dbAdapter.updateData("Method_Request_Response", contentValues, whereClause);
            } else {
                MageApplication.dbAdapter.insertData("Method_Request_Response", contentValues);
            }
            // Parsing happens after caching, so a reply that fails to parse is still stored.
            parseOrderListReponse(response);
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            pd.dismiss();
            // Every completion sets a fresh adapter. A null or empty list shows the no-result
            // layout instead.
            if (orderListDTOs != null && orderListDTOs.size() > 0) {
                no_result_layout.setVisibility(View.GONE);
                adapter = new OrderListAdapter(getActivity(), orderListDTOs);
                orderList.setAdapter(adapter);
            } else {
                no_result_layout.setVisibility(View.VISIBLE);
            }
        }
    }

    /*********
     * creates request for orderlist
     ********/

    private JSONObject getOrderListRequest() {
        // Produces {"common": ..., "getCustomerOrders": ...}. Here the session id is read through
        // the activity.
        JSONObject request = new JSONObject();
        try {
            request.put("common",
                    APIRequests.makeCommonRequest(MageApplication.appPreferences.getSessionId(getActivity()), ""));
            request.put("getCustomerOrders", APIRequests.makeGetCustomerOrdersRequest());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return request;
    }

    /*********
     * parses server response for orderlist
     *********/

    private void parseOrderListReponse(JSONObject response) {
        if (response != null) {
            try {
                // A response without getCustomerOrders or response_type throws here. The exception
                // is only logged, and orderListDTOs is left unchanged.
                JSONObject jsonObject = response.getJSONObject("getCustomerOrders");
                if (jsonObject.getString("response_type").equals("success")) {
                    // On success the list is first reset to empty, so a success without data shows
                    // the no-result layout.
                    orderListDTOs = new ArrayList<>();
                    if (jsonObject.has("data")) {
                        JSONArray dataArray = jsonObject.getJSONArray("data");
                        Gson gson = new Gson();
                        orderListDTOs = gson.fromJson(dataArray.toString(),
                                new TypeToken<ArrayList<OrderListDTO>>() {
                                }.getType());
                        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                        Collections.sort(orderListDTOs, new Comparator<OrderListDTO>() {
                            @Override
                            public int compare(OrderListDTO data1, OrderListDTO data2) {
                                try {
                                    Date date1 = sdf.parse(data1.created_at);
                                    Date date2 = sdf.parse(data2.created_at);
                                    // Oldest first here; the reverse below puts the newest
                                    // first. created_at must match "yyyy-MM-dd HH:mm:ss", and
                                    // unparsable dates compare as equal.
                                    return date1.compareTo(date2);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                return 0;
                            }
                        });
                        Collections.reverse(orderListDTOs);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling keeps onPostExecute from updating views after the fragment is destroyed, so
        // the progress dialog it would close is dismissed here.
        getOrderList.cancel(true);
        getOrderList.pd.dismiss();
    }
}
