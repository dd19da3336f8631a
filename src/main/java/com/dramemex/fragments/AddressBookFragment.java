/*
 * Loads the customer's saved addresses from the API on a background thread and turns the JSON
 * reply into a list of AddressBookListDTO shown in a ListView. If the reply does not report
 * success with data, a no-result view is shown instead. The fragment registers itself in
 * MageApplication as the OnManageCustomerAddress callback, so add, update and remove calls edit
 * the same list and refresh the adapter in place. The add button and each row open
 * AddressInformationFragement with this fragment as target under request code 100, and a result
 * carrying "refresh" reloads the list. Two static fields keep the scroll position while that
 * screen is open.
 */
package com.dramemex.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dramemex.APICall;
import com.dramemex.APIRequests;
import com.dramemex.DashboardActivity;
import com.dramemex.MageApplication;
import com.dramemex.R;
import com.dramemex.Utils;
import com.dramemex.adapter.AddressBookAdapter;
import com.dramemex.customviews.CustomProgressDialog;
import com.dramemex.dtos.AddressBookListDTO;
import com.dramemex.interfaces.OnManageCustomerAddress;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddressBookFragment extends Fragment implements OnManageCustomerAddress{
	
	private ListView lv_address_book_list;
	private ImageView  iv_add_address;
	private LinearLayout ll_no_result;
	
	/**
	 * Written by doInBackground and read by parseAddressData in onPostExecute on the main thread;
	 * it stays null if the first request throws.
	 */
	private JSONObject response = null;
	/**
	 * Null until the first parse finishes, so onCreateView only attaches an adapter when a load
	 * has already completed; the callback methods index into it directly.
	 */
	private ArrayList<AddressBookListDTO> addressBookListDTOs;
	private AddressBookAdapter adapter;
	/**
	 * Static, so the value outlives the view; onCreate resets both fields so a new fragment starts
	 * at the top, while a recreated view (coming back from the detail screen) keeps them.
	 */
	private static int currentPosition = 0;	//for return address information fragment
	private static int yOffset = 0;			//for return address information fragment
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentPosition = 0;				//for return address information fragment
		yOffset = 0;						//for return address information fragment
		// Only one callback target is held, so the most recently created address book fragment
		// receives all later add, update and remove calls.
		MageApplication.onManageCustomerAddress = this;
		new GetCustomerAddress().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		final View address_bbok_view = inflater.inflate(R.layout.address_book, null);
		iv_add_address = (ImageView) address_bbok_view.findViewById(R.id.iv_add_address);
		lv_address_book_list = (ListView) address_bbok_view.findViewById(R.id.address_book_list);
		ll_no_result = (LinearLayout) address_bbok_view.findViewById(R.id.no_result_view);
		
		// When the view is rebuilt on return from the detail screen, the fragment still holds its
		// list, so it is reattached without a new request and the old scroll spot is restored.
		if (addressBookListDTOs!=null) {
			adapter = new AddressBookAdapter(getActivity(), addressBookListDTOs);
			lv_address_book_list.setAdapter(adapter);
			// Puts row currentPosition yOffset pixels below the list top; for example, row 5 with
			// a saved top of -40 reappears partly scrolled off, exactly as it was left.
			lv_address_book_list.setSelectionFromTop(currentPosition, yOffset);	//for return address information fragment
		}
		iv_add_address.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AddressInformationFragement addressInformationFragement = new AddressInformationFragement();
				// 100 is the request code onActivityResult checks before deciding to reload.
				addressInformationFragement.setTargetFragment(AddressBookFragment.this, 100);
				((DashboardActivity) getActivity()).replaceFragment(addressInformationFragement, null);
			}
		});
		lv_address_book_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,long id) {
				currentPosition = position;							//for return address information fragment
				// getTop is relative to the ListView, which is the offset setSelectionFromTop
				// expects.
				yOffset = view.getTop();							//for return address information fragment
				AddressInformationFragement addressInformationFragement = new AddressInformationFragement();
				Bundle bundle = new Bundle();
				bundle.putSerializable("address_info", (AddressBookListDTO)adapter.getItem(position));
				// The position is the row's index in addressBookListDTOs, the same index that
				// updateCustomerAddress and removeCustomerAddress take.
				bundle.putInt("position", position);
				addressInformationFragement.setArguments(bundle);
				addressInformationFragement.setTargetFragment(AddressBookFragment.this, 100);
				((DashboardActivity)getActivity()).replaceFragment(addressInformationFragement, null);
			}
		});
		return address_bbok_view;
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// All three must hold; another request code, a cancelled result, a missing Intent or a
		// false "refresh" extra leaves the list as it is.
		if(requestCode == 100 && resultCode == Activity.RESULT_OK && data != null){
			if(data.getBooleanExtra("refresh", false)){
				new GetCustomerAddress().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void parseAddressData() {
		
		try {
			// The list is reset to empty first, so after a failed or unsuccessful reply the add
			// callback still has a list to append to.
			addressBookListDTOs = new ArrayList<AddressBookListDTO>();
			// With no reply or no "getCustomerAddress" key, neither view's visibility is changed.
			if (response != null && response.has("getCustomerAddress")) {
				JSONObject mainObject = response.getJSONObject("getCustomerAddress");
				// A missing "response_type" throws a JSONException, which the catch below
				// swallows, leaving the empty list and the views unchanged.
				if (mainObject.getString("response_type").equalsIgnoreCase("success") && mainObject.has("data")) {
					
					JSONArray data = mainObject.getJSONArray("data");
					Gson gson = new Gson();
					// The TypeToken carries the generic element type, so Gson builds a list of
					// AddressBookListDTO rather than of plain maps.
					addressBookListDTOs= gson.fromJson(data.toString(), new TypeToken<ArrayList<AddressBookListDTO>>(){}.getType());
					
					adapter = new AddressBookAdapter(getActivity(), addressBookListDTOs);
					lv_address_book_list.setAdapter(adapter);
					ll_no_result.setVisibility(View.GONE);
					lv_address_book_list.setVisibility(View.VISIBLE);
				}else{
					ll_no_result.setVisibility(View.VISIBLE);
					lv_address_book_list.setVisibility(View.GONE);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void addCustomerAddress(AddressBookListDTO addressBookListDTO) {
		// The display string is rebuilt from the DTO's fields before storing, so the list shows
		// the new values without a reload.
		addressBookListDTO.address = getFormateAddress(addressBookListDTO);
		addressBookListDTOs.add(addressBookListDTO);
		// The adapter is still null if the last load failed or returned no data, so the first
		// added address creates it and swaps the no-result view for the list.
		if(adapter == null){
			adapter = new AddressBookAdapter(getActivity(), addressBookListDTOs);
			lv_address_book_list.setAdapter(adapter);
			ll_no_result.setVisibility(View.GONE);
			lv_address_book_list.setVisibility(View.VISIBLE);
		}else{
			adapter.updateList(addressBookListDTOs);
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void updateCustomerAddress(int position,AddressBookListDTO addressBookListDTO) {
		addressBookListDTO.address = getFormateAddress(addressBookListDTO);
		// Replaces the element at that index; a position outside the list throws
		// IndexOutOfBoundsException.
		addressBookListDTOs.set(position, addressBookListDTO);
		adapter.updateList(addressBookListDTOs);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Builds an HTML-style string whose lines are separated by <br/>. For example, with billing
	 * "1", shipping "0", street "X", city "Y", postcode "Z", an empty region, country "C" and an
	 * empty phone, the result is "firstname lastname<br/><b>billing label</b><br/>X<br/>Y
	 * Z<br/>C". If any field used is null the exception is caught and "" is returned, because the
	 * string is only assigned at the end.
	 */
	private String getFormateAddress(AddressBookListDTO addressBookListDTO){
		String formettedAddress = "";
		try {
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(addressBookListDTO.firstname);
			stringBuilder.append(" "+ addressBookListDTO.lastname);
			
			// The flags are compared as trimmed text "1" or "0"; when both are "0" no label line
			// is added.
			if(addressBookListDTO.is_default_billing.trim().equalsIgnoreCase("1") && addressBookListDTO.is_default_shipping.trim().equalsIgnoreCase("1")){
				stringBuilder.append("<br/><b>"+getActivity().getResources().getString(R.string.lbl_address_both)+"</b>");	
			}else if(addressBookListDTO.is_default_billing.trim().equalsIgnoreCase("0") && addressBookListDTO.is_default_shipping.trim().equalsIgnoreCase("1")){
				stringBuilder.append("<br/><b>"+getActivity().getResources().getString(R.string.lbl_address_book_shiping)+"</b>");		
			}else if(addressBookListDTO.is_default_billing.trim().equalsIgnoreCase("1") && addressBookListDTO.is_default_shipping.trim().equalsIgnoreCase("0")){
				stringBuilder.append("<br/><b>"+getActivity().getResources().getString(R.string.lbl_address_billing)+"</b>");
			}
			// Empty street or city lines are skipped; the city line still carries the postcode
			// even if the postcode is empty.
			if(!addressBookListDTO.street.equals(""))
				stringBuilder.append("<br/>"+addressBookListDTO.street);
			if(!addressBookListDTO.city.equals(""))
				stringBuilder.append("<br/>"+addressBookListDTO.city+" "+addressBookListDTO.postcode);
			// Region and country share one line; when both are empty nothing is added.
			if(!addressBookListDTO.region.equals("") && !addressBookListDTO.country.equals(""))
				stringBuilder.append("<br/>"+addressBookListDTO.region+", "+addressBookListDTO.country);
			else if (!addressBookListDTO.region.equals("") && addressBookListDTO.country.equals("")) 
				stringBuilder.append("<br/>"+addressBookListDTO.region);
			else if (addressBookListDTO.region.equals("") && !addressBookListDTO.country.equals("")) 
				stringBuilder.append("<br/>"+addressBookListDTO.country);
			if(!addressBookListDTO.telephone.equals(""))
				stringBuilder.append("<br/>Ph:"+addressBookListDTO.telephone);
			formettedAddress = stringBuilder.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return formettedAddress;
	}
	
	@Override
	public void removeCustomerAddress(int position) {
		// Removes by index, shifting every later row down by one.
		addressBookListDTOs.remove(position);
		adapter.updateList(addressBookListDTOs);
		adapter.notifyDataSetChanged();
	}
	
	public class GetCustomerAddress extends AsyncTask<Void, Void, Void> {

		/**
		 * A non-cancelable progress dialog blocks the screen from onPreExecute until
		 * onPostExecute.
		 */
		CustomProgressDialog pd;
		
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new CustomProgressDialog(getActivity());
			pd.setCancelable(false);
			pd.show();
		}
	
		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				JSONObject request = new JSONObject();
				// The request joins a "common" block holding the session id with a
				// "getCustomerAddress" block; the reply is read under the same key in
				// parseAddressData.
				request.put("common", APIRequests.makeCommonRequest(MageApplication.appPreferences.getSessionId(getActivity()), ""));
				request.put("getCustomerAddress", APIRequests.makeGetCustomerAddressRequest());
				response = APICall.getResponse(request, Utils.REQUEST_URL,MageApplication.appPreferences
								.getSessionId(MageApplication.appContext),getActivity());
			} catch (Exception e) {
				// On failure the response field is not overwritten, so a reload that fails parses
				// the previous reply again.
				e.printStackTrace();
			}

			return null;
		}
	
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The dialog is closed before parsing, and parseAddressData runs on the main thread
			// here because it changes views.
			pd.dismiss();
			parseAddressData();
		}
	}
	
}
