/*
 * Shows a millisecond duration split into days, hours, minutes and seconds, with one TextView per
 * digit. An extra leading day digit sits inside a layout that appears only for 100 days or more.
 * updateValue looks up the child views on each call and then writes every digit from the same
 * split of the input.
 */
package com.tormevan.betpool.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tormevan.betpool.R;

public class NumPadView extends LinearLayout {
	
	private RelativeLayout num_0_0_0_layout;
	private TextView num_0_0_0;
	private TextView num_0_0;
	private TextView num_0_1;
	private TextView num_1_0;
	private TextView num_1_1;
	private TextView num_2_0;
	private TextView num_2_1;
	private TextView num_3_0;
	private TextView num_3_1;

	private Context mContext;

	public NumPadView(Context context) {
		super(context);
	}

	public NumPadView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NumPadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void initView() {
		num_0_0_0_layout = (RelativeLayout) findViewById(R.id.num_0_0_0_layout);
		num_0_0_0 = (TextView) findViewById(R.id.num_0_0_0);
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
		long sec = time % 60000 / 1000;
		long min = time % (60000 * 60) / (60000);
		long hours = time % (60000 * 60 * 24) / (60000 * 60);
		// Whole days at 86400000 ms per day; the three lines above keep only the remainder within
		// each larger unit.
		long days = time / (60000 * 60 * 24);

		// a third day digit is shown only when needed
		if (days > 99) {
			num_0_0_0_layout.setVisibility(View.VISIBLE);
			// For 123 days this writes 1 here, then 2 and 3 below; 1000 days or more puts two
			// digits in this slot.
			num_0_0_0.setText(days / 100 + "");
		} else {
			// Hidden with GONE so it takes no space beside the two day digits.
			num_0_0_0_layout.setVisibility(View.GONE);
		}
		num_0_0.setText(days % 100 / 10 + "");
		num_0_1.setText(days % 10 + "");
		num_1_0.setText(hours / 10 + "");
		num_1_1.setText(hours % 10 + "");
		num_2_0.setText(min / 10 + "");
		num_2_1.setText(min % 10 + "");
		num_3_0.setText(sec / 10 + "");
		num_3_1.setText(sec % 10 + "");
	}
}
