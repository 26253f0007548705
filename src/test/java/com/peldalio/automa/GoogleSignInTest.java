/*
 * Checks the sign-in bridge call: the page asks through googleSignIn with a request id, and the
 * reply arrives as JavaScript evaluated in the WebView carrying that id. Declaring no sign-in
 * service, or two, in the manifest must give an error. A last test checks BindingHelper's view
 * check with a dialog fragment.
 */
package com.peldalio.automa;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.BindingHelper;
import unnamed.ViewFragment;
import unnamed.ViewOwner;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {

    /** Asks for sign-in through the bridge and gives the script that answered the page. */
    private static String signIn(MainActivity activity) throws Exception {
        // The request the page would send, as a JSON string with the client id, a nonce and a
        // login hint.
        String request = new JSONObject().put("serverClientId", "client-1").put("nonce", "n-7")
                .put("loginHint", "ann@example.com").toString();
        activity.bridge.googleSignIn(activity.bridge.key, "g1", request);
        String answer = null;
        // Up to 100 rounds of 20 ms, about 2 seconds, until the last evaluated script names the
        // request id "g1" in quotes.
        for (int i = 0; i < 100 && (answer == null || !answer.contains("\"g1\"")); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            answer = shadowOf(activity.webView).getLastEvaluatedJavascript();
        }
        return answer;
    }

    @Test
    public void theManifestsProviderAnswersThePage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String answer = signIn(activity);
        // The reply is JSON embedded as a string inside the script, so its quotes appear
        // backslashed.
        assertTrue(answer, answer.contains("\\\"ok\\\":true") && answer.contains("ann@example.com"));
        assertTrue(answer.contains("idToken"));
    }

    @Test
    public void noProviderOrTwoGiveAnError() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The mutable package info lets the test rewrite the declared services after the activity
        // has started.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        ServiceInfo declared = info.services[0];
        info.services = new ServiceInfo[0];
        assertTrue(signIn(activity).contains("No sign-in provider"));

        // A copy of the declared service under another name with the same metadata, so two
        // providers are declared.
        ServiceInfo second = new ServiceInfo(declared);
        second.name = "unnamed.SecondProvider";
        second.metaData = new Bundle(declared.metaData);
        info.services = new ServiceInfo[] {declared, second};
        // Evaluating an empty script replaces the previous reply, so the polling loop cannot stop
        // on the old "g1" answer.
        activity.webView.evaluateJavascript("", null);
        assertTrue(signIn(activity).contains("No sign-in provider"));
    }

    /** A dialog fragment passes the view check once it has a view, and fails it without one. */
    @Test
    public void aDialogFragmentFailsTheViewCheckOnlyWithoutAView() {
        // An array, so the anonymous fragment below can return a different view after it is
        // created.
        View[] view = {new View(RuntimeEnvironment.getApplication())};
        BindingHelper check = new BindingHelper(new ViewFragment() {
            public View getView() { return view[0]; }
            public boolean getShowsDialog() { return true; }
            public void dispatchResult(int requestCode, int resultCode, android.content.Intent data) {}
        });
        check.checkViewCreated(new ViewOwner() {});
        view[0] = null;
        // With the view gone the same check throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> check.checkViewCreated(new ViewOwner() {}));
    }
}
