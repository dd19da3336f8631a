/*
 * Renders one level of the category tree under the category_id given in the arguments. The child
 * categories come from the local database through MageApplication.mDBQuery, and each one is drawn
 * as a group whose own children fill an embedded ListView. Tapping a group that has children
 * toggles its list. Tapping a group without children opens ProductListFragment, and a child row
 * opens FeaturedCatagoryFragment or ProductListFragment depending on its child_count. Only the
 * first three groups show until "view more" is tapped, and the footer opens a product list for the
 * whole category. All setup runs in one try block, so a failure leaves a partly built view that is
 * still returned.
 */
package com.dramemex.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.dramemex.DashboardActivity;
import com.dramemex.MageApplication;
import com.dramemex.R;
import com.dramemex.adapter.CategoryTreeListAdapter;
import com.dramemex.dtos.CategoryTreeDTO;
import com.dramemex.interfaces.APPConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class TempCategoryTreeFragment extends Fragment implements APPConstants,Serializable {

	private ArrayList<CategoryTreeDTO> mData;
	private View catagoryTreeView;
	private LinearLayout  ll_categoryContainer,ll_Footer,ll_viewMore;
	private String cat_id = "",catName="";
	/**
	 * These bitmaps are decoded once and shared by every group's indicator. expandIcon marks a
	 * collapsed group and collapsIcon marks an open one.
	 */
	private Bitmap expandIcon,collapsIcon;
	private Typeface tfNormal,tfBold;
	private TextView catagory_title;
	/**
	 * mCategoryDTO is set only when the arguments contain "data". The footer checks it to choose
	 * what to send.
	 */
	private CategoryTreeDTO mCategoryDTO;
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		
		catagoryTreeView = inflater.inflate(R.layout.lay_temp_category_tree, null);
		// Font asset paths come from string resources. The regular and bold faces mark a group's
		// title as collapsed or expanded.
		tfNormal = Typeface.createFromAsset(getActivity().getAssets(), getResources().getString(R.string.font));
		tfBold = Typeface.createFromAsset(getActivity().getAssets(), getResources().getString(R.string.font_bold));
		try {
			ll_categoryContainer = (LinearLayout)catagoryTreeView.findViewById(R.id.categoryContainer);
			ll_Footer = (LinearLayout)catagoryTreeView.findViewById(R.id.allProducts);
			ll_viewMore = (LinearLayout)catagoryTreeView.findViewById(R.id.viewMore);
			catagory_title = (TextView)catagoryTreeView.findViewById(R.id.catagory_title);
			expandIcon=BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.expendicon);
			collapsIcon=BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.collapsicon);
			
			cat_id = getArguments().getString("category_id");
			catName = getArguments().getString("name");
			if(getArguments().containsKey("data"))
				mCategoryDTO = (CategoryTreeDTO) getArguments().getSerializable("data");
			
			// Fetches only the direct children of cat_id. Deeper levels are loaded per group
			// below.
			mData = MageApplication.mDBQuery.getCategoryBasedOnParent(cat_id);
			catagory_title.setText(getArguments().getString("name"));
			
			for(int i = 0; i < mData.size(); i++){
				final View groupView = inflater.inflate(R.layout.category_tree_list_view, null);
				ImageView categoryIcon = (ImageView)groupView.findViewById(R.id.parentCategoryImage);
				final ImageView groupIndicator = (ImageView)groupView.findViewById(R.id.imgGroupIndicator);
				final TextView txtCategoryTitle = (TextView)groupView.findViewById(R.id.parentCategoryTitle);
				final ListView childCategoryList = (ListView)groupView.findViewById(R.id.list_child_category);
				final CategoryTreeDTO dto = mData.get(i);
				final String catTitle = dto.name;
				final String catId = dto.category_id;
				txtCategoryTitle.setText(catTitle);
				if(dto.icon_url != null && !dto.icon_url.equals(""))
					MageApplication.imageLoader.get(dto.icon_url,ImageLoader.getImageListener(categoryIcon,R.drawable.place_holder,R.drawable.place_holder));

				// child_count is a string parsed with Integer.parseInt. "0" hides the indicator
				// with INVISIBLE, which, unlike GONE, still keeps its space in the row.
				if(Integer.parseInt(dto.child_count)> 0) {
					groupIndicator.setVisibility(View.VISIBLE);
					// The grandchildren of each group are queried now while the screen is built,
					// not when the group is expanded.
					CategoryTreeListAdapter catagoryTreeAdapter = new CategoryTreeListAdapter(getActivity(), MageApplication.mDBQuery.getCategoryBasedOnParent(catId));
					childCategoryList.setAdapter(catagoryTreeAdapter);
					((DashboardActivity)getActivity()).setListViewHeight(childCategoryList);
					childCategoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
							// This dto is the tapped child row, and it shadows the group's dto
							// from the enclosing loop.
							CategoryTreeDTO dto = (CategoryTreeDTO) parent.getItemAtPosition(position);
							if(Integer.parseInt(dto.child_count)>0)
							{
								FeaturedCatagoryFragment featuredCatagoryFragment = new FeaturedCatagoryFragment();
								Bundle bundle = new Bundle();
								// A child that has its own children passes the whole DTO as well
								// as its id and name, so the next fragment can go one level
								// deeper.
								bundle.putSerializable("data", dto);
								bundle.putString("category_id", dto.category_id);
								bundle.putString("name", dto.name);
								featuredCatagoryFragment.setArguments(bundle);
								((DashboardActivity)getActivity()).replaceFragment(featuredCatagoryFragment, null);
							}else{
								Bundle bundle = new Bundle();
								bundle.putSerializable("data", dto);
								bundle.putInt("requestCode", getProductsByCategory);
								ProductListFragment productListFragment = new ProductListFragment();
								productListFragment.setArguments(bundle);
								((DashboardActivity)getActivity()).replaceFragment(productListFragment, null);
								// Closes a left-side drawer if it is open after a leaf is chosen.
								if(((DashboardActivity)getActivity()).mDrawerLayout.isDrawerOpen(Gravity.LEFT)){
									((DashboardActivity)getActivity()).mDrawerLayout.closeDrawer(Gravity.LEFT);
								}
							}
						}
					});
				}else{
					groupIndicator.setVisibility(View.INVISIBLE);
				}
				
				groupView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(Integer.parseInt(dto.child_count)> 0) {
							// isShown also checks the parent views, but the group was just tapped
							// and so is visible. Its result therefore follows the list's own
							// visibility.
							if(childCategoryList.isShown()){
								txtCategoryTitle.setTypeface(tfNormal);
								childCategoryList.setVisibility(View.GONE);
								groupIndicator.setImageBitmap(expandIcon);
							}else {
								txtCategoryTitle.setTypeface(tfBold);
								childCategoryList.setVisibility(View.VISIBLE);
								groupIndicator.setImageBitmap(collapsIcon);
							}
						}else{
							Bundle bundle = new Bundle();
							bundle.putSerializable("data", dto);
							bundle.putInt("requestCode", getProductsByCategory);
							ProductListFragment productListFragment = new ProductListFragment();
							productListFragment.setArguments(bundle);
							((DashboardActivity)getActivity()).replaceFragment(productListFragment, null);
						}
					}
				});
				
				ll_categoryContainer.addView(groupView);
				
				// only the first three categories are shown until "view more" is tapped
				if(i > 2)
				{
					groupView.setVisibility(View.GONE);
					ll_viewMore.setVisibility(View.VISIBLE);
				}
			}
			ll_categoryContainer.requestLayout();
			
			ll_viewMore.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Reveals every group, including those that were never hidden. The control
					// then hides itself, and no code collapses the list again.
					for(int i = 0;i<ll_categoryContainer.getChildCount();i++)
						ll_categoryContainer.getChildAt(i).setVisibility(View.VISIBLE);
					ll_viewMore.setVisibility(View.GONE);
				}
			});
			
			ll_Footer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					Bundle bundle = new Bundle();
					// The "data" argument is either a HashMap with category_id and title, when no
					// DTO was passed in, or the CategoryTreeDTO itself.
					if(mCategoryDTO == null)
					{
						HashMap<String, String> headerMap = new HashMap<String, String>();
						headerMap.put("category_id", cat_id);
						headerMap.put("title", catName);
						bundle.putSerializable("data", headerMap);
					}else{
						bundle.putSerializable("data", mCategoryDTO);
					}
					bundle.putInt("requestCode", getProductsByCategory);
					ProductListFragment productListFragment = new ProductListFragment();
					productListFragment.setArguments(bundle);
					((DashboardActivity)getActivity()).replaceFragment(productListFragment, "ProductList");
				}
			});
		} catch (Exception e) {
			// Any failure during setup, such as a non-numeric child_count or missing arguments, is
			// only printed. The view built so far is still returned.
			e.printStackTrace();
		}
		return catagoryTreeView;
	}
}
