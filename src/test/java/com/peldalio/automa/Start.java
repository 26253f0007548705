/*
 * The start command: launches MainActivity under Robolectric the way Android launches it, with the
 * intent given on the command line, lets it run for a while and prints what the screen then shows.
 * Arguments: [--action A] [--data URI] [--extra key=value]... [--wait seconds]
 */
package com.peldalio.automa;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // Robolectric loads this class again in its own class loader, so the arguments travel as a property.
        System.setProperty("automa.start.args", String.join("\u0001", args));
        Result result = new JUnitCore().run(Request.method(Start.class, "show"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void show() throws Exception {
        String joined = System.getProperty("automa.start.args", "");
        List<String> args = joined.isEmpty() ? List.of() : List.of(joined.split("\u0001"));
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        int waitSeconds = 3;
        for (int i = 0; i + 1 < args.size(); i += 2) {
            String value = args.get(i + 1);
            switch (args.get(i)) {
                case "--action": intent.setAction(value).removeCategory(Intent.CATEGORY_LAUNCHER); break;
                case "--data": intent.setData(Uri.parse(value)); break;
                case "--extra": intent.putExtra(value.substring(0, value.indexOf('=')), value.substring(value.indexOf('=') + 1)); break;
                case "--wait": waitSeconds = Integer.parseInt(value); break;
                default: throw new IllegalArgumentException("unknown argument " + args.get(i));
            }
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        for (int i = 0; i < waitSeconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        System.out.println("activity: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        print(activity.getWindow().getDecorView());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        }
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("started activity: " + started.toUri(0));
        }
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            System.out.println("started service: " + started.toUri(0));
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println("webview: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
