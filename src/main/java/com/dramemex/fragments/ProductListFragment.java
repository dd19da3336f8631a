/*
 * Shows a scrollable list of products loaded page by page from a JSON API, with sorting, filters,
 * a thumbnail/full-view toggle and a recently-viewed record when a product is opened. onCreate
 * builds a request with getJsonRequest, parses any cached reply from the local database at once,
 * then runs GetproductListData, whose onPostExecute feeds the reply to parseProductListData,
 * stores it in the cache and refreshes the views. Paging works off a list of all product ids:
 * scrolling near the end posts to handler, which moves the next ten ids into productIds and starts
 * another request. Most state is static and shared between instances, so onCreate resets it, and
 * the broadcast receiver acts only for the instance whose view was created last.
 */
package com.dramemex.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dramemex.APICall;
import com.dramemex.APIRequests;
import com.dramemex.DashboardActivity;
import com.dramemex.MageApplication;
import com.dramemex.R;
import com.dramemex.Utils;
import com.dramemex.adapter.ProductListAdapter;
import com.dramemex.customviews.CustomProgressDialog;
import com.dramemex.dbhelper.DBConstants;
import com.dramemex.dtos.CategoryTreeDTO;
import com.dramemex.dtos.ProductFilterDTO;
import com.dramemex.dtos.ProductInfoDTO;
import com.dramemex.interfaces.APPConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Many fields are static, so they outlive any one instance and are read by the static
 * parseProductListData and setFiltersOnTop; onCreate puts the paging and sort state back to its
 * starting values.
 */
