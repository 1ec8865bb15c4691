package app.renvetra;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.renvetra.R;
import app.renvetra.app.MyApplication;
import app.renvetra.database.DatabaseHandler;
import app.renvetra.helper.ParseUtils;
import app.renvetra.stub.ApiStandIn;

import com.android.volley.RequestQueue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test help: the API stand-in (stubs/) running where the app's api_base_url setting points, loaded with data the test writes; a reset of the static state one test leaves for the
 * next; and waiting for answers that Volley hands to the main looper.
 */
public final class TestSupport {

    private static final File DIR = new File("target/standin");
    private static ApiStandIn standIn;
    private static MyApplication lastApp;

    private TestSupport() {
    }

    /**
     * Loads the data (the stand-in's JSON, see stubs/data/sample.json; single quotes allowed) into
     * the stand-in, starting it on the first call. The files of stubs/data/files are served under
     * {base}files/.
     */
    public static ApiStandIn standIn(String json) throws IOException {
        File data = new File(DIR, "data.json");
        DIR.mkdirs();
        Path files = new File(DIR, "files").toPath();
        if (!Files.exists(files)) {
            Files.deleteIfExists(files);
            Files.createSymbolicLink(files, new File("stubs/data/files").getAbsoluteFile().toPath());
        }
        Files.write(data.toPath(), json.getBytes(StandardCharsets.UTF_8));
        if (standIn != null)
            standIn.load(data);
        if (standIn == null)
            standIn = ApiStandIn.start(URI.create(RuntimeEnvironment.getApplication().getString(R.string.api_base_url)).getPort(), data);
        return standIn;
    }

    /**
     * Stops the stand-in (as a server that is down); the next standIn call starts it again.
     */
    public static void stopStandIn() {
        if (standIn != null)
            standIn.stop();
        standIn = null;
    }

    /**
     * The text of stubs/data/sample.json.
     */
    public static String sample() throws IOException {
        return new String(Files.readAllBytes(new File("stubs/data/sample.json").toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Call first in @Before: puts this test's store in place of the previous test's
     * (DatabaseHandler.singleton; made at once, so a late query of that test's screens cannot make
     * it on their application), cancels and stops its request queue and sets Parse up again on this
     * test's application (Parse keeps its set-up for the whole process, and with it the previous
     * test's installation and channels).
     */
    public static void reset() throws Exception {
        Field singleton = DatabaseHandler.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        DatabaseHandler.getInstance(MyApplication.getInstance());

        if (lastApp != null) {
            Field requestQueue = MyApplication.class.getDeclaredField("requestQueue");
            requestQueue.setAccessible(true);
            // Cancelled, so no answer of the previous test's screens is delivered into this one.
            if (requestQueue.get(lastApp) != null) {
                ((RequestQueue) requestQueue.get(lastApp)).cancelAll(request -> true);
                ((RequestQueue) requestQueue.get(lastApp)).stop();
            }
        }
        lastApp = MyApplication.getInstance();

        // Parse.destroy resets Parse's set-up; its offline queue is dropped first, as its own
        // clean-up fails here.
        Class<?> parse = Class.forName("com.parse.Parse");
        Field queue = parse.getDeclaredField("eventuallyQueue");
        queue.setAccessible(true);
        queue.set(null, null);
        Method destroy = parse.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
        ParseUtils.registerParse(lastApp);
    }

    /**
     * Call in @After: cancels the test's requests, so no late answer reaches the next test's start
     * (before its reset), where the screen that asked has no application left.
     */
    public static void cancelRequests() {
        MyApplication.getInstance().getRequestQueue().cancelAll(request -> true);
    }

    /**
     * Runs the main looper's work until the condition holds; fails after timeoutMs.
     */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > deadline)
                fail("Condition not met within " + timeoutMs + " ms");
            Thread.sleep(20);
        }
    }

    /**
     * A fast scroll: a holder of the adapter is bound to row `from`, whose image (of that view id)
     * has not come yet, and at once to row `to`; a second holder bound to `from` then waits for
     * that image. Returns the first holder.
     */
    public static <VH extends RecyclerView.ViewHolder> VH recycled(RecyclerView.Adapter<VH> a, ViewGroup parent, int from, int to, int image) throws InterruptedException {
        VH holder = a.createViewHolder(parent, a.getItemViewType(to)), other = a.createViewHolder(parent, a.getItemViewType(from));
        a.bindViewHolder(holder, from);
        a.bindViewHolder(holder, to);
        a.bindViewHolder(other, from);
        ImageView view = other.itemView.findViewById(image);
        Object before = shown(view);
        idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shown(view) != before;
        }, 10000);
        return holder;
    }

    /** The bitmap the image view shows (null for none), or its drawable when that is no bitmap. */
    public static Object shown(ImageView view) {
        Drawable d = view.getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : d;
    }

    /** Whether the image view shows that drawable resource. */
    public static boolean shows(View row, int image, int drawable) {
        return ((ImageView) row.findViewById(image)).getDrawable().getConstantState() == row.getContext().getDrawable(drawable).getConstantState();
    }
}
