package app.renvetra.app;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.LruCache;

import app.renvetra.activity.SplashActivity;
import app.renvetra.database.AppContentProvider;
import app.renvetra.database.DatabaseHandler;
import app.renvetra.database.model.ProfileRow;
import app.renvetra.helper.ParseUtils;
import app.renvetra.helper.PrefManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The application: one instance per process, reached through getInstance. Holds the preferences,
 * the one Volley request queue and its image loader, and reads the signed-in user's profile.
 */
public class MyApplication extends Application {

    private static MyApplication instance;

    private PrefManager prefManager;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ParseUtils.registerParse(this);
    }

    public static synchronized MyApplication getInstance() {
        return instance;
    }

    public synchronized PrefManager getPrefManager() {
        if (prefManager == null) {
            prefManager = new PrefManager(this);
        }
        return prefManager;
    }

    /**
     * The stored profile, or null before the first sign-in and after logout.
     */
    public ProfileRow getProfile() {
        Cursor cursor = getContentResolver().query(AppContentProvider.URI_PROFILE, null, null, null, null);
        try {
            return cursor.moveToFirst() ? new ProfileRow(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    public synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Image loader over the request queue, with a small in-memory cache of decoded bitmaps.
     */
    public synchronized ImageLoader getImageLoader() {
        if (imageLoader == null) {
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
            imageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return imageLoader;
    }

    /**
     * Wipes the local store and the preferences and starts the launcher in a fresh task.
     */
    public void logout() {
        DatabaseHandler.getInstance(this).dropAllTables();
        getPrefManager().clear();
        Intent intent = new Intent(this, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
