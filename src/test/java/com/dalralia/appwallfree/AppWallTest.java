/*
 * Drives AppWall under Robolectric through start-up, scan, touch, menu and rotation, and checks
 * the grid, the overlay and the cache behind them. The shared setup routes async tasks to a paused
 * executor and installs Camera and Calculator, so a scan finds three launcher apps counting the
 * wall itself. run() releases the queued scans and idles the main looper. grid, touch and labelAt
 * compute cell centres from the grid's width and column count, which relies on the square cells
 * that the scan test checks. After each test the shared cache is closed and the executor override
 * is reset.
 */
package com.dalralia.appwallfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AppWallTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by every activity built in a test; tasks wait here until run() is called.
     */
    private final PausedExecutorService executor = new PausedExecutorService();

    @Before
    public void installApps() throws Exception {
        // This must come before any activity is built, or a scan would go to the default executor.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // Camera gets the later install date and Calculator the earlier one.
        Start.installApp("org.example.camera", "Camera", 0xff2ea043, 2000000000000L);
        Start.installApp("org.example.calculator", "Calculator", 0xffd93a1e, 1000000000000L);
    }

    @After
    public void closeCache() {
        // The cache is a shared instance per application, so closing it keeps one test's
        // connection from carrying into the next.
        DBAdapter.getInstance(app).close();
        ShadowPausedAsyncTask.reset();
    }

    /** Starts the wall as the launcher does and gives it focus; runs a scan if one starts. */
    AppWall startWall() {
        // Focus is given after setup because the wall starts its first scan on focus, not on
        // create.
        AppWall wall = Robolectric.buildActivity(AppWall.class).setup().windowFocusChanged(true).get();
        run();
        return wall;
    }

    /** Runs the queued scans and what they post to the main thread. */
    private void run() {
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Installs an app whose icon, as on newer phones, is an adaptive drawable and not a bitmap. */
    static void adaptiveIconApp() throws Exception {
        // installApp's plain bitmap icon is replaced straight away. The foreground is given 108 by
        // 108, the full size of an adaptive icon layer, so the drawable has a size to render at.
        Start.installApp("org.example.clock", "Clock", 0, 0);
        GradientDrawable foreground = new GradientDrawable();
        foreground.setSize(108, 108);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setUnbadgedApplicationIcon("org.example.clock",
                new AdaptiveIconDrawable(new ColorDrawable(0xff1e6fd9), foreground));
    }

    static GridView grid(AppWall wall) {
        return (GridView) wall.findViewById(R.id.gvApps);
    }

    /**
     * Sends one touch straight to the grid and returns the overlay, which the wall updates from
     * that touch.
     */
    static TextView touch(AppWall wall, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        grid(wall).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        return (TextView) wall.findViewById(R.id.tvOverlay);
    }

    /** The label the overlay shows for a touch on the given cell. */
    static String labelAt(AppWall wall, int position) {
        GridView grid = grid(wall);
        // Position p sits at column p % columns and row p / columns. For example, with 4 columns
        // and a 100-pixel cell, position 5 is column 1, row 1, and is touched at (150, 150).
        int cell = grid.getWidth() / grid.getNumColumns();
        int column = position % grid.getNumColumns(), row = position / grid.getNumColumns();
        return touch(wall, MotionEvent.ACTION_DOWN, column * cell + cell / 2, row * cell + cell / 2)
                .getText().toString();
    }

    @Test
    public void supportDialogShowsOnTheFirstTwoStartsOnly() {
        // The first start shows the support dialog.
        Robolectric.buildActivity(AppWall.class).setup();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(first.isShowing());
        // The positive button opens the support page as an ACTION_VIEW intent.
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://showyourapp.com/die-apps/lifestyle/appwall", page.getDataString());

        // A second start shows a fresh dialog; its negative button only dismisses it.
        Robolectric.buildActivity(AppWall.class).setup();
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(first, second);
        second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(second.isShowing());

        // No dialog is made on the third start, so the latest one is still the second.
        Robolectric.buildActivity(AppWall.class).setup();
        assertSame(second, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void firstFocusScansCachesAndShowsTheApps() throws Exception {
        // Clock raises the scan to four apps. Its adaptive icon must not keep it out of the cache
        // or the grid.
        adaptiveIconApp();
        AppWall wall = startWall();
        assertEquals(4, DBAdapter.getInstance(app).getCount());
        GridView grid = grid(wall);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(4, grid.getAdapter().getCount());
        // Square cells in as many columns as make all rows fit the grid's height.
        int cell = grid.getChildAt(0).getLayoutParams().width;
        assertEquals(grid.getWidth() / grid.getNumColumns(), cell);
        assertEquals(cell, grid.getChildAt(0).getLayoutParams().height);
        // Rows by ceiling division: for example, 4 apps in 3 columns give (4 + 2) / 3 = 2 rows.
        int rows = (4 + grid.getNumColumns() - 1) / grid.getNumColumns();
        assertTrue(cell * rows < grid.getHeight());
    }

    @Test
    public void preferencesOpenFromTheMenuAndOrderTheCachedWall() {
        AppWall wall = startWall();
        // Menu item 3 opens Preferences. The other tests use 0 for Share, 1 for About and 2 for
        // Refresh.
        shadowOf(wall).clickMenuItem(3);
        Intent prefs = shadowOf(app).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), prefs.getComponent().getClassName());
        PreferencesActivity screen = Robolectric.buildActivity(PreferencesActivity.class, prefs).setup().get();
        ListPreference ordering = (ListPreference) screen.findPreference("app_ordering");
        // The default ordering is by label, ascending.
        assertEquals("label ASC", ordering.getValue());
        // Setting the value stores it in the preferences, where the next wall start reads it.
        ordering.setValue("label DESC");

        // The cache is already filled, so this start queues no scan and reads the rows in the new
        // order.
        wall = startWall();
        assertFalse(executor.hasQueuedTasks());
        // Label descending gives Camera, Calculator, AppWall free, so the wall is third of three.
        assertEquals("Camera", labelAt(wall, 0));
        assertEquals("AppWall free", labelAt(wall, 2));
    }

    @Test
    public void everyOrderingIsAValidOrderByOverTheCache() {
        startWall();
        // Each value is used as DBAdapter.get's order clause over the cache. Labels and values
        // pair up by index, so the arrays must be the same length.
        String[] values = app.getResources().getStringArray(R.array.app_order_values);
        assertEquals(app.getResources().getStringArray(R.array.app_order_labels).length, values.length);
        for (String value : values) {
            Cursor cursor = DBAdapter.getInstance(app).get(value);
            // Every ordering must still return all three cached rows.
            assertEquals(value, 3, cursor.getCount());
            cursor.close();
        }
    }

    @Test
    public void touchShowsTheAppUnderTheFingerAndReleaseStartsIt() {
        // The first start scans and fills the cache. The second shows the cached rows in the
        // default label order: AppWall free, Calculator, Camera.
        startWall();
        AppWall wall = startWall();
        GridView grid = grid(wall);
        int cell = grid.getWidth() / grid.getNumColumns();

        // A touch in the top row shows the label and pins the overlay to the parent's bottom
        // rather than its top.
        TextView overlay = touch(wall, MotionEvent.ACTION_DOWN, cell / 2, cell / 2);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("AppWall free", overlay.getText().toString());
        int[] rules = ((RelativeLayout.LayoutParams) overlay.getLayoutParams()).getRules();
        assertTrue(rules[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0);
        assertEquals(0, rules[RelativeLayout.ALIGN_PARENT_TOP]);

        // Below the last row there is no app under the finger, and the overlay says so.
        touch(wall, MotionEvent.ACTION_MOVE, cell / 2, grid.getHeight() - 5);
        assertEquals("Do nothing.", overlay.getText().toString());
        // Moving into the second cell switches the label without lifting the finger.
        touch(wall, MotionEvent.ACTION_MOVE, cell + cell / 2, cell / 2);
        assertEquals("Calculator", overlay.getText().toString());

        // Release hides the overlay and starts the touched app's launcher activity by explicit
        // component.
        touch(wall, MotionEvent.ACTION_UP, cell + cell / 2, cell / 2);
        assertEquals(View.GONE, overlay.getVisibility());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("org.example.calculator", started.getComponent().getPackageName());
        assertEquals("org.example.calculator.Main", started.getComponent().getClassName());
    }

    @Test
    public void overlayGoesToTheTopForATouchInTheLowerHalf() throws Exception {
        // Ten more apps make 13 in all, enough for the last row to lie in the lower half of the
        // grid.
        for (int i = 10; i < 20; i++)
            Start.installApp("org.example.app" + i, "App " + i, 0xff000000 + i * 0x0a0a0a, 0);
        startWall();
        AppWall wall = startWall();
        GridView grid = grid(wall);
        int cell = grid.getWidth() / grid.getNumColumns();
        int last = grid.getAdapter().getCount() - 1;
        // The last cell's centre: row last / columns times cell, plus half a cell. For example,
        // last 12 with 4 columns and a 100-pixel cell gives row 3 and y 350.
        int y = last / grid.getNumColumns() * cell + cell / 2;
        assertTrue(y > grid.getHeight() / 2);

        // The x value is the centre of the last cell's column, last % columns.
        TextView overlay = touch(wall, MotionEvent.ACTION_DOWN, cell / 2 + last % grid.getNumColumns() * cell, y);
        int[] rules = ((RelativeLayout.LayoutParams) overlay.getLayoutParams()).getRules();
        assertTrue(rules[RelativeLayout.ALIGN_PARENT_TOP] != 0);
        assertEquals(0, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
    }

    @Test
    public void refreshScansAgain() throws Exception {
        AppWall wall = startWall();
        // Mail arrives after the first scan, so only a new scan can add it.
        Start.installApp("org.example.mail", "Mail", 0xffe0b000, 1500000000000L);
        // Menu item 2 is Refresh, which queues a new scan.
        shadowOf(wall).clickMenuItem(2);
        executor.runAll();
        // Until the scan's result reaches the main thread, the grid keeps the list it shows.
        assertEquals(3, grid(wall).getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, DBAdapter.getInstance(app).getCount());
        assertEquals(4, grid(wall).getAdapter().getCount());
    }

    @Test
    public void rotationDuringTheScanClosesItsDialogAndTheNewScreenScans() {
        // Focus starts a scan and shows its progress dialog. The executor is not run, so the scan
        // is still pending when the screen is recreated.
        ActivityController<AppWall> controller = Robolectric.buildActivity(AppWall.class).setup().windowFocusChanged(true);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Recreating must dismiss the old screen's dialog, and the new screen starts its own scan
        // on focus.
        AppWall wall = controller.recreate().windowFocusChanged(true).get();
        assertFalse(progress.isShowing());
        // Once the queued scans run, the new screen shows the three apps.
        run();
        assertEquals(3, grid(wall).getAdapter().getCount());
    }

    @Test
    public void aboutOpensFromTheMenu() {
        AppWall wall = startWall();
        // Menu item 1 opens About.
        shadowOf(wall).clickMenuItem(1);
        Intent about = shadowOf(app).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        // The about layout's content view is a single TextView whose text names the app.
        assertTrue(((TextView) shadowOf(screen).getContentView()).getText().toString().contains("AppWall"));
    }
}
