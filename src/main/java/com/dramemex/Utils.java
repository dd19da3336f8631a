package com.dramemex;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Patterns;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dramemex.dtos.CartItemDTO;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Store addresses, option type names and the small helpers shared by the screens, plus the
 * in-memory copy of the cart.
 */
public class Utils {

	/* Store addresses, all built from the base_url string resource */
	public static final String BASE_URL = MageApplication.appContext.getString(R.string.base_url);
	/* The session id is appended straight after "SID=" by APICall */
	public static final String REQUEST_URL = BASE_URL + "api/json/?SID=";
	/**
	 * Like REQUEST_URL, this ends in "SID=" so the session id can follow.
	 */
	public static final String CHECKOUT_URL = BASE_URL + "checkout/onepage/?SID=";
	/**
	 * A path without BASE_URL, unlike the addresses around it.
	 */
	public static final String CHECKOUT_SUCCESS = "checkout/onepage/success/";
	public static final String FORGOT_PASS_URL = BASE_URL + "customer/account/forgotpassword/";

	/* Custom option and bundle option types as the store sends them */
	public static final String C_OPTIONS_FIELD = "field";
	public static final String C_OPTIONS_AREA = "area";
	public static final String C_OPTIONS_RADIO = "radio";
	public static final String C_OPTIONS_DROPDOWN = "drop_down";
	public static final String C_OPTIONS_SELECT = "select";
	public static final String C_OPTIONS_CHECKBOX = "checkbox";
	public static final String C_OPTIONS_MULTIPLE = "multiple";

	/**
	 * "#0.00" keeps at least one integer digit and always two decimals: 0.5 gives "0.50".
	 * DecimalFormat is not synchronized, so this shared instance is for one thread at a time.
	 */
	public static DecimalFormat formatWith2Precision = new DecimalFormat("#0.00");

	/**
	 * Cart lines keyed by product_id; each key holds every line of that product. Replaced as a whole
	 * by parseGetCartResponse.
	 */
	public static Map<String, ArrayList<CartItemDTO>> cartData = new HashMap<String, ArrayList<CartItemDTO>>();

	/**
	 * Price text shown after the currency symbol, e.g. "150.0000" gives "150.00". Text that is not a
	 * number (such as an empty price) is returned as it is.
	 */
	public static String formatProductPrice(String price) {
		try {
			// parseDouble throws for empty text and for null. Both fall through to the catch,
			// which returns the input.
			return formatWith2Precision.format(Double.parseDouble(price));
		} catch (Exception e) {
			return price;
		}
	}

	/**
	 * The store sends ratings as a percentage; the stars show 0 to 5 with one decimal, e.g. 90 gives
	 * "4.5".
	 */
	public static String getProductRatings(float rating) {
		// Percent to tenths of a star: 73 / 2 = 36.5, which rounds to 37 and gives "3.7". 100
		// gives "5.0".
		return String.valueOf(Math.round(rating / 2) / 10.0f);
	}

	/**
	 * Store time "yyyy-MM-dd HH:mm:ss" (GMT) to local time, e.g. "07 Mar 2015 02:30 PM". Text that
	 * does not parse is returned as it is.
	 */
	public static String convertGMTDateToLocal(String date) {
		return convertGMTDate(date, "dd MMM yyyy hh:mm a");
	}

	/**
	 * Store time "yyyy-MM-dd HH:mm:ss" (GMT) to local time as "yyyy-MM-dd hh:mm:ss a", the pattern
	 * the review list parses back.
	 */
	public static String convertGMTDateToLocalReview(String date) {
		return convertGMTDate(date, "yyyy-MM-dd hh:mm:ss a");
	}

	private static String convertGMTDate(String date, String localPattern) {
		try {
			// New formatters on each call because SimpleDateFormat is not thread-safe. The local
			// pattern uses the device's time zone and locale.
			SimpleDateFormat gmtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			gmtFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date gmtDate = gmtFormat.parse(date);
			return new SimpleDateFormat(localPattern).format(gmtDate);
		} catch (Exception e) {
			e.printStackTrace();
			return date;
		}
	}

	public static int convertDpToPixel(float dp, Context context) {
		// Truncates toward zero: 3 dp at density 1.5 is 4.5, which gives 4.
		return (int) (dp * context.getResources().getDisplayMetrics().density);
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			// The drawable's own bitmap is returned, so changes to it show in the drawable.
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Drawables without a size, such as colors, report -1. Bitmap.createBitmap rejects sizes
		// below 1, so these become 1 x 1.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
				Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// Connected means a network is up, not that the store answers.
		return networkInfo != null && networkInfo.isConnected();
	}

	public static boolean isValidEmail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Copy of the map that iterates in ascending key order.
	 */
	public static <K extends Comparable<K>, V> Map<K, V> sortByKeys(Map<K, V> map) {
		// Natural ordering: a null key throws NullPointerException.
		return new TreeMap<K, V>(map);
	}

