/*
 * Lets the user set up an app-grid widget by showing one icon per launcher activity in a grid of
 * square cells, then capturing that grid. onResume loads the cached entries in the order held in
 * shared preferences. The first window focus either shows them or, when the cache is empty, starts
 * a scan of the package manager. A finished scan replaces the shown list, rewrites the database
 * cache and builds a new adapter, which picks a column count from the grid's laid-out size.
 * Confirming hides the option bar, writes the grid's drawing cache as a PNG into the cache
 * directory, updates the widget and returns its id to the host.
 */
package com.dalralia.appwallfree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * All three buttons share this one click handler, which tells them apart by view id.
 */
public class ConfigActivity extends Activity implements View.OnClickListener {

    /**
     * Stays at the field default of 0 when the launching intent has no extras; it is sent back
     * unchanged in both the OK and the cancel result.
     */
    private int mAppWidgetId;
    /**
     * Items per row, starting at 4. The AppsAdapter constructor only ever raises it, and the field
     * outlives each adapter, so a later adapter in the same activity starts from the count the
     * previous one reached.
     */
    private int mIPR = 4;

    /**
     * The list the grid shows. It is replaced as a whole, by fromCache in onResume and by a
     * finished scan, and AppsAdapter reads it on every call.
     */
    private List<AppInfo> mInfos;
    /**
     * Filled on the UI thread in AppTask.onPreExecute before the background loop reads it.
     */
    private List<ResolveInfo> mApps;
    /**
     * Holds the last scan started, so onDestroy can cancel it and close its dialog.
     */
    private AppTask mTask;

    private GridView gvApps;
    private Button btnOk, btnCancel, btnUpdate;
    /**
     * wrapper is the view that gets captured; llOptions holds the buttons, which are hidden before
     * the capture.
     */
    private View wrapper, llOptions;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks the window manager to blur whatever is behind this window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        setContentView(R.layout.config);

        wrapper = findViewById(R.id.wrapper);

        gvApps = (GridView) findViewById(R.id.gvApps);

