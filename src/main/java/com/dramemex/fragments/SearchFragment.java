/*
 * Search screen that first lists saved search terms from the local database. Once the box holds
 * three or more characters and typing pauses for a second, it asks the server for suggestions in
 * the background. A reply is used only if its echoed keyword still matches the box; its terms are
 * then filtered locally to those containing the typed text. An empty result swaps the list for a
 * "search for" prompt. The keyboard's search action, that prompt and a picked suggestion all open
 * a ProductListFragment with request code getProductsBySearch, and a picked suggestion is also
 * saved to Search_Terms.
 */
package com.dramemex.fragments;

import android.content.ContentValues;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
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
import com.dramemex.adapter.SearchListAdapter;
import com.dramemex.dbhelper.DBConstants;
import com.dramemex.interfaces.APPConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFragment extends Fragment implements APPConstants,DBConstants{
	private LinearLayout llBack, parentLayout;
	private EditText searchBox;
	private ImageView btnClearSearchBox;
	private View searchView;
	private ImageView mProgressImage;

	private SearchListAdapter searchListAdapter;
	private ListView searchListView;
	/**
	 * Backs the adapter: saved terms at start, emptied by the clear button, then raw server
	 * suggestions after each successful reply.
	 */
	private ArrayList<HashMap<String, String>> searchList;
	/**
	 * The filtered subset of server suggestions that is actually shown.
	 */
	private ArrayList<HashMap<String, String>> tempSearchList;
	private InputMethodManager imm;
	private TextView mTextSearchFor;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
		searchView				= inflater.inflate(R.layout.search_fragment, null);
		parentLayout			= (LinearLayout) searchView.findViewById(R.id.parentLayout);
		mProgressImage			= (ImageView) searchView.findViewById(R.id.fourSquare);
		// The frame animation is started once here; afterwards only the image's visibility shows
		// or hides the spinner around each request.
		progressAnimation();
		searchBox				= (EditText) searchView.findViewById(R.id.ed_searchbox);
		btnClearSearchBox		= (ImageView) searchView.findViewById(R.id.btnClearSearch);
		llBack					= (LinearLayout) searchView.findViewById(R.id.backLay);
		searchListView			= (ListView) searchView.findViewById(R.id.searchList);
		mTextSearchFor			= (TextView) searchView.findViewById(R.id.text_search_for);
		searchList				= MageApplication.mDBQuery.getSearchTerms();
		searchListAdapter		= new SearchListAdapter(getActivity(),searchList);
		searchListView.setAdapter(searchListAdapter);

		searchBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each qualifying change drops the pending message and queues a new one for 1000
				// ms later, so a request goes out only after a one-second pause. Typing "shoe"
				// quickly sends just "shoe", not "sho". Blank or shorter text queues nothing, and
				// it does not cancel a request already queued.
				if((!s.toString().trim().equals("")) && (s.toString().length() >= 3)){
					mSuggestionHandler.removeMessages(0);
					Message msg = new Message();
					msg.obj = s.toString();
					mSuggestionHandler.sendMessageDelayed(msg, 1000);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				String searchText= searchBox.getText().toString();
				// Only the search action with non-blank text navigates. Returning false still lets
				// the editor run its default handling.
				if((actionId == EditorInfo.IME_ACTION_SEARCH)&&(searchText.length() > 0) && (!searchText.trim().equals("")))
				{
					imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
					HashMap<String, String> itemMap	= new HashMap<String, String>();
					itemMap.put("name", searchText);
					itemMap.put("query_text", searchText);
					Bundle bundle = new Bundle();
					bundle.putSerializable("data", itemMap);
					bundle.putInt("requestCode", getProductsBySearch);
					Fragment productListFragment = new ProductListFragment();

					productListFragment.setArguments(bundle);
					((DashboardActivity) (getActivity())).replaceFragment(productListFragment, "ProductList");
				}
				return false;
			}
		});

		btnClearSearchBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				searchBox.setText("");
				// Clearing swaps in a new empty list and adapter, so the saved terms no longer
				// show.
				searchList						= new ArrayList<HashMap<String,String>>();
				searchListAdapter				= new SearchListAdapter(getActivity(),searchList);
				searchListView.setAdapter(searchListAdapter);
			}
		});

		llBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
				FragmentManager fm = getFragmentManager();
				// Back pops the fragment stack only when it has entries; otherwise the tap does
				// nothing beyond hiding the keyboard.
				if(fm.getBackStackEntryCount() > 0){
					fm.popBackStack();
				}
			}
		});

		searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				HashMap<String, String> itemMap	= (HashMap<String, String>) parentView.getItemAtPosition(position);
				ContentValues values;
				values							= new ContentValues();
				// Saves the picked term, puts it in the box, and copies query_text into name so
				// the map has the same keys the other two search paths send.
				values.put("SearchTerm", itemMap.get("query_text"));
				MageApplication.dbAdapter.insertData("Search_Terms", values);

				imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
				searchBox.setText(itemMap.get("query_text"));
				itemMap.put("name", itemMap.get("query_text"));

				Bundle bundle = new Bundle();
				bundle.putSerializable("data", itemMap);
				bundle.putInt("requestCode", getProductsBySearch);
				Fragment productListFragment = new ProductListFragment();

				productListFragment.setArguments(bundle);
				((DashboardActivity) (getActivity())).replaceFragment(productListFragment, "ProductList");
			}
		});

		// Consume clicks on the background
		parentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		mTextSearchFor.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String searchText = searchBox.getText().toString();
				// Unlike the keyboard action, this accepts any non-empty text, including text of
				// only spaces.
				if(searchText.length() > 0){
					imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
					HashMap<String, String> itemMap	= new HashMap<String, String>();
					itemMap.put("name", searchText);
					itemMap.put("query_text", searchText);
					Bundle bundle = new Bundle();
					bundle.putSerializable("data", itemMap);
					bundle.putInt("requestCode", getProductsBySearch);
					Fragment productListFragment = new ProductListFragment();

					productListFragment.setArguments(bundle);
					((DashboardActivity) (getActivity())).replaceFragment(productListFragment, "ProductList");
				}
			}
		});

		return searchView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Forces the soft keyboard open once the activity exists, so the user can type straight
		// away.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	private void progressAnimation() {
		AnimationDrawable progressDrawable = (AnimationDrawable) mProgressImage.getDrawable();
		progressDrawable.start();
	}

	/**
	 * Each delivered message starts a suggestion task on the shared thread pool, so tasks can
	 * overlap. Replies for stale text are dropped by the keyword check in onPostExecute.
	 */
	private Handler mSuggestionHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			String value = (String) msg.obj;
			new GetSearchSuggestionList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{value.toString()});
			return false;
		}
	});

	/**
	 * Returns, in their original order, the items whose query_text contains the given string
	 * regardless of case; a null iterable gives an empty list. For example, "Sho" keeps "shoes"
	 * and "red shoes" but drops "boots".
	 */
	public static List<HashMap<String, String>> filter (String string, Iterable<HashMap<String, String>> iterable){
		List<HashMap<String, String>> list;
		if (iterable == null){
			list = new LinkedList<HashMap<String, String>>();
		}
		else{
			list = new LinkedList<HashMap<String, String>>();
			Iterator<HashMap<String, String>> iter = iterable.iterator();
			if (iter != null){
				while(iter.hasNext()){
					HashMap<String, String> item = iter.next();
					if(item.get("query_text").toLowerCase().contains(string.toLowerCase())){
						list.add(item);
					}
				}
			}
		}
		return list;
	}

	/**
	 * Shows the spinner, then sends the searchSuggestions and common sections to Utils.REQUEST_URL
	 * off the main thread. It applies the reply on the main thread.
	 */
	public class GetSearchSuggestionList extends AsyncTask<String, Void, JSONObject>{
		/**
		 * Holds the raw reply, then is reused for its searchSuggestions section.
		 */
		JSONObject response	= null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressImage.setVisibility(View.VISIBLE);
		}

		@Override
		protected JSONObject doInBackground(String... params) {

			try{
				JSONObject requestdatas	= new JSONObject();
				requestdatas.put("searchSuggestions", APIRequests.makeSearchSuggestionsRequest(params[0]));
				requestdatas.put("common", APIRequests.makeCommonRequest(MageApplication.appPreferences.getSessionId(getActivity()), ""));

				response				= APICall.getResponse(requestdatas,
																Utils.REQUEST_URL,
																MageApplication.appPreferences.getSessionId(MageApplication.appContext),
																getActivity());

			}catch (Exception e) {
				// Any failure leaves response null, which onPostExecute treats as nothing to show.
				e.printStackTrace();
			}

			return response;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			try {
				if(result!=null){
					response				=	result.getJSONObject("searchSuggestions");
					if(response.getString("response_type").equals("success")) {
						// A successful reply resets searchList at once, even if its data is
						// missing or its keyword no longer matches; the shown list then stays as
						// it was.
						searchList	= new ArrayList<HashMap<String,String>>();
						if(response.has("data")) {
							JSONObject data		= response.getJSONObject("data");
							String keyword 				=	"";
							if(data.has("keyword")) {
								keyword	= data.getString("keyword");
							}
							// Ignores replies for text the user has since changed; for example, a
							// late reply for "sho" is dropped once the box reads "shoe".
							if(keyword.trim().equalsIgnoreCase(searchBox.getText().toString().trim())) {
								if(data.has("search_terms")) {
									JSONArray dataArray 		= data.getJSONArray("search_terms");
									searchList					= (ArrayList<HashMap<String, String>>) new Gson().fromJson(dataArray.toString(),new TypeToken<ArrayList<HashMap<String, String>>>(){}.getType());
									tempSearchList				= new ArrayList<HashMap<String,String>>();
									tempSearchList.addAll(filter(searchBox.getText().toString(), searchList));
									// When no suggestion contains the typed text, the list is
									// hidden and a bold prompt offers a direct search for it.
									if(tempSearchList.size() == 0){
										mTextSearchFor.setVisibility(View.VISIBLE);
										mTextSearchFor.setText(Html.fromHtml("Click here to search for <b>"+searchBox.getText().toString()+"</b>"));
										searchListView.setVisibility(View.GONE);
									} else {
										mTextSearchFor.setVisibility(View.GONE);
										searchListAdapter			= new SearchListAdapter(getActivity(),tempSearchList);
										searchListView.setAdapter(searchListAdapter);
										searchListView.setVisibility(View.VISIBLE);
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Outside the try, so the spinner hides whatever the outcome.
			mProgressImage.setVisibility(View.GONE);
		}
	}// AsyncTask close

	@Override
	public void onDestroy() {
		super.onDestroy();
		mProgressImage.clearAnimation();
		// Drops any queued suggestion message so no new request starts after the fragment is
		// destroyed.
		mSuggestionHandler.removeMessages(0);
	}

	@Override
	public void onResume() {
		// On each resume, the dashboard's left sliding menu is turned off while this screen is in
		// front.
		super.onResume();
		((DashboardActivity) (getActivity())).setLeftMenuSlidingEnabled(false, View.GONE);
	}
}
