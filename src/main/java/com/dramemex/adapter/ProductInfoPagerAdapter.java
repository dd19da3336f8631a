/*
 * Supplies ViewPager pages, one ProductInfoFragment per ProductInfoDTO, with the DTO passed as a
 * parcelable. A fromCart flag is added only when it is true. The constructor first clears every
 * fragment the given manager holds and commits that at once, so new pages start from an empty
 * manager. Returning POSITION_NONE makes the pager drop existing pages after a data change.
 */
package com.dramemex.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;

import com.dramemex.dtos.ProductInfoDTO;
import com.dramemex.fragments.ProductInfoFragment;

import java.util.ArrayList;

public class ProductInfoPagerAdapter extends FragmentPagerAdapter {

	private ArrayList<ProductInfoDTO> itemDTOs;
	/**
	 * Fixed at construction; it only decides whether getItem adds the "fromCart" argument.
	 */
	private boolean fromCart = false;

	public ProductInfoPagerAdapter(FragmentManager fm,
			ArrayList<ProductInfoDTO> ItemDTOs, boolean fromCart) {
		super(fm);

		// Removing the manager's fragments here affects every fragment the manager tracks, not
		// only this pager's pages; a transaction keeps the manager's own list right.
		if(fm.getFragments() != null) {
			FragmentTransaction transaction = fm.beginTransaction();
			for (Fragment fragment : fm.getFragments())
				if (fragment != null)
					transaction.remove(fragment);
			transaction.commitAllowingStateLoss();
			// Runs the removal now, before the pager adds pages through the same manager.
			// commitAllowingStateLoss lets the commit go through even after state was saved.
			fm.executePendingTransactions();
		}
		this.itemDTOs = ItemDTOs;
		this.fromCart = fromCart;

	}

	@Override
	public Fragment getItem(int position) {

		ProductInfoFragment productInfoFragment;
		try {

			productInfoFragment = new ProductInfoFragment();
			Bundle bundle = new Bundle();
			bundle.putParcelable("infoDTO", itemDTOs.get(position));
			if(fromCart)
				bundle.putBoolean("fromCart", this.fromCart);
			productInfoFragment.setArguments(bundle);

		} catch (Exception e) {
			e.printStackTrace();
			productInfoFragment = new ProductInfoFragment();
			Bundle bundle = new Bundle();
			bundle.putParcelable("infoDTO", itemDTOs.get(position));
			productInfoFragment.setArguments(bundle);
		}
		return productInfoFragment;
	}
	
	// Always recreate pages when the data set changes
	@Override
	public int getItemPosition(Object object) {

		return POSITION_NONE;
	}

	@Override
	public int getCount() {

		return itemDTOs.size();
	}

}
