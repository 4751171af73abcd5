package com.solvalix.StrelkaGPS;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The PRO purchase screen (ColorPickerDialog.showProInfoDialog's Buy). It shows whether PRO is
 * paid and offers a Buy button. The purchase goes through Billing (stubs/billing), a stand-in
 * for the store's billing service.
 */
public class ShopActivity extends Activity {

	TextView statusText;
	Button buyButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.buyPRO);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		statusText = new TextView(this);
		buyButton = new Button(this);
		buyButton.setText(R.string.buyPRO);
		buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Billing.purchase();
				showStatus();
			}
		});
		root.addView(statusText);
		root.addView(buyButton);
		setContentView(root);
		showStatus();
	}

	void showStatus() {
		boolean paid = Billing.isPaid();
		statusText.setText(paid ? R.string.shop_Paid : R.string.shop_Unpaid);
		buyButton.setEnabled(!paid);
	}
}
