/*
 * Reads the local SQLite data through the shared MageApplication.dbAdapter, which must already be
 * built and open before any method here runs. Each method builds a raw SELECT, quoting caller
 * values with DatabaseUtils.sqlEscapeString, then walks the cursor from moveToFirst through
 * moveToNext. It copies column values into lists, CategoryTreeDTO objects or a JSONArray and
 * closes the cursor. Category rows are read either one level at a time or as a nested tree of
 * levels 2 to 4. The recently viewed read also trims its table down to the rows it returns.
 */
package com.dramemex.dbhelper;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.dramemex.MageApplication;
import com.dramemex.dtos.CategoryTreeDTO;
import com.dramemex.interfaces.APPConstants;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * <p>DBQuery class. Inherits DBConstants, APPConstants</p>
 *
 */
public class DBQuery implements DBConstants, APPConstants {
	
	/**
	 * <p>To get the search terms from database</p>
	 * @return
	 */
	public ArrayList<HashMap<String, String>> getSearchTerms() {
		// Builds one map per Search_Terms row, each with the single key "query_text". There is no
		// ORDER BY, so the order is whatever SQLite returns, and an empty table gives an empty
		// list.
		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		String query = "SELECT * FROM " + TAB_SEARCH_TERMS;
		Cursor cursor = MageApplication.dbAdapter.executeRawQuery(query);
		if(cursor.getCount() > 0 && cursor.moveToFirst()){
			do{
				HashMap<String, String> hashMap = new HashMap<String, String>();
				hashMap.put("query_text",  cursor.getString(cursor.getColumnIndex(TAB_SEARCH_TERM_NAME)));
				data.add(hashMap);
			}while(cursor.moveToNext());
		}
		cursor.close();
		return data;
	}
	
	/**
	 * <p>To get the category DTO based on parent from database</p>
	 * @return
	 */
	public ArrayList<CategoryTreeDTO> getCategoryBasedOnParent(String id) {
		// Returns only active rows (Is_Active = 1) whose Parent_Id equals id, one level deep.
		// String.valueOf turns a null id into the text "null", which matches only a stored value
		// of that text.
		String query="SELECT * FROM " + TAB_CATEGORY + " WHERE " +
					TAB_CATEGORY_PARENT_ID + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(id)) + " AND " +
					TAB_CATEGORY_IS_ACTIVE + " = " + 1;
		
		ArrayList<CategoryTreeDTO> data = new ArrayList<CategoryTreeDTO>();
		
		Cursor cursor = MageApplication.dbAdapter.executeRawQuery(query);
		
		// The do-while reads a row before it tests, so it runs only after moveToFirst has put the
		// cursor on the first row; with no rows the empty list is returned.
		if(cursor.getCount() > 0 && cursor.moveToFirst()){
			
			do{
				//parent category
				String catId = cursor.getString(cursor.getColumnIndex(TAB_CATEGORY_CATEGORY_ID));
				
				CategoryTreeDTO parentCat = new CategoryTreeDTO();
				parentCat.category_id = catId;
				parentCat.icon_url 	  = cursor.getString(cursor.getColumnIndex(TAB_CATEGORY_ICON_URL));
				parentCat.is_active   = cursor.getString(cursor.getColumnIndex(TAB_CATEGORY_IS_ACTIVE));
				parentCat.level 	  = cursor.getString(cursor.getColumnIndex(TAB_CATEGORY_LEVEL));
				parentCat.name 		  = cursor.getString(cursor.getColumnIndex(TAB_CATEGORY_NAME));
				parentCat.parent_id   = cursor.getString(cursor.getColumnIndex(TAB_CATEGORY_PARENT_ID));
				parentCat.position 	  = cursor.getString(cursor.getColumnIndex(TAB_CATEGORY_POSITION));
				parentCat.product_count = cursor.getString(cursor.getColumnIndex(TAB_CATEGORY_PRODUCT_COUNT));
				parentCat.child_count	= cursor.getString(cursor.getColumnIndex(TAB_CATEGORY_CHILD_COUNT));
				
				// This method never adds to children, so callers get a flat list of id's direct
				// children.
				data.add(parentCat);
				
			}while(cursor.moveToNext());
		}
		cursor.close();
		