public class ProductListFragment extends Fragment implements APPConstants, DBConstants, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Request parameters from the "data" argument; the code reads the keys category_id, name,
	 * title, rule_id and query_text from it.
	 */
	private static HashMap<String, String> hashMap;
	/**
	 * Sort labels, filled together with sortKeyArray from one HashMap's values and keySet, so
	 * index i in one matches index i in the other.
	 */
	private static ArrayList<String> sortValueArray;
	private static ArrayList<String> sortKeyArray;
	private static ProductListAdapter adapter;
	private CategoryTreeDTO mCategoryDTO;
	private GetproductListData getProductData;
	private ImageView mImgAscDesc;
	/**
	 * Filter definitions parsed from the reply, keyed by integer and re-sorted by key with
	 * Utils.sortByKeys.
	 */
	public static Map<Integer, ProductFilterDTO> filterList;
	public static ListView productList;

	/**
	 * Label shown for the current sort; looked up from the parsed sort map by SORTBYKEY, while
	 * SORTBYKEY itself is what gets sent, lower-cased.
	 */
	private static String SORTBYVALUE = "Position";
	public static String SORTBYKEY = "position";
	/**
	 * Chooses which API method getJsonRequest builds and whether the list comes from the bundle
	 * (getRecent) instead of the network.
	 */
	public static int requestCode = 0;
	/**
	 * Total product count reported by the server (or the bundle list size for recent items); 0
	 * hides the "(N Result)" suffix and the scroll toast.
	 */
	public static int mProductCount = 0;
	private String methodName = "";
	/**
	 * The one list behind every adapter here; a first-page reply replaces its contents, later
	 * pages append to it.
	 */
	public static ArrayList<ProductInfoDTO> dataList = null;
	private LinearLayout llTopLayout;
	/**
	 * Page number of the next request; 1 means a fresh load that clears dataList and may show the
	 * progress dialog.
	 */
	public static int requestCount = 1;
	/**
	 * Index in allProductIdsArray of the next id to send; it starts at 10 because the first page
	 * is taken to cover the first ten ids.
	 */
	public static int productIdsCount = 10;
	/**
	 * Sent as lastSenderId; handler raises it when the known ids are close to running out.
	 */
	public static int sendIdCount = 1;
	/**
	 * List position to restore, counted with the header view, so product index plus one.
	 */
	private static int currentPosition = 0;
	private LinearLayout filterLayout;
	private LinearLayout sortByLayout;
	/**
	 * Selected filters keyed by attribute id; setFiltersOnTop lists a filter's label only when its
	 * attribute id is a key here.
	 */
	public static JSONObject filterJsonObject;
	/**
	 * Every product id the server has returned so far; handler reads ids from it ten at a time.
	 */
	private static JSONArray allProductIdsArray;
	private static TextView mTextFilter, mTextFilterOptions;
	private static TextView mTextToast, textCatTitle, textSelectedSort;
	private Animation mAnim_Up, mAnim_Down;
	private ImageButton mBtnChangeLayout;
	private FilterListFragment filterListFragment;
	private static ProductViewPagerFragment productViewPagerFragment;
	private View listFooterView;
	private LinearLayout layout_no_result;
	/**
	 * 1 requests "asc" order, 0 requests "desc".
	 */
	private int mAscending = 1;
	/**
	 * True from onPreExecute until the reply is handled or the dialog is dismissed; handler starts
	 * no new page while it is set.
	 */
	private boolean isTaskRunning = false;
	/**
	 * First visible item at the previous scroll callback, compared to tell scroll direction.
	 */
	private int mLastFirstVisibleItem = 0;
	/**
	 * Last visible position the "N of total" toast was last shown for, so the toast updates only
	 * when it changes.
	 */
	private int mLastVisiblePos = 0;
	/**
	 * Set while the hide animation runs (and from onPause until shortly after onResume) so the top
	 * bar is not hidden twice.
	 */
	private boolean mAnimRunning = false;
	private boolean mIsFullViewMode = false;
	/**
	 * Whether the next task shows the progress dialog; onPreExecute clears it once the dialog is
	 * shown.
	 */
	private boolean mShowProgress = false;
	private boolean mIsFromRecent = false;
	/**
	 * 1 marks a request sent only to process filters: parseProductListData then skips the products
	 * array; each reply sets it back to 0.
	 */
	private static int processFilter = 0;
	/**
	 * Set by the apply broadcast so onPostExecute closes the filter screen once results arrive.
	 */
	private boolean isFromApply = false;
	/**
	 * Set when handler asks for more ids; makes getJsonRequest send sendIdCount and makes
	 * parseProductListData append ids instead of replacing them.
	 */
	private static boolean isSenderId = false;
	private LinearLayout filterParentLayout;
	/**
	 * The batch of up to ten ids sent with the next request; empty for a first-page request.
	 */
	public static JSONArray productIds;
	/** The list the static state belongs to: the one whose view was created last. */
	private static ProductListFragment shownList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Resets shared static state first, because a previous instance may have left paging, sort
		// or filter values behind.
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		filterList = null;
		requestCode = 0;
		allProductIdsArray = null;
		sortValueArray = null;
		requestCount = 1;
		productIdsCount = 10;
		sendIdCount = 1;
		isTaskRunning = false;
		currentPosition = 0;
		// A fresh list and adapter so no product from an earlier list is shown.
		dataList = new ArrayList<>();
		adapter = new ProductListAdapter(getActivity(), dataList, R.layout.product_list_item, false);
		mAnim_Up = AnimationUtils.loadAnimation(getActivity(), R.anim.topbar_anim_up);
		mAnim_Down = AnimationUtils.loadAnimation(getActivity(), R.anim.topbar_anim_down);
		// 600 ms matches the delay in onResume, which adds 10 ms before allowing the hide
		// animation again.
		mAnim_Up.setDuration(600);
		mAnim_Down.setDuration(600);
		// Registered here and unregistered in onDestroy, so broadcasts reach this fragment for its
		// whole lifetime, even while it is off screen; only the shown list (shownList) acts on them.
		getActivity().registerReceiver(reloadListReceiver, new IntentFilter("reloadProductList"));
		// Without arguments nothing is requested and the list stays empty.
		if (bundle != null) {
			requestCode = bundle.getInt("requestCode");
			// Recently viewed items arrive whole in the bundle, so no request is made and the
			// count is just the list size.
			if (requestCode == getRecent) {
				mIsFromRecent = true;
				hashMap = (HashMap<String, String>) bundle.getSerializable("data");
				dataList = (ArrayList<ProductInfoDTO>) bundle.getSerializable("recentData");
				adapter = new ProductListAdapter(getActivity(), dataList, R.layout.product_list_item, false);
				mProductCount = dataList.size();
			} else {
				mIsFromRecent = false;
				// A category list may be passed either as a CategoryTreeDTO or as a plain map
				// holding category_id.
				if (requestCode == getProductsByCategory && bundle.getSerializable("data") instanceof CategoryTreeDTO)
					mCategoryDTO = (CategoryTreeDTO) bundle.getSerializable("data");
				else
					hashMap = (HashMap<String, String>) bundle.getSerializable("data");
				filterJsonObject = new JSONObject();
				productIds = new JSONArray();
				try {
					// getJsonRequest also sets methodName, which parseProductListData needs to
					// find the reply, so it must run before the parse below; the cache is keyed by
					// the full request string.
					String strResponse = MageApplication.mDBQuery.getMethodResponseByRequest(getJsonRequest().toString());
					if (strResponse != null && !strResponse.equals("")) {
						JSONObject obj = new JSONObject(strResponse);
						// Cached data is shown at once; the request is still sent to refresh it,
						// but without the dialog since the list is not empty.
						parseProductListData(obj, methodName);
						mShowProgress = false;
						getProductData = new GetproductListData();
						getProductData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getJsonRequest());
					} else {
						mShowProgress = true;
						JSONObject obj = getJsonRequest();
						getProductData = new GetproductListData();
						getProductData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, obj);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so layout params from the root's parent are not applied.
		View productListView = inflater.inflate(R.layout.product_list, null);
		// From here on the broadcast receiver acts for this instance and ignores any older one.
		shownList = this;
		viewInit(productListView, inflater);
		productList.setAdapter(adapter);
		productList.setSelectionFromTop(currentPosition, 0);
		productList.invalidate();
		mLastVisiblePos = productList.getLastVisiblePosition();
		// Invisible header that keeps the first item below the top bar
		View headerView = new View(getActivity());
		// 25 dp for recent items, whose sort/filter bar stays hidden; 73 dp otherwise to clear
		// that bar.
		float height = mIsFromRecent ? Utils.convertDpToPixel(25, getActivity()) : Utils.convertDpToPixel(73, getActivity());
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) height);
		headerView.setLayoutParams(params);
		// The header takes position 0, so list position p shows dataList item p - 1;
		// replaceProductFragment subtracts the 1.
		productList.addHeaderView(headerView);
		headerView.setVisibility(View.INVISIBLE);
		if (dataList != null && dataList.size() > 0) {
			// A feature-type list with one product skips the list: this fragment is popped off the
			// back stack and the product opens at position 1, the only item after the header.
			if ((requestCode == getProductsUsingFeatureType && dataList.size() == 1)) {
				currentPosition = 1;
				((DashboardActivity) getActivity()).getSupportFragmentManager().popBackStack();
				replaceProductFragment(1);
			} else
				setViews();
		}

		mBtnChangeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Switching layout rebuilds the adapter and shifts the restored position by two:
				// first visible 5 in thumbnails gives 7 in full view, and 7 in full view gives 5
				// back; below 2 no shift is made when leaving full view.
				currentPosition = productList.getFirstVisiblePosition();
				if (mIsFullViewMode) {
					if (currentPosition > 1)
						currentPosition-=2;
					mIsFullViewMode = false;
					// A new adapter is needed because the item layout and mode are constructor
					// arguments.
					adapter = new ProductListAdapter(getActivity(), dataList, R.layout.product_list_item, mIsFullViewMode);
					mBtnChangeLayout.setImageResource(R.drawable.thumb_view);
				} else {
					currentPosition+=2;
					mIsFullViewMode = true;
					adapter = new ProductListAdapter(getActivity(), dataList, R.layout.product_list_fullview_item, mIsFullViewMode);
					mBtnChangeLayout.setImageResource(R.drawable.list_view);
				}
				productList.setAdapter(adapter);
				productList.setSelection(currentPosition);
				productList.invalidate();
			}
		});
		sortByLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// The current label's index marks the chosen row; indexOf gives -1 when it is
					// not in the list, so no row is marked.
					showSortDialog(sortValueArray.indexOf(SORTBYVALUE));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		mTextFilterOptions = (TextView) productListView.findViewById(R.id.txt_filter_options);
		// On Item click listener of ListView
		productList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position counts the header, matching what replaceProductFragment expects.
				currentPosition = position;
				replaceProductFragment(position);
			}
		});

		productList.setSelectionFromTop(currentPosition, 0);
		return productListView;
	}
	
	/**
	 * Builds one row per sort label, tagged with its index; picking one sets SORTBYKEY from
	 * sortKeyArray at that index, resets paging to page 1 in ascending order and reloads with the
	 * dialog.
	 */
	private void showSortDialog(final int position) {
		final Dialog sortDialog = new Dialog(getActivity());
		sortDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		sortDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		sortDialog.setContentView(R.layout.custom_sort_dialog);
		LinearLayout llOptions = (LinearLayout) sortDialog.findViewById(R.id.ll_name);
		// Before any reply has supplied sort options the dialog opens empty.
		if (sortValueArray != null && sortValueArray.size() > 0) {
			for (int i = 0; i < sortValueArray.size(); i++) {
				View view = getActivity().getLayoutInflater().inflate(R.layout.sort_option, null);
				final TextView textView = (TextView) view.findViewById(R.id.checked_view);
				textView.setText(sortValueArray.get(i));
				textView.setTag(i);
				if (i == position) {
					textView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.green_circle, 0);
					textView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), getActivity().getResources().getString(R.string.font_bold)));
				}
				textView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						textView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.green_circle, 0);
						int pos = (Integer) v.getTag();
						SORTBYKEY = sortKeyArray.get(pos);
						requestCount = 1;
						productIdsCount = 10;
						sendIdCount = 1;
						mAscending = 1;
						mShowProgress = true;
						SORTBYVALUE = sortValueArray.get(pos);
						textSelectedSort.setText(sortValueArray.get(pos));
						getProductData = new GetproductListData();
						getProductData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getJsonRequest());
						sortDialog.dismiss();
					}
				});
				llOptions.addView(view);
			}
		}
		sortDialog.show();
	}

	/**
	 * This method handles the animation of menu bar.
	 * @param visible: <b>True</b> to show the menu bar or vice-versa.
	 */
	private void showAnimation(boolean visible) {
		// Showing sets VISIBLE right away; hiding sets GONE only when the up animation ends, so
		// the bar stays on screen while it slides out.
		if (visible) {
			llTopLayout.startAnimation(mAnim_Down);
			llTopLayout.setVisibility(View.VISIBLE);
		} else {
			mAnim_Up.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// Blocks the scroll listener from starting the hide again mid-animation.
					mAnimRunning = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mAnimRunning = false;
					llTopLayout.setVisibility(View.GONE);
				}
			});
			llTopLayout.startAnimation(mAnim_Up);
		}
	}

	/**
	 * This Method are used to init all view.
	 * @param productListView 
	 * 
	 * @param inflater
	 */
	private void viewInit(View productListView, LayoutInflater inflater) {
		try {
			mBtnChangeLayout = (ImageButton) productListView.findViewById(R.id.btn_change_layout);
			mTextFilter = (TextView) productListView.findViewById(R.id.txt_filters);
			mTextToast = (TextView) productListView.findViewById(R.id.txt_toast);
			llTopLayout = (LinearLayout) productListView.findViewById(R.id.ll_top);
			mImgAscDesc = (ImageView) productListView.findViewById(R.id.img_asc_desc);
			productList = (ListView) productListView.findViewById(R.id.product_list);
			sortByLayout = (LinearLayout) productListView.findViewById(R.id.ll_sort);
			filterParentLayout = (LinearLayout) productListView.findViewById(R.id.sortFilterLayout);
			filterLayout = (LinearLayout) productListView.findViewById(R.id.filterLayout);
			textCatTitle = (TextView) productListView.findViewById(R.id.txt_category_title);
			textSelectedSort = (TextView) productListView.findViewById(R.id.selected_sort);
			layout_no_result = (LinearLayout) productListView.findViewById(R.id.no_result_lay);
			// The footer stays in the list but only 5 px high; it is grown to 70 px while another
			// page loads.
			listFooterView = inflater.inflate(R.layout.list_footer_view, null);
			productList.addFooterView(listFooterView);
			listFooterView.setVisibility(View.GONE);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 5);
			listFooterView.setLayoutParams(params);
			listFooterView.requestLayout();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This Method are set all view.
	 */
	private void setViews() {
		// Fills the title, sort label and visibility of the filter bar and no-result view from the
		// current data; called after each reply.
		try {
			productList.setOnScrollListener(scrollListener);
			llTopLayout.setVisibility(View.VISIBLE);
			String name = "";
			// Title comes from the category DTO first, then the map's "name", then its "title";
			// with a count it reads e.g. "Shoes (42 Result)".
			if (mCategoryDTO != null) {
				name = mCategoryDTO.name;
			} else if (hashMap.containsKey("name")) {
				name = hashMap.get("name");
			} else if (hashMap.containsKey("title")) {
				name = hashMap.get("title");
			}
			if (mProductCount == 0)
				textCatTitle.setText(name);
			else
				textCatTitle.setText(name + " (" + mProductCount + " Result)");

			// The filter screen is opened full screen; its results come back through the
			// "reloadProductList" broadcast.
			filterLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					filterListFragment = new FilterListFragment();
					((DashboardActivity) getActivity()).replaceFullscreenFragment(filterListFragment, null);
				}
			});
			// Before any sort options have been parsed the default label in the layout is kept.
			if (sortValueArray != null)
				textSelectedSort.setText(SORTBYVALUE);
			mBtnChangeLayout.setVisibility(View.VISIBLE);
			// An empty result hides the sort/filter bar and shows the no-result view.
			if (dataList == null || dataList.size() == 0) {
				filterParentLayout.setVisibility(View.GONE);
				layout_no_result.setVisibility(View.VISIBLE);
			} else {
				// Recent items never show sorting or filters.
				if (mIsFromRecent) {
					filterParentLayout.setVisibility(View.GONE);
				} else {
					layout_no_result.setVisibility(View.GONE);
					filterParentLayout.setVisibility(View.VISIBLE);
				}
			}
			// With a single product sorting does nothing useful, so both sort controls are
			// disabled.
			if (dataList != null && dataList.size() == 1) {
				mImgAscDesc.setClickable(false);sortByLayout.setClickable(false);
			} else {
				mImgAscDesc.setClickable(true);sortByLayout.setClickable(true);
				mImgAscDesc.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						requestCount = 1;
						currentPosition = 0;
						productIdsCount = 10;
						sendIdCount = 1;
						mShowProgress = true;
						// Flips between ascending and descending and reloads from page 1 with the
						// dialog.
						mAscending = mAscending == 1 ? 0 : 1;
						getProductData = new GetproductListData();
						getProductData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getJsonRequest());

					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles three things per scroll: loading the next page near the end, hiding or showing the
	 * top bar by scroll direction, and the "N of total" position toast.
	 */
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (!mIsFromRecent) {
				// totalItemCount includes the header and footer: with 10 products there are 12
				// items, so loading starts when position 9 is the last visible one.
				if (productList.getLastVisiblePosition() > 0 && (totalItemCount - 3) > 0) {
					if (productList.getLastVisiblePosition() == totalItemCount - 3) {
						// Load more products here
						handler.sendEmptyMessageDelayed(0, 1000);
					}
				}
			}
			if (view.getId() == productList.getId()) {
				// Scrolling down hides the top bar, scrolling up or reaching the top shows it
				// again.
				if (firstVisibleItem == 0) {
					if (llTopLayout.getVisibility() == View.GONE)
						showAnimation(true);
				} else if (firstVisibleItem > mLastFirstVisibleItem) {
					if (llTopLayout.getVisibility() == View.VISIBLE && !mAnimRunning)
						showAnimation(false);
				} else if (firstVisibleItem < mLastFirstVisibleItem) {
					if (llTopLayout.getVisibility() == View.GONE)
						showAnimation(true);
				}
				mLastFirstVisibleItem = firstVisibleItem;
			}
			if (mLastVisiblePos != productList.getLastVisiblePosition()) {
				if (mTextToast.isShown()) {
					// Drops the pending hide so the toast stays up while scrolling continues.
					mToastHandler.removeCallbacks(mToastRunnable);
				}
				if (mProductCount != 0) {
					// Subtracts 1 for the header: last visible position 11 with 42 products shows
					// "10 of 42".
					mTextToast.setText((productList.getLastVisiblePosition() - 1) + " of " + mProductCount);
					if (mTextToast.getText().toString().trim().equals("")) {
						mTextToast.setVisibility(View.GONE);
					} else {
						mTextToast.setVisibility(View.VISIBLE);
						// Hides the toast one second after scrolling stops changing the position.
						mToastHandler.postDelayed(mToastRunnable, 1000);
						mLastVisiblePos = productList.getLastVisiblePosition();
					}
				} else {
					mTextToast.setVisibility(View.GONE);
				}
			}
		}
	};
	private Handler mToastHandler = new Handler();
	private Runnable mToastRunnable = new Runnable() {
		@Override
		public void run() {
			mTextToast.setVisibility(View.GONE);
		}
	};

	/**
	 * Builds the request for requestCode from the current sort, order, page, filters and id batch,
	 * and sets methodName as a side effect; an unknown code yields only the "common" part.
	 */
	private JSONObject getJsonRequest() {
		JSONObject productListDataRequestObject = new JSONObject();
		try {
			productListDataRequestObject
					.put("common",
							APIRequests.makeCommonRequest(MageApplication.appPreferences.getSessionId(getActivity()), ""));
			/*
			 * Data tag in product list data request.
			 */
			String order = mAscending == 1 ? "asc" : "desc";
			// The sender id is sent on the first page or when more ids are wanted, and 0
			// otherwise.
			int lastSenderId = (isSenderId || requestCount == 1) ? sendIdCount : 0;
			switch (requestCode) {
			case getProductsByCategory:
				methodName = "getProductsByCategory";
				String catId = "";
				// A blank category_id in the DTO falls back to the map's category_id.
				if (mCategoryDTO != null && !mCategoryDTO.category_id.trim().equals(""))
					catId = mCategoryDTO.category_id;
				else
					catId = hashMap.get("category_id");
				productListDataRequestObject.put(methodName, APIRequests.makeGetProductsByCategoryRequest(filterJsonObject, productIds, catId, SORTBYKEY.toLowerCase(), requestCount, order,
						processFilter, lastSenderId));
				break;
			case getProductsUsingFeatureType:
				methodName = "getProductsUsingFeatureType";
				// Feature-type lists always request "hot_product" and send no sort key or order.
				productListDataRequestObject.put(methodName, APIRequests.makeGetProductsUsingFeatureTypeRequest(filterJsonObject, productIds, "1", hashMap.get("category_id"), "hot_product", requestCount, processFilter,
						lastSenderId));
				break;
			case getProductFromOffer:
				methodName = "getProductFromOffer";
				productListDataRequestObject.put(methodName, APIRequests.makeGetProductFromOfferRequest(filterJsonObject, productIds, hashMap.get("rule_id"), SORTBYKEY.toLowerCase(), requestCount,
						order, hashMap.get("category_id"), processFilter, lastSenderId));
				break;
			case getProductsBySearch:
				methodName = "getProductsBySearch";
				productListDataRequestObject.put(methodName, APIRequests.makeGetProductsBySearchRequest(filterJsonObject, productIds, SORTBYKEY.toLowerCase(), requestCount, order, hashMap.get("query_text"),
						processFilter, lastSenderId));
				break;
			case getProducts:
				// No method body is added for getProducts, so the request carries only the
				// "common" part.
				methodName = "getProducts";
				break;
			case getProductsByBrand:
				methodName = "getProductsByBrand";
				String brandId = "";
				// Brand lists take the brand id from the map's category_id key and send no
				// filter-processing flag or sender id.
				if (hashMap != null)
					brandId = hashMap.get("category_id");
				productListDataRequestObject.put(methodName, APIRequests
						.makeGetProductsByBrandRequest(filterJsonObject, productIds, brandId, SORTBYKEY.toLowerCase(), requestCount, order));
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return productListDataRequestObject;
	}

	/**
	 * This class is used to parse the product list data and displays list items.
	 */
	public class GetproductListData extends AsyncTask<JSONObject, Void, Void> {
		CustomProgressDialog pd;

		JSONObject response = null;
		JSONObject request = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isTaskRunning = true;
			pd = new CustomProgressDialog(getActivity());
			pd.setCancelable(true);
			pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Dismissing the cancelable dialog while loading cancels the task, so
					// onPostExecute does not run; the task no longer counts as running.
					if (getProductData != null && isTaskRunning) {
						Log.v("log_tag", "PD Dismiss Task cancel");
						getProductData.cancel(true);
						isTaskRunning = false;
					}
				}
			});
			// The dialog appears only for a first page or a filter request, and only when
			// mShowProgress was set; later pages use the list footer instead.
			if ((requestCount == 1 || processFilter == 1) && mShowProgress) {
				mShowProgress = false;
				pd.show();
			}
			// A later page grows the footer to 70 px so the loading row shows at the list end.
			if (requestCount > 1) {
				listFooterView.setVisibility(View.VISIBLE);
				listFooterView.getLayoutParams().height = 70;
				listFooterView.requestLayout();
			}

		}

		@Override
		protected Void doInBackground(JSONObject... params) {
			try {
				// View changes must run on the main thread, so the loading or searching title is
				// posted there while the dialog is up.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (pd.isShowing()) {
							if (requestCode == getProductsBySearch) {

								textCatTitle.setText(String.format(getActivity().getString(R.string.lbl_searching), hashMap.get("query_text")));
							} else {
								textCatTitle.setText(getActivity().getString(R.string.lbl_loading));
							}
						}

					}
				});
				try {
					request = params[0];
					// On failure response stays null; parseProductListData then fails inside its
					// own try and leaves the state as it was.
					response = APICall.getResponse(request, Utils.REQUEST_URL, MageApplication.appPreferences.getSessionId(MageApplication.appContext), getActivity());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				isTaskRunning = false;
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Log.v("log_tag", "PD Dismiss onPost of task");
			// Parsed on the main thread: it changes the static dataList that the attached adapters show.
			parseProductListData(response, methodName);
			// Successful replies are cached against the request string, so onCreate can find them
			// by building the same request again; an existing row is updated, otherwise one is
			// inserted.
			if (dataList.size() > 0 && response != null) {
				ContentValues contentValues = new ContentValues();
				contentValues.put("Method_Name", methodName);
				contentValues.put("Request", request.toString());
				contentValues.put("Response", response.toString());
				if (MageApplication.mDBQuery.isRequestExist(request.toString())) {
					// Single quotes are doubled so the request text stays one SQL string literal.
					String whereClause = "Request = '" + request.toString().replace("'", "''") + "'";
					MageApplication.dbAdapter.updateData("Method_Request_Response", contentValues, whereClause);
				} else
					MageApplication.dbAdapter.insertData("Method_Request_Response", contentValues);
			}
			// The same single-product shortcut as in onCreateView, now for a reply that arrived
			// after the view was created.
			if ((requestCode == getProductsUsingFeatureType && dataList.size() == 1)) {
				currentPosition = 1;
				try {
					((DashboardActivity) getActivity()).getSupportFragmentManager().popBackStack();
				} catch (Exception e) {
					e.printStackTrace();
				}
				replaceProductFragment(1);
			} else {
				// Shrinks the footer back to 5 px once the page has arrived.
				if (requestCount > 1 || listFooterView.getVisibility() == View.VISIBLE) {
					listFooterView.setVisibility(View.GONE);
					listFooterView.getLayoutParams().height = 5;
					listFooterView.requestLayout();
					productList.requestLayout();
				}
				try {
					if (mAscending == 0)
						mImgAscDesc.setImageResource(R.drawable.sort_desc);
					else
						mImgAscDesc.setImageResource(R.drawable.sort_asc);
					adapter.notifyDataSetChanged();
					// After a later page, scrolls 100 dp over 1.5 s so the new items come into
					// view.
					if (requestCount != 1) {
						if (dataList.size() > productList.getLastVisiblePosition())
							productList.smoothScrollBy(Utils.convertDpToPixel(100, getActivity()), 1500);
					}
					// The product pager shares dataList, so its adapters are told about the new
					// items too and its loading flag is cleared.
					if (productViewPagerFragment != null && productViewPagerFragment.adapter != null) {
						productViewPagerFragment.adapter.notifyDataSetChanged();
						ProductViewPagerFragment.isTaskRunning = false;
						if (productViewPagerFragment.leftPanelListFragment != null && productViewPagerFragment.leftPanelListFragment.adapter != null) {
							productViewPagerFragment.leftPanelListFragment.adapter.notifyDataSetChanged();
							if (productViewPagerFragment.leftPanelListFragment.lst_left_panel != null)
								productViewPagerFragment.leftPanelListFragment.lst_left_panel.smoothScrollBy(Utils.convertDpToPixel(100, getActivity()), 1500);
							productViewPagerFragment.leftPanelListFragment.listFooterView.setVisibility(View.GONE);
							productViewPagerFragment.leftPanelListFragment.listFooterView.getLayoutParams().height = 5;
							productViewPagerFragment.leftPanelListFragment.listFooterView.requestLayout();
						}
					}
				
					// After an apply broadcast the filter screen is popped off the back stack once
					// the results are in.
					if (isFromApply) {
						isFromApply = false;
						if (filterListFragment != null && filterListFragment.isVisible()) {
							FragmentManager fm = getFragmentManager();
							if (fm.getBackStackEntryCount() > 0) {
								fm.popBackStack();
							}
							filterListFragment = null;
						}
					}
				} catch (Exception e) {
					// The filter screen is closed the same way when refreshing the views throws,
					// so it does not stay open.
					if (isFromApply) {
						isFromApply = false;
						if (filterListFragment != null && filterListFragment.isVisible()) {
							FragmentManager fm = getFragmentManager();
							if (fm.getBackStackEntryCount() > 0) {
								fm.popBackStack();
							}
							filterListFragment = null;
						}
					}
					e.printStackTrace();
				}
				setViews();
			}
			// Refreshed in both branches, and the filter screen, if open, rebuilds its options
			// from the new filter data.
			setFiltersOnTop();
			if (filterListFragment != null && filterListFragment.isVisible()) {
				filterListFragment.setFilterOptions(true);
			}
			// Reset after each reply, so a filter-processing request never affects the next
			// request.
			processFilter = 0;
			isTaskRunning = false;
			pd.dismiss();
		}
	}

	/**
	 * This Method is used to set the filter and attribute to the top of
	 * ListView.
	 */
	private static void setFiltersOnTop() {
		try {
			// Nothing to do before a view has been created.
			if (mTextFilter != null && mTextFilterOptions != null) {
				mTextFilterOptions.setText("");
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mTextFilter.getLayoutParams();
				if (filterList != null && filterList.size() > 0) {
					Iterator iterator = filterList.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry mapEntry = (Map.Entry) iterator.next();
						ProductFilterDTO filterDTO = filterList.get(mapEntry.getKey());
						String attributeId = filterDTO.attribute_id;
						if (filterJsonObject.has(attributeId)) {
							String data = mTextFilterOptions.getText().toString();
							if (data.trim().equals("")) {
								mTextFilterOptions.setText(filterDTO.label);
							} else {
								mTextFilterOptions.append(", " + filterDTO.label);
							}
						}
					}
				}
				String filters = mTextFilterOptions.getText().toString();
				if (filters.trim().equals("")) {
					params.gravity = Gravity.CENTER_HORIZONTAL;
					mTextFilter.setLayoutParams(params);
				} else {
					params.gravity = Gravity.LEFT;
					mTextFilter.setLayoutParams(params);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onPause() {
		// Stops the top bar from hiding while the fragment is paused.
		mAnimRunning = true;
		super.onPause();
	}

	@Override
	public void onResume() {
		// Re-allows hiding after 610 ms, just longer than the 600 ms animations, so one still
		// playing is not cut off.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mAnimRunning = false;
			}
		}, 600 + 10);
		// Filters may have changed on the filter screen, so the summary is rebuilt on return.
		setFiltersOnTop();
		super.onResume();
	}

	/**
	 * Records the clicked product as recently viewed and opens it in the
	 * product pager.
	 * 
	 * @param position
	 *            : clicked position in the {@link ListView}, counting the header
	 */
	private void replaceProductFragment(int position) {
		try {
			productViewPagerFragment = new ProductViewPagerFragment();
			// position includes the header, so item 0 of dataList is at position 1.
			ProductInfoDTO productListDataDTO = dataList.get(position - 1);
			String whereClause = "Product_Id = '" + String.valueOf(productListDataDTO.product_id).replace("'", "''") + "'";
			// Deletes any earlier row for this product before inserting, so each product appears
			// once and as the newest insert.
			MageApplication.dbAdapter.deleteData("Recently_Viewed_Product", whereClause);
			ContentValues contentValues = new ContentValues();
			contentValues.put("Product_Id", productListDataDTO.product_id);
			MageApplication.dbAdapter.insertData("Recently_Viewed_Product", contentValues);
			Bundle bundle = new Bundle();
			// The pager receives the dataList index, not the list position.
			bundle.putInt("currentPosition", position-1);
			String title = "";
			if (mCategoryDTO != null) {
				title = mCategoryDTO.name;
			} else if (hashMap.containsKey("name")) {
				title = hashMap.get("name");
			} else if (hashMap.containsKey("title")) {
				title = hashMap.get("title");
			}
			bundle.putString("title", title);
			if (mIsFromRecent) {
				bundle.putString("fromWhere", "recent");
			} else {
				bundle.putString("fromWhere", "productList");
			}
			productViewPagerFragment.setArguments(bundle);
			((DashboardActivity) getActivity()).replaceFragment(productViewPagerFragment, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Loads the next page: takes up to ten ids starting at productIdsCount, raises requestCount
	 * and sends the request with the footer shown.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				// Ignored while a request is running, which absorbs repeated posts from the scroll
				// listener.
				if (!isTaskRunning) {
					productIds = new JSONArray();
					// With all known ids already sent nothing happens: e.g. 25 ids and
					// productIdsCount 10 gives one batch of ids 10 to 19, then one of 20 to 24,
					// then none.
					if (productIdsCount < allProductIdsArray.length()) {
						for (int i = 0; i < 10; i++) {
							if (productIdsCount < allProductIdsArray.length()) {
								productIds.put(allProductIdsArray.getString(productIdsCount));
								productIdsCount++;
								// When the server total exceeds the ids held, reaching five ids
								// from the end (e.g. index 25 of 30) sets isSenderId and raises
								// sendIdCount, so the next reply adds more ids.
								if (mProductCount > allProductIdsArray.length()) {
									if(productIdsCount == allProductIdsArray.length() - 5){
										isSenderId = true;
										sendIdCount++;
									}
								}
							} else {
								break;
							}
						}
						requestCount += 1;
						listFooterView.setVisibility(View.VISIBLE);
						listFooterView.getLayoutParams().height = 70;
						listFooterView.requestLayout();
						productList.requestLayout();
						getProductData = new GetproductListData();
						getProductData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getJsonRequest());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Static and called on the main thread, for cached data and for each reply. Any missing
	 * field or non-success response leaves the previous state untouched.
	 */
	public static void parseProductListData(JSONObject responseDataObj, String methodName) {
		try {
			JSONObject response = responseDataObj.getJSONObject(methodName);
			if (response.getString("response_type").equals("success")) {
				Gson gson = new Gson();
				JSONObject dataObject = response.getJSONObject("data");
				// A non-blank default sort from the server replaces the current sort key.
				if(dataObject.has("default_sort")){
					String sort = dataObject.getString("default_sort");
					if(sort != null && !sort.trim().equals("")){
						SORTBYKEY = sort;
					}
				}
				if (!dataObject.isNull("filters")) {
					JSONObject filtersObj = dataObject.optJSONObject("filters");
					if (filtersObj != null) {
						try {
							filterList = new HashMap<>();
							filterList = gson.fromJson(filtersObj.toString(), new TypeToken<HashMap<Integer, ProductFilterDTO>>() {
							}.getType());
							// sort filterDTOList by key
							filterList = Utils.sortByKeys(filterList);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				if (!dataObject.isNull("sort")) {
					JSONObject sortObj = dataObject.getJSONObject("sort");
					HashMap<String, String> sortvalues = (HashMap<String, String>) gson.fromJson(sortObj.toString(), new TypeToken<HashMap<String, String>>() {
					}.getType());
					sortKeyArray = new ArrayList<String>(sortvalues.keySet());
					sortValueArray = new ArrayList<String>(sortvalues.values());
					// SORTBYVALUE becomes null when the current key is not among the returned sort
					// options.
					SORTBYVALUE = sortvalues.get(SORTBYKEY);
				}
				if (!dataObject.isNull("product_ids")) {
					// When more ids were requested they are appended, keeping the indexes that
					// productIdsCount points into; otherwise the id list is replaced.
					if (allProductIdsArray != null && allProductIdsArray.length() > 0 && isSenderId) {
						JSONArray newArray = dataObject.getJSONArray("product_ids");
						for (int i = 0; i < newArray.length(); i++) {
							allProductIdsArray.put(newArray.getString(i));
						}
					} else {
						allProductIdsArray = dataObject.getJSONArray("product_ids");
					}
				}
				// Cleared after each successful reply, so the next request sends sender id 0
				// unless handler sets it again.
				isSenderId = false;
				if (dataObject.has("product_count")) {
					mProductCount = dataObject.getInt("product_count");
				}
				// Filter-processing replies update filter options only and leave the products
				// untouched.
				if (processFilter == 0) {
					if (!dataObject.isNull("products")) {
						JSONArray productJsonArray = dataObject.getJSONArray("products");
						ArrayList<ProductInfoDTO> newDatalist = new ArrayList<ProductInfoDTO>();
						newDatalist = gson.fromJson(productJsonArray.toString(), new TypeToken<ArrayList<ProductInfoDTO>>() {
						}.getType());
						// Page 1 replaces the list; later pages append to it.
						if (requestCount == 1) {
							dataList.clear();
						}
						dataList.addAll(newDatalist);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reloads the list when a "reloadProductList" broadcast arrives: loads
	 * more items, clears or processes filters, or applies them.
	 */
	private BroadcastReceiver reloadListReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Older instances still registered would otherwise run the same reload against the
			// shared static state.
			if (shownList != ProductListFragment.this)
				return;
			if (intent != null && intent.hasExtra("addData")) {
				handler.sendEmptyMessage(0);
			} else if (intent != null && intent.hasExtra("process_filters") && intent.getStringExtra("process_filters").trim().equals("clear")) {
				// Clearing returns to normal requests and resets paging and order.
				processFilter = 0;
				mAscending = 1;
				requestCount = 1;
				currentPosition = 0;
				productIdsCount = 10;
				sendIdCount = 1;
				mShowProgress = true;
				getProductData = new GetproductListData();
				getProductData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getJsonRequest());
			} else if (intent != null && intent.hasExtra("process_filters")) {
				// Only sets the filter flag; page, order and ids stay as they are.
				processFilter = 1;
				mShowProgress = true;
				getProductData = new GetproductListData();
				getProductData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getJsonRequest());
			} else {
				// Applying filters restarts paging from page 1 in ascending order.
				isFromApply = true;
				mAscending = 1;
				requestCount = 1;
				currentPosition = 0;
				productIdsCount = 10;
				sendIdCount = 1;
				mShowProgress = true;
				getProductData = new GetproductListData();
				getProductData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getJsonRequest());
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			mAscending = 1;
			// Matches the registration in onCreate, so the receiver lives exactly as long as the
			// fragment.
			getActivity().unregisterReceiver(reloadListReceiver);
			((DashboardActivity) getActivity()).setLeftMenuSlidingEnabled(false, View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
