/*
 * Shows the product list passed under "relatedProductList" in a ListView through a
 * RelatedProductsAdapter, with the heading taken from the optional "title" argument. The adapter
 * is built in onCreate and attached when the view is created. The list's height is then set by the
 * dashboard activity once the list has been laid out.
 */
package com.dramemex.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dramemex.DashboardActivity;
import com.dramemex.R;
import com.dramemex.adapter.RelatedProductsAdapter;
import com.dramemex.dbhelper.DBConstants;
import com.dramemex.dtos.ProductInfoDTO;
import com.dramemex.interfaces.APPConstants;

import java.io.Serializable;
import java.util.ArrayList;

public class RelatedProductFragment extends Fragment implements APPConstants,DBConstants,Serializable {

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;
	private ArrayList<ProductInfoDTO> relatedProductList;
	private RelatedProductsAdapter adapter;
	private View relatedProductView;
	private ListView relatedProductListview;
	private TextView tv_title;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Building the adapter here, not in onCreateView, lets a recreated view reuse the same
		// adapter and list.
		relatedProductList = (ArrayList<ProductInfoDTO>) getArguments().getSerializable("relatedProductList");
		adapter = new RelatedProductsAdapter(getActivity(), relatedProductList);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			relatedProductView = inflater.inflate(R.layout.lay_related_product_list, null);
			relatedProductListview = (ListView) relatedProductView.findViewById(R.id.list_related_products);
			tv_title=(TextView) relatedProductView.findViewById(R.id.tv_related_items_title);
			if(getArguments()!=null) {
				if(getArguments().containsKey("title")) {
					tv_title.setText(getArguments().getString("title"));
				}
			}
			
			// Without a "title" argument the heading keeps its layout text.
			relatedProductListview.setAdapter(adapter);

			// Posting defers the height change until the list has been laid out with its rows; any
			// failure is only logged.
			relatedProductListview.post(new Runnable() {
				@Override
				public void run() {
					try 
					{
						((DashboardActivity) getActivity()).setListViewHeight(relatedProductListview);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		return relatedProductView;
	}

}
