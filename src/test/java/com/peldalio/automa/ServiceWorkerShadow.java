/*
 * Robolectric has no ServiceWorkerController (a phone's comes from its WebView provider): this
 * shadow hands out one that keeps the client the app gives it.
 */
package com.peldalio.automa;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ServiceWorkerShadow {
    static ServiceWorkerClient client;

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient serviceWorkerClient) {
                client = serviceWorkerClient;
            }
        };
    }
}
