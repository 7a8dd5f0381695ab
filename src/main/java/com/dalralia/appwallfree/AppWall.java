/*
 * Shows the icons of all launchable apps in a grid and launches the app under the finger when the
 * touch is lifted, with an overlay that names the app while the finger moves. On each resume the
 * list is read from a database cache in the ordering set in preferences. When the window gains
 * focus with an empty list, or on Refresh, an AsyncTask queries the launcher activities, builds
 * the list behind a progress dialog, stores it in the cache and then sets the adapter. The adapter
 * and the touch mapping share mInfos and the column count mIPR, so a touch position maps to the
 * icon drawn there.
 */
package com.dalralia.appwallfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class AppWall extends Activity implements View.OnTouchListener {
	/**
	 * onPreExecute and the progress and result steps run on the UI thread, while doInBackground
	 * reads mApps and builds a new AppInfo for each launcher activity.
	 */
	private class AppTask extends AsyncTask<Void, Integer, Void> {
		private ProgressDialog mProgress;
		private List<AppInfo> mScanned;
		
		@Override
		protected void onPreExecute() {
			// The query runs before the dialog is built, so the progress maximum equals the number
			// of activities the background step walks through.
			loadApps();
			
			mProgress = new ProgressDialog(AppWall.this);
			mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgress.setMax(mApps.size());
			mProgress.setMessage("Building your AppWall...");
			mProgress.show();	
		}

		@Override
		protected Void doInBackground(Void... params) {
			mScanned = new ArrayList<AppInfo>();
			int i=0;
			
			for (ResolveInfo info : mApps) {
				AppInfo ai = new AppInfo();
				ai.appName = info.activityInfo.name;
				ai.appLabel = info.activityInfo.loadLabel(getPackageManager())
						.toString();
				ai.appPackage = info.activityInfo.packageName;
			
				try {
					// The install date is the last-modified time, in milliseconds, of the
					// package's source file; it is -1 when the package manager does not know the
					// package.
					ai.installdate = (new File(getPackageManager().getApplicationInfo(ai.appPackage, 0).sourceDir)).lastModified();
				} catch (PackageManager.NameNotFoundException e) {
					ai.installdate = -1;
				}
				
				ai.appIcon = info.activityInfo.loadIcon(getPackageManager());
	
				mScanned.add(ai);
				publishProgress(i++);
			}
			
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer...values){
			mProgress.setProgress(values[0]);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			mProgress.dismiss();
			// The scan fills its own list and hands it over only here, on the UI thread, so the
			// grid never reads a list that is still being filled.
			mInfos = mScanned;
			// The cache stores the list in scan order; the ordering preference only takes effect
			// when onResume reads the cache back.
			AppInfo.cache(AppWall.this, mInfos);
			gvApps.setAdapter(new AppsAdapter());
			gvApps.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Launcher activities from the last query, which only AppTask reads.
	 */
	private List<ResolveInfo> mApps;
	/**
	 * The list that is drawn and hit-tested; it is replaced on every resume and by each finished
	 * scan.
	 */
	private List<AppInfo> mInfos;
	private AppTask mTask;
	
	private GridView gvApps;
	private ViewGroup wrapper;
	private TextView tvOverlay;
	
	/**
	 * Index of the app under the finger, or -1 when there is none; ACTION_UP launches this index.
	 */
	private int mCurrentPosition = -1;
	/**
	 * Items per row, starting at 4; AppsAdapter raises it and showAppByPosition divides by it.
	 */
	private int mIPR = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// set window flags before loading the content && before any call of
		// findViewById()
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		setContentView(R.layout.main);

		wrapper = (ViewGroup) findViewById(R.id.wrapper);
		gvApps = (GridView) findViewById(R.id.gvApps);
		gvApps.setOnTouchListener(this);

		tvOverlay = (TextView) findViewById(R.id.tvOverlay);
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// Counts starts so the support dialog appears on only the first two: a stored 0 shows it
		// and stores 1, 1 shows it and stores 2, and from 2 on nothing is shown.
		int starts = sharedPref.getInt("starts", 0);
		
		if (starts < 2) {
		    showDialog(0);

		    SharedPreferences.Editor editor = sharedPref.edit();
		    editor.putInt("starts", ++starts);
		    editor.commit();
		}		
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		String ordering = sharedPref.getString("app_ordering", "label ASC"); 
		
		// Reading the cache on every resume means a new ordering chosen in PreferencesActivity
		// shows up when the user comes back.
		mInfos = AppInfo.fromCache(this, ordering);
	}
	
	@Override
	protected void onDestroy() {
		// A scan still running would show its result in this destroyed screen, so it ends here
		// with its dialog.
		if (mTask != null) {
			mTask.cancel(false);
			// mProgress is set in onPreExecute, which runs inside execute(), so it exists once
			// mTask is assigned.
			mTask.mProgress.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setView(LayoutInflater.from(this).inflate(R.layout.help, null))
	    .setTitle("Your support is required!")
	           .setPositiveButton("Sure, I will support you.", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	  Intent i = new Intent(Intent.ACTION_VIEW);
	            	  i.setData(Uri.parse("http://showyourapp.com/die-apps/lifestyle/appwall"));
	            	  startActivity(i);            	          	   
	               }
	           })
	    .setNegativeButton("Sorry, I just want free apps.", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
               }
           });
	    return builder.create();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The adapter is created here, not in onCreate, because its constructor sizes cells from
		// the grid's width and height, which need a finished layout.
		if (hasFocus) {
			if(mInfos.size() > 0) {
				gvApps.setVisibility(View.VISIBLE);
				gvApps.setAdapter(new AppsAdapter());	
			} else {
				mTask = new AppTask();
				mTask.execute();
			}
		}
	}

	/**
	 * An app with several launcher activities gets one entry for each of them.
	 */
	private void loadApps() {
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		mApps = getPackageManager().queryIntentActivities(mainIntent, 0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The third argument is the display order, so the menu reads Share, Refresh, Preferences,
		// About, while the ids used in the switch are 0, 2, 3, 1.
		menu.add(Menu.NONE, 0, 0, "Share").setIcon(android.R.drawable.ic_menu_share); 
		menu.add(Menu.NONE, 1, 3, "About").setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(Menu.NONE, 3, 2, "Preferences").setIcon(android.R.drawable.ic_menu_manage);
		menu.add(Menu.NONE, 2, 1, "Refresh").setIcon(android.R.drawable.ic_menu_revert);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
		case 0:
			// The screenshot file is written before the share screen opens.
			takeScreenshot();
			Intent shareIntent = new Intent(this, ShareActivity.class);
			startActivity(shareIntent);
			handled = true;
			break;
		case 1:
			Intent aboutIntent = new Intent(this, AboutActivity.class);
			startActivity(aboutIntent);
			handled = true;
			break;
		case 2:
			// Refresh always rescans, even when the cache is full.
			mTask = new AppTask();
			mTask.execute();
			handled = true;
			break;
		case 3:
			Intent prefIntent = new Intent(this, PreferencesActivity.class);
			startActivity(prefIntent);
			handled = true;
			break;
		}
		
		return handled;
		
	}

	/**
	 * Returning true for every event consumes the touch, so the grid does not scroll or click on
	 * its own; selection works only by position.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			tvOverlay.setVisibility(View.VISIBLE);
			showAppByPosition(v, event);
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			showAppByPosition(v, event);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			tvOverlay.setVisibility(View.GONE);
			// Lifting the finger where no app is (-1) launches nothing.
			if(mCurrentPosition < 0 || mCurrentPosition >= mInfos.size())
				return true;
			try {

				Intent i = new Intent();

				// The intent names the cached package and activity class directly. NEW_TASK starts
				// the app in its own task, and any failure to start it is ignored.
				i.setClassName(mInfos.get(mCurrentPosition).appPackage,
						mInfos.get(mCurrentPosition).appName);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				startActivity(i);
			} catch (Exception e) {
			}
		}
		return true;
	}

	private void showAppByPosition(View v, MotionEvent event) {
		// Cells are square, with sides of width/mIPR. For example, width 480 and mIPR 4 give 120,
		// and a touch at x=250, y=130 gives row 1, column 2, so position 6.
		int cellSize = v.getWidth() / mIPR;
		int position = ((int) event.getY() / cellSize) * mIPR
				+ ((int) event.getX() / cellSize);
		// The overlay goes to the half away from the finger: a touch in the lower half aligns it
		// to the top.
		boolean bottom = true;
		if ((v.getHeight() / 2) >= event.getY())
			bottom = false;
		
		if (position >= 0 && position < mInfos.size()) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvOverlay
					.getLayoutParams();

			if (bottom) {
				// The same params object is reused on each move, so the opposite rule is cleared
				// with 0 before the new one is set.
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
			} else {
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
			}

			tvOverlay.setLayoutParams(params);
			tvOverlay.setText(mInfos.get(position).appLabel);
			tvOverlay.setCompoundDrawables(null,
					mInfos.get(position).appIcon, null, null);
			mCurrentPosition = position;
		} else {
			// A touch past the last icon shows this text, and lifting there does nothing.
			tvOverlay.setText("Do nothing.");
			tvOverlay.setCompoundDrawables(null, null, null, null);
			mCurrentPosition = -1;
		}

	}

	/**
	 * Produces one square ImageView per app, with the column count chosen in the constructor.
	 */
	public class AppsAdapter extends BaseAdapter {
		private int mWidthHeight = 0;

		public AppsAdapter() {
			int count = mInfos.size();
			int w = gvApps.getWidth();
			int h = gvApps.getHeight();
			int wh = w / mIPR;
			// rows = ceil(count/mIPR). With 30 apps, w=480 and h=600: at 4 columns wh=120 and
			// rows=8, and 960≥600, so it goes on; at 5 columns wh=96 and rows=6, and 576<600, so
			// it stops with 5 columns of 96 px.
			int rows = (count / mIPR) + ((count % mIPR == 0) ? 0 : 1);
			int ct = 0;
			Log.d(this.getClass().getName(), "Calculating items per row.");
			while (wh * rows >= h) {
				Log.d(getClass().getName(), "items per Row: " + mIPR
						+ " | cell width/height: " + wh + " | rows: " + rows
						+ " | height: " + h + " | width: " + w);
				mIPR++;
				wh = w / mIPR;
				rows = (count / mIPR) + ((count % mIPR == 0) ? 0 : 1);
				// The cap ends the loop when no count can fit, for example when the grid height is
				// 0, since 0≥0 holds for every column count.
				if (ct++ > 100) {
					Log.d(this.getClass().getName(),
							"Stop mIPR calculation, there seems to be an error.");
					break;
				}
			}
			Log.d(getClass().getName(), "items per Row: " + mIPR
					+ " | cell width/height: " + wh + " | rows: " + rows
					+ " | height: " + h + " | width: " + w);
			mWidthHeight = wh;
			// mIPR keeps the final count, so showAppByPosition uses the same grid the adapter
			// draws.
			gvApps.setNumColumns(mIPR);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView i;
			if (convertView == null) {
				i = new ImageView(AppWall.this);
				i.setAdjustViewBounds(true);
				i.setScaleType(ImageView.ScaleType.FIT_XY);
				// Only newly created views get the size; a recycled view keeps the size it was
				// built with.
				i.setLayoutParams(new GridView.LayoutParams(mWidthHeight,
						mWidthHeight));
			} else {
				i = (ImageView) convertView;
			}

			i.setImageDrawable(mInfos.get(position).appIcon);
			return i;
		}

		public final int getCount() {
			return mInfos.size();
		}

		public final Object getItem(int position) {
			return mInfos.get(position);
		}

		public final long getItemId(int position) {
			return position;
		}
	}

	/**
	 * Saves the wrapper's drawing cache as a JPEG at quality 90 to appwall.jpg in the external
	 * storage root, replacing any earlier file; a failure is only logged.
	 */
	private void takeScreenshot() {
		wrapper.setDrawingCacheEnabled(true);
		Bitmap bmp = wrapper.getDrawingCache(false);
		try (FileOutputStream out = new FileOutputStream(new File(
					Environment.getExternalStorageDirectory(), "appwall.jpg"))) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
		} catch (Exception e) {
			Log.e(this.getClass().getName(), e.getMessage());
		}
	}
	
	/**
	 * Describes one launcher activity. cache and fromCache turn a list into database rows and
	 * back, with the icon stored as a PNG blob.
	 */
	private static class AppInfo {

		public String appLabel;

		public Drawable appIcon;

		public String appName;

		public String appPackage;
		
		public long installdate;

		public static void cache(Context c, List<AppInfo> data) {
			// delete() on the adapter is called before any row of this scan is inserted.
			DBAdapter.getInstance(c).delete();
			Bitmap b;
			byte[] ba;
			
			for(AppInfo appInfo : data) {
				// An icon that is no BitmapDrawable, such as an adaptive one, is drawn into a bitmap.
				if (appInfo.appIcon instanceof BitmapDrawable) {
					b = ((BitmapDrawable) appInfo.appIcon).getBitmap();
				} else {
					// A non-bitmap icon is drawn at its intrinsic size into an ARGB bitmap so it
					// can be compressed like the others.
					b = Bitmap.createBitmap(appInfo.appIcon.getIntrinsicWidth(),
							appInfo.appIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
					appInfo.appIcon.setBounds(0, 0, b.getWidth(), b.getHeight());
					appInfo.appIcon.draw(new Canvas(b));
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();  
				// PNG is lossless, so the quality value of 100 has no effect.
				b.compress(Bitmap.CompressFormat.PNG, 100, baos);
				ba = baos.toByteArray();
				
				DBAdapter.getInstance(c).insert(
						appInfo.appName,
						appInfo.appPackage,
						appInfo.appLabel,
						appInfo.installdate,
						ba);
			}
		}

		/**
		 * The order string goes to the database query, so rows arrive already sorted; columns are
		 * found by name and each icon blob is decoded back into a BitmapDrawable.
		 */
		public static List<AppInfo> fromCache(Context c, String order) {
			List<AppInfo> result = new ArrayList<AppInfo>();
			AppInfo ai;
			Cursor infos = DBAdapter.getInstance(c).get(order);
			
			byte[] ba;
			while(infos.moveToNext()) {
				ai = new AppInfo();
				ai.appName = infos.getString(infos.getColumnIndex("name"));
				ai.appLabel = infos.getString(infos.getColumnIndex("label"));
				ai.appPackage = infos.getString(infos.getColumnIndex("package"));
				ai.installdate = infos.getLong(infos.getColumnIndex("installdate"));
				ba = infos.getBlob(infos.getColumnIndex("icon")); 
				ai.appIcon = new BitmapDrawable(BitmapFactory.decodeByteArray(ba, 0, ba.length));
				
				result.add(ai);
			}
			
			if (infos != null) {
				infos.close();
			}
			
			return result;
		}
		
		/**
		 * Works the same as the ordered version, but calls get() with no order, so the rows come
		 * in whatever order get() returns.
		 */
		public static List<AppInfo> fromCache(Context c) {
			List<AppInfo> result = new ArrayList<AppInfo>();
			AppInfo ai;
			Cursor infos = DBAdapter.getInstance(c).get();
			
			byte[] ba;
			while(infos.moveToNext()) {
				ai = new AppInfo();
				ai.appName = infos.getString(infos.getColumnIndex("name"));
				ai.appLabel = infos.getString(infos.getColumnIndex("label"));
				ai.appPackage = infos.getString(infos.getColumnIndex("package"));
				ai.installdate = infos.getLong(infos.getColumnIndex("installdate"));
				ba = infos.getBlob(infos.getColumnIndex("icon")); 
				ai.appIcon = new BitmapDrawable(BitmapFactory.decodeByteArray(ba, 0, ba.length));
				
				result.add(ai);
			}
			
			if (infos != null) {
				infos.close();
			}
			
			return result;
		}
	}
}
