/*
 * Shows a product's specification screen. onCreate reads the title, product name, price and an
 * HTML string from the arguments, so they must be set before the fragment is created. onCreateView
 * puts the three strings into TextViews, renders the HTML in a WebView with JavaScript enabled,
 * and turns off the dashboard's left-menu sliding.
 */
package com.dramemex.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dramemex.DashboardActivity;
import com.dramemex.R;

import java.io.Serializable;

public class SpecificationFragment extends Fragment implements Serializable {

	private View specificationView;
	private WebView specificationWebview;
	private String htmlString = "";
	private TextView txtProductName,txtProductPrice,txtTitle;
	private String productName = "",productPrice = "",title = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing key makes getString return null, which replaces the "" defaults these fields
		// start with.
		htmlString = getArguments().getString("htmlString");
		productName = getArguments().getString("name");
		productPrice = getArguments().getString("price");
		title = getArguments().getString("title");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		specificationView = inflater.inflate(R.layout.lay_specification, null);
		specificationWebview = (WebView) specificationView.findViewById(R.id.specificationWebview);
		txtProductName = (TextView) specificationView.findViewById(R.id.txt_product_title);
		txtProductPrice = (TextView) specificationView.findViewById(R.id.txt_product_price);
		txtTitle = (TextView) specificationView.findViewById(R.id.txt_title);
		
		txtTitle.setText(title);
		txtProductName.setText(productName);
		txtProductPrice.setText(productPrice);
		
		specificationWebview.getSettings().setJavaScriptEnabled(true);
		// The HTML is rendered from the string as UTF-8 text/html. An empty base URL and history
		// URL are used, so no page is fetched from the network.
		specificationWebview.loadDataWithBaseURL("", htmlString, "text/html", "UTF-8", "");
		((DashboardActivity) getActivity()).setLeftMenuSlidingEnabled(false, View.GONE);
		return specificationView;
	}
}
