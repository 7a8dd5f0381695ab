/*
 * Tests ShareActivity's four ways of sharing the wall's JPEG screenshot. Mail and file work
 * locally, while the two web buttons upload the file through HTTPUploader and then open a share
 * page carrying the returned link. Setup lets the wall finish its scan and reaches the share
 * screen through menu item 0, so the screenshot already exists when each test starts. The local
 * server stores each upload under its id in a temporary folder, so shareLink can compare the
 * stored bytes with the screenshot.
 */
package com.dalralia.appwallfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import shareserver.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Rule
    public TemporaryFolder uploads = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final PausedExecutorService executor = new PausedExecutorService();
    private HttpServer server;
    private ActivityController<ShareActivity> controller;
    private ShareActivity share;

    /** Starts the upload.php stand-in, points the app's fixed URL at it and opens Share. */
    @Before
    public void openShareScreen() throws Exception {
        // The server's actual port is read back from its address, not taken from the argument.
        server = UploadServer.start(0, uploads.getRoot());
        // HttpURLConnection reads these properties when it connects, so uploads made later in the
        // test go through the local server. stop clears them so other tests connect directly.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        ShadowPausedAsyncTask.overrideExecutor(executor);

        // The wall's scan must finish before Share opens; run() releases it and delivers its
        // result.
        AppWall wall = Robolectric.buildActivity(AppWall.class).setup().windowFocusChanged(true).get();
        run();
        shadowOf(wall).clickMenuItem(0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(ShareActivity.class, intent).setup();
        share = controller.get();
    }

    @After
    public void stop() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        DBAdapter.getInstance(app).close();
        ShadowPausedAsyncTask.reset();
    }

    private void run() {
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File screenshot() {
        // The screenshot lives on external storage as appwall.jpg.
        return new File(Environment.getExternalStorageDirectory(), "appwall.jpg");
    }

    /** Clicks a share button and gives back the link in the page it opens. */
    private String shareLink(int button) throws Exception {
        share.findViewById(button).performClick();
        run();
        Uri page = shadowOf(app).getNextStartedActivity().getData();
        // Facebook's page carries the link in u and Twitter's in url, so whichever is present is
        // checked.
        String link = page.getQueryParameter("u") != null ? page.getQueryParameter("u") : page.getQueryParameter("url");
        assertTrue(link, link.startsWith("http://share.example/appwall/?id="));
        // The id after the first '=' must be 36 characters long. It names the uploaded file, whose
        // bytes must equal the screenshot's.
        String id = link.substring(link.indexOf("=") + 1);
        assertEquals(36, id.length());
        assertArrayEquals(Files.readAllBytes(screenshot().toPath()), Files.readAllBytes(new File(uploads.getRoot(), id).toPath()));
        return page.toString();
    }

    @Test
    public void shareSavesTheWallAsJpeg() throws Exception {
        byte[] jpeg = Files.readAllBytes(screenshot().toPath());
        // FF D8 is the JPEG start-of-image marker, so the screenshot is JPEG rather than PNG.
        assertEquals((byte) 0xff, jpeg[0]);
        assertEquals((byte) 0xd8, jpeg[1]);
    }

    @Test
    public void mailSendsTheScreenshot() {
        share.findViewById(R.id.btnShareByMail).performClick();
        // Mail wraps an ACTION_SEND in a chooser intent; the attachment is a file Uri of the
        // screenshot.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Check out my AppWall :)", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("See my AppWall in the mail attachment.", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.fromFile(screenshot()), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void fileSaysWhereTheScreenshotIs() {
        // File makes no request; it only reports the saved screenshot in a toast.
        share.findViewById(R.id.btnShareByFile).performClick();
        assertEquals("Saved 'appwall.jpg' to SD-Card.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void facebookUploadsAndOpensItsSharePage() throws Exception {
        String page = shareLink(R.id.btnShareByFacebook);
        assertTrue(page, page.startsWith("http://www.facebook.com/share.php?u=http%3A%2F%2Fshare.example"));
    }

    @Test
    public void twitterUploadsAndOpensItsSharePage() throws Exception {
        String page = shareLink(R.id.btnShareByTwitter);
        assertTrue(page, page.startsWith("http://twitter.com/share?count=none&text=This+is+my+%23AppWall&url="));
    }

    @Test
    public void failedUploadShowsTheErrorToastAndOpensNoPage() {
        // With the server stopped, the connection fails, HTTPUploader throws, and each service
        // shows its own error toast.
        server.stop(0);
        share.findViewById(R.id.btnShareByFacebook).performClick();
        run();
        assertEquals("An error appeared. Your AppWall could not be prepared for facebook sharing.", ShadowToast.getTextOfLatestToast());
        share.findViewById(R.id.btnShareByTwitter).performClick();
        run();
        assertEquals("An error appeared. Your AppWall could not be prepared for twitter sharing.", ShadowToast.getTextOfLatestToast());
        // Neither failed upload opens a share page.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void rotationDuringTheUploadClosesItsDialog() {
        // The click starts the upload and shows its progress dialog. The executor holds the
        // upload, so it is still pending.
        share.findViewById(R.id.btnShareByTwitter).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Recreating must dismiss the old screen's dialog. Once the upload runs, it opens no page
        // for the destroyed screen.
        controller.recreate();
        assertFalse(progress.isShowing());
        run();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
