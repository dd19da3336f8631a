/*
 * Shows a web page in a WebView, taking its URL from the "URL" argument and adding the stored
 * session id as an SID query parameter. A progress bar is shown while each page loads and hidden
 * when it finishes. When the argument is missing or blank, an alert is shown instead, and closing
 * the alert pops this fragment off the back stack.
 */
package com.dramemex.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.dramemex.MageApplication;
import com.dramemex.R;
import com.dramemex.customviews.ProgressBarCircularIndeterminate;
import com.dramemex.interfaces.APPConstants;

import java.io.Serializable;

public class ContactUsFragment extends Fragment implements Serializable,APPConstants
{
	private WebView webView;
	private View view;

	private ProgressBarCircularIndeterminate progressBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.contact_us, null);
		webView =(WebView) view.findViewById(R.id.contact_us_view);
		progressBar = (ProgressBarCircularIndeterminate) view.findViewById(R.id.webview_loader);
		webView.requestFocus(View.FOCUS_DOWN);
		// JavaScript is on and the page's viewport meta tag is honoured, so pages lay out as on a
		// mobile browser.
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setJavaScriptEnabled(true);
		String url=getArguments().getString("URL");
		if(url!=null && !(url.trim().equalsIgnoreCase("")))
		{
			String append="?";
			// The separator follows any existing query: a URL without '?' gets "?SID=…", and one
			// already carrying "id=3" gets "&SID=…".
			if(url.contains("?"))
				append="&";
			webView.loadUrl(url+append+"SID=" + MageApplication.appPreferences.getSessionId(getActivity()));
		}
		else
		{
			simpleAlertDialog(R.string.data_not_loaded);
		}
		webView.setWebViewClient(new CustomWebViewClient());
		return view;
	}
	
	/**
	 * The dismiss listener pops the back stack whether the dialog closes through OK or the back
	 * key, so the user never sees the empty WebView.
	 */
	private void simpleAlertDialog(int message)
	{
		final Dialog alertDialog = new Dialog(getActivity());
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		alertDialog.setContentView(R.layout.alert_dialog_ok);
		alertDialog.setCanceledOnTouchOutside(false);
		TextView alert_title = (TextView) alertDialog.findViewById(R.id.text_title_alert_dialog);
		TextView alert_message = (TextView) alertDialog.findViewById(R.id.text_message_alert_dialog);
		Button btn_ok = (Button) alertDialog.findViewById(R.id.btn_ok_alert_dialog);
		alert_title.setText(getString(R.string.lbl_alert));
		alert_message.setText(message);
		btn_ok.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				alertDialog.dismiss();
			}
		});
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});
		alertDialog.show();
	}

	public class CustomWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning the default keeps every link inside this WebView.
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// query is left out so the session id is not logged
			System.out.println("load url : "+(url!=null && url.contains("?") ? url.substring(0, url.indexOf('?')) : url));
			// Every navigation, including redirects, shows the bar again until the matching
			// onPageFinished hides it.
			progressBar.setVisibility(View.VISIBLE);
		}
	}
}
