/*
 * Shows a millisecond duration as a countdown of two-digit days, hours, minutes and seconds, each
 * digit in its own TextView, with a label above. updateTime turns an end timestamp into the
 * remaining time and hands it to updateValue, which looks up the child views and writes the
 * digits. setLabel uses the label view that this lookup fills, so updateValue must have run first.
 */
package com.tormevan.betpool.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormevan.betpool.R;
import com.tormevan.betpool.Utils;

public class NumPadSmallView extends LinearLayout {
	
	private Context mContext;
	private TextView num_pad_label;
	private TextView num_0_0;
	private TextView num_0_1;
	private TextView num_1_0;
	private TextView num_1_1;
	private TextView num_2_0;
	private TextView num_2_1;
	private TextView num_3_0;
	private TextView num_3_1;

	public NumPadSmallView(Context context) {
		super(context);
	}

	public NumPadSmallView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NumPadSmallView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Called on every update, so these fields stay null until the first updateValue.
	 */
	private void initView() {
		num_pad_label = (TextView) findViewById(R.id.num_pad_label);
		num_0_0 = (TextView) findViewById(R.id.num_0_0);
		num_0_1 = (TextView) findViewById(R.id.num_0_1);
		num_1_0 = (TextView) findViewById(R.id.num_1_0);
		num_1_1 = (TextView) findViewById(R.id.num_1_1);
		num_2_0 = (TextView) findViewById(R.id.num_2_0);
		num_2_1 = (TextView) findViewById(R.id.num_2_1);
		num_3_0 = (TextView) findViewById(R.id.num_3_0);
		num_3_1 = (TextView) findViewById(R.id.num_3_1);
	}
	
	public void updateValue(long time) {
		initView();
		// Example: 90061000 ms gives 1 s, 1 min, 1 h and 1 day, shown as 01 01 01 01.
		long sec = time % 60000 / 1000;
		long min = time % (60000 * 60) / (60000);
		long hours = time % (60000 * 60 * 24) / (60000 * 60);
		long days = time / (60000 * 60 * 24);


		// only two digits are available for days
		if (days > 99) days = 99;


		num_0_0.setText(days / 10 + "");
		num_0_1.setText(days % 100 % 10 + "");
		num_1_0.setText(hours / 10 + "");
		num_1_1.setText(hours % 10 + "");
		num_2_0.setText(min / 10 + "");
		num_2_1.setText(min % 10 + "");
		num_3_0.setText(sec / 10 + "");
		num_3_1.setText(sec % 10 + "");
	}

	public void updateTime(long endTime) {
		long remainingTime = endTime - Utils.getCurTime();
		// A past end time shows all zeros rather than negative digits.
		if (remainingTime < 0) remainingTime = 0;
		updateValue(remainingTime);
	}

	public void setLabel(int resid) {
		num_pad_label.setText(resid);
	}
}
