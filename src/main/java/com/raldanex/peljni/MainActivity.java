package com.raldanex.peljni;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

import com.raldanex.pel.R;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shows the action bar home layout as the whole screen; this activity holds no other
		// logic.
		setContentView(R.layout.abs__action_bar_home);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.integer.abs__max_action_buttons, menu);
		// Returning true lets the inflated options menu be displayed.
		return true;
	}

}
