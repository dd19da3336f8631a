/*
 * Shows a list of content pages from the server's getCmsPages reply, and tapping an entry opens
 * ContactUsFragment with that entry's URL. onCreate builds the request and looks for a cached
 * reply in the local database keyed by the request text; if one exists, onCreateView fills the
 * list at once. Either way, GetCMSPages fetches a fresh reply, saves it back under the same
 * request, and repopulates the list. The isResponseExist and strResponse fields carry state
 * between onCreate, onCreateView and the background task.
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
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.dramemex.APICall;
import com.dramemex.APIRequests;
import com.dramemex.DashboardActivity;
import com.dramemex.MageApplication;
import com.dramemex.R;
import com.dramemex.Utils;
import com.dramemex.customviews.CustomProgressDialog;
import com.dramemex.dbhelper.DBConstants;
import com.dramemex.dtos.MoreDataDTO;
import com.dramemex.interfaces.APPConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreOptionsFragment extends Fragment implements Serializable,
	APPConstants, DBConstants {
 private ListView mList;
 private HashMap<String, MoreDataDTO> mData;
 private ArrayList<String> mKeys;
 private String strResponse;
 private boolean isResponseExist = false;

 @Override
 public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	JSONObject root = new JSONObject();
	try {
	 // The request's JSON text is also the database lookup key, so it must be built the same way
	 // here and in GetCMSPages for a cached reply to be found and updated.
	 root.put("common", APIRequests.makeCommonRequest(
		 MageApplication.appPreferences.getSessionId(getActivity()),
		 ""));
	 root.put("getCmsPages", new JSONArray());
	} catch (JSONException e) {
	 e.printStackTrace();
	}
	strResponse = MageApplication.mDBQuery
		.getMethodResponseByRequest(root.toString());

	// A cached reply only sets the flag, so the progress dialog is skipped and onCreateView can
	// parse the cached reply; a network refresh is started in both branches.
	if (strResponse != null && !strResponse.equals("")) {
	 isResponseExist = true;
	 GetCMSPages getCMSPages = new GetCMSPages();
	 getCMSPages.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, root);
	} else {
	 isResponseExist = false;
	 GetCMSPages getCMSPages = new GetCMSPages();
	 getCMSPages.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, root);
	}
 }

 @Override
 public View onCreateView(LayoutInflater inflater, ViewGroup container,
	 Bundle savedInstanceState) {
	View view = inflater.inflate(R.layout.lay_moreoption_list, null);
	mList = (ListView) view.findViewById(R.id.list);
	// This runs after onCreate, so only a cached reply (or a fetch that already finished) can be
	// shown here; otherwise the list stays empty until onPostExecute.
	if (isResponseExist) {
	 try {
		parseCMSData(new JSONObject(strResponse));
	 } catch (JSONException e) {
		e.printStackTrace();
	 }
	}
	return view;
 }

 /**
  * A null response (a failed fetch) or any reply that is not "success" with a "data" object leaves
  * the current adapter and list untouched.
  */
 private void parseCMSData(JSONObject response) {
	if (response != null) {
	 try {
		JSONObject jsonObject = response.getJSONObject("getCmsPages");
		if (jsonObject.getString("response_type").equals("success")
			&& jsonObject.has("data")) {
		 GsonBuilder gsonBuilder = new GsonBuilder();
		 Gson gson = gsonBuilder.create();
		 JSONObject dataObject = jsonObject.getJSONObject("data");
		 // Gson turns each key of the data object into a map entry holding a MoreDataDTO.
		 mData = gson.fromJson(dataObject.toString(),
			 new TypeToken<HashMap<String, MoreDataDTO>>() {
			 }.getType());
		 // This key snapshot fixes list positions, which follow the HashMap's iteration order
		 // rather than the order in the JSON.
		 mKeys = new ArrayList<>(mData.keySet());
		 ListAdapter adapter = new ListAdapter();
		 mList.setAdapter(adapter);
		}
	 } catch (JsonSyntaxException e) {
		e.printStackTrace();
	 } catch (JSONException e) {
		e.printStackTrace();
	 }
	}
 }

 /**
  * Reads mData and mKeys from the enclosing fragment, so it is only created after both are set
  * together in parseCMSData.
  */
 private class ListAdapter extends BaseAdapter {

	@Override
	public int getCount() {
	 return mData.size();
	}

	@Override
	public Object getItem(int position) {
	 return mData.get(mKeys.get(position));
	}

	@Override
	public long getItemId(int position) {
	 // Positions double as ids because rows are addressed only by index into mKeys.
	 return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	 View view = getActivity().getLayoutInflater().inflate(
		 R.layout.row_moreoptions_list, null);

	 TextView textName = (TextView) view
		.findViewById(R.id.text_option_name);
	 textName.setText(mData.get(mKeys.get(position)).title);

	 view.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		 Bundle bundle = new Bundle();
		 // The entry is looked up again on click through the captured position, so the click uses
		 // whatever mData holds at that moment.
		 bundle.putString("URL", mData.get(mKeys.get(position)).url);
		 ContactUsFragment fragment = new ContactUsFragment();
		 fragment.setArguments(bundle);
		 ((DashboardActivity) getActivity()).replaceFragment(
			 fragment, "MoreOption");
		}
	 });
	 return view;
	}
 }

 /**
  * Fetches the page list on a pool thread, stores the reply as the cached copy for this request,
  * then parses it on the UI thread.
  */
 private class GetCMSPages extends AsyncTask<JSONObject, Void, Void> {
	JSONObject response = null;
	CustomProgressDialog pd;
	String methodName = "getCmsPages";

	@Override
	protected void onPreExecute() {
	 super.onPreExecute();
	 // No dialog when a cached reply is already on screen, so pd stays null in that case.
	 if (!isResponseExist) {
		pd = new CustomProgressDialog(getActivity());
		pd.show();
	 }
	}

	@Override
	protected Void doInBackground(JSONObject... params) {
	 try {
		response = APICall
			.getResponse(
				params[0],
				Utils.REQUEST_URL,
				MageApplication.appPreferences
					.getSessionId(MageApplication.appContext),
				getActivity());
		// Marked only once strResponse holds the reply (a null one throws first), so a later
		// onCreateView parses this fresh strResponse and never a null one.
		strResponse = response.toString();
		isResponseExist = true;
		// The row stores the method name, the request text as key and the reply text.
		ContentValues contentValues = new ContentValues();
		contentValues.put("Method_Name", methodName);
		contentValues.put("Request", params[0].toString());
		contentValues.put("Response", response.toString());

		// Update or insert keeps a single cached row per request string.
		if (MageApplication.mDBQuery.isRequestExist(params[0]
			.toString())) {
		 // sqlEscapeString wraps the JSON in SQL quotes and escapes its inner quotes, so the
		 // request text can be matched literally in the where clause.
		 String whereClause = "Request = "
			 + DatabaseUtils.sqlEscapeString(params[0].toString());
		 MageApplication.dbAdapter.updateData(
			 "Method_Request_Response", contentValues,
			 whereClause);
		} else {
		 MageApplication.dbAdapter.insertData(
			 "Method_Request_Response", contentValues);
		}

	 } catch (Exception e) {
		e.printStackTrace();
	 }
	 return null;
	}

	@Override
	protected void onPostExecute(Void result) {
	 super.onPostExecute(result);
	 parseCMSData(response);
	 // The null check covers the cached path, where no dialog was created.
	 if (null != pd && pd.isShowing()) {
		pd.dismiss();
	 }
	}
 }
}
