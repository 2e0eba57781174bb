package com.torrolix.and.service.binding;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Binds the service of the given class with the given context as soon as it is created, and keeps
 * the service in {@link #service} while it is connected. Subclasses override the callbacks they
 * need: onServiceConnected, then onServiceBound, when the service arrives; onServiceDisconnected
 * when its process goes away; onServiceUnbound after unbind, when a service was connected.
 */
public class ServiceBinder<T> {

    /**
     * The bound service, null until connected.
     */
    public T service;

    /**
     * 1 while the binding is held, 0 once bindService failed or unbind ran.
     */
    public final AtomicInteger bindState = new AtomicInteger(0);

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (!(binder instanceof ServiceProvider)) {
                return;
            }
            service = (T) ((ServiceProvider) binder).getService();
            ServiceBinder.this.onServiceConnected(service);
            // The connected callback may have unbound already.
            if (service != null) {
                ServiceBinder.this.onServiceBound(service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            T lost = service;
            service = null;
            ServiceBinder.this.onServiceDisconnected(lost);
        }
    };

    public ServiceBinder(Class<T> serviceClass, Context context) {
        if (context.bindService(new Intent(context, serviceClass), connection, Context.BIND_AUTO_CREATE)) {
            bindState.set(1);
        }
    }

    /**
     * Releases the binding with the context that made it; a second call does nothing.
     */
    public void unbind(Context context) {
        if (bindState.getAndSet(0) != 1) {
            return;
        }
        context.unbindService(connection);
        T released = service;
        service = null;
        // Unbound before the service arrived: there is nothing to release.
        if (released != null) {
            onServiceUnbound(released);
        }
    }

    public void onServiceConnected(T service) {
    }

    public void onServiceBound(T service) {
    }

    public void onServiceDisconnected(T service) {
    }

    public void onServiceUnbound(T service) {
    }
}
