package com.mivorio.dev603083.app925372;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class AudioServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public AudioServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
