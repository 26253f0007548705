package com.peldalio.automa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 9-12: blob downloads, shared files, folder pick and the file chooser, from MainActivity's start. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    private static String b64(byte[] bytes) { return Base64.encodeToString(bytes, Base64.NO_WRAP); }

    /** Captures what the [n]th file saved to MediaStore Downloads receives. */
    private static ByteArrayOutputStream downloadsSink(MainActivity activity, int n) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/" + n), out);
        return out;
    }

    @Test
    public void blobDownloadInOneAndInSeveralPiecesIsSaved() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String key = activity.bridge.key;
        ByteArrayOutputStream out = downloadsSink(activity, 1);
        String id = activity.bridge.beginDownload(key, "report.csv", "text/csv");
        assertTrue(activity.bridge.appendDownload(key, id, b64("a,b\n".getBytes())));
        assertTrue(activity.bridge.appendDownload(key, id, b64("1,2\n".getBytes())));
        activity.bridge.finishDownload(key, id);
        assertEquals("a,b\n1,2\n", out.toString());
        assertEquals("report.csv", shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));

        ByteArrayOutputStream whole = downloadsSink(activity, 2);
        activity.bridge.saveBase64(key, "one.bin", "application/octet-stream", b64(new byte[] {1, 2, 3}));
        assertArrayEquals(new byte[] {1, 2, 3}, whole.toByteArray());
        // A call without the bridge key saves nothing.
        assertEquals("", activity.bridge.beginDownload("wrong", "x", "text/plain"));
    }

    @Test
    public void cancelledDownloadLeavesNoFile() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String key = activity.bridge.key;
        String id = activity.bridge.beginDownload(key, "big.zip", "application/zip");
        assertTrue(activity.bridge.appendDownload(key, id, b64(new byte[] {9, 9})));
        activity.bridge.cancelDownload(key, id);
        assertFalse(activity.bridge.appendDownload(key, id, b64(new byte[] {9})));
        activity.bridge.finishDownload(key, id);
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
        assertEquals(0, new File(activity.getCacheDir(), "downloads").list().length);
    }

    @Test
    public void plainDownloadGoesToTheDownloadManagerWithTheServersCookie() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        android.webkit.CookieManager.getInstance().setCookie("http://127.0.0.1:3100", "session=s1");
        shadowOf(activity.webView).getDownloadListener().onDownloadStart("http://127.0.0.1:3100/files/a.pdf",
                "agent", "attachment; filename=\"a.pdf\"", "application/pdf", 10);
        android.app.DownloadManager manager = activity.getSystemService(android.app.DownloadManager.class);
        org.robolectric.shadows.ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(0));
        assertEquals("a.pdf", request.getTitle().toString());
        assertTrue(request.getRequestHeaders().contains(android.util.Pair.create("Cookie", "session=s1")));
    }

    @Test
    public void sharedFileIsImportedOnce() throws Exception {
        File source = File.createTempFile("notes", ".txt");
        Files.write(source.toPath(), "hello".getBytes());
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(source));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, share).setup();
        MainActivity activity = controller.get();
        activity.serialExecutor.submit(() -> { }).get();
        File dir = activity.incoming.storageDir();
        assertEquals("hello", new String(Files.readAllBytes(new File(dir, source.getName()).toPath())));

        controller.newIntent(new Intent(share));
        activity.serialExecutor.submit(() -> { }).get();
        ShadowLooper.idleMainLooper();
        assertEquals(2, dir.list().length);  // the one import and imported.txt
    }

    @Test
    public void folderPickAnswersThePageAndAReplacedRequestGetsItsError() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf(activity.webView);
        activity.bridge.pickFolder(activity.bridge.key, "first", "acme");
        activity.bridge.pickFolder(activity.bridge.key, "second", "acme");
        ShadowLooper.idleMainLooper();
        assertTrue(web.getLastEvaluatedJavascript().contains("\"first\""));
        assertTrue(web.getLastEvaluatedJavascript().contains("Replaced by a newer request"));

        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAutoma");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        ShadowLooper.idleMainLooper();
        assertTrue(web.getLastEvaluatedJavascript().contains("\"second\""));
        assertTrue(web.getLastEvaluatedJavascript().contains("primary%3AAutoma"));
        assertEquals(tree, activity.sharedFolder.folderOf("acme"));
        assertNull(activity.pendingRequestId);

        activity.bridge.pickFolder(activity.bridge.key, "third", "acme");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertTrue(web.getLastEvaluatedJavascript().contains("No folder picked"));
    }

    @Test
    public void chooserResultReachesTheCallback() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> got[0] = value;
        Intent chooser = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return chooser; }
        };
        assertTrue(shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, callback, params));
        Uri file = Uri.parse("content://docs/photo.jpg");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(Arrays.asList(file), Arrays.asList(got[0]));
        assertNull(activity.filePathCallback);
    }
}
