/*
 * Builds and posts notifications whose tap opens a given intent. Both show methods pass through
 * builder, which wraps the intent in a PendingIntent and sets the title and time, and then through
 * post, which makes sure the channel exists and notifies. The image variant downloads on its own
 * thread and falls back to the text variant when no bitmap results.
 */
package app.renvetra.helper;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Posts the push notifications: a text one, or a big-picture one whose image is fetched from a
 * URL. A tap starts the given intent.
 */
public class NotificationUtils {

    private static final String CHANNEL_ID = "renvetra";
    /**
     * A text notification replaces the previous text one. A picture one has its own id, so it
     * replaces only the previous picture one, and one of each can be shown together.
     */
    private static final int NOTIFICATION_ID = 100;
    private static final int NOTIFICATION_ID_BIG_IMAGE = 101;

    private Context mContext;

    public NotificationUtils(Context context) {
        this.mContext = context.getApplicationContext();
    }

    public void showNotificationMessage(String title, String message, String timeStamp, Intent intent) {
        post(NOTIFICATION_ID, builder(title, message, timeStamp, intent).setContentText(message));
    }

    /**
     * The image is downloaded off the main thread, then the big-picture notification is posted;
     * when the download fails the text one is posted instead.
     */
    public void showNotificationMessage(final String title, final String message, final String timeStamp,
                                        final Intent intent, final String imageUrl) {
        // A null or empty URL goes straight to the text notification, with no thread started.
        if (TextUtils.isEmpty(imageUrl)) {
            showNotificationMessage(title, message, timeStamp, intent);
            return;
        }
        // Android forbids network I/O on the main thread, so each call starts a new thread; post
        // then runs on that thread too.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = getBitmapFromURL(imageUrl);
                if (bitmap == null) {
                    showNotificationMessage(title, message, timeStamp, intent);
                    return;
                }
                NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle()
                        .setBigContentTitle(title)
                        .setSummaryText(message)
                        .bigPicture(bitmap);
                post(NOTIFICATION_ID_BIG_IMAGE, builder(title, message, timeStamp, intent)
                        .setContentText(message).setStyle(style));
            }
        }).start();
    }

    private NotificationCompat.Builder builder(String title, String message, String timeStamp, Intent intent) {
        // FLAG_CANCEL_CURRENT cancels an earlier PendingIntent that has request code 0 and an
        // equal intent (extras are not compared). Only the newest notification's tap then carries
        // the newest extras.
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists from API 23, and apps targeting API 31 or later must state
            // mutability.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, flags);
        return new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setWhen(getTimeMilliSec(timeStamp));
    }

    private void post(int id, NotificationCompat.Builder builder) {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 a notification needs an existing channel. Creating one again with the
            // same id does not reset settings the user changed, so repeating this on every post is
            // harmless.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Renvetra",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        manager.notify(id, builder.build());
    }

    /**
     * Any failure, from a malformed URL to an HTTP error status that makes getInputStream throw,
     * gives null. decodeStream also returns null for data that is not an image.
     */
    private static Bitmap getBitmapFromURL(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(input);
            } finally {
                // Runs whether decoding succeeds or throws, so both the stream and the connection
                // are released.
                input.close();
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A stored timestamp in milliseconds; now when it does not parse.
     */
    private static long getTimeMilliSec(String timeStamp) {
        try {
            // Parsed as local time: "2017-03-12 10:30:00" gives that local instant in
            // milliseconds. A null timestamp throws NullPointerException, which is caught below
            // just like a ParseException.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(timeStamp).getTime();
        } catch (Exception e) {
            return System.currentTimeMillis();
        }
    }

    public static void clearNotifications(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels every notification of this app, not only the two ids above.
        manager.cancelAll();
    }

    /**
     * True unless one of the app's processes is in the foreground.
     */
    public static boolean isAppIsInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only IMPORTANCE_FOREGROUND counts; a process that is merely visible reads as
                // background.
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String pkg : process.pkgList) {
                        if (pkg.equals(context.getPackageName())) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }
}