        btnOk = (Button) findViewById(R.id.btnOk);
        btnOk.setOnClickListener(this);

        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);

        btnUpdate = (Button) findViewById(R.id.btnUpdate);
        btnUpdate.setOnClickListener(this);

        llOptions = findViewById(R.id.llOptions);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // A host starting a widget's configure screen passes the widget id as EXTRA_APPWIDGET_ID;
        // INVALID_APPWIDGET_ID is used only when extras exist but lack that key.
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // get sorting configuration
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The value becomes the ORDER BY clause of the cache query, so it must name columns of the
        // cache table, for example "installdate DESC". The default sorts by label A to Z.
        String sConf = prefs.getString("app_ordering", "label ASC");
        // Reloading on every resume means a changed ordering preference shows up when the user
        // comes back to this screen.
        mInfos = AppInfo.fromCache(this, sConf);
    }


    /**
     * The grid is built here rather than in onCreate because the AppsAdapter constructor needs the
     * grid's laid-out width and height. Focus can return more than once, for example after the
     * scan dialog closes; each time this builds a new adapter or, while the cache is empty, starts
     * another scan.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // mInfos is never null here because onResume runs before the window gains focus.
            if (mInfos.size() > 0) {
                gvApps.setVisibility(View.VISIBLE);
                gvApps.setAdapter(new AppsAdapter());
            }
            else {
                mTask = new AppTask();
                mTask.execute();
            }
        }
    }

    /**
     * A scan still running would show its result in this destroyed screen, so it ends here with
     * its dialog.
     */
    @Override
    protected void onDestroy() {
        if (mTask != null) {
            mTask.cancel(false);
            mTask.mProgress.dismiss();
        }
        super.onDestroy();
    }

    public void onClick(View v) {

        switch (v.getId()) {
            // The capture has to happen before finish(), while the grid is still drawn on screen.
            case R.id.btnOk:
                // generate screenshot and set result intent
                takeScreenshot();
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
                AppWidgetProvider.updateAppWidget(this, appWidgetManager, mAppWidgetId);
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                // A host adds the widget only when its configure activity returns RESULT_OK with
                // the widget id. RESULT_CANCELED makes it discard the widget.
                setResult(RESULT_OK, resultValue);
                finish();
                break;
            case R.id.btnUpdate:
                // reload apps after a delete or install
                mTask = new AppTask();
                mTask.execute();
                break;
            case R.id.btnCancel:
                Intent resultValue2 = new Intent();
                resultValue2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_CANCELED, resultValue2);
                finish();
                break;

        }

    }

    private void loadApps() {
        // creating main-intent to receive all applications in mobile phone
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        // ACTION_MAIN with CATEGORY_LAUNCHER matches the activities a launcher lists. An app with
        // two such activities yields two entries.
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // get all apps from packagemanager
        mApps = getPackageManager().queryIntentActivities(mainIntent, 0);
    }

    private void takeScreenshot() {
        // hide buttons and options
        llOptions.setVisibility(View.GONE);

        // take screenshot of wrapper layout wrapped around gridview
        wrapper.setDrawingCacheEnabled(true);
        // Passing false requests the cache at the view's own size, without density scaling.
        Bitmap bmp = wrapper.getDrawingCache(false);

        // write screenshot to file
        try (FileOutputStream out = new FileOutputStream(new File(this.getCacheDir(), "appwall.png"))) {
            // PNG is lossless, so the encoder ignores the quality value of 90.
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();

        } catch (Exception e) {
            // A failed write is only logged; the OK branch still updates the widget and returns
            // RESULT_OK.
            Log.e(this.getClass().getName(), e.getMessage());
        }
    }

    /**
     * One launcher entry; its fields map to the cache columns name, label, package, installdate
     * and icon.
     */
    private static class AppInfo {
        public Drawable appIcon;
        public String appName;
        public String appLabel;
        public String appPackage;
        /**
         * Last-modified time in milliseconds of the app's package file, or -1 when the package
         * could not be found during the scan.
         */
        public long installdate;

        /**
         * Replaces the whole cache: every row is deleted, then one row is added per entry. An icon
         * that is no BitmapDrawable, such as an adaptive one, is drawn into a bitmap.
         */
        public static void cache(Context c, List<AppInfo> data) {

            // delete old cached data
            DBAdapter.getInstance(c).delete();

            // convert icons into byte array and cache them
            for (AppInfo appInfo : data) {
                Bitmap b;
                if (appInfo.appIcon instanceof BitmapDrawable) {
                    b = ((BitmapDrawable) appInfo.appIcon).getBitmap();
                } else {
                    b = Bitmap.createBitmap(appInfo.appIcon.getIntrinsicWidth(), appInfo.appIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    appInfo.appIcon.setBounds(0, 0, b.getWidth(), b.getHeight());
                    appInfo.appIcon.draw(new Canvas(b));
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Quality 100 with lossless PNG stores the icon pixel for pixel, and fromCache
                // decodes it back into a BitmapDrawable.
                b.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] ba = baos.toByteArray();

                // After the first call getInstance returns the same adapter, so every row goes
                // into one database.
                DBAdapter.getInstance(c).insert(appInfo.appName, appInfo.appPackage, appInfo.appLabel, appInfo.installdate, ba);
            }

        }

        /**
         * Rows come back in appOrder order and are added in that order, so the grid's order
         * follows the preference. Each icon is decoded from its stored bytes.
         */
        public static List<AppInfo> fromCache(Context c, String appOrder) {
            List<AppInfo> result = new ArrayList<AppInfo>();

            Cursor infos = DBAdapter.getInstance(c).get(appOrder);
            while (infos.moveToNext()) {
                AppInfo ai = new AppInfo();
                ai.appName = infos.getString(infos.getColumnIndex("name"));
                ai.appLabel = infos.getString(infos.getColumnIndex("label"));
                ai.appPackage = infos.getString(infos.getColumnIndex("package"));
                ai.installdate = infos.getLong(infos.getColumnIndex("installdate"));

                byte[] ba = infos.getBlob(infos.getColumnIndex("icon"));

                ai.appIcon = new BitmapDrawable(BitmapFactory.decodeByteArray(ba, 0, ba.length));
                result.add(ai);
            }

            if (infos != null)
                infos.close();

            return result;
        }

        /**
         * Same as the overload above but with no ORDER BY, so rows come in whatever order SQLite
         * returns them.
         */
        public static List<AppInfo> fromCache(Context c) {
            List<AppInfo> result = new ArrayList<AppInfo>();

            Cursor infos = DBAdapter.getInstance(c).get();
            while (infos.moveToNext()) {
                AppInfo ai = new AppInfo();
                ai.appName = infos.getString(infos.getColumnIndex("name"));
                ai.appLabel = infos.getString(infos.getColumnIndex("label"));
                ai.appPackage = infos.getString(infos.getColumnIndex("package"));
                ai.installdate = infos.getLong(infos.getColumnIndex("installdate"));

                byte[] ba = infos.getBlob(infos.getColumnIndex("icon"));

                ai.appIcon = new BitmapDrawable(BitmapFactory.decodeByteArray(ba, 0, ba.length));
                result.add(ai);
            }

            if (infos != null)
                infos.close();

            return result;
        }

    }

    /**
     * onPreExecute runs on the UI thread: it lists the launcher activities and shows a bar whose
     * maximum is their count. doInBackground loads each label, icon and date. onPostExecute, back
     * on the UI thread, swaps the list in.
     */
    private class AppTask extends AsyncTask<Void, Integer, Void> {
        private ProgressDialog mProgress;
        /**
         * Owned by the task until onPostExecute hands it to mInfos on the UI thread.
         */
        private List<AppInfo> mScanned;

        @Override
        protected void onPreExecute() {
            loadApps();
            mProgress = new ProgressDialog(ConfigActivity.this);

            mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgress.setMax(mApps.size());
            mProgress.setMessage("Building your AppWall...");
            mProgress.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            int index = 0;

            // The scan fills a fresh list of its own, so a rescan never keeps entries from an
            // earlier scan and the grid never reads a list that is still being filled.
            mScanned = new ArrayList<AppInfo>();
            // read application information
            for (ResolveInfo info : mApps) {
                AppInfo ai = new AppInfo();
                ai.appName = info.activityInfo.name;
                // Loading labels and icons through the package manager is the slow part, which is
                // why this loop runs off the UI thread.
                ai.appLabel = info.activityInfo.loadLabel(getPackageManager()).toString();
                ai.appPackage = info.activityInfo.packageName;
                try {
                    // sourceDir is the path of the installed package file. File.lastModified gives
                    // milliseconds, or 0 if the file cannot be read. A package removed between the
                    // query and this lookup throws NameNotFoundException and gets -1.
                    ai.installdate = new File(getPackageManager().getApplicationInfo(ai.appPackage, 0).sourceDir).lastModified();
                } catch (PackageManager.NameNotFoundException e) {
                    ai.installdate = -1;
                }
                ai.appIcon = info.activityInfo.loadIcon(getPackageManager());

                mScanned.add(ai);
                // Post-increment publishes 0 for the first app, so with 30 apps the values run
                // from 0 to 29.
                publishProgress(index++);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the index of the app just read.
            mProgress.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Void result) {
            mProgress.dismiss();
            // mInfos must be replaced before the adapter is built, because the adapter reads its
            // size and items from that field.
            mInfos = mScanned;
            AppInfo.cache(ConfigActivity.this, mInfos);
            // The new adapter works out the column count again for the new number of entries.
            gvApps.setAdapter(new AppsAdapter());
            gvApps.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows each entry's icon in a square ImageView whose side is set once, in the constructor.
     */
    public class AppsAdapter extends BaseAdapter {

        /**
         * Side length in pixels of every cell.
         */
        private int mWidthHeight = 0;

        /**
         * Only meaningful after layout. With a height of 0 the loop cannot end on its condition and
         * stops at the iteration cap; with a width of 0 every cell size is 0.
         */
        public AppsAdapter() {
            int count = mInfos.size();

            int width = gvApps.getWidth();
            int height = gvApps.getHeight();

            // start from mIPR items per row and increase mIPR as long as
            // the rows of square cells don't fit into the height of the gridview
            int iHeight = width / mIPR;
            // Ceiling division: 30 items at 4 per row gives 30 / 4 = 7 plus 1 for the remainder of
            // 2, so 8 rows.
            int iRows = count / mIPR + (count % mIPR == 0 ? 0 : 1);

            Log.d(getClass().getName(), "Calculating items per row.");
            int breakIndex = 0;
            // Example with width 480, height 800 and 30 items: 4 per row gives 120 px cells in 8
            // rows, 960 >= 800, so the loop goes on; 5 per row gives 96 px in 6 rows, 576 < 800,
            // so it stops. Because the test is >=, a grid exactly as tall as the view also gets
            // another column.
            while (iHeight * iRows >= height) {
                Log.d(getClass().getName(), "items per Row: " + mIPR + " | cell width/height: " + iHeight + " | rows: " + iRows + " | height: " + height + " | width: " + width);
                mIPR++;
                iHeight = width / mIPR;
                iRows = count / mIPR + (count % mIPR == 0 ? 0 : 1);

                // just to be sure, no infinity loops
                if (breakIndex++ > 100) {
                    Log.d(getClass().getName(), "Stop mIPR calculation, there seems to be an error.");
                    break;
                }
            }
            Log.d(getClass().getName(), "items per Row: " + mIPR + " | cell width/height: " + iHeight + " | rows: " + iRows + " | height: " + height + " | width: " + width);
            mWidthHeight = iHeight;

            // Cells are width / mIPR wide with the remainder unused: 480 / 7 gives 68 px cells
            // filling 476 px, leaving 4 px.
            gvApps.setNumColumns(mIPR);

        }

        // create a new ImageView for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView iv;
            if (convertView == null) {
                // if it's not recycled, initialize some attributes
                iv = new ImageView(ConfigActivity.this);

                iv.setAdjustViewBounds(true);
                iv.setScaleType(ImageView.ScaleType.FIT_XY);
                // The cell size is set only when a view is created; a recycled view keeps the size
                // it was given then.
                iv.setLayoutParams(new AbsListView.LayoutParams(mWidthHeight, mWidthHeight));
            } else {
                iv = (ImageView) convertView;
            }

            // position indexes mInfos directly, the same list getCount measures.
            iv.setImageDrawable(mInfos.get(position).appIcon);
            return iv;
        }

        public final int getCount() {
            return mInfos.size();
        }

        public final Object getItem(int position) {
            return mInfos.get(position);
        }

        public final long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across list changes.
            return position;
        }

    }
}