		return data;
	}
	
	/**
	 * <p>To get the category DTO upto level 4 from database</p>
	 * @return
	 */
	public ArrayList<CategoryTreeDTO> getCategoryDTOUptoLevel4() {
		// Builds the tree with nested queries: one for all level-2 rows, one per level-2 row for
		// its level-3 children, and one per level-3 row for its level-4 children. With 5 level-2
		// rows each holding 4 level-3 rows, that is 1 + 5 + 20 = 26 queries. Unlike
		// getCategoryBasedOnParent, Is_Active is not filtered here.
		String parentQuery="SELECT * FROM " + TAB_CATEGORY + " WHERE " +
									TAB_CATEGORY_LEVEL + " = " + "2";
		
		ArrayList<CategoryTreeDTO> data = new ArrayList<CategoryTreeDTO>();
		
		Cursor parentCursor = MageApplication.dbAdapter.executeRawQuery(parentQuery);
		
		if(parentCursor.getCount() > 0 && parentCursor.moveToFirst()){
			
			do{
				//parent category
				String catId = parentCursor.getString(parentCursor.getColumnIndex(TAB_CATEGORY_CATEGORY_ID));
				
				CategoryTreeDTO parentCat = new CategoryTreeDTO();
				parentCat.category_id = catId;
				parentCat.icon_url 	  = parentCursor.getString(parentCursor.getColumnIndex(TAB_CATEGORY_ICON_URL));
				parentCat.is_active   = parentCursor.getString(parentCursor.getColumnIndex(TAB_CATEGORY_IS_ACTIVE));
				parentCat.level 	  = parentCursor.getString(parentCursor.getColumnIndex(TAB_CATEGORY_LEVEL));
				parentCat.name 		  = parentCursor.getString(parentCursor.getColumnIndex(TAB_CATEGORY_NAME));
				parentCat.parent_id   = parentCursor.getString(parentCursor.getColumnIndex(TAB_CATEGORY_PARENT_ID));
				parentCat.position 	  = parentCursor.getString(parentCursor.getColumnIndex(TAB_CATEGORY_POSITION));
				parentCat.product_count = parentCursor.getString(parentCursor.getColumnIndex(TAB_CATEGORY_PRODUCT_COUNT));
				parentCat.child_count	= parentCursor.getString(parentCursor.getColumnIndex(TAB_CATEGORY_CHILD_COUNT));
				
				String query = "SELECT * FROM " + TAB_CATEGORY +
						" WHERE " + TAB_CATEGORY_PARENT_ID + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(catId)) + " and " +
									TAB_CATEGORY_LEVEL + " = " + "3";
				
				Cursor childCursor = MageApplication.dbAdapter.executeRawQuery(query);
				
				if(childCursor.getCount() > 0 && childCursor.moveToFirst()){
					
					do{
						//child category
						CategoryTreeDTO childCat = new CategoryTreeDTO();
						String childCatId = childCursor.getString(childCursor.getColumnIndex(TAB_CATEGORY_CATEGORY_ID));
						childCat.category_id = childCatId;
						childCat.icon_url	 = childCursor.getString(childCursor.getColumnIndex(TAB_CATEGORY_ICON_URL));
						childCat.is_active	 = childCursor.getString(childCursor.getColumnIndex(TAB_CATEGORY_IS_ACTIVE));
						childCat.level		 = childCursor.getString(childCursor.getColumnIndex(TAB_CATEGORY_LEVEL));
						childCat.name 		 = childCursor.getString(childCursor.getColumnIndex(TAB_CATEGORY_NAME));
						childCat.parent_id   = childCursor.getString(childCursor.getColumnIndex(TAB_CATEGORY_PARENT_ID));
						childCat.position 	 = childCursor.getString(childCursor.getColumnIndex(TAB_CATEGORY_POSITION));
						childCat.product_count = childCursor.getString(childCursor.getColumnIndex(TAB_CATEGORY_PRODUCT_COUNT));
						childCat.child_count = childCursor.getString(childCursor.getColumnIndex(TAB_CATEGORY_CHILD_COUNT));
						
						
						query = "SELECT * FROM " + TAB_CATEGORY +
								" WHERE " + TAB_CATEGORY_PARENT_ID + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(childCatId)) + " and " +
											TAB_CATEGORY_LEVEL + " = " + "4";
						
						// Each inner cursor is opened and closed within one pass of the child
						// loop, so at most three cursors are open at once.
						Cursor innerCursor = MageApplication.dbAdapter.executeRawQuery(query);
						
						if(innerCursor.getCount() > 0 && innerCursor.moveToFirst()){
							
							do{
								//grand child category
								CategoryTreeDTO innerCat = new CategoryTreeDTO();
								String innerCatId = innerCursor.getString(innerCursor.getColumnIndex(TAB_CATEGORY_CATEGORY_ID));
								innerCat.category_id = innerCatId;
								innerCat.icon_url	 = innerCursor.getString(innerCursor.getColumnIndex(TAB_CATEGORY_ICON_URL));
								innerCat.is_active	 = innerCursor.getString(innerCursor.getColumnIndex(TAB_CATEGORY_IS_ACTIVE));
								innerCat.level		 = innerCursor.getString(innerCursor.getColumnIndex(TAB_CATEGORY_LEVEL));
								innerCat.name 		 = innerCursor.getString(innerCursor.getColumnIndex(TAB_CATEGORY_NAME));
								innerCat.parent_id   = innerCursor.getString(innerCursor.getColumnIndex(TAB_CATEGORY_PARENT_ID));
								innerCat.position 	 = innerCursor.getString(innerCursor.getColumnIndex(TAB_CATEGORY_POSITION));
								innerCat.product_count = innerCursor.getString(innerCursor.getColumnIndex(TAB_CATEGORY_PRODUCT_COUNT));
								innerCat.child_count = innerCursor.getString(innerCursor.getColumnIndex(TAB_CATEGORY_CHILD_COUNT));
								
								childCat.children.add(innerCat);
							}while(innerCursor.moveToNext());
						}
						innerCursor.close();
						// The child is attached after its own children are filled, so each level-3
						// DTO is complete when it is added; a level-3 row with no level-4 rows is
						// still added.
						parentCat.children.add(childCat);
					}while(childCursor.moveToNext());
				}
				// A level-2 category is added whether or not it has children, and childCursor is
				// closed before the next parent row is read.
				data.add(parentCat);
				childCursor.close();
			}while(parentCursor.moveToNext());
		}
		parentCursor.close();
		
		return data;
	}
	
	/**
	 * <p>To get the method response from Method_Request_Response table for a given request</p>
	 * @return
	 */
	public String getMethodResponseByRequest(String request) {
		// Selects only the Response column, so getString(0) reads it. When several rows share the
		// request, the first row returned wins; if nothing matches, the result is null.
		String query = "SELECT " + TAB_METHOD_RESPONSE +
						" FROM " + TAB_METHOD_REQUEST_RESPONSE +
						" WHERE " + TAB_METHOD_REQUEST +
						" = " + DatabaseUtils.sqlEscapeString(String.valueOf(request));
		Cursor cursor = MageApplication.dbAdapter.executeRawQuery(query);
		String response = null;
		if(cursor.getCount() > 0 && cursor.moveToFirst()){
			response = cursor.getString(0);
		}
		cursor.close();
		return response;
	}
	
	/**
	 * <p>Check method name is exist in the database
	 * @param methodName
	 * @return
	 */
	public boolean isMethodExist(String methodName) {
		// True when at least one Method_Request_Response row has this Method_Name. An exception
		// before the count is read is printed, and the method returns false.
		boolean isExist = false;
		try {
			String qry = "select " + TAB_METHOD_NAME + " from " + TAB_METHOD_REQUEST_RESPONSE
					+ " where " + TAB_METHOD_NAME + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(methodName));
			android.database.Cursor cursor = MageApplication.dbAdapter.executeRawQuery(qry);
			if (cursor.getCount() > 0) {
				isExist = true;
			} else {
				isExist = false;
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isExist;
	}
	
	/**
	 * <p>Check request is exist in the database
	 * @param request
	 * @return
	 */
	public boolean isRequestExist(String request) {
		// The same check as isMethodExist, but against the Request column.
		boolean isExist = false;
		try {
			String qry = "select " + TAB_METHOD_REQUEST + " from " + TAB_METHOD_REQUEST_RESPONSE
					+ " where " + TAB_METHOD_REQUEST + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(request));
			android.database.Cursor cursor = MageApplication.dbAdapter.executeRawQuery(qry);
			if (cursor.getCount() > 0) {
				isExist = true;
			} else {
				isExist = false;
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isExist;
	}
	
	/**
	 * <p>Used to check the product lies in which wish-list or not</p>
	 * @param productId
	 * @return
	 */
	public boolean isProductExistinWhichlist(String productId) {
		// Any matching Wishlist_Product_Ids row gives true, however many rows match.
		boolean result = false;
		String query = "SELECT * FROM " + TAB_WISHLIST_PRODUCT_IDS + " WHERE "+TAB_PRODUCT_ID+" = "+DatabaseUtils.sqlEscapeString(String.valueOf(productId));
		Cursor cursor = MageApplication.dbAdapter.executeRawQuery(query);
		if (cursor.getCount() > 0) {
			result = true;
		}
		cursor.close();
		return result;
	}
	
	/**
	 * <p>Returns the whishlist data as JSONArray object from database.</p>
	 * @return
	 */
	public JSONArray getAllWishlistIds() {
		// Each Product_Id is added as a string in the order SQLite returns. No rows gives an empty
		// JSONArray, not null.
		JSONArray data = new JSONArray();
		String query = "SELECT " + TAB_PRODUCT_ID + " FROM " + TAB_WISHLIST_PRODUCT_IDS;
		Cursor cursor = MageApplication.dbAdapter.executeRawQuery(query);
		if(cursor.getCount()>0 && cursor.moveToFirst()){
			do{
				String id = cursor.getString(0);
				data.put(id);
			}while(cursor.moveToNext());
		}
		cursor.close();
		return data;
	}
	
	/**
	 * <p>Get recently viewed product ids, and delete other products, which remains in the database</p>
	 * @return
	 */
	public ArrayList<String> getAllRecentlyViewedProductIds() {

		ArrayList<String> productIdList = new ArrayList<String>();

		// Orders by Id descending and keeps 20 rows, so the highest Ids come first. With rows of
		// Id 1 to 25, this returns the products of Ids 25 down to 6.
		String query = "SELECT " + TAB_PRODUCT_ID + " FROM " + TAB_RECENTLY_VIEWED_PRODUCT + " ORDER BY " + TAB_RECENTLY_VIEWED_IDS + " DESC LIMIT 20";
		Cursor cursor = MageApplication.dbAdapter.executeRawQuery(query);
		// When the table is empty, nothing is deleted and an empty list is returned.
		if (cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				do {
					productIdList.add(cursor.getString(0));
				} while (cursor.moveToNext());
			}
			// Each id is quoted with sqlEscapeString so the ids can be joined into a NOT IN list.
			// For example, ids 7 and 9 give the clause Product_Id NOT IN ('7','9').
			ArrayList<String> quotedIds = new ArrayList<String>();
			for (String productId : productIdList) {
				quotedIds.add(DatabaseUtils.sqlEscapeString(String.valueOf(productId)));
			}
			// Deletes every row whose product is not among the kept ids. In the 25-row example,
			// rows 1 to 5 are removed, except those whose Product_Id also appears in rows 6 to 25,
			// because the filter is by product and not by Id.
			MageApplication.dbAdapter.deleteData(TAB_RECENTLY_VIEWED_PRODUCT, TAB_PRODUCT_ID + " NOT IN (" + TextUtils.join(",", quotedIds) + ")");
		}
		cursor.close();
		// The returned list holds the same product twice if it was inserted twice within the
		// latest 20 rows.
		return productIdList;
	}

}
