/*
 * Builds the category tree in the navigation drawer from categories stored in the local database,
 * and refreshes that data from the server in the background. onCreate starts GetCatagoryTree,
 * which posts the request, stores the request and response in Method_Request_Response, and passes
 * the children of the first root category to InsertIntoDB. InsertIntoDB rewrites the Catagory rows
 * on a worker thread and then calls prepareListData on the main thread to rebuild the views.
 * onCreateView draws whatever is already stored, so the list shows twice: once from the stored
 * data and once after the refresh. Tapping an entry replaces the screen through DashboardActivity
 * and closes the left drawer.
 */
package com.dramemex.fragments;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.dramemex.APICall;
import com.dramemex.APIRequests;
import com.dramemex.DashboardActivity;
import com.dramemex.MageApplication;
import com.dramemex.R;
import com.dramemex.Utils;
import com.dramemex.adapter.TempExpandableListAdapter;
import com.dramemex.dbhelper.DBConstants;
import com.dramemex.dtos.CategoryTreeDTO;
import com.dramemex.interfaces.APPConstants;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TempExpandableListFragment extends Fragment implements
		APPConstants, DBConstants, Serializable {

	private View view;
	private LayoutInflater layoutInflater;
	/**
	 * Kept so onDestroy can cancel the network task.
	 */
	private GetCatagoryTree getCatagoryTree;
	/**
	 * Holds one header view per top-level category; prepareListData clears and refills it.
	 */
	private LinearLayout listContainer;
	/**
	 * Scrolled after a row expands so the newly shown sub-list comes into view.
	 */
	private ScrollView scrollView;
	/**
	 * Swapped on the row indicator: expandIcon while collapsed, collapsIcon while expanded.
	 */
	private Bitmap expandIcon, collapsIcon;
	/**
	 * Row titles use tfBold while expanded and tfNormal while collapsed.
	 */
	private Typeface tfNormal, tfBold;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		try {

			getCatagoryTree = new GetCatagoryTree();
			// Runs on the thread pool, so it does not queue behind other AsyncTasks on the default
			// serial executor.
			getCatagoryTree.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		layoutInflater = inflater;
		view = inflater.inflate(R.layout.temp_list_lay, null);

		listContainer = (LinearLayout) view.findViewById(R.id.listContainer);
		scrollView = (ScrollView) view.findViewById(R.id.scrollView);
		expandIcon = BitmapFactory.decodeResource(getActivity().getResources(),
				R.drawable.expendicon);
		collapsIcon = BitmapFactory.decodeResource(getActivity()
				.getResources(), R.drawable.collapsicon);
		tfNormal = Typeface.createFromAsset(getActivity().getAssets(),
				getResources().getString(R.string.font));
		tfBold = Typeface.createFromAsset(getActivity().getAssets(),
				getResources().getString(R.string.font_bold));

		// Draws from stored data right away; InsertIntoDB calls this again after the refresh,
		// using the inflater and container set above.
		prepareListData();
		return view;
	}

	private void prepareListData() {

		try {
			ArrayList<CategoryTreeDTO> dto = new ArrayList<CategoryTreeDTO>();
			dto = MageApplication.mDBQuery.getCategoryDTOUptoLevel4();

			// Without this, the rebuild after InsertIntoDB would append a second copy of every
			// group.
			listContainer.removeAllViews();
			for (int i = 0; i < dto.size(); i++) {

				final View groupView = layoutInflater.inflate(
						R.layout.category_tree_list_header, null);
				final LinearLayout groupTextView = (LinearLayout) groupView
						.findViewById(R.id.groupTextView);
				final TextView lblHeader1 = (TextView) groupView
						.findViewById(R.id.lblHeader1);
				lblHeader1.setVisibility(View.VISIBLE);

				final CategoryTreeDTO mainDTO = dto.get(i);
				lblHeader1.setText(mainDTO.name);
				lblHeader1.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// child_count is a string, so it is parsed only when it is non-null and
						// non-blank: "3" opens the featured subcategory screen, while "0" or ""
						// opens the product list. The surrounding try has already finished when
						// this runs, so a non-numeric value throws from the listener.
						if (mainDTO.child_count != null
								&& !mainDTO.child_count.trim().equals("")
								&& Integer.parseInt(mainDTO.child_count) > 0) {
							final FeaturedCatagoryFragment featuredCatagoryFragment = new FeaturedCatagoryFragment();
							final Bundle bundle = new Bundle();
							bundle.putSerializable("data", mainDTO);
							bundle.putString("category_id", mainDTO.category_id);
							bundle.putString("name", mainDTO.name);
							featuredCatagoryFragment.setArguments(bundle);
							((DashboardActivity) getActivity()).replaceFragment(
									featuredCatagoryFragment, null);

							// The drawer is closed only if it is open on the left side.
							if (((DashboardActivity) getActivity()).mDrawerLayout
									.isDrawerOpen(Gravity.LEFT)) {
								((DashboardActivity) getActivity()).mDrawerLayout
										.closeDrawer(Gravity.LEFT);
							}
						} else {
							final Bundle bundle = new Bundle();
							bundle.putSerializable("data", mainDTO);
							bundle.putInt("requestCode", getProductsByCategory);
							final ProductListFragment fragment = new ProductListFragment();
							fragment.setArguments(bundle);
							((DashboardActivity) getActivity()).replaceFragment(
									fragment, null);
							if (((DashboardActivity) getActivity()).mDrawerLayout
									.isDrawerOpen(Gravity.LEFT)) {
								((DashboardActivity) getActivity()).mDrawerLayout
										.closeDrawer(Gravity.LEFT);
							}
						}
					}
				});

				// Only an is_active of exactly "1" after trimming (so " 1 " also counts) builds
				// child rows. Any other value still adds the header, but with visibility GONE.
				if (mainDTO.is_active != null
						&& !mainDTO.is_active.trim().equals("")
						&& mainDTO.is_active.trim().equals("1")) {
					final ArrayList<CategoryTreeDTO> subDTO = mainDTO.children;

					for (final CategoryTreeDTO childDTO : subDTO) {
						final View childView = layoutInflater.inflate(
								R.layout.category_tree_list_view, null);
						ImageView categoryIcon = (ImageView) childView
								.findViewById(R.id.parentCategoryImage);
						final ImageView groupIndicator = (ImageView) childView
								.findViewById(R.id.imgGroupIndicator);
						final TextView txtCategoryTitle = (TextView) childView
								.findViewById(R.id.parentCategoryTitle);
						final ListView childCategoryList = (ListView) childView
								.findViewById(R.id.list_child_category);

						txtCategoryTitle.setText(childDTO.name);
						if (childDTO.icon_url != null
								&& !childDTO.icon_url.equals("")) {
							MageApplication.imageLoader.get(childDTO.icon_url,
									ImageLoader.getImageListener(categoryIcon,
											R.drawable.place_holder,
											R.drawable.place_holder));
						}
						// There is no null check here. An exception ends the whole loop in the
						// outer catch, so only the groups built so far are shown.
						if (Integer.parseInt(childDTO.child_count) > 0) {
							groupIndicator.setVisibility(View.VISIBLE);
							final TempExpandableListAdapter adapter = new TempExpandableListAdapter(
									getActivity(), childDTO.children);
							childCategoryList.setAdapter(adapter);
							((DashboardActivity) getActivity())
									.setListViewHeight(childCategoryList);

						} else {
							groupIndicator.setVisibility(View.INVISIBLE);
						}

						childView.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {

								// Decides by the size of the children list, whereas the indicator
								// above used child_count. A row with children expands or
								// collapses; a row without children opens its products.
								if (childDTO.children.size() > 0) {

									// isShown is also false when an ancestor is hidden, so in that
									// case the row expands.
									if (childCategoryList.isShown()) {
										txtCategoryTitle.setTypeface(tfNormal);
										childCategoryList
												.setVisibility(View.GONE);
										groupIndicator
												.setImageBitmap(expandIcon);

									} else {
										txtCategoryTitle.setTypeface(tfBold);
										childCategoryList
												.setVisibility(View.VISIBLE);
										groupIndicator
												.setImageBitmap(collapsIcon);

										// Scroll a little so the expanded list comes into view
										final Handler handler = new Handler();
										handler.postDelayed(new Runnable() {
											public void run() {
												scrollView.smoothScrollBy(
														0,
														Utils.convertDpToPixel(
																50,
																getActivity()));
											}
										}, 200L);

									}
								} else {
									final Bundle bundle = new Bundle();
									bundle.putSerializable("data", childDTO);
									bundle.putInt("requestCode", getProductsByCategory);
									final ProductListFragment fragment = new ProductListFragment();
									fragment.setArguments(bundle);
									((DashboardActivity) getActivity())
											.replaceFragment(fragment, null);
									if (((DashboardActivity) getActivity()).mDrawerLayout
											.isDrawerOpen(Gravity.LEFT)) {
										((DashboardActivity) getActivity()).mDrawerLayout
												.closeDrawer(Gravity.LEFT);
									}
								}

							}

						});

						groupIndicator
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										// Tapping the indicator of an expanded row opens that
										// category's own products under the tag "ProductList". On
										// a collapsed row it forwards the tap to the row, which
										// expands it, or opens its products if it has no children.
										if (childCategoryList.getVisibility() == View.VISIBLE) {

											final Bundle bundle = new Bundle();
											bundle.putSerializable("data",
													childDTO);
											bundle.putInt("requestCode", getProductsByCategory);
											final ProductListFragment fragment = new ProductListFragment();
											fragment.setArguments(bundle);
											((DashboardActivity) getActivity())
													.replaceFragment(fragment,
															"ProductList");

											if (((DashboardActivity) getActivity()).mDrawerLayout
													.isDrawerOpen(Gravity.LEFT)) {
												((DashboardActivity) getActivity()).mDrawerLayout
														.closeDrawer(Gravity.LEFT);
											}
										} else {
											childView.performClick();
										}

									}
								});

						groupTextView.addView(childView);
						groupTextView.requestLayout();
					}
					groupView.setVisibility(View.VISIBLE);
				} else {

					groupView.setVisibility(View.GONE);
				}

				listContainer.addView(groupView);
				listContainer.requestLayout();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Fetches the category tree on a worker thread, caches the exchange, and starts InsertIntoDB
	 * when the response reports success.
	 */
	public class GetCatagoryTree extends AsyncTask<Void, Void, JSONObject> {

		/**
		 * Stored in the Method_Name column of each cached exchange.
		 */
		String methodName = "getCategoryTree";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject response = null;
			try {
				final JSONObject getCatagoryTreeRequest = getCategoryTreeJsonRequest();
				response = APICall.getResponse(getCatagoryTreeRequest,
						Utils.REQUEST_URL,
						MageApplication.appPreferences.getSessionId(MageApplication.appContext),
						getActivity());
				final ContentValues contentValues = new ContentValues();
				contentValues.put("Method_Name", methodName);
				contentValues.put("Request",
						getCatagoryTreeRequest.toString());
				// If the call returned null, this line throws. The catch then returns null, and
				// onPostExecute skips all processing.
				contentValues.put("Response", response.toString());
				// Upserts using the exact request JSON text as the key. sqlEscapeString quotes and
				// escapes that text so it can sit inside the where clause.
				if (MageApplication.mDBQuery.isRequestExist(getCatagoryTreeRequest.toString())) {
					final String whereClause = "Request = "
							+ DatabaseUtils.sqlEscapeString(getCatagoryTreeRequest.toString());
					MageApplication.dbAdapter.updateData("Method_Request_Response",
									contentValues, whereClause);
				} else {
					MageApplication.dbAdapter.insertData("Method_Request_Response",
									contentValues);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return response;
		}

		@Override
		protected void onPostExecute(JSONObject result) {

			if (result != null) {

				try {

					// Expects getCategoryTree.response_type to equal "success", then reads
					// data.children[0].children, so only the children of the first root are
					// stored. A missing key throws a JSONException that is caught, and nothing is
					// stored.
					final JSONObject catagoryTree = result
							.getJSONObject("getCategoryTree");
					final String responseType = catagoryTree
							.getString("response_type");
					if (responseType.equals("success")) {

						final JSONArray childrenObject = catagoryTree
								.getJSONObject("data")
								.getJSONArray("children").getJSONObject(0)
								.getJSONArray("children");

						final InsertIntoDB insertIntoDB = new InsertIntoDB();
						// Plain execute uses the default serial executor; the array is passed as
						// params[0].
						insertIntoDB.execute(childrenObject);

					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Replaces the stored categories with the fetched tree, then redraws the list.
	 */
	public class InsertIntoDB extends AsyncTask<JSONArray, Void, Void> {

		@Override
		protected Void doInBackground(JSONArray... params) {
			// Deletes Catagory rows with no where clause before inserting, so the new tree
			// replaces the old rows rather than adding to them.
			MageApplication.dbAdapter.deleteData("Catagory", null);
			parseCategoryTreeJson(params[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the main thread, so the rebuilt views are attached safely.
			prepareListData();
		}

		// Stores each category and, recursively, its children
		private void parseCategoryTreeJson(JSONArray jsonArray) {

			try {

				// Depth-first: each parent row is inserted before its children. Each recursive
				// call has its own try, so a missing key skips only the remaining siblings at that
				// level, and the parent levels continue.
				for (int i = 0; i < jsonArray.length(); i++) {

					final JSONObject values = jsonArray.getJSONObject(i);
					final ContentValues contentValues = new ContentValues();
					contentValues.put("Category_Name", values.getString("name"));
					contentValues.put("Category_Id",
							values.getString("category_id"));
					contentValues.put("Parent_Id", values.getString("parent_id"));
					contentValues.put("Level", values.getString("level"));
					contentValues.put("Position", values.getString("position"));
					contentValues.put("Is_Active", values.getString("is_active"));
					contentValues.put("Icon_Url", values.getString("icon_url"));
					// Product_Count is optional; rows without it leave that column unset.
					if (values.has("product_count")) {
						contentValues.put("Product_Count",
								values.getString("product_count"));
					}

					final JSONArray childArray = values
							.getJSONArray("children");
					// Stores the number of direct children, for example 2 for a node with two
					// child objects. The list later parses this value to choose between a sub-list
					// and a product list.
					contentValues.put("Child_Count", childArray.length());
					MageApplication.dbAdapter.insertData("Catagory", contentValues);

					if (childArray.length() > 0) {
						parseCategoryTreeJson(childArray);
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Builds the request object with two parts: the getCategoryTree body and the common part
	 * carrying the current session id. It is called from doInBackground, so getActivity is read
	 * off the main thread. A failed put is printed and leaves the object partly filled.
	 */
	private JSONObject getCategoryTreeJsonRequest() {

		final JSONObject getCatagoryTreeRequest = new JSONObject();
		try {
			getCatagoryTreeRequest.put("getCategoryTree",
					APIRequests.makeGetCategoryTreeRequest(""));
			getCatagoryTreeRequest.put(
					"common",
					APIRequests.makeCommonRequest(MageApplication.appPreferences
							.getSessionId(getActivity()), ""));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return getCatagoryTreeRequest;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (getCatagoryTree != null) {
			// Passing true allows the worker thread to be interrupted. After cancellation,
			// onPostExecute is not called, so no insert starts.
			getCatagoryTree.cancel(true);
		}

	}

}
