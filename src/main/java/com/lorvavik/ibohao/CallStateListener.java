package com.lorvavik.ibohao;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.util.Log;

import com.lorvavik.location.PhoneLocation;

final class CallStateListener extends PhoneStateListener {
    final IbohaoService service;

    private CallStateListener(IbohaoService ibohaoservice) {
        service = ibohaoservice;
    }

	/**
	 * The byte argument is ignored; it only selects this constructor.
	 */
	CallStateListener(IbohaoService ibohaoservice, byte byte0) {
		this(ibohaoservice);
	}

	public final void onCallStateChanged(int i, String s) {
        switch(i) {
        case 0:
            Log.d("IbohaoService", "idle");
            // On idle, any pending redial is cancelled first, and redial() then runs whether or
            // not one was pending.
            if(service.redialPending) {
                service.cancelRedial();
            }
            service.redial();
            break;
        case 1:
        	Log.d("IbohaoService", "ringing");
        	Context context = service.getApplicationContext();
            SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
            if(sharedpreferences != null) {
                boolean flag = sharedpreferences.getBoolean("attr_incall_option", true);
                // The option defaults to true; s is the incoming number whose location becomes the
                // message.
                if(flag) { 
                    service.message = PhoneLocation.lookupLocation(context, s);
                    service.scheduleRedial();
                    service.showLocation();
                }
            }
            break;
        case 2:
            Log.d("IbohaoService", "offhook");
            // On offhook the scheduled redial is dropped and the offhook time is recorded.
            service.cancelRedial();
            ContactActions.offhookTime = System.currentTimeMillis();
            break;
        }
        super.onCallStateChanged(i, s);
    }

}
