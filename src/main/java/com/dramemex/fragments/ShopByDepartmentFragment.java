/*
 * Builds a list of department tiles from the FeaturedCatagoryDTO list passed in the fragment's
 * arguments, with one department_item view per entry added to the departmentView LinearLayout.
 * Each tile shows the category title and loads its thumbnail through the application's shared
 * Volley ImageLoader. Tapping a tile asks DashboardActivity to replace the current fragment. A
 * category with children opens a FeaturedCatagoryFragment, and any other category opens a
 * ProductListFragment that requests that category's products.
 */
package com.dramemex.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.dramemex.DashboardActivity;
import com.dramemex.MageApplication;
import com.dramemex.R;
import com.dramemex.dtos.FeaturedCatagoryDTO;
import com.dramemex.interfaces.APPConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class ShopByDepartmentFragment extends Fragment implements APPConstants, Serializable {

	private static final long serialVersionUID = 1L;
	private View departmentView;
	private ArrayList<FeaturedCatagoryDTO> departmentDataList;
	private LinearLayout layDepartmentView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		departmentView = inflater.inflate(R.layout.lay_department, null);
		layDepartmentView = (LinearLayout) departmentView.findViewById(R.id.departmentView);

		// The arguments must carry the list under "departmentDataList". The cast is unchecked, so
		// entries of any other type only fail when they are read as FeaturedCatagoryDTO below.
		departmentDataList = (ArrayList<FeaturedCatagoryDTO>) getArguments().getSerializable("departmentDataList");
		for(int i=0;i<departmentDataList.size();i++)
		{
			View view = inflater.inflate(R.layout.department_item, null);
			ImageView imageView = (ImageView)view.findViewById(R.id.img_department);
			TextView txtCategoryTitle = (TextView) view.findViewById(R.id.txtCategoryName);

			final FeaturedCatagoryDTO catagoryDTO = departmentDataList.get(i);
			// A null or empty thumbnail_url skips the fetch. The same placeholder drawable is
			// shown while the image loads and if it fails.
			if(catagoryDTO.thumbnail_url != null && !catagoryDTO.thumbnail_url.equals(""))
				MageApplication.imageLoader.get(catagoryDTO.thumbnail_url,ImageLoader.getImageListener(imageView,R.drawable.placeholder_cat,R.drawable.placeholder_cat));

			// Only the last tile gets right padding, so tiles are separated by the next tile's
			// left padding of 12 and the row ends with a margin. With three tiles, the first two
			// get (12,12,0,12) and the third gets (12,12,12,12).
			if(i == departmentDataList.size()-1)
				view.setPadding(12,12, 12, 12);
			else
				view.setPadding(12,12, 0, 12);

			txtCategoryTitle.setText(catagoryDTO.title);
			
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// children_count is a string and is parsed at click time, so a non-numeric
					// value throws NumberFormatException here. A value of "0" or below falls
					// through to the product list.
					if(Integer.parseInt(catagoryDTO.children_count)>0)
					{
						FeaturedCatagoryFragment featuredCatagoryFragment = new FeaturedCatagoryFragment();
						Bundle bundle = new Bundle();
						bundle.putString("category_id", catagoryDTO.category_id);
						bundle.putString("name", catagoryDTO.title);
						featuredCatagoryFragment.setArguments(bundle);
						((DashboardActivity)ShopByDepartmentFragment.this.getActivity()).replaceFragment(featuredCatagoryFragment, null);
					}else{
						// The product list receives a map with image_url, category_id and title,
						// plus the getProductsByCategory request code from APPConstants. This path
						// passes the tag "ProductList" to replaceFragment, while the branch above
						// passes null.
						HashMap<String, String> dataMap = new HashMap<String, String>();
						dataMap.put("image_url", catagoryDTO.image_url);
						dataMap.put("category_id", catagoryDTO.category_id);
						dataMap.put("title", catagoryDTO.title);

						Bundle args= new Bundle();
						args.putSerializable("data", dataMap);
						args.putInt("requestCode", getProductsByCategory);
						ProductListFragment catagoryListFragment = new ProductListFragment();
						catagoryListFragment.setArguments(args);
						((DashboardActivity)ShopByDepartmentFragment.this.getActivity()).replaceFragment(catagoryListFragment, "ProductList");
					}
				}
			});
			
			layDepartmentView.addView(view);
		}

		return departmentView;
	}

}
