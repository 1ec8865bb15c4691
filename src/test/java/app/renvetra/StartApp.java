/*
 * Boots the app under Robolectric the way a user opens it, then dumps the main screen as text and
 * as a PNG. The steps must run in this order: reset and data load, then the launcher activity,
 * then a poll until that activity starts the next screen, then MainActivity built from that intent
 * and idled before it is read. printLists walks the view tree and prints, for each RecyclerView it
 * finds, one line per attached row, with texts gathering that row's visible texts. The qualifiers
 * give a 360 by 640 dp screen at xhdpi (2x), which is 720 by 1280 pixels.
 */
package app.renvetra;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.renvetra.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (not part of the test run): starts the API stand-in with stubs/data/sample.json,
 * starts the app through its launcher intent, lets the main screen settle, prints what it shows
 * and writes target/start-screen.png. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Must come before any screen is built, so the store, request queue and Parse belong to
        // this run's application.
        TestSupport.reset();
        TestSupport.standIn(TestSupport.sample());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("app.renvetra");
        // The activity class comes from the launcher intent's component name, so this follows
        // whatever the manifest declares as launcher instead of naming one.
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        Intent next = null;
        // Polls every 50 ms for at most 20 s. Each pass runs the main looper's queued work and
        // takes the next activity the application has started. The loop stops at the first one
        // found or at the deadline.
        for (long end = System.currentTimeMillis() + 20000; next == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        // Idles for the full five seconds with no exit condition, so Volley answers posted to the
        // main looper and the lists they fill are in place before anything is read.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50))
            shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Title: " + main.getSupportActionBar().getTitle());
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        // Header view 0 of the drawer is the one that holds the name view read here.
        System.out.println("Signed in: " + ((TextView) nav.getHeaderView(0).findViewById(R.id.name)).getText());
        for (int i = 0; i < nav.getMenu().size(); i++)
            System.out.println("Drawer: " + nav.getMenu().getItem(i).getTitle());
        printLists(main.findViewById(R.id.frame));

        View root = main.getWindow().getDecorView();
        // The bitmap takes the decor view's size after setup and visible. ARGB_8888 uses 4 bytes
        // per pixel, so 720 by 1280 is about 3.7 MB.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Real pixels come out only because the class runs in NATIVE graphics mode.
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; FileOutputStream throws if the target
        // directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/start-screen.png");
    }

    /**
     * Recursion stops at a RecyclerView, so a list nested inside a list's rows is not printed on
     * its own. Only the children attached after layout are printed, not every adapter item.
     */
    private static void printLists(View view) {
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            for (int i = 0; i < list.getChildCount(); i++)
                System.out.println("Row: " + texts(list.getChildAt(i)).trim());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printLists(((ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * A visible TextView (buttons and edit boxes included) gives its text plus " | "; a TextView
     * that is not visible gives nothing. Any other ViewGroup joins its children's results in child
     * order, e.g. a row with texts Cash and 02 Mar gives "Cash | 02 Mar | ", which the caller
     * trims.
     */
    private static String texts(View view) {
        // Visibility is checked on TextViews only, so a hidden layout still passes on the texts of
        // visible TextViews inside it.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            return ((TextView) view).getText() + " | ";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }
}
