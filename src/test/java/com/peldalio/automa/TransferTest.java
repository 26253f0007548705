/*
 * Drives MainActivity under Robolectric to check how files move in and out of the app. It covers
 * page downloads sent as base64 pieces over the bridge, plain URL downloads handed to the
 * DownloadManager, files shared in by an ACTION_SEND intent, folders picked with the document tree
 * picker and then written, listed and read, and the WebView file chooser. Each test builds its own
 * activity and passes the bridge's own key to every bridge call, since a call with another key is
 * refused. Work the activity queues is flushed before checking, either by waiting on an empty task
 * on its serial executor or by idling the main looper.
 */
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

    /**
     * Encodes bytes as a single line of base64, the text form that appendDownload and saveBase64
     * take here; NO_WRAP keeps line breaks out of it.
     */
    private static String b64(byte[] bytes) { return Base64.encodeToString(bytes, Base64.NO_WRAP); }

    /** Captures what the [n]th file saved to MediaStore Downloads receives. */
    private static ByteArrayOutputStream downloadsSink(MainActivity activity, int n) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Robolectric's resolver hands this stream to whoever opens the Downloads URI ending in n,
        // so the bytes saved to that entry land in out; it has to be registered before the save
        // opens the entry.
        shadowOf(activity.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/" + n), out);
        return out;
    }

    @Test
    public void blobDownloadInOneAndInSeveralPiecesIsSaved() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String key = activity.bridge.key;
        ByteArrayOutputStream out = downloadsSink(activity, 1);
        // The returned id ties the following pieces together, and the two appends are expected to
        // join in call order into the CSV text.
        String id = activity.bridge.beginDownload(key, "report.csv", "text/csv");
        assertTrue(activity.bridge.appendDownload(key, id, b64("a,b\n".getBytes())));
        assertTrue(activity.bridge.appendDownload(key, id, b64("1,2\n".getBytes())));
        // The joined text is checked only after finishDownload, which is expected to write it to
        // the first Downloads entry under the given display name.
        activity.bridge.finishDownload(key, id);
        assertEquals("a,b\n1,2\n", out.toString());
        assertEquals("report.csv", shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));

        // The second save becomes Downloads entry 2, so it needs its own sink.
        ByteArrayOutputStream whole = downloadsSink(activity, 2);
        // saveBase64 saves a whole file in one call, with no begin, append or finish.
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
        // After cancelDownload the id is no longer known: a further append returns false,
        // finishDownload inserts nothing into MediaStore, and the cache's downloads folder is left
        // empty.
        activity.bridge.cancelDownload(key, id);
        assertFalse(activity.bridge.appendDownload(key, id, b64(new byte[] {9})));
        activity.bridge.finishDownload(key, id);
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
        // list() gives null for a missing folder, so this expects the folder to exist and hold no
        // partial file.
        assertEquals(0, new File(activity.getCacheDir(), "downloads").list().length);
    }

    @Test
    public void plainDownloadGoesToTheDownloadManagerWithTheServersCookie() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The cookie is set for the server's origin before the download starts, so the request
        // built for that URL can carry it.
        android.webkit.CookieManager.getInstance().setCookie("http://127.0.0.1:3100", "session=s1");
        // A normal URL goes to the WebView's download listener; the title is expected to come from
        // the Content-Disposition filename, here a.pdf.
        shadowOf(activity.webView).getDownloadListener().onDownloadStart("http://127.0.0.1:3100/files/a.pdf",
                "agent", "attachment; filename=\"a.pdf\"", "application/pdf", 10);
        android.app.DownloadManager manager = activity.getSystemService(android.app.DownloadManager.class);
        // Two shadows are needed: the manager's shadow gives the first enqueued request, and that
        // request's own shadow exposes its title and headers.
        org.robolectric.shadows.ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(0));
        assertEquals("a.pdf", request.getTitle().toString());
        assertTrue(request.getRequestHeaders().contains(android.util.Pair.create("Cookie", "session=s1")));
    }

    @Test
    public void sharedFileIsImportedOnce() throws Exception {
        // A real temporary file is shared by file URI so that the import has "hello" to copy.
        File source = File.createTempFile("notes", ".txt");
        Files.write(source.toPath(), "hello".getBytes());
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(source));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, share).setup();
        MainActivity activity = controller.get();
        // Waiting on an empty task submitted after the import lets the queued import finish; the
        // test relies on the executor running tasks in the order they were submitted.
        activity.serialExecutor.submit(() -> { }).get();
        File dir = activity.incoming.storageDir();
        assertEquals("hello", new String(Files.readAllBytes(new File(dir, source.getName()).toPath())));

        // Delivering the same share again through onNewIntent must not copy the file a second
        // time.
        controller.newIntent(new Intent(share));
        activity.serialExecutor.submit(() -> { }).get();
        ShadowLooper.idleMainLooper();
        assertEquals(2, dir.list().length);  // the one import and imported.txt
        // Nor does an activity restored with the share as its intent.
        controller.recreate().get().serialExecutor.submit(() -> { }).get();
        assertEquals(2, dir.list().length);
        // A fresh start with the same share imports nothing but still opens a page.
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class, new Intent(share)).setup().get();
        fresh.serialExecutor.submit(() -> { }).get();
        ShadowLooper.idleMainLooper();
        assertEquals(2, dir.list().length);
        // The fresh activity still loads a page even though its share was already imported.
        assertNotNull(shadowOf(fresh.webView).getLastLoadedUrl());
    }

    @Test
    public void folderPickAnswersThePageAndAReplacedRequestGetsItsError() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf(activity.webView);
        // Two picks in a row: the page is answered at once for "first" with a replacement error,
        // and only "second" waits for the picker.
        activity.bridge.pickFolder(activity.bridge.key, "first", "acme");
        activity.bridge.pickFolder(activity.bridge.key, "second", "acme");
        ShadowLooper.idleMainLooper();
        assertTrue(web.getLastEvaluatedJavascript().contains("\"first\""));
        assertTrue(web.getLastEvaluatedJavascript().contains("Replaced by a newer request"));

        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAutoma");
        // The picker the activity started is answered with a tree URI, as if the user had chosen
        // that folder.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        ShadowLooper.idleMainLooper();
        assertTrue(web.getLastEvaluatedJavascript().contains("\"second\""));
        assertTrue(web.getLastEvaluatedJavascript().contains("primary%3AAutoma"));
        // The tree is kept under the name acme, and the pending request id is cleared once the
        // page is answered.
        assertEquals(tree, activity.sharedFolder.folderOf("acme"));
        assertNull(activity.pendingRequestId);

        // A cancelled picker with no data answers the page with an error instead of a folder.
        activity.bridge.pickFolder(activity.bridge.key, "third", "acme");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertTrue(web.getLastEvaluatedJavascript().contains("No folder picked"));
    }

    /** A folder the user could pick, as a documents app serves it: a temporary directory. */
    public static class FolderProvider extends android.content.ContentProvider {
        /**
         * Set by the test before the provider is used; every document id resolves under this
         * directory.
         */
        static File root;

        /**
         * The document id "root" means the directory itself; any other id is resolved as a path
         * relative to it.
         */
        private static File fileOf(Uri uri) {
            String id = android.provider.DocumentsContract.getDocumentId(uri);
            return id.equals("root") ? root : new File(root, id);
        }

        @Override public boolean onCreate() { return true; }

        /**
         * Each entry becomes a row of name, name, MIME type and size; the values go in that fixed
         * order whatever column names are asked for, so the caller's projection must have four
         * columns in that order.
         */
        @Override public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
            for (File file : fileOf(uri).listFiles()) {
                cursor.addRow(new Object[] {file.getName(), file.getName(), file.isDirectory() ? "vnd.android.document/directory" : "text/plain", file.length()});
            }
            return cursor;
        }

        /**
         * Every call is handled as a create: it returns a document URI under the parent tree whose
         * id is the display name, and the file only appears once openFile opens it for writing.
         */
        @Override public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            Uri parent = extras.getParcelable(android.provider.DocumentsContract.EXTRA_URI, Uri.class);
            String name = extras.getString(android.provider.DocumentsContract.Document.COLUMN_DISPLAY_NAME);
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(android.provider.DocumentsContract.EXTRA_URI, android.provider.DocumentsContract.buildDocumentUriUsingTree(parent, name));
            return out;
        }

        @Override public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens the real file with the mode the caller asked for, so writes land on disk where
            // the test can read them back.
            return android.os.ParcelFileDescriptor.open(fileOf(uri), android.os.ParcelFileDescriptor.parseMode(mode));
        }

        /**
         * The other provider operations do nothing; these tests only query, call and open.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void pickedFolderServesThePagesWritesListsAndReads() throws Exception {
        // Root must be set before the provider is created under test.folders, the authority the
        // tree URI below names.
        FolderProvider.root = Files.createTempDirectory("folder").toFile();
        Robolectric.buildContentProvider(FolderProvider.class).create("test.folders");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf(activity.webView);
        String key = activity.bridge.key;
        // Before any folder is kept for acme, listing answers the page with an error.
        activity.bridge.listFolder(key, "none", "acme");
        // These folder calls answer the page later, so the test waits for the evaluated script;
        // String.valueOf covers the null before any script has run.
        ConnectTest.await(() -> String.valueOf(web.getLastEvaluatedJavascript()).contains("No folder picked"));
        // Keeping the tree directly skips the picker; its document id root maps to the temporary
        // directory.
        activity.sharedFolder.keepFolder("acme", android.provider.DocumentsContract.buildTreeDocumentUri("test.folders", "root"));
        activity.bridge.writeFile(key, "w1", "acme", "notes.txt", "hello");
        ConnectTest.await(() -> web.getLastEvaluatedJavascript().contains("\"w1\""));
        // Writing the same name again must replace the content, leaving "hi" on disk.
        activity.bridge.writeFile(key, "w2", "acme", "notes.txt", "hi");
        ConnectTest.await(() -> web.getLastEvaluatedJavascript().contains("\"w2\""));
        assertEquals("hi", new String(Files.readAllBytes(new File(FolderProvider.root, "notes.txt").toPath())));
        activity.bridge.listFolder(key, "l1", "acme");
        ConnectTest.await(() -> web.getLastEvaluatedJavascript().contains("\"l1\""));
        assertTrue(web.getLastEvaluatedJavascript().contains("notes.txt"));
        activity.bridge.readFile(key, "r1", "acme", "notes.txt");
        ConnectTest.await(() -> web.getLastEvaluatedJavascript().contains("\"r1\""));
        assertTrue(web.getLastEvaluatedJavascript().contains("hi"));
        // Reading a name that does not exist ends in a No such file error for the page.
        activity.bridge.readFile(key, "r2", "acme", "gone.txt");
        ConnectTest.await(() -> web.getLastEvaluatedJavascript().contains("No such file"));
    }

    @Test
    public void chooserResultReachesTheCallback() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A one-element array lets the lambda store the value the callback receives.
        Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> got[0] = value;
        // createIntent returns this same intent, and the result is delivered for it, which links
        // the result to this chooser.
        Intent chooser = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return chooser; }
        };
        // Returning true means the activity keeps the callback and will answer it later.
        assertTrue(shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, callback, params));
        Uri file = Uri.parse("content://docs/photo.jpg");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(Arrays.asList(file), Arrays.asList(got[0]));
        // After answering, the activity holds no callback.
        assertNull(activity.filePathCallback);
    }
}
