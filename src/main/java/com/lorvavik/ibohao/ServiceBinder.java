/*
 * Binder that holds a reference to the IbohaoService it was created with.
 */
package com.lorvavik.ibohao;

import android.os.Binder;

public final class ServiceBinder extends Binder {
    final IbohaoService service;

    public ServiceBinder(IbohaoService service) {
        this.service = service;
    }
}
