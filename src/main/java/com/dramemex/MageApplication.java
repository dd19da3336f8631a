/*
 * Application subclass that builds app-wide objects at process start and exposes them through
 * static fields: the database adapter and query helper, preferences, config data, and a Volley
 * request queue paired with a bitmap memory cache for image loading. It also sends analytics
 * screen and event hits through a tracker built from the configured account. Country name-to-code
 * data is handed in through setters and read back by name or by code. The static listener fields
 * are public slots with no logic in this class.
 */
package com.dramemex;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dramemex.dbhelper.DBAdapter;
import com.dramemex.dbhelper.DBQuery;
import com.dramemex.dtos.ConfigDataDTO;
import com.dramemex.interfaces.OnCartListFooter;
import com.dramemex.interfaces.OnGCMRegister;
import com.dramemex.interfaces.OnLeftPanelListItemClicked;
import com.dramemex.interfaces.OnManageCustomerAddress;
import com.dramemex.interfaces.OnProductInfoItemPositionChanged;
import com.dramemex.interfaces.OnProductInfoViewed;
import com.dramemex.interfaces.OnReceiveGSMMessage;
import com.dramemex.interfaces.UpdateDashboardData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

public class MageApplication extends Application {
	public static AppPreferences appPreferences;
	/* DBAdapter for Database */
	public static DBAdapter dbAdapter;
	public static DBQuery mDBQuery;
	public static ImageLoader imageLoader;
	public static String CONTACT_US_URL;
	public static Context appContext;
	private RequestQueue mRequestQueue;
	private static BitmapLruCache bitmapLruCache;
	public static OnProductInfoViewed onProductInfoViewed;
	public static OnCartListFooter onCartListFooter;
	public static OnLeftPanelListItemClicked onProductPositionChanged;
	public static OnProductInfoItemPositionChanged onProductInfoItemPositionChanged;
	public static OnGCMRegister onGCMRegister;
	public static OnManageCustomerAddress onManageCustomerAddress;
	public static ConfigDataDTO CONFIG_DATA;
	public static OnReceiveGSMMessage onReceiveGSMMessage;
	public static UpdateDashboardData updateDashboardData;
	/**
	 * Keyed by country name with the code as value, in insertion order; it is null until
	 * setCountryMap is called, so the lookups below need it set first.
	 */
	private LinkedHashMap<String, String> countryMap;
	private ArrayList<String> countryLIst;
	private static String defaultCountry;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
		dbAdapter = new DBAdapter(this);
		appPreferences = new AppPreferences(this);
		mDBQuery = new DBQuery();
		CONFIG_DATA = new ConfigDataDTO();
		// A failure to open the database is printed and startup continues without rethrowing.
		try {
			dbAdapter.openDataBase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Initialize Image loader
		bitmapLruCache = new BitmapLruCache(
				BitmapLruCache.getDefaultLruCacheSize());

		mRequestQueue = Volley.newRequestQueue(this);

		imageLoader = new com.android.volley.toolbox.ImageLoader(mRequestQueue,
				bitmapLruCache);

	}

	/**
	 * Builds a new tracker on every call rather than keeping one, and returns null when the
	 * analytics account is null, empty or only whitespace.
	 */
	synchronized public Tracker getTracker() {
		if (CONFIG_DATA.google_analytics_account != null && !CONFIG_DATA.google_analytics_account.trim().equals("")) {
			GoogleAnalytics gaInstance = GoogleAnalytics.getInstance(this);
			return gaInstance
					.newTracker(CONFIG_DATA.google_analytics_account);
		} else {
			return null;
		}
	}

	public void trackScreen(String screenName) {
		try {
			Log.v("log_tag", "TrackScreen : " + screenName);
			// A null tracker makes the next line throw, and the catch below absorbs it, so without
			// an account no screen hit is sent.
			Tracker t = getTracker();
			t.setScreenName(screenName);
			t.send(new HitBuilders.AppViewBuilder().build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void trackEvent(String action, String label) {
		try {
			Tracker t = getTracker();
			t.send(new HitBuilders.EventBuilder()
					.setCategory("")
					.setAction(action)
					.setLabel(label)
					.build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setCountryMap(LinkedHashMap<String, String> country) {
		countryMap = country;
	}

	public HashMap<String, String> getCountryMap() {
		return countryMap;
	}

	public void setCountryArray(ArrayList<String> strCountryList) {
		countryLIst = strCountryList;
	}

	public ArrayList<String> getCountryArray() {
		return countryLIst;
	}

	public String getDefaultCountry() {
		return defaultCountry;
	}

	/**
	 * Reverse lookup that walks the keys in insertion order and returns the first name whose code
	 * equals the argument; for example, with {"India"="IN"} the call getCountryName("IN") yields
	 * "India", while an unknown code yields an empty string.
	 */
	public String getCountryName(String code) {
		String cName = "";

		if (countryMap.containsValue(code)) {
			Set<String> keys = countryMap.keySet();
			Iterator<String> iterator = keys.iterator();
			String key;
			do {
				if (!iterator.hasNext())
					return cName;
				key = iterator.next();
			} while (!countryMap.get(key).equals(code));
			cName = key;
		}

		return cName;
	}

	public String getCountryCode(String name) {
		return countryMap.get(name);
	}

	public void setDefaultCountry(String name) {
		defaultCountry = name;
	}

	@Override
	public void onTerminate() {
		dbAdapter.close();
		super.onTerminate();
	}

}
