package co.alberia.japantales;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a service in this process to the clients bound to it.
 */
public class LocalBinder<T> extends Binder {

    final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
