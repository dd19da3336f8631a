/*
 * Shows a category page built from one combined request for banners, simple offers and dont_miss
 * featured products. onCreate first renders any reply cached for the identical request string in
 * Method_Request_Response. It then starts GetCatagoryData, which fetches a fresh reply, updates or
 * inserts the cached row and renders again. Each render replaces the child fragments in the
 * banner, offer, category tree and don't-miss containers, so the network result overwrites the
 * cached one. The top image comes from the global config's category banner and opens its
 * redirection URL.
 */
package com.dramemex.fragments;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.dramemex.APICall;
import com.dramemex.APIRequests;
import com.dramemex.DashboardActivity;
import com.dramemex.MageApplication;
import com.dramemex.R;
import com.dramemex.Utils;
import com.dramemex.customviews.CustomProgressDialog;
import com.dramemex.dbhelper.DBConstants;
import com.dramemex.dtos.BannerDTO;
import com.dramemex.dtos.CategoryTreeDTO;
import com.dramemex.dtos.OffersDTO;
import com.dramemex.dtos.ProductInfoDTO;
import com.dramemex.interfaces.APPConstants;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeaturedCatagoryFragment extends Fragment implements
		APPConstants, DBConstants, Serializable {
	private ArrayList<ProductInfoDTO>featuredProductListData;
	private CategoryTreeDTO mDto;
	private String catagoryId = "", catName = "";
	private GetCatagoryData getCatagoryData;
	/**
	 * True once a cached reply was rendered in onCreate. GetCatagoryData then refreshes without
	 * showing its progress dialog.
	 */
	private boolean isRresponseExist = false;

	private TempCategoryTreeFragment tempCategoryTreeFragment;
	private BannerFragment bannerFragment;
    private  DontMissFragment dontMissFragment;
    private OfferFragment offerFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments().containsKey("data")) {
			mDto = (CategoryTreeDTO) getArguments().getSerializable("data");
		}
		catagoryId = getArguments().getString("category_id");
		catName = getArguments().getString("name");

		getCatagoryData = new GetCatagoryData();
		try {
			JSONObject request = getCategoryDataJsonRequest();
			// The cache key is the whole request string, so any change in what the request
			// builders return misses the cache.
			if (MageApplication.mDBQuery.isRequestExist(request
					.toString())) {
				JSONObject response = new JSONObject(MageApplication.mDBQuery
						.getMethodResponseByRequest(request.toString()));
				parseJsonResponse(response);
				isRresponseExist = true;
			}

			// The refresh runs with or without a cached reply. However, an exception while reading
			// the cache jumps past this call, so no refresh starts.
			getCatagoryData.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new String[] {});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View featuredCatgoryView = inflater.inflate(
				R.layout.lay_featured_catagory, null);
		final ImageView imgBanner = (ImageView) featuredCatgoryView
				.findViewById(R.id.imgBanner);
		
		// Posting defers the load until layout has given imgBanner a size, so the image is
		// requested scaled to its measured width and height.
		imgBanner.post(new Runnable() {
             @Override
             public void run() {
                     MageApplication.imageLoader.get(MageApplication.CONFIG_DATA.catgory_banner.banner,
                                     ImageLoader.getImageListener(imgBanner,
                                                     R.drawable.placeholder_web_banner, R.drawable.placeholder_web_banner),
                                                     imgBanner.getWidth(),imgBanner.getHeight());
             }
     });
		
		imgBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("URL", MageApplication.CONFIG_DATA.catgory_banner.redirection_url);
                    BannerRedirectionFragment fragment = new BannerRedirectionFragment();
                    fragment.setArguments(bundle);
                    ((DashboardActivity) getActivity()).replaceFragment(fragment,"Banner");
            }
    });
		return featuredCatgoryView;
	}
		
	public class GetCatagoryData extends AsyncTask<String, Void, JSONObject> {
		JSONObject response = null;
		String methodName = "getCategoryData";
		/**
		 * Created along with the task, which onCreate does while the activity is attached.
		 * onDestroy dismisses it through this field.
		 */
		CustomProgressDialog dialog = new CustomProgressDialog(getActivity());

		@Override
		protected void onPreExecute() {
			dialog.setCancelable(false);
			if (!isRresponseExist)
				dialog.show();
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			try {
				// The request is rebuilt by the same method the onCreate lookup uses, so the row
				// is stored under the key that lookup searches for.
				JSONObject catagoryDataRequestObject = getCategoryDataJsonRequest();
				response = APICall.getResponse(catagoryDataRequestObject,
						Utils.REQUEST_URL, MageApplication.appPreferences
								.getSessionId(MageApplication.appContext), getActivity());

				ContentValues contentValues = new ContentValues();
				contentValues.put("Method_Name",
						methodName);
				contentValues.put("Request",
						catagoryDataRequestObject.toString());
				// If the call returned null, toString throws here and the cache write is skipped.
				// Null then reaches onPostExecute, where parseJsonResponse ignores it and the
				// cached view stays.
				contentValues.put("Response",
						response.toString());
				// A row for this exact request is updated, matched on the request string quoted by
				// sqlEscapeString. Otherwise a new row is inserted.
				if (MageApplication.mDBQuery
						.isRequestExist(catagoryDataRequestObject.toString())) {
					String whereClause = "Request = "
							+ DatabaseUtils.sqlEscapeString(catagoryDataRequestObject.toString());
					MageApplication.dbAdapter.updateData(
							"Method_Request_Response",
							contentValues, whereClause);
				} else
					MageApplication.dbAdapter
							.insertData("Method_Request_Response",
									contentValues);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return response;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			dialog.dismiss();
			try {
				parseJsonResponse(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * If a builder throws, the parts added before it are still returned.
	 */
	private JSONObject getCategoryDataJsonRequest() {
		JSONObject catagoryDataRequestObject = new JSONObject();
		try {
			catagoryDataRequestObject.put("getBannersFromCategory",
					APIRequests.makeGetBannersFromCategoryRequest(catagoryId));
			catagoryDataRequestObject
					.put("getSimpleOffers", APIRequests.makeGetSimpleOffersRequest(catagoryId));
			catagoryDataRequestObject.put("getProductsUsingFeatureType", APIRequests
			.makeGetProductsUsingFeatureTypeRequest(null, null, "1", catagoryId,"dont_miss", 1, 0, 0));
			catagoryDataRequestObject.put("common",APIRequests
			.makeCommonRequest(MageApplication.appPreferences.getSessionId(getActivity()), ""));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return catagoryDataRequestObject;
	}

	private void parseJsonResponse(JSONObject result) {
		GsonBuilder gsonBuilder = new GsonBuilder();
		Gson gson = gsonBuilder.create();	
		if (result != null) {
			try {

				JSONObject response = result
						.getJSONObject("getBannersFromCategory");
				// Everything below depends on the banner part succeeding. If it fails, the offers,
				// category tree and don't-miss sections are not rendered either.
				if (response.getString("response_type").equals("success")) {

					if (response.has("data")
							&& response.getString("response_type").equals(
									"success")) {

						ArrayList<BannerDTO> bannerDataList = gson.fromJson(
								response.getJSONArray("data").toString(),
								new TypeToken<ArrayList<BannerDTO>>(){}.getType());
						
						bannerFragment = new BannerFragment();
						Bundle bundle=new Bundle();
						bundle.putSerializable("banners_list", bannerDataList);
						bannerFragment.setArguments(bundle);
						// commitAllowingStateLoss lets the commit go through even when the reply
						// arrives after the activity has saved its state.
						getChildFragmentManager().beginTransaction()
						.replace(R.id.bannerContainer, bannerFragment)
						.commitAllowingStateLoss();
					}

					// Offers render only when their part succeeded and has data. Otherwise any
					// earlier offer fragment stays in place.
					response = result.getJSONObject("getSimpleOffers");
					ArrayList<OffersDTO> offersDTOs = new ArrayList<>();
					if (response.getString("response_type").equals("success")) {

						if (response.has("data")) {
							offersDTOs = gson.fromJson(response.getJSONArray(
									"data").toString(),
									new TypeToken<ArrayList<OffersDTO>>() {
									}.getType());

							offerFragment = new OfferFragment();
							Bundle bundle=new Bundle();
							bundle.putSerializable("offerList", offersDTOs);
							offerFragment.setArguments(bundle);
							getChildFragmentManager().beginTransaction()
							.replace(R.id.offerContainer, offerFragment)
							.commitAllowingStateLoss();
						}
					}
					
					// A new tree fragment is made on each successful parse. It gets the category
					// id and name from this fragment's arguments, plus the tree DTO when one was
					// passed in.
					tempCategoryTreeFragment = new TempCategoryTreeFragment();
					if (!tempCategoryTreeFragment.isVisible()) {
						Bundle bundle = new Bundle();
						if (mDto != null) {
							bundle.putSerializable("data", mDto);
						}
						bundle.putString("category_id", catagoryId);
						bundle.putString("name", catName);

						tempCategoryTreeFragment.setArguments(bundle);
						getChildFragmentManager().beginTransaction().replace(R.id.catagoryTreeContainer, tempCategoryTreeFragment).commitAllowingStateLoss();
					}
					parseGetProductUsingFeatureTypeRersponse(result);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}
	/**
	 * Expects getProductsUsingFeatureType.data.products and hands the parsed list to
	 * DontMissFragment under the "recently_viewed" key it reads. A missing part or products array
	 * leaves the section unchanged.
	 */
	public void parseGetProductUsingFeatureTypeRersponse(JSONObject response) {
		try {
				JSONObject featureProductData=response.getJSONObject("getProductsUsingFeatureType");
			if (featureProductData.getString("response_type")
					.equals("success")) {
				if (featureProductData.has("data")) {
					JSONObject featureProductDataObject = featureProductData.getJSONObject("data");
				if(featureProductDataObject.has("products")){
					featuredProductListData = new ArrayList<ProductInfoDTO>();
					JSONArray productsArray = featureProductDataObject.getJSONArray("products");
					Gson gson = new Gson();
					featuredProductListData = gson.fromJson(
							productsArray.toString(),
							new TypeToken<ArrayList<ProductInfoDTO>>() {
							}.getType());
					
					dontMissFragment=new DontMissFragment();
					Bundle bundle = new Bundle();
					bundle.putSerializable("recently_viewed", featuredProductListData);
					dontMissFragment.setArguments(bundle);
					getChildFragmentManager()
							.beginTransaction()
							.replace(R.id.dontMissContainer, dontMissFragment)
							.commitAllowingStateLoss();
				}	
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels the refresh so its callbacks do not touch child fragments after this fragment is
		// gone, and closes its progress dialog, which onPostExecute then never dismisses.
		if (getCatagoryData != null) {
			getCatagoryData.cancel(true);
			getCatagoryData.dialog.dismiss();
		}
	}

}
