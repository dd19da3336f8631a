package com.dramemex.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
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

import com.dramemex.R;
import com.dramemex.customviews.ProgressBarCircularIndeterminate;

/**
 * Opens the page a banner points to (the "URL" argument) in a WebView; with no URL it shows an
 * alert and then leaves.
 */
public class BannerRedirectionFragment extends Fragment
{
	private WebView webView;
	private View view;

	private ProgressBarCircularIndeterminate progressBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.contact_us, null);
		webView = (WebView) view.findViewById(R.id.contact_us_view);
		progressBar = (ProgressBarCircularIndeterminate) view.findViewById(R.id.webview_loader);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new CustomWebViewClient());
		String url = getArguments().getString("URL");
		if (url != null && !(url.trim().equalsIgnoreCase("")))
		{
			webView.loadUrl(url);
		}
		else
		{
			// Banners without a redirection URL arrive here with "".
			simpleAlertDialog(R.string.data_not_loaded);
		}
		return view;
	}

	private void simpleAlertDialog(int message)
	{
		final Dialog alertDialog = new Dialog(getActivity());
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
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
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			progressBar.setVisibility(View.VISIBLE);
		}
	}
}
