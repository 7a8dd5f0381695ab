/*
 * Launches the app under Robolectric the way a phone's launcher would, then draws its window to a
 * PNG. installApp registers an app with the shadow package manager: a launcher activity, a label,
 * a one-colour icon and an APK file dated for install-date ordering. AppWallTest, ShareTest and
 * WidgetTest reuse it to build their app lists. start installs three apps, finds this app's own
 * launcher activity and builds it with focus. It runs the queued scan and idles the main looper
 * before drawing, so the shot shows the filled grid.
 */
package com.dalralia.appwallfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app as a phone's launcher would, under Robolectric, and saves the wall as
 * target/appwall-start.png. Not part of the test run: README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Installs a launcher app with a plain one-colour icon, standing in for a phone's app; its
     * APK file is dated installDate.
     */
    public static void installApp(String packageName, String label, int color, long installDate)
            throws Exception {
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = packageName;
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = packageName;
        // The empty file only carries installDate as its modification time, reachable through
        // sourceDir. createNewFile leaves an existing file alone, but setLastModified still resets
        // its date.
        File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), packageName + ".apk");
        apk.createNewFile();
        apk.setLastModified(installDate);
        pkg.applicationInfo.sourceDir = apk.getPath();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).installPackage(pkg);
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        // addActivityIfNotPresent keeps an existing activity, so installing a package again only
        // sets its label anew.
        shadowOf(pm).addActivityIfNotPresent(component).nonLocalizedLabel = label;
        // Without this MAIN/LAUNCHER filter, launcher queries such as the one in start would not
        // return the activity.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(component, filter);
        // A 48 by 48 bitmap filled with one ARGB colour.
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.eraseColor(color);
        shadowOf(pm).setUnbadgedApplicationIcon(packageName,
                new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), icon));
    }

    @Test
    public void start() throws Exception {
        // The install dates rise from Calculator to Mail, so an ascending install-date order lists
        // them in that order.
        installApp("org.example.calculator", "Calculator", 0xffd93a1e, 1000000000000L);
        installApp("org.example.camera", "Camera", 0xff2ea043, 1100000000000L);
        installApp("org.example.mail", "Mail", 0xffe0b000, 1200000000000L);

        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Limiting the query to this app's package finds whatever launcher activity the manifest
        // declares, instead of naming a class. get(0) throws if there is none.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityInfo main = pm.queryIntentActivities(launcher, 0).get(0).activityInfo;

        // Async tasks wait in this executor until runAll. Without it, the scan started on focus
        // would run at no set point relative to the drawing.
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // setup runs the lifecycle up to resume. Focus is delivered separately because the wall
        // starts its scan on focus.
        Activity activity = Robolectric.buildActivity(
                Class.forName(main.name).asSubclass(Activity.class), launcher).setup()
                .windowFocusChanged(true).get();
        // runAll runs the background scan; idle then delivers what it posted to the main thread.
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so draw renders the whole window into
        // it.
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        // The path is relative to the working directory and made absolute, so the printed path
        // points at the actual file.
        File file = new File("target", "appwall-start.png").getAbsoluteFile();
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality value has no effect.
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("The wall: " + file);
    }
}
