/*
 * Tests how MainActivity runs commands through Termux's RUN_COMMAND service: the app starts the
 * service with a PendingIntent for the reply, and answer plays Termux by sending a result bundle
 * to it. start installs the package and grants the permission, as asked, before building the
 * activity. Replies reach the activity's callback as JSONObjects, gathered in answers in arrival
 * order. Tests cover output reaching the page, failure reasons, the timeout, a remembered refusal,
 * requests queued until the permission is granted, a refused service start, the one-time battery
 * prompt and the settings fallback.
 */
package com.peldalio.automa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import unnamed.TermuxRequest;

@RunWith(RobolectricTestRunner.class)
public class TermuxTest {
    /**
     * Shared by every activity built in one test, so indexes keep counting across them.
     */
    private final List<JSONObject> answers = new ArrayList<>();

    private MainActivity start(boolean installed, boolean granted) {
        if (installed) {
            PackageInfo termux = new PackageInfo();
            termux.packageName = "com.termux";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(termux);
        }
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.termux.permission.RUN_COMMAND");
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void run(MainActivity activity, boolean skipProbe) {
        // One argument and a 15000 ms timeout; every call here passes skipProbe as false.
        activity.runWhenTermuxReady(new TermuxRequest(new String[]{"run"}, 15000L), skipProbe, answers::add);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stands in for Termux: posts the result bundle to the PendingIntent the app handed over. */
    private void answer(Bundle result) throws Exception {
        Intent service;
        // Other services started since launch are skipped until a RUN_COMMAND start is found.
        do {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!"com.termux.RUN_COMMAND".equals(service.getAction()));
        PendingIntent reply = service.getParcelableExtra("com.termux.RUN_COMMAND_PENDING_INTENT");
        // The result bundle travels under the "result" extra of the reply intent.
        reply.send(RuntimeEnvironment.getApplication(), 0, new Intent().putExtra("result", result));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bundle result(String stdout, String stderr, int exitCode) {
        Bundle bundle = new Bundle();
        bundle.putString("stdout", stdout);
        bundle.putString("stderr", stderr);
        bundle.putInt("exitCode", exitCode);
        return bundle;
    }

    @Test
    public void thePagesRunIsAnsweredWithTermuxsOutput() throws Exception {
        MainActivity activity = start(true, true);
        activity.bridge.runInTermux(activity.bridge.key, "t1", "{\"arguments\":[\"run\"],\"timeoutMs\":15000}");
        shadowOf(Looper.getMainLooper()).idle();
        answer(result("started\n", "", 0));
        String script = shadowOf(activity.webView).getLastEvaluatedJavascript();
        // The reply is embedded in the script as an escaped string, with the request id t1.
        assertTrue(script, script.contains("\"t1\"") && script.contains("\\\"ok\\\":true") && script.contains("started"));
    }

    @Test
    public void batteryPromptComesOnce() {
        for (int run = 0; run < 2; run++) {
            MainActivity activity = start(true, true);
            // Request code 1 with the notification permission granted, 0 being PERMISSION_GRANTED.
            activity.onRequestPermissionsResult(1, new String[]{"android.permission.POST_NOTIFICATIONS"}, new int[]{0});
            int prompts = 0;
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if ("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS".equals(started.getAction())) {
                    prompts++;
                }
            }
            // One prompt on the first start, none on the second: the prompt having been shown is
            // remembered beyond the activity instance.
            assertEquals(run == 0 ? 1 : 0, prompts);
        }
    }

    @Test
    public void eachErrorReason() throws Exception {
        MainActivity activity = start(false, true);
        run(activity, false);
        assertEquals("not_installed", answers.get(0).getString("reason"));

        activity = start(true, true);
        run(activity, false);
        // Exit code 127 with that message means not_set_up; any other failure is failed, and one
        // mentioning allow-external-apps is not_allowed with a fix.
        answer(result("", "automa: No such file or directory", 127));
        assertEquals("not_set_up", answers.get(1).getString("reason"));
        run(activity, false);
        answer(result("", "boom", 1));
        assertEquals("failed", answers.get(2).getString("reason"));
        run(activity, false);
        answer(result("", "Set allow-external-apps=true", 1));
        assertEquals("not_allowed", answers.get(3).getString("reason"));
        assertTrue(answers.get(3).has("fix"));
        // The refusal is remembered: the next call is answered without contacting Termux.
        run(activity, false);
        assertTrue(answers.get(4).getBoolean("skipped"));
        // No service start is queued, so Termux was not contacted.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void developerSettingsFromThePageFallBackToDeviceInfo() {
        MainActivity activity = start(false, false);
        // With activity checking on, starting an intent no activity resolves throws; only device
        // info is made resolvable.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "DeviceInfo";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent("android.settings.DEVICE_INFO_SETTINGS"), info);
        activity.bridge.openDeveloperSettings(activity.bridge.key);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.DEVICE_INFO_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    /** Android refusing to start Termux's service, as it does for an app in the background. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class RefusingServiceShadow extends ShadowContextImpl {
        @Implementation
        @Override
        protected ComponentName startForegroundService(Intent service) {
            // Thrown for every foreground service start while this shadow is active.
            throw new ForegroundServiceStartNotAllowedException("not allowed");
        }
    }

    @Test
    @Config(shadows = RefusingServiceShadow.class)
    public void refusedServiceStartIsBlockedWithoutWatchdog() throws Exception {
        MainActivity activity = start(true, true);
        run(activity, false);
        // Idling past the 15 s timeout shows that no timeout answer follows the blocked one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(1, answers.size());
        assertEquals("blocked", answers.get(0).getString("reason"));
    }

    @Test
    public void noAnswerInTimeGivesPending() throws Exception {
        MainActivity activity = start(true, true);
        run(activity, false);
        // 16 s passes the 15000 ms timeout: the answer is ok but pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertTrue(answers.get(0).getBoolean("ok"));
        assertTrue(answers.get(0).getBoolean("pending"));
        // A late answer from Termux changes nothing: the first answer wins.
        answer(result("late", "", 0));
        assertEquals(1, answers.size());
    }

    @Test
    public void missingPermissionQueuesUntilGranted() throws Exception {
        MainActivity activity = start(true, false);
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        run(activity, false);
        run(activity, false);
        // Without the permission both requests wait unanswered.
        assertTrue(answers.isEmpty());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.termux.permission.RUN_COMMAND");
        // Request code 2 reporting the grant releases both queued requests, each answered
        // separately.
        activity.onRequestPermissionsResult(2, new String[]{"com.termux.permission.RUN_COMMAND"}, new int[]{0});
        shadowOf(Looper.getMainLooper()).idle();
        answer(result("one", "", 0));
        answer(result("two", "", 0));
        assertEquals(2, answers.size());
    }
}
