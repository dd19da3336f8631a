/*
 * Holds the database file name and the table and column names that DBAdapter and DBQuery splice
 * into SQL text. DB_NAME names both the asset that is copied and the file opened in the app's
 * database directory.
 */
package com.dramemex.dbhelper;

/**
 * Table and column names must match the schema of the DrameMex.db file copied from assets;
 * "Catagory" and the other spellings are the real names there.
 */
public interface DBConstants {
	public static final String DB_NAME = "DrameMex.db";
	public static final String TAB_METHOD_REQUEST_RESPONSE = "Method_Request_Response";
	public static final String TAB_METHOD_NAME = "Method_Name";
	public static final String TAB_METHOD_REQUEST = "Request";
	public static final String TAB_METHOD_RESPONSE = "Response";
	public static final String TAB_CATEGORY = "Catagory";
	public static final String TAB_CATEGORY_PARENT_ID = "Parent_Id";
	public static final String TAB_CATEGORY_CATEGORY_ID = "Category_Id";
	public static final String TAB_CATEGORY_NAME = "Category_Name";
	public static final String TAB_CATEGORY_LEVEL = "Level";
	public static final String TAB_CATEGORY_ICON_URL = "Icon_Url";
	public static final String TAB_CATEGORY_POSITION = "Position";
	public static final String TAB_CATEGORY_IS_ACTIVE = "Is_Active";
	public static final String TAB_CATEGORY_PRODUCT_COUNT = "Product_Count";
	public static final String TAB_CATEGORY_CHILD_COUNT = "Child_Count";
	/**
	 * This constant, TAB_METHOD_ID and TAB_RECENTLY_VIEWED_IDS all hold the text "Id". A column
	 * name resolves only within the table a query names, so they do not clash.
	 */
	public static final String TAB_CATEGOR_ID = "Id";
	public static final String TAB_SEARCH_TERMS = "Search_Terms";
	public static final String TAB_SEARCH_TERM_NAME = "SearchTerm";
	public static final String TAB_SEARCH_TERM_TIME_STAMP = "TimeStamp";
	/**
	 * The Search_Terms key column, which has a leading underscore, unlike the plain "Id" columns.
	 */
	public static final String TAB_SEARCH_TERMS_ID = "_Id";
	public static final String TAB_APP_SYNC_DATE = "App_Syncronized_Date";
	public static final String TAB_APP_SYNC_METHOD_NAME = "MethodName";
	public static final String TAB_APP_SYNC_METHOD_SYNC_DATE = "Sync_Date";
	public static final String TAB_METHOD_ID = "Id";
	public static final String TAB_WISHLIST_PRODUCT_IDS = "Wishlist_Product_Ids";
	/**
	 * Product_Id is the column name in both Wishlist_Product_Ids and Recently_Viewed_Product, so
	 * queries on either table use this one constant.
	 */
	public static final String TAB_PRODUCT_ID = "Product_Id";
	public static final String TAB_RECENTLY_VIEWED_IDS = "Id";
	public static final String TAB_RECENTLY_VIEWED_PRODUCT = "Recently_Viewed_Product";
	
}
