/*
 * Builds one view per brand from the "brand_list" argument, loading each thumbnail through the
 * shared Volley image loader with a placeholder. Tapping the title block opens BrandListFragment
 * with the whole list. Tapping a brand opens BrandInfoFragment with that brand's id.
 */
package com.dramemex.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.toolbox.ImageLoader;
import com.dramemex.DashboardActivity;
import com.dramemex.MageApplication;
import com.dramemex.R;
import com.dramemex.dtos.BrandDTO;

import java.io.Serializable;
import java.util.ArrayList;

public class BrandFragment extends Fragment implements Serializable{
	private static final long serialVersionUID = 1L;
	
	private View brandView;
	private ArrayList<BrandDTO> mBrandData;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		brandView=inflater.inflate(R.layout.lay_brand, null);
		// The arguments must carry a non-null "brand_list", because the loop below calls size on
		// it.
		mBrandData=(ArrayList<BrandDTO>) getArguments().getSerializable("brand_list");
		LinearLayout ll_title = (LinearLayout) brandView.findViewById(R.id.ll_brand);
		LinearLayout ll_brand = (LinearLayout) brandView.findViewById(R.id.brand);
		ll_title.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BrandListFragment mFragment=new BrandListFragment();
				Bundle bundle=new Bundle();
				// The same list object is handed on, so the brand list screen needs no new
				// request.
				bundle.putSerializable("brand_list", mBrandData);
				mFragment.setArguments(bundle);
				((DashboardActivity)getActivity()).replaceFragment(mFragment, "BrandList");
			}
		});
		// Clears any earlier rows so a recreated view does not show each brand twice.
		ll_brand.removeAllViews();
		for (int i = 0; i < mBrandData.size(); i++) {
			View view=getActivity().getLayoutInflater().inflate(R.layout.row_brand_icon, null);
			// The tag keeps the row's index so the click handler can find its brand later without
			// capturing the loop variable.
			view.setTag(i);
			ImageView imgIcon=(ImageView) view.findViewById(R.id.img_brand_icon);
				BrandDTO brandDTO = mBrandData.get(i);
				// The placeholder serves both while the image loads and if the load fails.
				MageApplication.imageLoader.get(brandDTO.thumbnail_url,
						ImageLoader.getImageListener(imgIcon, R.drawable.placeholder_brand,
								R.drawable.placeholder_brand));
				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The index is read back from the clicked view's tag to pick the brand
						// whose brand_id is passed on.
						int pos=(Integer)v.getTag();
						BrandInfoFragment mFragment=new BrandInfoFragment();
						Bundle bundle=new Bundle();
						bundle.putString("Brand_Id", mBrandData.get(pos).brand_id);
						mFragment.setArguments(bundle);
						((DashboardActivity)getActivity()).replaceFragment(mFragment,"BrandInfo");
					}
				});
			
			ll_brand.addView(view);
		}
		return brandView;
	}
	
}
