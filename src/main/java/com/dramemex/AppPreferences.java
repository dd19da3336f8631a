/*
 * Stores the signed-in customer's session and profile values in one private SharedPreferences
 * file, with a getter and setter per key. Each setter writes through a single shared editor and
 * commits right away, so the value is saved before it returns. Getters fall back to an empty
 * string, to false for the login flag, or to true for the notification flag when a key was never
 * written.
 */
package com.dramemex;

import android.content.Context;
import android.content.SharedPreferences;

import com.dramemex.interfaces.APPConstants;

public class AppPreferences implements APPConstants {
	/**
	 * Name of the file that holds every value below; changing it makes previously saved values
	 * unreachable.
	 */
	private String PREFNAME = "DrameMexPreferences";
	private String SESSION_ID = "session_id";
	private String FIRST_NAME = "first_name";
	private String LAST_NAME = "last_name";
	private String CUSTOMER_ID = "customer_id";
	private String IS_LOGIN = "is_login";
	private String ACCOUNT_TYPE = "account_type";
	private String ACCOUNT_ID = "account_id";
	private String EMAIL_ID = "email_id";
	private String CUSTOMER_DEVICE_ID = "customer_device_id";
	private String NOTIFICATION = "notification";
	private String CONTACT_US = "contact_us";
	private String MOBILE_NUMBER = "mobile_number";

	private SharedPreferences mPrefs;

	/**
	 * Created once in the constructor and reused by every setter; each put is followed by
	 * commit(), which writes synchronously and blocks the caller until it finishes.
	 */
	private SharedPreferences.Editor mEdit;

	public AppPreferences(Context context) {

		mPrefs = context.getSharedPreferences(PREFNAME, Context.MODE_PRIVATE);
		mEdit = mPrefs.edit();
		mEdit.commit();

	}

	public String getSessionId(Context context) {
		return mPrefs.getString(SESSION_ID, "");
	}

	public void setSessionId(String sess_id) {
		mEdit.putString(SESSION_ID, sess_id);
		mEdit.commit();
	}

	public String getFirstName() {
		return mPrefs.getString(FIRST_NAME, "");
	}

	public void setFirstName(String first_name) {
		mEdit.putString(FIRST_NAME, first_name);
		mEdit.commit();
	}

	public String getLastName() {
		return mPrefs.getString(LAST_NAME, "");
	}

	public void setLastName(String last_name) {
		mEdit.putString(LAST_NAME, last_name);
		mEdit.commit();
	}

	public String getMobileNumber() {
		return mPrefs.getString(MOBILE_NUMBER, "");
	}

	public void setMobileNumber(String mobile_number) {
		mEdit.putString(MOBILE_NUMBER, mobile_number);
		mEdit.commit();
	}

	public String getCustomerId(Context context) {
		return mPrefs.getString(CUSTOMER_ID, "");
	}

	public void setCustomerId(String customer_id) {
		mEdit.putString(CUSTOMER_ID, customer_id);
		mEdit.commit();
	}

	public boolean getIsLogin(Context context) {
		return mPrefs.getBoolean(IS_LOGIN, false);
	}

	public void setIsLogin(boolean is_login) {
		mEdit.putBoolean(IS_LOGIN, is_login);
		mEdit.commit();
	}

	public String getAccountType() {
		return mPrefs.getString(ACCOUNT_TYPE, "");
	}

	public void setAccountType(String account_type) {
		mEdit.putString(ACCOUNT_TYPE, account_type);
		mEdit.commit();
	}

	public String getAccountId() {
		return mPrefs.getString(ACCOUNT_ID, "");
	}

	public void setAccountId(String account_id) {
		mEdit.putString(ACCOUNT_ID, account_id);
		mEdit.commit();
	}

	public String getEmailId() {
		return mPrefs.getString(EMAIL_ID, "");
	}

	public void setEmailId(String email_id) {
		mEdit.putString(EMAIL_ID, email_id);
		mEdit.commit();

	}

	public String getCustomerDeviceId() {
		return mPrefs.getString(CUSTOMER_DEVICE_ID, "");
	}

	public void setCustomerDeviceId(String customer_device_id) {
		mEdit.putString(CUSTOMER_DEVICE_ID, customer_device_id);
		mEdit.commit();

	}

	public boolean getNotification() {
		// Unlike the other getters this one defaults to true, so notifications count as enabled
		// until setNotification(false) is stored.
		return mPrefs.getBoolean(NOTIFICATION, true);
	}

	public void setNotification(boolean notification) {
		mEdit.putBoolean(NOTIFICATION, notification);
		mEdit.commit();
	}

	/**
	 * Saves the contact URL under its own key; call getURLs afterwards to refresh the static copy
	 * in MageApplication.
	 */
	public void setUrls(String contact_us) {
		mEdit.putString(CONTACT_US, contact_us);
		mEdit.commit();
	}

	/**
	 * Returns nothing: it copies the stored contact URL into the static
	 * MageApplication.CONTACT_US_URL, setting it to an empty string if setUrls never stored one.
	 */
	public void getURLs() {
		MageApplication.CONTACT_US_URL = mPrefs.getString(CONTACT_US, "");
	}
}