	/**
	 * Replaces cartData with the given cart items, grouped by product_id. Runs on worker threads, so
	 * it builds a new map and swaps it in, and touches no view.
	 */
	public static void parseGetCartResponse(Context context, JSONArray items) {
		ArrayList<CartItemDTO> cartItems = new Gson().fromJson(items.toString(),
				new TypeToken<ArrayList<CartItemDTO>>() {
				}.getType());
		Map<String, ArrayList<CartItemDTO>> newCartData = new HashMap<String, ArrayList<CartItemDTO>>();
		// A product with several cart lines keeps them all, in reply order.
		for (CartItemDTO item : cartItems) {
			ArrayList<CartItemDTO> productItems = newCartData.get(item.product_id);
			if (productItems == null) {
				productItems = new ArrayList<CartItemDTO>();
				newCartData.put(item.product_id, productItems);
			}
			productItems.add(item);
		}
		// Filled completely before it replaces cartData, so the shared map is never cleared and
		// refilled in place.
		cartData = newCartData;
	}

	/**
	 * Refetches the cart of the current session into cartData and the cart badge.
	 */
	public static class GetCartItemsForProductInfo extends AsyncTask<Void, Void, Void> {
		Context context;
		JSONObject response = null;
		/* Stays null unless the cart was read, so a failed request leaves the badge as it is */
		private String cartCount = null;

		public GetCartItemsForProductInfo(Context context) {
			this.context = context;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				JSONObject request = new JSONObject();
				request.put("common", APIRequests.makeCommonRequest(MageApplication.appPreferences.getSessionId(context), ""));
				request.put("getCart", APIRequests.makeGetCartRequest());
				response = APICall.getResponse(request, REQUEST_URL, MageApplication.appPreferences.getSessionId(MageApplication.appContext), context);
				if (response != null) {
					JSONObject cartDataObject = response.getJSONObject("getCart");
					if (cartDataObject.getString("response_type").equals("success") && cartDataObject.has("data")) {
						JSONObject dataObject = cartDataObject.getJSONObject("data");
						// A missing product_count reads as "0", which hides the badge.
						cartCount = dataObject.optString("product_count", "0");
						// Without an items array, cartData keeps its previous contents.
						if (dataObject.has("items")) {
							parseGetCartResponse(context, dataObject.getJSONArray("items"));
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if (cartCount != null) {
					((DashboardActivity) context).txtCartCount.setText(cartCount);
					// A count of "0" hides the cart badge.
					if (cartCount.trim().equals("0")) {
						((DashboardActivity) context).txtCartCount.setVisibility(View.GONE);
					} else {
						((DashboardActivity) context).txtCartCount.setVisibility(View.VISIBLE);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Adds or removes products in the logged-in customer's wishlist ("add" and "remove" id arrays),
	 * then brings the local Wishlist_Product_Ids table and the heart icon in line with the reply.
	 * The status text the caller showed is hidden in any case.
	 */
	public static class ManageWishList extends AsyncTask<HashMap<String, JSONArray>, Void, Void> {
		Context context;
		ImageView wishImage;
		TextView txtStatus;
		JSONObject response = null;

		public ManageWishList(Context context, ImageView wishImage, TextView txtStatus) {
			this.context = context;
			this.wishImage = wishImage;
			this.txtStatus = txtStatus;
		}

		@Override
		protected Void doInBackground(HashMap<String, JSONArray>... params) {
			try {
				JSONObject wishlistDataObject = new JSONObject();
				wishlistDataObject.put("common", APIRequests.makeCommonRequest(MageApplication.appPreferences.getSessionId(context), ""));
				// Missing "add" or "remove" keys give null arrays, which are passed on as they
				// are.
				JSONArray addProductsIds = params[0].get("add");
				JSONArray removeProductIds = params[0].get("remove");
				wishlistDataObject.put("manageWishlist", APIRequests.makeManageWishlistRequest(addProductsIds, removeProductIds));
				response = APICall.getResponse(wishlistDataObject, REQUEST_URL, MageApplication.appPreferences.getSessionId(MageApplication.appContext), context);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Hidden first, so it goes away even when the reply is missing or reports failure.
			txtStatus.setVisibility(View.GONE);
			try {
				// A null response throws here and is caught, so no table row and no icon changes.
				JSONObject jsonObject = response.getJSONObject("manageWishlist");
				// Trimmed and compared without case, unlike the other response_type checks.
				if (jsonObject.getString("response_type").trim().equalsIgnoreCase("success")) {
					JSONObject dataObject = jsonObject.getJSONObject("data");
					// The key alone sets the filled heart, even when its array is empty.
					if (dataObject.has("added_ids")) {
						JSONArray addedIds = dataObject.getJSONArray("added_ids");
						for (int i = 0; i < addedIds.length(); i++) {
							ContentValues values = new ContentValues();
							values.put("Product_Id", addedIds.getString(i));
							MageApplication.dbAdapter.insertData("Wishlist_Product_Ids", values);
						}
						wishImage.setImageResource(R.drawable.wishlist_m_selected);
					}
					// Checked after added_ids, so when both are present the empty heart wins.
					if (dataObject.has("removed_ids")) {
						JSONArray removedIds = dataObject.getJSONArray("removed_ids");
						for (int i = 0; i < removedIds.length(); i++) {
							MageApplication.dbAdapter.getWritableDatabase().delete("Wishlist_Product_Ids",
									"Product_Id = ?", new String[] { removedIds.getString(i) });
						}
						wishImage.setImageResource(R.drawable.wishlist_m);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
