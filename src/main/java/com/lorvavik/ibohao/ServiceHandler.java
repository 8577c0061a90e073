/*
 * Handles messages for the service. What 6 sets ContactCache.contactsDirty, what 7 sets
 * ContactCache.phonesDirty, and every message is also passed to the base Handler.
 */
package com.lorvavik.ibohao;

import android.os.Handler;
import android.os.Message;

import com.lorvavik.contacts.ContactCache;

final class ServiceHandler extends Handler {
    final IbohaoService service;

    ServiceHandler(IbohaoService service) {
        this.service = service;
    }

    public final void handleMessage(Message message) {
        switch(message.what) {
        case 6:
            ContactCache.contactsDirty = true;
            break;
        case 7:
            ContactCache.phonesDirty = true;
            break;
        }
        super.handleMessage(message);
    }

}
