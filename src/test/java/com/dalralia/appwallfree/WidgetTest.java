/*
 * Tests the widget path. The host opens ConfigActivity with the widget id, and the activity scans
 * or reads the cache. OK saves the grid as appwall.png in the cache directory and puts it into the
 * widget, while AppWidgetProvider redraws from that same file on update broadcasts. Each test
 * starts with Camera installed, so a scan finds two apps counting the app itself. Async scans wait
 * in a paused executor until run() releases them and idles the main looper. The cache and the
 * executor override are reset after each test.
 */
package com.dalralia.appwallfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PausedExecutorService executor = new PausedExecutorService();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * This must match the file that AppWidgetProvider and ConfigActivity use.
     */
    private final File png = new File(app.getCacheDir(), "appwall.png");
    private int widgetId;

    @Before
    public void addWidget() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(executor);
        Start.installApp("org.example.camera", "Camera", 0xff2ea043, 0);
        // Registers a widget for the provider with the widget layout and keeps its id for the
        // intents and the image checks.
        widgetId = widgets.createWidget(AppWidgetProvider.class, R.layout.appwidget);
    }

    @After
    public void closeCache() {
        DBAdapter.getInstance(app).close();
        ShadowPausedAsyncTask.reset();
    }

    /** Opens the configuration screen as the widget host does, and gives it focus. */
    private ConfigActivity configure() {
        // The configure action and the widget id extra are what a host sends when a widget is
        // added.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, intent).setup()
                .windowFocusChanged(true).get();
        run();
        return config;
    }

    /** Runs the queued scans and what they post to the main thread. */
    private void run() {
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int gridCount(ConfigActivity config) {
        return ((GridView) config.findViewById(R.id.gvApps)).getAdapter().getCount();
    }

    private Bitmap widgetImage() {
        ImageView image = (ImageView) widgets.getViewFor(widgetId).findViewById(R.id.ivAppWall);
        // Null while the widget has no bitmap; otherwise the bitmap behind the image view's
        // drawable.
        return image.getDrawable() == null ? null : ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    @Test
    public void okPutsTheGridIntoTheWidget() throws Exception {
        // Adding Clock with its adaptive icon makes three cached apps: Camera, Clock and the app.
        AppWallTest.adaptiveIconApp();
        ConfigActivity config = configure();
        assertEquals(3, DBAdapter.getInstance(app).getCount());
        assertEquals(3, gridCount(config));

        // OK writes the PNG and updates the widget with no task to run, so both are checked
        // straight after the click.
        config.findViewById(R.id.btnOk).performClick();
        assertTrue(png.exists());
        Bitmap saved = BitmapFactory.decodeFile(png.getPath());
        assertTrue(widgetImage().sameAs(saved));
        // The result carries the widget id along with RESULT_OK, and the activity then finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(widgetId, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(config.isFinishing());
    }

    @Test
    public void cancelReturnsTheWidgetId() {
        ConfigActivity config = configure();
        config.findViewById(R.id.btnCancel).performClick();
        // Cancel also returns the widget id, with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());
        assertEquals(widgetId, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(config.isFinishing());
    }

    @Test
    public void cachedAppsShowWithoutAScanAndUpdateScansAgain() throws Exception {
        // The first configure scans and caches two apps. Mail, installed afterwards, is missing on
        // the second configure, which reads the cache without scanning.
        configure();
        Start.installApp("org.example.mail", "Mail", 0xffe0b000, 0);
        ConfigActivity config = configure();
        assertEquals(2, gridCount(config));

        // Update queues a new scan that finds Mail.
        config.findViewById(R.id.btnUpdate).performClick();
        executor.runAll();
        // Until the scan's result reaches the main thread, the grid keeps the list it shows.
        assertEquals(2, gridCount(config));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, DBAdapter.getInstance(app).getCount());
        assertEquals(3, gridCount(config));
    }

    @Test
    public void rotationDuringTheScanClosesItsDialogAndTheNewScreenScans() {
        // The intent carries only the id, with no configure action. Focus starts the scan, which
        // the executor holds.
        ActivityController<ConfigActivity> controller = Robolectric.buildActivity(ConfigActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().windowFocusChanged(true);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        ConfigActivity config = controller.recreate().windowFocusChanged(true).get();
        // Recreating dismisses the old dialog, and the new screen scans again on focus.
        assertFalse(progress.isShowing());
        run();
        assertEquals(2, gridCount(config));
    }

    @Test
    public void updateBroadcastRedrawsTheWidgetWithTheSavedImage() throws Exception {
        // Before any image is written, the widget shows no bitmap.
        assertNull(widgetImage());
        // A 40 by 20 solid image, saved as PNG at the path the provider reads.
        Bitmap wall = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        wall.eraseColor(0xff1e6fd9);
        FileOutputStream out = new FileOutputStream(png);
        wall.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        // Limiting the broadcast to this package delivers it to AppWidgetProvider, whose onUpdate
        // redraws the listed id.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
        // Idling delivers the broadcast; sameAs then compares the widget's bitmap with the written
        // image pixel by pixel.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(widgetImage().sameAs(wall));
    }
}
