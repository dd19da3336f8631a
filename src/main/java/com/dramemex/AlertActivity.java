/*
 * Shows a title-less dialog-style screen whose title and message come from the launching intent's
 * "title" and "message" extras; the OK button closes it, and a launch with no extras closes it at
 * once.
 */
package com.dramemex;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class AlertActivity extends Activity {

	private TextView dialogTitle , dialogMessage;
	private Button btnOk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alert_dialog_ok);
		
		dialogTitle = (TextView) findViewById(R.id.text_title_alert_dialog);
		dialogMessage = (TextView) findViewById(R.id.text_message_alert_dialog);
		btnOk = (Button) findViewById(R.id.btn_ok_alert_dialog);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String title = bundle.getString("title");
			String message = bundle.getString("message");
			dialogTitle.setText(title);
			dialogMessage.setText(message);
		} else {
			finish();
		}

		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
