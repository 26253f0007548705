/*
 * Launches MainActivity as the launcher would, with no server configured, and expects the WebView
 * to show the bundled connect page. The WebView is found by walking the view tree from the decor
 * view rather than through the activity's field.
 */
package com.peldalio.automa;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void launchWithoutServerShowsConnectPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Runs anything the activity posted to the main looper during setup.
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(shadowOf(findWebView(activity.getWindow().getDecorView())).getLastLoadedUrl()
                .startsWith("https://appassets.androidplatform.net/assets/connect/index.html"));
    }

    /**
     * Depth first through the tree, returning the first WebView met, or null if there is none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
