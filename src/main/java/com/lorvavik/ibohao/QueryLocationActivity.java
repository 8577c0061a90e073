/*
 * Looks the place up again on each edit of the number field. The activity registers itself as the
 * field's watcher, and only afterTextChanged acts, asking PhoneLocation for the place of the whole
 * typed text.
 */
package com.lorvavik.ibohao;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvavik.location.PhoneLocation;

/**
 * Options menu "location": shows the place of the typed number, "Unknown" when the data has none.
 */
public class QueryLocationActivity extends Activity implements TextWatcher {
	private TextView placeView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.query_location);
		setTitle(R.string.location);
		placeView = (TextView) findViewById(R.id.query_place);
		placeView.setText(R.string.location_empty);
		((EditText) findViewById(R.id.query_number)).addTextChangedListener(this);
	}

	public void afterTextChanged(Editable s) {
		// An emptied field shows the placeholder again instead of looking anything up.
		if (s.length() == 0) {
			placeView.setText(R.string.location_empty);
			return;
		}
		String location = PhoneLocation.lookupLocation(this, s.toString());
		// lookupLocation returns "" rather than null when the data has no place for the prefix, so
		// a length test covers the unknown case.
		if (location.length() == 0) {
			placeView.setText(R.string.unknown);
		} else {
			placeView.setText(location);
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
