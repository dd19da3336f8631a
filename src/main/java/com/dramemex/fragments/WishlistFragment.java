/*
 * Shows the user's wishlist as a paged list and keeps the paging state, the loaded products and
 * the views in static fields that other classes can reach. onCreate resets that state and fills
 * dataList from a cached response when one is stored. It then starts GetWishlistData, which
 * fetches the current page, stores the request and response in the local database, and parses the
 * result into dataList through parseProductListData. Scrolling to the footer sends a message to
 * handler, which requests the next ten ids and appends them, while a "reloadWishList" broadcast
 * either refreshes the views or reloads from page one. Clearing goes through showDialog, either to
 * ManageWishList on the server for a signed-in user or straight to the local id table for a guest,
 * and tapping a row opens a pager over dataList.
 */
package com.dramemex.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dramemex.APICall;
import com.dramemex.APIRequests;
import com.dramemex.DashboardActivity;
import com.dramemex.MageApplication;
import com.dramemex.R;
import com.dramemex.Utils;
import com.dramemex.adapter.WishlistAdapter;
import com.dramemex.customviews.CustomProgressDialog;
import com.dramemex.dbhelper.DBConstants;
import com.dramemex.dtos.ProductInfoDTO;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WishlistFragment extends Fragment implements DBConstants,
		Serializable {

	/**
	 * These views and the list state are static, so they outlive this instance and can be reached
	 * through the class name; onCreateView binds the views again each time it inflates the layout.
	 */
	public static LinearLayout noProductLay, clearList, saveList;
	public static TextView wishlistCount;
	/**
	 * Products loaded so far: parseProductListData replaces it on page one and appends to it on
	 * later pages, and the adapter is refreshed after each change.
	 */
	public static ArrayList<ProductInfoDTO> dataList = null;
	public static ListView listView;
	public static WishlistAdapter adapter;
	private View view, listFooterView;
	private RelativeLayout wishListMainLay;
	private WishListProductViewPagerFragment wishListProductViewPagerFragment;
	public static JSONObject filterJsonObject;
	/**
	 * allProductIdsArray holds every wishlist id from the last successful response; productIds
	 * holds the ids for the page being requested, and is null for a signed-in user's first page.
	 */
	public static JSONArray productIds, allProductIdsArray;
	public static String sortBy = "name";
	/**
	 * requestCount is the page number sent to the server, from 1; productIdsCount is the index in
	 * allProductIdsArray of the next id to request, starting at 10 so paging begins after the
	 * first ten ids; currentPosition and yOffset hold the tapped row and its top edge.
	 */
	public static int requestCount = 1, productIdsCount = 10, requestCode = 0,
			currentPosition = 0, yOffset = 0;
	/**
	 * Shared by the footer, which is 5 pixels tall while idle and 40 while a further page loads.
	 */
	private AbsListView.LayoutParams layoutParams;
	private GetWishlistData getWishlistData;
	/**
	 * Set while GetWishlistData runs, so the handler does not start a second page request on top
	 * of it.
	 */
	boolean isTaskRunning = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The paging state is static and may still hold values from an earlier instance, so each
		// new fragment starts again from page one.
		requestCount = 1;
		filterJsonObject = null;
		productIds = null;
		allProductIdsArray = null;
		sortBy = "name";
		productIdsCount = 10;
		requestCode = 0;
		isTaskRunning = false;
		currentPosition = 0;
		yOffset = 0;
		if (wishListProductViewPagerFragment != null)
			getFragmentManager().beginTransaction()
					.remove(wishListProductViewPagerFragment)
					.commitAllowingStateLoss();
		layoutParams = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, 5);
		// Built first because its text is the key under which a cached response would be stored.
		JSONObject request = getWishListRequest();
		getWishlistData = new GetWishlistData();
		try {
			if (MageApplication.appPreferences
					.getIsLogin(getActivity())) {
				// A cached response for the same request fills dataList at once. The task still
				// runs in every branch below, and its result replaces the cached list when it
				// returns.
				if (MageApplication.mDBQuery.isRequestExist(request.toString())) {
					String methodResponseByRequest = MageApplication.mDBQuery
							.getMethodResponseByRequest(request.toString());
					JSONObject response = new JSONObject(
							methodResponseByRequest);
					dataList = parseProductListData(response);
					getWishlistData = new GetWishlistData();
					getWishlistData.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					getWishlistData = new GetWishlistData();
					getWishlistData.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR);
				}
			} else {
				// A guest with no ids in the local table has nothing cached to show, so only the
				// fetch is started.
				if (MageApplication.mDBQuery.getAllWishlistIds().length() > 0) {
					if (MageApplication.mDBQuery
							.isRequestExist(request.toString())) {
						String methodResponseByRequest = MageApplication.mDBQuery
								.getMethodResponseByRequest(request.toString());
						JSONObject response = new JSONObject(
								methodResponseByRequest);
						dataList = parseProductListData(response);
						getWishlistData = new GetWishlistData();
						getWishlistData.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						getWishlistData = new GetWishlistData();
						getWishlistData.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR);
					}
				} else {
					getWishlistData = new GetWishlistData();
					getWishlistData.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Unregistered in onDestroy.
		getActivity().registerReceiver(reloadListReceiver,
				new IntentFilter("reloadWishList"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.wishlist, null);
		((DashboardActivity) getActivity()).setLeftMenuSlidingEnabled(false,
				View.GONE);
		wishListMainLay = (RelativeLayout) view
				.findViewById(R.id.wishlist_main_lay);
		wishlistCount = (TextView) view.findViewById(R.id.wishlist_count);
		listView = (ListView) view.findViewById(R.id.wishlist_listview);
		noProductLay = (LinearLayout) view.findViewById(R.id.no_result_lay);
		saveList = (LinearLayout) view.findViewById(R.id.save_list);
		clearList = (LinearLayout) view.findViewById(R.id.clear_list);
		listFooterView = inflater.inflate(R.layout.list_footer_view, null);
		// Added before setAdapter is called in onResume or onPostExecute, which older platform
		// versions require for footers; it starts hidden at the 5-pixel height.
		listView.addFooterView(listFooterView);
		listFooterView.setVisibility(View.GONE);
		listFooterView.setLayoutParams(layoutParams);
		listFooterView.requestLayout();
		// A signed-in user has no guest list to save, so the save button is hidden.
		if (MageApplication.appPreferences
				.getIsLogin(getActivity()))
			saveList.setVisibility(View.GONE);
		clearList.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clickedView) {
				showDialog(
						getActivity(),
						getActivity().getResources().getString(
								R.string.alert_clear_wishlist),
						"clear");
			}
		});
		saveList.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clickedView) {
				showDialog(
						getActivity(),
						getActivity().getResources().getString(
								R.string.msg_save_wishlist),
						"save");
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView scrolledView, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView scrolledView, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The footer counts in totalItemCount, so the last visible position equals
				// totalItemCount - 1 once the footer is in view; the checks above 0 skip an empty
				// list. onScroll fires many times, and the handler's guards stop repeat requests.
				// The time given is an uptime of 1000 ms, which has already passed, so the message
				// is handled on the next loop.
				if (listView.getLastVisiblePosition() > 0
						&& totalItemCount - 1 > 0
						&& listView.getLastVisiblePosition() == totalItemCount - 1)
					handler.sendEmptyMessageAtTime(0, 1000);
			}
		});
		// Giving the root layout a click listener makes it consume taps on its empty areas instead
		// of passing them to views underneath.
		wishListMainLay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Saved so the list can return to this row when the fragment's view is built
				// again.
				currentPosition = position;
				yOffset = view.getTop();
				callProductInfoFragmemt(position);
			}
		});

		// Restores the saved row and offset, which are 0 on a fresh fragment.
		listView.setSelectionFromTop(currentPosition, yOffset);
		return view;
	}

	@Override
	public void onResume() {
		// Once data has loaded, returning to the fragment sets a fresh adapter and restores the
		// saved place; before that, onPostExecute sets the adapter.
		if (adapter != null && dataList != null) {
			wishlistCount.setText("Wishlist" + " (" + dataList.size() + ")");
			adapter = new WishlistAdapter(getActivity());
			listView.setAdapter(adapter);
			listView.setSelectionFromTop(currentPosition, yOffset);
		}
		super.onResume();
	}

	/**
	 * Builds the getWishlist request from a common part with the session id, the page number and
	 * the ids to fetch. For a guest, productIds is replaced by every id in the local wishlist
	 * table, and for a signed-in user it stays as paging left it. The request text is also the
	 * cache key, so a stored row only matches when requestCount and productIds are the same.
	 */
	private JSONObject getWishListRequest() {
		JSONObject getWishlistObject = new JSONObject();
		try {
			getWishlistObject.put(
					"common",
					APIRequests.makeCommonRequest(
							MageApplication.appPreferences
									.getSessionId(getActivity()), ""));
			if (!MageApplication.appPreferences
					.getIsLogin(getActivity()))
				productIds = MageApplication.mDBQuery
						.getAllWishlistIds();
			getWishlistObject.put("getWishlist", APIRequests
					.makeGetWishlistRequest(String.valueOf(requestCount),
							productIds));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getWishlistObject;
	}

	// Loads the next page of up to 10 product ids once the list is scrolled to its end.
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				// Example with 25 ids and productIdsCount 10: the first message takes ids 10 to
				// 19, leaving productIdsCount 20 and requestCount 2. The next message takes ids 20
				// to 24, and after that 25 is not below 25, so no request is made.
				productIds = new JSONArray();
				if (!isTaskRunning && allProductIdsArray != null
						&& productIdsCount < allProductIdsArray.length()) {
					for (int i = 0; i < 10
							&& productIdsCount < allProductIdsArray.length(); i++) {
						productIds
								.put(allProductIdsArray.getString(productIdsCount));
						productIdsCount++;
					}
					requestCount++;
					// The footer grows to 40 pixels while the page loads, and onPostExecute
					// shrinks it back to 5.
					listFooterView.setVisibility(View.VISIBLE);
					layoutParams.height = 40;
					listFooterView.setLayoutParams(layoutParams);
					listFooterView.requestLayout();
					getWishlistData = new GetWishlistData();
					// Runs on the serial executor, unlike the tasks started in onCreate on the
					// thread pool.
					getWishlistData.execute();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	BroadcastReceiver reloadListReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// With addData, only the views are refreshed against dataList as it stands, the
			// product pager included. This branch expects the pager to have been opened from a row
			// tap.
			if (intent.hasExtra("addData")) {
				adapter.notifyDataSetChanged();
				wishListProductViewPagerFragment.updatePagerData(dataList);
			} else {
				// Any other broadcast drops the loaded list and the paging state and fetches page
				// one again; allProductIdsArray is replaced when that response is parsed.
				requestCount = 1;
				productIds = null;
				productIdsCount = 10;
				currentPosition = 0;
				yOffset = 0;
				dataList = null;
				getWishlistData = new GetWishlistData();
				getWishlistData.execute();
			}
		}
	};

	/**
	 * Fetches one page. The request is built in doInBackground from requestCount and productIds as
	 * they stand when the task runs.
	 */
	public class GetWishlistData extends AsyncTask<Void, Void, Void> {
		CustomProgressDialog pd;
		JSONObject response = null;
		String methodName = "getWishlist";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Cleared in onPostExecute, or earlier in doInBackground when the call throws.
			isTaskRunning = true;
			pd = new CustomProgressDialog(getActivity());
			// The non-cancelable dialog blocks the screen until onPostExecute dismisses it.
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				JSONObject getWishlistObject = getWishListRequest();
				response = APICall.getResponse(getWishlistObject,
						Utils.REQUEST_URL,
						MageApplication.appPreferences
								.getSessionId(MageApplication.appContext),
						getActivity());
				ContentValues contentValues = new ContentValues();
				contentValues.put("Method_Name", methodName);
				contentValues.put("Request",
						getWishlistObject.toString());
				contentValues.put("Response",
						response.toString());
				// The request text is the key: an existing row for it gets the new response,
				// otherwise a row is added. sqlEscapeString quotes the text for the where clause,
				// and a null response throws at toString before anything is stored.
				if (MageApplication.mDBQuery.isRequestExist(getWishlistObject
						.toString())) {
					String whereClause = "Request = "
							+ DatabaseUtils.sqlEscapeString(getWishlistObject
									.toString());
					MageApplication.dbAdapter.updateData(
							"Method_Request_Response",
							contentValues, whereClause);
				} else
					MageApplication.dbAdapter.insertData(
							"Method_Request_Response",
							contentValues);
			} catch (Exception e) {
				isTaskRunning = false;
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			isTaskRunning = false;
			// Parsed here, on the UI thread: the list on screen shows dataList.
			dataList = parseProductListData(response);
			// Only later pages grow the footer, so only they shrink it back.
			if (requestCount > 1) {
				listFooterView.setVisibility(View.GONE);
				layoutParams.height = 5;
				listFooterView.setLayoutParams(layoutParams);
				listFooterView.requestLayout();
			}
			pd.dismiss();
			// A null or empty list shows the no-products layout with a count of 0.
			if (dataList != null && dataList.size() > 0) {
				wishlistCount.setText("Wishlist" + " (" + dataList.size() + ")");
				listView.setVisibility(View.VISIBLE);
				// Save is offered only to guests.
				if (!MageApplication.appPreferences
						.getIsLogin(getActivity()))
					saveList.setVisibility(View.VISIBLE);
				clearList.setVisibility(View.VISIBLE);
				noProductLay.setVisibility(View.GONE);
				// A later page is added to the list shown, which stays where it was scrolled.
				if (requestCount > 1) {
					adapter.notifyDataSetChanged();
				} else {
					// Page one gets a new adapter, then the saved row and offset are restored.
					adapter = new WishlistAdapter(getActivity());
					listView.setAdapter(adapter);
					listView.setSelectionFromTop(currentPosition, yOffset);
				}
			} else {
				wishlistCount.setText("Wishlist" + " (0)");
				listView.setVisibility(View.GONE);
				saveList.setVisibility(View.GONE);
				clearList.setVisibility(View.GONE);
				noProductLay.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Parses a getWishlist response into the static dataList and returns that same list. Nothing
	 * changes unless response_type is success, and on any exception, such as a null response or a
	 * missing key, the current dataList is returned as it is.
	 */
	public static ArrayList<ProductInfoDTO> parseProductListData(
			JSONObject responseDataObj) {
		try {
			JSONObject response = responseDataObj.getJSONObject("getWishlist");
			if (response.getString("response_type").equals("success")) {
				if (response.has("data")) {
					JSONObject dataObject = response.getJSONObject("data");
					// A non-null id list replaces allProductIdsArray and the local
					// Wishlist_Product_Ids table: every row is deleted, then each id is inserted
					// in order.
					if (!dataObject.isNull("product_ids")) {
						allProductIdsArray = dataObject
								.getJSONArray("product_ids");
						MageApplication.dbAdapter.deleteData(
								"Wishlist_Product_Ids", "");
						for (int i = 0; i < allProductIdsArray.length(); i++) {
							ContentValues contentValues = new ContentValues();
							contentValues.put("Product_Id",
									allProductIdsArray.getString(i));
							MageApplication.dbAdapter
									.insertData(
											"Wishlist_Product_Ids",
											contentValues);
						}
					}
					if (dataObject.has("products")) {
						// Page one starts a new list and later pages append to it. Gson maps each
						// product object to a ProductInfoDTO.
						if (requestCount == 1) {
							dataList = new ArrayList<ProductInfoDTO>();
						}
						Gson gson = new Gson();
						JSONArray productJsonArray = dataObject
								.getJSONArray("products");
						ArrayList<ProductInfoDTO> newDataList = new ArrayList<ProductInfoDTO>();
						newDataList = gson.fromJson(
								productJsonArray.toString(),
								new TypeToken<ArrayList<ProductInfoDTO>>() {
								}.getType());
						dataList.addAll(newDataList);
					} else {
						// A success without products, or with no data at all below, leaves both an
						// empty list and an empty id table.
						dataList = new ArrayList<ProductInfoDTO>();
						MageApplication.dbAdapter.deleteData(
								"Wishlist_Product_Ids", "");
					}
					// The currency symbol sent with the wishlist is stored in the app's config
					// data.
					if (!dataObject.isNull("currency_symbol"))
						MageApplication.CONFIG_DATA.currency_symbol = dataObject
								.getString("currency_symbol");
				} else {
					dataList = new ArrayList<ProductInfoDTO>();
					MageApplication.dbAdapter.deleteData(
							"Wishlist_Product_Ids", "");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataList;
	}

	/**
	 * Asks the server to remove the ids passed as the first parameter, with an empty list of ids
	 * to add. The screen is cleared only if the server reports removed ids.
	 */
	public class ManageWishList extends AsyncTask<JSONArray, Void, Void> {
		CustomProgressDialog pd;
		JSONObject response = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new CustomProgressDialog(getActivity());
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Void doInBackground(JSONArray... params) {
			try {
				JSONObject wishlistDataObject = new JSONObject();
				wishlistDataObject.put(
						"common",
						APIRequests.makeCommonRequest(
								MageApplication.appPreferences
										.getSessionId(getActivity()), ""));
				JSONArray addProductsIds = new JSONArray();
				JSONArray removeProductIds = params[0];
				wishlistDataObject.put("manageWishlist",
						APIRequests.makeManageWishlistRequest(addProductsIds,
								removeProductIds));
				response = APICall.getResponse(wishlistDataObject,
						Utils.REQUEST_URL,
						MageApplication.appPreferences
								.getSessionId(MageApplication.appContext),
						getActivity());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				JSONObject jsonObject = response.getJSONObject("manageWishlist");
				if (jsonObject.getString("response_type").trim()
						.equalsIgnoreCase("success")
						&& jsonObject.has("data")) {
					JSONObject dataObject = jsonObject.getJSONObject("data");
					// Any removed_ids key is treated as the whole wishlist cleared, so dataList is
					// emptied and the empty layout shown. Only the ids returned are deleted from
					// the local table, each through a bound argument.
					if (dataObject.has("removed_ids")) {
						Toast.makeText(getActivity(), "Wishlist Cleared",
								Toast.LENGTH_SHORT).show();
						dataList.clear();
						adapter.notifyDataSetChanged();
						wishlistCount.setText("Wishlist" + " ("
								+ dataList.size() + ")");
						clearList.setVisibility(View.GONE);
						listView.setVisibility(View.GONE);
						noProductLay.setVisibility(View.VISIBLE);
						JSONArray removedIdArray = dataObject
								.getJSONArray("removed_ids");
						for (int i = 0; i < removedIdArray.length(); i++)
							MageApplication.dbAdapter.getWritableDatabase().delete(
									"Wishlist_Product_Ids", "Product_Id = ?",
									new String[] { removedIdArray.getString(i) });
						// Deletes the cached row keyed by the first page's request (as onCreate
						// builds it), so a later onCreate does not show the cleared items again.
						requestCount = 1;
						productIds = null;
						MageApplication.dbAdapter
								.deleteData(
										"Method_Request_Response",
										"Request = "
												+ DatabaseUtils.sqlEscapeString(String
														.valueOf(getWishListRequest())));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Dismissed after the try, so the dialog closes even when the response is null or not
			// a success.
			pd.dismiss();
		}
	}

	/**
	 * Shows a two-button alert, and from decides what OK does: "save" opens the login screen and
	 * "clear" empties the wishlist. Cancel only closes the dialog.
	 */
	public void showDialog(Context context, String message, final String from) {
		final Dialog alertDialog = new Dialog(context);
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alertDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));
		alertDialog.setContentView(R.layout.custom_alert_dialog);
		alertDialog.setCanceledOnTouchOutside(false);
		TextView alert_title = (TextView) alertDialog
				.findViewById(R.id.text_title_alert_dialog);
		TextView alert_message = (TextView) alertDialog
				.findViewById(R.id.text_message_alert_dialog);
		Button btn_ok = (Button) alertDialog
				.findViewById(R.id.btn_ok_alert_dialog);
		Button btn_cancel = (Button) alertDialog
				.findViewById(R.id.btn_cancel_alert_dialog);
		alert_title.setText("Alert");
		alert_message.setText(message);
		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clickedView) {
				alertDialog.dismiss();
				if (from.trim().equalsIgnoreCase("save")) {
					LoginFragment loginFragment = new LoginFragment();
					// Replaces the main container with the login screen; the back stack entry lets
					// Back return to the wishlist.
					getActivity().getSupportFragmentManager()
							.beginTransaction()
							.replace(R.id.fragmentContainer, loginFragment)
							.addToBackStack(null).commitAllowingStateLoss();
				} else if (from.trim().equalsIgnoreCase("clear")) {
					// A signed-in user's ids are sent for removal on the server, and the screen
					// updates once ManageWishList has the response. A guest's wishlist is only
					// local, so the table is emptied at once (a null where clause deletes every
					// row) and the views updated.
					if (MageApplication.appPreferences.getIsLogin(getActivity())) {
						JSONArray wishlistIds = MageApplication.mDBQuery
								.getAllWishlistIds();
						new ManageWishList().execute(wishlistIds);
					} else {
						MageApplication.dbAdapter.deleteData(
								"Wishlist_Product_Ids", null);
						dataList.clear();
						adapter.notifyDataSetChanged();
						wishlistCount.setText("Wishlist" + " ("
								+ dataList.size() + ")");
						Toast.makeText(getActivity(), "Wishlist Cleared",
								Toast.LENGTH_SHORT).show();
						saveList.setVisibility(View.GONE);
						clearList.setVisibility(View.GONE);
						listView.setVisibility(View.GONE);
						noProductLay.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clickedView) {
				alertDialog.dismiss();
			}
		});
		alertDialog.show();
	}

	/**
	 * Records the tapped product as recently viewed and opens a pager over dataList at that
	 * position. A tap on the footer gives a position equal to dataList.size(), so get throws and
	 * the catch leaves the screen unchanged.
	 */
	private void callProductInfoFragmemt(int position) {
		try {
			ProductInfoDTO productInfoDTO = dataList.get(position);
			String whereClause = "Product_Id = "
					+ DatabaseUtils.sqlEscapeString(String
							.valueOf(productInfoDTO.product_id));
			// Deleting any existing row for the product before inserting it keeps it to a single
			// row.
			MageApplication.dbAdapter.deleteData(
					"Recently_Viewed_Product", whereClause);
			ContentValues contentValues = new ContentValues();
			contentValues.put("Product_Id",
					productInfoDTO.product_id);
			MageApplication.dbAdapter.insertData(
					"Recently_Viewed_Product", contentValues);
			wishListProductViewPagerFragment = new WishListProductViewPagerFragment();
			Bundle bundle = new Bundle();
			bundle.putInt("currentPosition", position);
			bundle.putString("title", getActivity().getResources()
					.getString(R.string.lbl_wishlist));
			// The pager gets the list itself and every wishlist id as JSON text.
			// allProductIdsArray must already be set, or toString throws and nothing opens.
			bundle.putSerializable("productInfoLIst", dataList);
			bundle.putString("idsArray", allProductIdsArray.toString());
			wishListProductViewPagerFragment.setArguments(bundle);
			((DashboardActivity) getActivity()).replaceFragment(
					wishListProductViewPagerFragment, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the registration in onCreate. cancel(true) interrupts a running fetch, and a
		// cancelled AsyncTask does not call onPostExecute, so the task no longer touches these
		// views.
		getActivity().unregisterReceiver(reloadListReceiver);
		getWishlistData.cancel(true);
	}
}
