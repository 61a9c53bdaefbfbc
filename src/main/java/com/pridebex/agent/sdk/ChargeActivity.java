/*
 * Shows the intent's "desc" and "account" extras as two stacked lines; LingliuSdk.pay fills these
 * keys with the product name and the price.
 */
package com.pridebex.agent.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * sdk自己的充值界面，展示订单的描述和金额
 */
public class ChargeActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView descView = new TextView(this);
		descView.setText(getIntent().getStringExtra("desc"));
		layout.addView(descView);

		TextView accountView = new TextView(this);
		accountView.setText(getIntent().getStringExtra("account"));
		layout.addView(accountView);

		// The layout is built in code, with no layout resource.
		setContentView(layout);
	}
}
