package com.calralor.EEDM596F;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Popup telling that the meter's option changed while recording. PopupActivity holds the shown
 * popup, so BLEService can finish it before showing a new one.
 */
public class Change_Popup extends Activity implements View.OnClickListener {
	public static Activity PopupActivity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_popup);
		setTitle(R.string.title_changepopup);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		PopupActivity = this;
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	protected void onDestroy() {
		if (PopupActivity == this)
			PopupActivity = null;
		super.onDestroy();
	}
}
