package com.calretix.MultiTimer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Sets the timer of one slot. MainActivity opens it with the slot number (1 to 4) as the int extra
 * "pID"; the entered minutes and seconds go to MainActivity.CountDown1.
 */
public class AddItem extends Activity {
	int pID;
	EditText editMin, editSec;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.additem);

		pID = getIntent().getIntExtra("pID", 1);
		TextView textViewTimer = (TextView) findViewById(R.id.textViewTimer);
		textViewTimer.setText("Timer " + pID);
		editMin = (EditText) findViewById(R.id.editMin);
		editSec = (EditText) findViewById(R.id.editSec);

		Button buttonStart = (Button) findViewById(R.id.buttonStart);
		buttonStart.setOnClickListener((View v) -> {
			act_buttonStart();
		});
		Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener((View v) -> {
			finish();
		});
	}

	/**
	 * A total of 0 seconds starts nothing and the screen stays open.
	 */
	private void act_buttonStart() {
		long v = getNumber(editMin) * 60 + getNumber(editSec);
		if (v > 0) {
			MainActivity.CountDown1(v, pID);
			finish();
		}
	}

	// An empty field counts as 0.
	private static long getNumber(EditText editText) {
		String s = editText.getText().toString();
		if (s.equals("")) return 0;
		return Long.valueOf(s);
	}
}
