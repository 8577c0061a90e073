/*
 * Settings screen built from the ibohao_preference XML. While it is visible, between onResume and
 * onPause, it listens for preference changes and turns an edited city code into the myCity value
 * that PrefixChecker compares against. The three clickable entries show a test toast, open an SMS
 * share, or reload call counts. MobclickAgent is told of each pause and resume.
 */
package com.lorvavik.ibohao;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import com.mobclick.android.MobclickAgent;
import com.lorvavik.contacts.ContactCache;
import com.lorvavik.location.PhoneLocation;

public class IbohaoPreferenceActivity extends PreferenceActivity implements
    SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {
	
	private EditTextPreference locationPref;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.ibohao_preference);
		PreferenceScreen preferenceScreen = this.getPreferenceScreen();
		this.locationPref = (EditTextPreference) this.getPreferenceScreen()
            .findPreference("attr_display_location");
		
        // Each key must exist in the XML; for a missing one findPreference returns null and this
        // line throws.
        preferenceScreen.findPreference("testdisplay").setOnPreferenceClickListener(this);
        preferenceScreen.findPreference("friends_share").setOnPreferenceClickListener(this);
        preferenceScreen.findPreference("refresh_hot").setOnPreferenceClickListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

		// Paired with the registration in onResume, so changes are handled only while the screen
		// is in front.
		getPreferenceScreen().getSharedPreferences()
            .unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

		getPreferenceScreen().getSharedPreferences()
            .registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
	    String key) {
		
		// Only the city code is acted on. Storing myCity below fires this listener again, and that
		// key is ignored. An empty code, or one with no known location, leaves myCity as it was.
		if (TextUtils.equals(key, "city_code_edittext")) {
			EditTextPreference preferenceCityCode = (EditTextPreference) getPreferenceScreen()
	            .findPreference("city_code_edittext");
			
			String code = preferenceCityCode.getText();
			if (!TextUtils.isEmpty(code)) {
				String location = PhoneLocation.lookupLocation(this, code);
				if (!TextUtils.isEmpty(location)) {
					SharedPreferences prefs = PreferenceManager
					    .getDefaultSharedPreferences(this);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("myCity", location);
					editor.commit();
				}
			}
		}
		
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		if (key.equals("testdisplay")) {
        	
        	PhoneStateReceiver receiver = new PhoneStateReceiver();
        	
        	
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        	
        	// Blank stored text becomes "0", and the trimmed value is written back to the
        	// preference. Non-numeric text leaves location at 0, and " 2 " becomes "2" and then 2.
        	String str = prefs.getString("attr_display_location", "0").trim();
        	if (TextUtils.isEmpty(str)) {
        		str = "0";
        	}
        	locationPref.setText(str);
        	
        	int location = 0;
        	
        	try {
        		location = Integer.parseInt(str);
        	} catch(Exception e) {
        	}
        	
        	PhoneStateReceiver.showWarningToast(this, location);
        } else if (key.equals("friends_share")) {
        	String msg = getString(R.string.setting_share_message);
            Uri smsToUri = Uri.parse("smsto:");
            // A missing SMS app or any other failure to start is swallowed.
            try {
				Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
				smsIntent.putExtra("sms_body", msg);				
				startActivity(smsIntent);
			} catch (Exception e) {

			}
		} else if(key.equals("refresh_hot")) {
			CheckBoxPreference cb =  (CheckBoxPreference)preference;
			// Call counts are loaded only when the box reads checked.
			if (cb.isChecked()) {
				ContactCache.getInstance().loadCallCounts(this);
			}			
		}
		
		// Returning false lets the preference's normal click handling continue.
		return false;
	}

	@Override
	public void onBackPressed() {
		// The caller gets RESULT_OK with this activity's starting intent.
		setResult(Activity.RESULT_OK, getIntent());
		super.onBackPressed();
	}

	
}
