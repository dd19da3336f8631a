/*
 * Runs the app's single screen: the header buttons, the home-screen sections, the account menu in
 * the right drawer, and the back-stacked screens swapped into fragmentContainer or
 * fullscreenContainer. On create it registers itself as the app-wide callback target, builds the
 * account menu from the stored login, shows any cached home-screen reply at once, and starts
 * GetStartData. When GetStartData's reply has been handled, possibly storing a new guest session,
 * it shows the logo and starts three fetches: the home screen, the recently viewed strip and the
 * cart badge. GetDashboardData caches its reply under the exact request text, and onCreate reads
 * that cache on the next start. A back-stack listener keeps the greeting current and refetches the
 * recently viewed strip once the stack is empty again.
 */
package com.dramemex;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.dramemex.customviews.CustomProgressDialog;
import com.dramemex.dtos.BrandDTO;
import com.dramemex.dtos.ConfigDataDTO;
import com.dramemex.dtos.FeaturedCatagoryDTO;
import com.dramemex.dtos.HotItemsDTO;
import com.dramemex.dtos.ProductInfoDTO;
import com.dramemex.fragments.AddressBookFragment;
import com.dramemex.fragments.BrandFragment;
import com.dramemex.fragments.CartFragment;
import com.dramemex.fragments.ContactUsFragment;
import com.dramemex.fragments.CustomerUpdateFragment;
import com.dramemex.fragments.HotItemFragment;
import com.dramemex.fragments.LeftPanelListFragment;
import com.dramemex.fragments.LoginFragment;
import com.dramemex.fragments.MoreOptionsFragment;
import com.dramemex.fragments.MyDownloadsFragment;
import com.dramemex.fragments.OrderListFragment;
import com.dramemex.fragments.RecentViewedFragment;
import com.dramemex.fragments.SearchFragment;
import com.dramemex.fragments.ShopByDepartmentFragment;
import com.dramemex.fragments.TempExpandableListFragment;
import com.dramemex.fragments.WishlistFragment;
import com.dramemex.fragments.WriteReviewsFragment;
import com.dramemex.interfaces.APPConstants;
import com.dramemex.interfaces.OnProductInfoViewed;
import com.dramemex.interfaces.UpdateDashboardData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The only activity: hosts every screen in fragmentContainer over the home screen, the category
 * drawer (left) and the account menu (right), the product panel (leftSlidingMenu) and a
 * full-screen container outside currentView.
 */
