package com.solvalix.StrelkaGPS;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowSettings;

/**
 * Starts the app in its host, Robolectric, and does the host's part: runs the manifest's launcher
 * activity, grants the permissions the manifest asks for, builds each activity and service the app
 * starts, moves time as the wall clock moves, presses the views named in -Dpress (ids of the topmost
 * window that has them, a dialog's button1/button2 among them; "long:" for a long press; "back", which
 * resumes the screen below), hands in
 * the GPS fixes of -Dtrack (lines "lat,lon,speed km/h,bearing" or a GPX file, one fix a second),
 * then prints the visible texts of each window shown (screens, dialogs, the overlay) and writes a PNG of it under target/screens.
 * -Dstandin starts the server stand-in (stubs/java) and points the app at it.
 * Run: mvn test -Dtest=AppStart [-Dstandin] [-Dpress=buttonStart,back,...] [-Dtrack=FILE]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = CoreGpsShadow.class)
public class AppStart {
    final List<ActivityController<? extends Activity>> screens = new ArrayList<>(); // get() follows a recreate
    Application app;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        ShadowSettings.setCanDrawOverlays(true); // SYSTEM_ALERT_WINDOW, as the user allows it
        if (System.getProperty("standin") != null) new ServerStandIn(app);
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        host(2000);
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (String id : System.getProperty("press", "").split(",")) {
            if (id.isEmpty()) continue;
            if (id.equals("back")) {
                ActivityController<? extends Activity> shown = top();
                shown.get().onBackPressed();
                if (shown.get().isFinishing() && top() != shown) { // the screen below comes back
                    shown.pause().stop().destroy();
                    top().restart().resume();
                }
                host(3000);
                continue;
            }
            String name = id.replace("long:", "");
            int rid = app.getResources().getIdentifier(name, "id", app.getPackageName());
            int platformId = app.getResources().getIdentifier(name, "id", "android"); // a dialog's button1, button2...
            View view = null;
            List<View> roots = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
            for (int i = roots.size() - 1; i >= 0 && view == null; i--) // the topmost shown window that has it
                if (roots.get(i).getVisibility() == View.VISIBLE) {
                    view = roots.get(i).findViewById(rid);
                    if (view == null && platformId != 0) view = roots.get(i).findViewById(platformId);
                }
            if (id.startsWith("long:")) view.performLongClick(); else view.performClick();
            host(3000);
        }
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (double[] fix : track(System.getProperty("track", ""))) {
            Location loc = new Location(LocationManager.GPS_PROVIDER);
            loc.setLatitude(fix[0]);
            loc.setLongitude(fix[1]);
            loc.setSpeed((float) (fix[2] / 3.6));
            loc.setBearing((float) fix[3]);
            loc.setAccuracy(5);
            loc.setTime(System.currentTimeMillis());
            loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(loc);
            host(1000);
        }
        int n = 0;
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (root.getVisibility() != View.VISIBLE) continue;
            String name = root.getContext().getClass().getSimpleName();
            Context c = root.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
            for (ActivityController<? extends Activity> a : screens) if (a.get().getWindow().getDecorView() == root) c = a.get();
            if (c instanceof Activity) {
                if (((Activity) c).isFinishing()) continue; // closed by the app
                name = c.getClass().getSimpleName() + (((Activity) c).getWindow().getDecorView() == root ? "" : "-dialog");
            }
            System.out.println("== screen " + (++n) + ": " + name);
            printTexts(root);
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/screens");
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, n + "-" + name + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    ActivityController<? extends Activity> top() {
        for (int i = screens.size() - 1; i >= 0; i--)
            if (!screens.get(i).get().isFinishing()) return screens.get(i);
        return screens.get(screens.size() - 1);
    }

    void start(Intent intent) throws Exception {
        if (intent.getComponent() == null) { // another app's screen: the host only names it
            System.out.println("-- opens " + intent);
            return;
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if (!screens.isEmpty() && !top().get().isFinishing()) top().pause().stop(); // covered by the new screen
        screens.add(Robolectric.buildActivity(cls, intent).setup());
    }

    /**
     * Moves time by ms, in step with the wall clock that the app also reads, building every activity
     * and service that the app starts meanwhile.
     */
    void host(long ms) throws Exception {
        for (long t = 0; t <= ms; t += 250) {
            if (t > 0) Thread.sleep(250);
            ShadowLooper.idleMainLooper(t == 0 ? 0 : 250, TimeUnit.MILLISECONDS);
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) start(next);
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                if (next.getComponent() == null) { System.out.println("-- starts " + next); continue; }
                Class<? extends Service> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                Service service = Robolectric.buildService(cls, next).create().startCommand(0, 1).get();
                shadowOf(app).setComponentNameAndServiceForBindService(next.getComponent(), service.onBind(next));
            }
        }
    }

    static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
    }

    static List<double[]> track(String path) throws Exception {
        List<double[]> fixes = new ArrayList<>();
        if (path.isEmpty()) return fixes;
        String text = new String(Files.readAllBytes(new File(path).toPath()));
        Matcher m = Pattern.compile("<trkpt[^>]*lat=\"([-0-9.]+)\"[^>]*lon=\"([-0-9.]+)\"").matcher(text);
        while (m.find()) {
            double[] fix = {Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), 0, 0};
            if (!fixes.isEmpty()) {
                double[] prev = fixes.get(fixes.size() - 1);
                float[] r = new float[2];
                Location.distanceBetween(prev[0], prev[1], fix[0], fix[1], r);
                fix[2] = r[0] * 3.6;
                fix[3] = (r[1] + 360) % 360;
            }
            fixes.add(fix);
        }
        if (fixes.isEmpty())
            for (String line : text.split("\n")) {
                String[] f = line.trim().split("[,;\\s]+");
                if (f.length >= 4 && !line.startsWith("#"))
                    fixes.add(new double[]{Double.parseDouble(f[0]), Double.parseDouble(f[1]), Double.parseDouble(f[2]), Double.parseDouble(f[3])});
            }
        return fixes;
    }
}
