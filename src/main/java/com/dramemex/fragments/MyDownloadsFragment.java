/*
 * Loads the user's downloadable orders from the server and shows them in a list, or shows a "no
 * result" view when there are none. Each call to onCreateView starts a getDownloadableOrders task.
 * That task shows a blocking progress dialog, sends a combined common + getDownloadableOrders
 * request on a pool thread, and parses the reply through parseGetDownloadableOrdersData.
 * onPostExecute then swaps between the list and the empty view.
 */
package com.dramemex.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dramemex.APICall;
import com.dramemex.APIRequests;
import com.dramemex.MageApplication;
import com.dramemex.R;
import com.dramemex.Utils;
import com.dramemex.adapter.MyDownloadsAdapter;
import com.dramemex.customviews.CustomProgressDialog;
import com.dramemex.dtos.DownloadableOrderDTO;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyDownloadsFragment extends Fragment {
    private Context mContext;
    private View view;
    private ListView listView;
    private LinearLayout ll_no_result;
    private MyDownloadsAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The context is kept for the progress dialog and the session lookup in the background
        // task.
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.my_downloads, null);
        ll_no_result = (LinearLayout) view.findViewById(R.id.no_result_view);
        listView = (ListView) view.findViewById(R.id.my_downloads_list);
        // Started from onCreateView, so the request runs again each time the view is rebuilt.
        new getDownloadableOrders().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return view;
    }

    /**
     * ordersList stays null if anything before parsing throws, and onPostExecute treats that the
     * same as an empty result.
     */
    public class getDownloadableOrders extends AsyncTask<Void, Void, Void> {
        JSONObject downloadableOrdersResponse;
        ArrayList<DownloadableOrderDTO> ordersList;
        CustomProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new CustomProgressDialog(mContext);
            // Not cancelable, so the user waits until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The request has two parts: the common block with the session id and the
            // getDownloadableOrders block.
            JSONObject downloadableOrdersRequest = new JSONObject();
            try {
                downloadableOrdersRequest.put("common", APIRequests.makeCommonRequest(MageApplication.appPreferences
                        .getSessionId(mContext), ""));

                downloadableOrdersRequest.put("getDownloadableOrders", APIRequests.makeGetDownloadableOrdersRequest());

                downloadableOrdersResponse = APICall.getResponse(downloadableOrdersRequest, Utils.REQUEST_URL,
                        MageApplication.appPreferences.getSessionId(MageApplication.appContext), getActivity());
                ordersList = parseGetDownloadableOrdersData(downloadableOrdersResponse);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // Null and empty lists both lead to the empty view; only a list with at least one
            // order gets an adapter.
            if (ordersList != null && ordersList.size() > 0) {
                ll_no_result.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                adapter = new MyDownloadsAdapter(getActivity(), ordersList);
                listView.setAdapter(adapter);
            } else {
                ll_no_result.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);

            }
        }
    }

    /**
     * Always returns a list and never null: it returns an empty list unless the reply has
     * getDownloadableOrders with response_type "success" and a "data" array. A null response or a
     * missing key throws inside the try and also gives the empty list.
     */
    public ArrayList<DownloadableOrderDTO> parseGetDownloadableOrdersData(JSONObject response) {
        ArrayList<DownloadableOrderDTO> ordersList = new ArrayList<>();

        try {
            JSONObject jsonObject = response.getJSONObject("getDownloadableOrders");

            // Trimming and ignoring case accepts variants, so " Success " also counts as success.
            if (jsonObject.getString("response_type").trim().equalsIgnoreCase("success")) {

                if (jsonObject.has("data")) {

                    JSONArray objArray = jsonObject.getJSONArray("data");
                    Gson gson = new Gson();
                    // Gson maps each element of the data array to one DownloadableOrderDTO,
                    // keeping the array's order.
                    ordersList = gson.fromJson(objArray.toString(), new TypeToken<ArrayList<DownloadableOrderDTO>>() {
                    }.getType());

                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return ordersList;
    }
}