public class DashboardActivity extends FragmentActivity implements
		UpdateDashboardData, OnProductInfoViewed {

	/**
	 * Public because Utils.GetCartItemsForProductInfo casts its context to this activity and sets
	 * this badge's text and visibility.
	 */
	public TextView txtCartCount;
	public View btnHome, btnCart, currentView;
	public DrawerLayout mDrawerLayout;
	public SlidingMenu leftSlidingMenu;
	public Typeface tf_normal, tf_bold;

	private View btnLeftPanel, rightNavBar, btnCoupon, btnAddReview;
	private TextView txtUserName;
	private ImageView imgLogo;
	/**
	 * Parallel lists: the row the menu shows at index i is labelled by menuLabels at i and runs
	 * the action in menuFlags at i. menuAdapter wraps menuLabels itself, so both lists must change
	 * together and be followed by notifyDataSetChanged, as setUserStatus does.
	 */
	private ArrayList<Integer> menuFlags = new ArrayList<Integer>();
	private ArrayList<String> menuLabels = new ArrayList<String>();
	private ArrayAdapter<String> menuAdapter;
	private Dialog timeOutDialog;
	/**
	 * isResponseExist becomes true once a cached home-screen reply is found in onCreate, and
	 * GetDashboardData then skips its progress dialog. isRecentViewedChanged is set by
	 * updateData(1) and is cleared and acted on by the back-stack listener.
	 */
	private boolean isResponseExist = false, isRecentViewedChanged = false;
	/**
	 * Filled by setCurrentProductInfo. Until that is called, the add-review button passes empty
	 * strings.
	 */
	private String reviewProductId = "", reviewProductName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dashboard);
		// These static fields let code outside the activity deliver updateData and
		// setCurrentProductInfo calls to this instance.
		MageApplication.updateDashboardData = this;
		MageApplication.onProductInfoViewed = this;
		tf_normal = Typeface.createFromAsset(getAssets(), getString(R.string.font));
		tf_bold = Typeface.createFromAsset(getAssets(), getString(R.string.font_bold));

		leftSlidingMenu = (SlidingMenu) findViewById(R.id.leftSlidingMenu);
		currentView = findViewById(R.id.currentView);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
		btnHome = findViewById(R.id.btnHome);
		btnCart = findViewById(R.id.btnCart);
		txtCartCount = (TextView) findViewById(R.id.txtCartCount);
		btnLeftPanel = findViewById(R.id.btnLeftPanel);
		rightNavBar = findViewById(R.id.rightNavBar);
		btnCoupon = findViewById(R.id.btnCoupon);
		btnAddReview = findViewById(R.id.btnAddReview);
		txtUserName = (TextView) findViewById(R.id.txtUserName);
		imgLogo = (ImageView) findViewById(R.id.imgLogo);
		ListView accountMenuList = (ListView) findViewById(R.id.accountMenuList);
		menuAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, menuLabels);
		accountMenuList.setAdapter(menuAdapter);
		// The product panel starts locked with its button hidden until setLeftMenuSlidingEnabled
		// is called with true.
		setLeftMenuSlidingEnabled(false, View.GONE);

		btnHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null name with POP_BACK_STACK_INCLUSIVE pops every entry, including
				// full-screen ones, because both containers share this back stack. That leaves the
				// home screen. The pop runs asynchronously, and the back-stack listener calls
				// setUserStatus again once it lands.
				getSupportFragmentManager().popBackStack(null,
						FragmentManager.POP_BACK_STACK_INCLUSIVE);
				mDrawerLayout.closeDrawers();
				if (leftSlidingMenu.isMenuShowing())
					leftSlidingMenu.toggle(true);
				setUserStatus();
			}
		});
		btnLeftPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				leftSlidingMenu.toggle(true);
			}
		});
		findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				replaceFragment(new SearchFragment(), "Search");
			}
		});
		btnCart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				replaceFragment(new CartFragment(), "Cart");
			}
		});
		btnCoupon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cart's own coupon row offers the dialog only when the cart has items.
				Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
				if (fragment instanceof CartFragment && Utils.cartData.size() > 0)
					((CartFragment) fragment).showDialog(DashboardActivity.this);
			}
		});
		btnAddReview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("product_id", reviewProductId);
				bundle.putString("product_name", reviewProductName);
				// The review screen gets an empty price here.
				bundle.putString("price", "");
				WriteReviewsFragment fragment = new WriteReviewsFragment();
				fragment.setArguments(bundle);
				replaceFragment(fragment, "");
			}
		});
		txtUserName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Profile editing opens only for a logged-in user. For a guest, tapping the
				// greeting does nothing.
				if (MageApplication.appPreferences.getIsLogin(DashboardActivity.this)) {
					mDrawerLayout.closeDrawer(Gravity.RIGHT);
					replaceFragment(new CustomerUpdateFragment(), "");
				}
			}
		});
		accountMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The drawer is closed before the new screen is shown. position indexes menuFlags,
				// which setUserStatus filled in the same order as the visible labels.
				mDrawerLayout.closeDrawer(Gravity.RIGHT);
				switch (menuFlags.get(position)) {
				case APPConstants.FLAG_LOGIN:
					replaceFragment(new LoginFragment(), "Login");
					break;
				case APPConstants.FLAG_WISHLIST:
					replaceFragment(new WishlistFragment(), "");
					break;
				case APPConstants.FLAG_MY_ORDERS:
					replaceFragment(new OrderListFragment(), "");
					break;
				case APPConstants.FLAG_MY_DOWNLOADS:
					replaceFragment(new MyDownloadsFragment(), "");
					break;
				case APPConstants.FLAG_ADDREESSES:
					replaceFragment(new AddressBookFragment(), "");
					break;
				case APPConstants.FLAG_MORE:
					replaceFragment(new MoreOptionsFragment(), "MoreOption");
					break;
				case APPConstants.FLAG_CONTACT_US:
					Bundle bundle = new Bundle();
					// Read at click time, so the URL is the latest one GetStartData stored.
					bundle.putString("URL", MageApplication.CONTACT_US_URL);
					ContactUsFragment fragment = new ContactUsFragment();
					fragment.setArguments(bundle);
					replaceFragment(fragment, "MoreOption");
					break;
				case APPConstants.FLAG_LOGOUT:
					// There is no logout request: the stored login and session are dropped.
					MageApplication.appPreferences.setIsLogin(false);
					MageApplication.appPreferences.setSessionId("");
					MageApplication.appPreferences.setFirstName("");
					MageApplication.appPreferences.setLastName("");
					MageApplication.appPreferences.setEmailId("");
					MageApplication.appPreferences.setMobileNumber("");
					MageApplication.appPreferences.setAccountType("");
					MageApplication.appPreferences.setAccountId("");
					// Rebuilds the menu for a guest: Login returns and Logout and the account rows
					// go. Because the session id is now empty, the next GetStartData asks for a
					// new one.
					setUserStatus();
					// A guest again: a new session, as at a first start, and its empty cart.
					new GetStartData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					break;
				}
			}
		});

		// The greeting follows a profile update; the recently viewed strip is refetched once the
		// home screen shows again after a change.
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				setUserStatus();
				// A back-stack count of 0 means the home screen is showing. The flag is cleared
				// before the task starts, so later stack changes do not start a second fetch until
				// updateData(1) marks the strip again.
				if (isRecentViewedChanged
						&& getSupportFragmentManager().getBackStackEntryCount() == 0) {
					isRecentViewedChanged = false;
					new GetRecentViewed().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		});

		// The category drawer is filled once and kept off the back stack, so popping to home never
		// removes it.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.categoryDrawerContainer, new TempExpandableListFragment())
				.commit();
		MageApplication.appPreferences.getURLs();
		// Builds the greeting and menu from the stored login before any network reply arrives.
		setUserStatus();

		// The lookup key is the exact request text, which depends on the stored session. After a
		// new session is issued, the old cached row is no longer found.
		String strResponse = MageApplication.mDBQuery
				.getMethodResponseByRequest(getDashboardDataRequest().toString());
		// A cached reply is drawn immediately. GetDashboardData still fetches a fresh one after
		// GetStartData finishes.
		if (strResponse != null && !strResponse.equals("")) {
			isResponseExist = true;
			try {
				parseDashboardData(new JSONObject(strResponse));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Started last: its onPostExecute starts every other network task of the home screen.
		new GetStartData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * The cache key of the home screen (also rebuilt by PushNotificationService): the same text for
	 * a session, and free of single quotes.
	 */
	public static JSONObject getDashboardDataRequest() {
		// Rebuilt on each call. Both onCreate and GetDashboardData compare its text exactly
		// against the cached Request column, so the keys and values put here must stay identical
		// between calls for a cached reply to be found.
		JSONObject root = new JSONObject();
		JSONObject getBrands = new JSONObject();
		try {
			getBrands.put("brand_ids", new JSONArray());
			getBrands.put("is_featured", true);
			// The session id is read at call time. The key built after GetStartData stores a new
			// session therefore differs from the one onCreate looked up.
			root.put("common", APIRequests.makeCommonRequest(MageApplication.appPreferences
					.getSessionId(MageApplication.appContext), ""));
			root.put("getFeaturedCategories", APIRequests.makeGetFeaturedCategoriesRequest());
			root.put("getCategoryUsingFeatureType",
					APIRequests.makeGetCategoryUsingFeatureTypeRequest("hot_product"));
			root.put("getBrands", getBrands);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return root;
	}

	/**
	 * Reads the three home sections in order: hot items, departments, brands. They share one try,
	 * so a missing key in one section (for example no "getFeaturedCategories") skips every section
	 * after it. A null result leaves the sections already shown, such as cached ones, untouched.
	 */
	private void parseDashboardData(JSONObject result) {
		if (result != null) {
			try {
				Gson gson = new Gson();
				JSONObject response = result.getJSONObject("getCategoryUsingFeatureType");
				// Any response_type other than "success" skips only that section, and its
				// container keeps its previous fragment.
				if (response.getString("response_type").equals("success")) {
					ArrayList<HotItemsDTO> hotItemList = gson.fromJson(
							response.getJSONArray("data").toString(),
							new TypeToken<ArrayList<HotItemsDTO>>() {
							}.getType());
					showSection(R.id.hotItemContainer, new HotItemFragment(),
							"hot_itemList", hotItemList);
				}
				response = result.getJSONObject("getFeaturedCategories");
				if (response.getString("response_type").equals("success")) {
					ArrayList<FeaturedCatagoryDTO> departmentList = gson.fromJson(
							response.getJSONArray("data").toString(),
							new TypeToken<ArrayList<FeaturedCatagoryDTO>>() {
							}.getType());
					showSection(R.id.departmentContainer, new ShopByDepartmentFragment(),
							"departmentDataList", departmentList);
				}
				response = result.getJSONObject("getBrands");
				if (response.getString("response_type").equals("success")) {
					ArrayList<BrandDTO> brandList = gson.fromJson(
							response.getJSONArray("data").toString(),
							new TypeToken<ArrayList<BrandDTO>>() {
							}.getType());
					showSection(R.id.brandContainer, new BrandFragment(),
							"brand_list", brandList);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Puts the list into the section's arguments and replaces the container without a back-stack
	 * entry, so Back never undoes a section. commitAllowingStateLoss is used because callers run
	 * in AsyncTask.onPostExecute, possibly after the activity has saved its state, when a plain
	 * commit would throw.
	 */
	private void showSection(int containerId, Fragment fragment, String key, Serializable list) {
		Bundle bundle = new Bundle();
		bundle.putSerializable(key, list);
		fragment.setArguments(bundle);
		getSupportFragmentManager().beginTransaction()
				.replace(containerId, fragment).commitAllowingStateLoss();
	}

	/**
	 * Guest session (when none is stored), store config, countries and the contact page in one
	 * request; then the logo, the home screen, the recently viewed strip and the cart badge.
	 */
	private class GetStartData extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			// Stays null on any failure; onPostExecute then skips parsing but still starts the
			// follow-up tasks.
			JSONObject response = null;
			try {
				String sessionId = MageApplication.appPreferences
						.getSessionId(MageApplication.appContext);
				JSONObject root = new JSONObject();
				root.put("common", APIRequests.makeCommonRequest(sessionId, ""));
				// A new guest session is requested only when none is stored. getSessionId must
				// return "" rather than null here, or equals throws and the whole request is
				// skipped.
				if (sessionId.equals(""))
					root.put("getSessionId", APIRequests.makeGetSessionIdRequest());
				root.put("getConfigData", new JSONArray());
				root.put("getCountries", APIRequests.makeGetCountriesRequest());
				root.put("getCmsPages", APIRequests.makeGetCmsPagesRequest(
						new ArrayList<String>(Arrays.asList("app-contact-us"))));
				response = APICall.getResponse(root, Utils.REQUEST_URL, sessionId,
						DashboardActivity.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return response;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			if (result != null) {
				try {
					// The key is present only when getSessionId was part of the request above.
					if (result.has("getSessionId")) {
						JSONObject response = result.getJSONObject("getSessionId");
						// Stored before the follow-up tasks start below, so they read this new
						// session through getSessionId.
						if (response.getString("response_type").equals("success"))
							MageApplication.appPreferences.setSessionId(response
									.getJSONObject("data").getString("session_id"));
					}
					// getJSONObject throws when a key is missing, and the catch then skips the
					// country and contact-page blocks after it.
					JSONObject response = result.getJSONObject("getConfigData");
					if (response.getString("response_type").equals("success"))
						MageApplication.CONFIG_DATA = new Gson().fromJson(response
								.getJSONObject("data").toString(), ConfigDataDTO.class);
					response = result.getJSONObject("getCountries");
					if (response.getString("response_type").equals("success")) {
						JSONArray countries = response.getJSONArray("data");
						// Maps display name to country_id. LinkedHashMap keeps the server's order,
						// matching countryArray. A repeated name keeps its first position in the
						// map but the last id, while countryArray lists it twice.
						LinkedHashMap<String, String> countryMap = new LinkedHashMap<String, String>();
						ArrayList<String> countryArray = new ArrayList<String>();
						MageApplication application = (MageApplication) getApplication();
						for (int i = 0; i < countries.length(); i++) {
							JSONObject country = countries.getJSONObject(i);
							countryMap.put(country.getString("name"), country.getString("country_id"));
							countryArray.add(country.getString("name"));
							// optBoolean gives false when the flag is absent. If several countries
							// are flagged, the last one wins.
							if (country.optBoolean("is_default"))
								application.setDefaultCountry(country.getString("name"));
						}
						application.setCountryMap(countryMap);
						application.setCountryArray(countryArray);
					}
					// A guest's Contact Us needs the page's URL as much as a customer's does.
					response = result.getJSONObject("getCmsPages");
					if (response.getString("response_type").equals("success")) {
						MageApplication.CONTACT_US_URL = response.getJSONObject("data")
								.getJSONObject("app-contact-us").getString("url");
						MageApplication.appPreferences.setUrls(MageApplication.CONTACT_US_URL);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Runs even when the request failed. If the logo file is missing, showLogo reads
			// CONFIG_DATA.logo_url, so CONFIG_DATA must already hold a value, either from this
			// reply or from earlier.
			showLogo();
			// These three tasks run side by side on the thread pool and finish in any order. Each
			// updates its own part of the screen.
			new GetDashboardData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			new GetRecentViewed().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			new Utils.GetCartItemsForProductInfo(DashboardActivity.this)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private class GetDashboardData extends AsyncTask<Void, Void, JSONObject> {
		/**
		 * Built when the task is created, which happens on the UI thread inside
		 * GetStartData.onPostExecute.
		 */
		CustomProgressDialog dialog = new CustomProgressDialog(DashboardActivity.this);
		JSONObject response = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A cached home screen is already shown, so it refreshes without a dialog.
			if (!isResponseExist)
				dialog.show();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				JSONObject request = getDashboardDataRequest();
				response = APICall.getResponse(request, Utils.REQUEST_URL,
						MageApplication.appPreferences.getSessionId(MageApplication.appContext),
						DashboardActivity.this);
				// One row per request text: an existing row is updated, otherwise a new one is
				// inserted. If the call returned null, response.toString() throws, nothing is
				// stored, and null is passed on to parseDashboardData.
				ContentValues contentValues = new ContentValues();
				contentValues.put("Method_Name", "dashboard_request");
				contentValues.put("Request", request.toString());
				contentValues.put("Response", response.toString());
				if (MageApplication.mDBQuery.isRequestExist(request.toString())) {
					MageApplication.dbAdapter.getWritableDatabase().update("Method_Request_Response",
							contentValues, "Request = ?", new String[] { request.toString() });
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
			super.onPostExecute(result);
			// The dialog is shown only when no cached reply existed, so it is dismissed only in
			// that case.
			if (dialog.isShowing())
				dialog.dismiss();
			parseDashboardData(result);
		}
	}

	/**
	 * The store's logo in the header: from the file that PushNotificationService deletes when the
	 * logo changes, else fetched from the store's config and saved there.
	 */
	private void showLogo() {
		// The logo sits at AppLogo/Logo.png under the external storage root. An existing file is
		// used without checking logo_url. If decodeFile cannot read it, it returns null and the
		// header image is cleared.
		final File file = new File(Environment.getExternalStorageDirectory(), "/AppLogo/Logo.png");
		if (file.exists()) {
			imgLogo.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
		} else if (!MageApplication.CONFIG_DATA.logo_url.equals("")) {
			MageApplication.imageLoader.get(MageApplication.CONFIG_DATA.logo_url, new ImageLoader.ImageListener() {
				@Override
				public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
					// Volley's ImageLoader may first call back with no bitmap while the load is
					// running (isImmediate true), then again with the bitmap, so the null case
					// only waits.
					if (response.getBitmap() == null)
						return;
					imgLogo.setImageBitmap(response.getBitmap());
					try {
						// Creates the AppLogo folder on first save. PNG ignores the quality value
						// of 100. A failed write is only logged, and the next start fetches the
						// logo again.
						file.getParentFile().mkdirs();
						FileOutputStream out = new FileOutputStream(file);
						response.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onErrorResponse(VolleyError error) {
				}
			});
		}
	}

	/**
	 * Section 1 of the home screen; it is not cached because its product ids change.
	 */
	private class GetRecentViewed extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject response = null;
			try {
				ArrayList<String> productIds = MageApplication.mDBQuery
						.getAllRecentlyViewedProductIds();
				// With no stored ids no request is made, the result stays null, and onPostExecute
				// leaves the strip as it is.
				if (productIds.size() > 0) {
					String sessionId = MageApplication.appPreferences
							.getSessionId(MageApplication.appContext);
					JSONObject root = new JSONObject();
					root.put("common", APIRequests.makeCommonRequest(sessionId, ""));
					root.put("getProducts", APIRequests.makeGetProductsRequest(
							new JSONObject(), productIds, "name", "1", "desc"));
					response = APICall.getResponse(root, Utils.REQUEST_URL, sessionId,
							DashboardActivity.this);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return response;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			if (result != null) {
				try {
					JSONObject response = result.getJSONObject("getProducts");
					if (response.getString("response_type").equals("success")) {
						ArrayList<ProductInfoDTO> recentList = new Gson().fromJson(response
								.getJSONObject("data").getJSONArray("products").toString(),
								new TypeToken<ArrayList<ProductInfoDTO>>() {
								}.getType());
						View container = findViewById(R.id.recentViewedContainer);
						// An empty product list hides the whole strip instead of showing an empty
						// fragment. A non-empty one replaces the section and makes the strip
						// visible.
						if (recentList.size() > 0) {
							showSection(R.id.recentViewedContainer, new RecentViewedFragment(),
									"recently_viewed", recentList);
							container.setVisibility(View.VISIBLE);
						} else {
							container.setVisibility(View.GONE);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Called on every change of the recently viewed table (pos 1), also while the activity is
	 * going away, so it only marks the strip for a refetch.
	 */
	@Override
	public void updateData(int pos) {
		// Other pos values are ignored.
		if (pos == 1)
			isRecentViewedChanged = true;
	}

	/**
	 * UserReviewFragment passes the product id and name; they feed the add-review action.
	 */
	@Override
	public void setCurrentProductInfo(String productId, String productName) {
		// Overwritten on each call; the add-review button always uses the most recent product.
		reviewProductId = productId;
		reviewProductName = productName;
	}

	/**
	 * Each screen gets its own back-stack entry, so Back returns to the previous screen and
	 * btnHome clears them all. The tag lets findFragmentByTag find screens such as "Cart" later.
	 * State loss is allowed so async callbacks can navigate.
	 */
	public void replaceFragment(Fragment fragment, String tag) {
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragmentContainer, fragment, tag)
				.addToBackStack(null).commitAllowingStateLoss();
	}

	/**
	 * Same back stack as replaceFragment, but the container lies outside currentView, so the
	 * screen covers the header and drawers.
	 */
	public void replaceFullscreenFragment(Fragment fragment, String tag) {
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fullscreenContainer, fragment, tag)
				.addToBackStack(null).commitAllowingStateLoss();
	}

	/**
	 * Called from other fragments' lifecycle, so it never executes pending transactions.
	 */
	public void replaceLeftPanelList(LeftPanelListFragment fragment) {
		// Not added to the back stack, so Back never restores an earlier panel list.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.leftPanelContainer, fragment).commitAllowingStateLoss();
	}

	/**
	 * visibility is a View visibility for the panel button; callers pass 1, which View masks to
	 * VISIBLE.
	 */
	public void setLeftMenuSlidingEnabled(boolean enabled, int visibility) {
		// Swiping and the panel button are changed together so the panel can only be opened when
		// its button is present.
		leftSlidingMenu.setSlidingEnabled(enabled);
		btnLeftPanel.setVisibility(visibility);
	}

	public void hideShowRightNavBar(int visibility) {
		rightNavBar.setVisibility(visibility);
	}

	public void setCouponViewState(boolean state) {
		btnCoupon.setVisibility(state ? View.VISIBLE : View.GONE);
	}

	public void setAddReviewState(boolean state) {
		btnAddReview.setVisibility(state ? View.VISIBLE : View.GONE);
	}

	/**
	 * Rebuilds the greeting and the account menu from the stored login.
	 */
	public void setUserStatus() {
		// Rebuilt from scratch on every call. A guest gets 4 rows (Login, Wishlist, More, Contact
		// Us); a logged-in user gets 7 (Wishlist, My Orders, My Downloads, Address Book, More,
		// Contact Us, Logout).
		boolean isLogin = MageApplication.appPreferences.getIsLogin(this);
		// dashboard_hello is given either "first last" or the guest label as its format argument.
		txtUserName.setText(getString(R.string.dashboard_hello, isLogin
				? MageApplication.appPreferences.getFirstName() + " "
						+ MageApplication.appPreferences.getLastName()
				: getString(R.string.dashboard_guest)));
		menuFlags.clear();
		menuLabels.clear();
		if (!isLogin)
			addMenuItem(APPConstants.FLAG_LOGIN, R.string.dashboard_menu_login);
		addMenuItem(APPConstants.FLAG_WISHLIST, R.string.dashboard_menu_wishlist);
		if (isLogin) {
			addMenuItem(APPConstants.FLAG_MY_ORDERS, R.string.dashboard_menu_my_orders);
			addMenuItem(APPConstants.FLAG_MY_DOWNLOADS, R.string.dashboard_menu_my_downloads);
			addMenuItem(APPConstants.FLAG_ADDREESSES, R.string.dashboard_menu_address_book);
		}
		addMenuItem(APPConstants.FLAG_MORE, R.string.dashboard_menu_more);
		addMenuItem(APPConstants.FLAG_CONTACT_US, R.string.dashboard_menu_contact_us);
		if (isLogin)
			addMenuItem(APPConstants.FLAG_LOGOUT, R.string.dashboard_menu_logout);
		// The adapter shares menuLabels, so this redraws the list with the rebuilt rows.
		menuAdapter.notifyDataSetChanged();
	}

	private void addMenuItem(int flag, int labelId) {
		menuFlags.add(flag);
		menuLabels.add(getString(labelId));
	}

	/**
	 * Gives a list that sits inside a scrolling parent the height of all its rows.
	 */
	public void setListViewHeight(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null)
			return;
		// Before layout the width is 0, so rows are measured unbounded. Wrapping rows may then
		// measure shorter than they will be once the width is known.
		int widthSpec = listView.getWidth() > 0
				? View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView builds a fresh row for each measurement.
			View item = adapter.getView(i, null, listView);
			item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Three rows of 100px with a 2px divider give 300 + 2 × 2 = 304. max(0, count − 1) keeps
		// an empty list at 0 instead of a negative divider total.
		params.height = totalHeight
				+ listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
		listView.setLayoutParams(params);
	}

	public void shareProduct(ProductInfoDTO productInfoDTO) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, productInfoDTO.name);
		// The shared text is the product name, a newline, then product_url. The chooser is titled
		// with the name.
		intent.putExtra(Intent.EXTRA_TEXT, productInfoDTO.name + "\n" + productInfoDTO.product_url);
		startActivity(Intent.createChooser(intent, productInfoDTO.name));
	}

	public void showMesasgeDialog(String message) {
		simpleAlertDialog(this, message);
	}

	public void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Every failed request calls this, often several at once, so at most one dialog is shown.
	 */
	public void showTimeOutDialog(Context context, String message) {
		// Only the dialog made here is tracked, so alerts from simpleAlertDialog never block it.
		// Nothing is shown while the activity is finishing, because a dialog cannot attach to a
		// closing window.
		if (isFinishing() || (timeOutDialog != null && timeOutDialog.isShowing()))
			return;
		timeOutDialog = createAlertDialog(context, message);
		timeOutDialog.show();
	}

	public void simpleAlertDialog(Context context, String message) {
		createAlertDialog(context, message).show();
	}

	private Dialog createAlertDialog(Context context, String message) {
		// The title bar is dropped and the window background made transparent so only the layout's
		// own shape shows. Outside touches are ignored, so only OK closes the dialog.
		final Dialog alertDialog = new Dialog(context);
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		alertDialog.setContentView(R.layout.alert_dialog_ok);
		alertDialog.setCanceledOnTouchOutside(false);
		TextView alert_title = (TextView) alertDialog
				.findViewById(R.id.text_title_alert_dialog);
		TextView alert_message = (TextView) alertDialog
				.findViewById(R.id.text_message_alert_dialog);
		Button btn_ok = (Button) alertDialog.findViewById(R.id.btn_ok_alert_dialog);
		alert_title.setText(getString(R.string.lbl_alert));
		alert_message.setText(message);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
		return alertDialog;
	}
}
