package app.renvetra.helper;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.widget.Toast;

import app.renvetra.app.MyApplication;
import app.renvetra.database.model.ProfileRow;
import app.renvetra.network.model.Company;
import app.renvetra.network.model.Message;
import app.renvetra.network.model.Profile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers: sizes and bitmaps, the formats of stored timestamps (`yyyy-MM-dd HH:mm:ss`, local
 * time, as the database writes them), and the request time-outs kept in PrefManager.
 */
public class Utils {

    /**
     * A list is fetched again once its last request is older than this, in seconds.
     */
    public static final long REQUEST_TIMEOUT = 5 * 60;

    private static final String DB_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Returns a copy of the bitmap with its corners rounded by the given radius in pixels; a
     * radius of half the width or more gives a circle for a square bitmap.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Now, in the stored timestamp format.
     */
    public static String getDateTime() {
        return new SimpleDateFormat(DB_FORMAT, Locale.getDefault()).format(new Date());
    }

    /**
     * Reformats a stored timestamp; a value that does not parse is returned as it is.
     */
    private static String format(String timestamp, String pattern) {
        Date date = parse(timestamp);
        return date == null ? timestamp : new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    private static Date parse(String timestamp) {
        if (timestamp == null) return null;
        try {
            return new SimpleDateFormat(DB_FORMAT, Locale.getDefault()).parse(timestamp);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Date and time, e.g. "12 Mar 2017, 10:30 AM".
     */
    public static String getTimeStampOn(String timestamp) {
        return format(timestamp, "dd MMM yyyy, hh:mm a");
    }

    /**
     * Date only, e.g. "12 Mar 2017".
     */
    public static String getTimeStampOnWithoutTime(String timestamp) {
        return format(timestamp, "dd MMM yyyy");
    }

    /**
     * e.g. "Mar 12, 2017".
     */
    public static String getTimeStampMonthDateYear(String timestamp) {
        return format(timestamp, "MMM d, yyyy");
    }

    /**
     * The time alone for a message of today, where today is the day of the month as text
     * ("7"), and date and time for an older one.
     */
    public static String getChatThreadOtherTimestamp(String timestamp, String today) {
        Date date = parse(timestamp);
        if (date == null) return timestamp;
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        Calendar now = Calendar.getInstance();
        boolean isToday = String.valueOf(then.get(Calendar.DAY_OF_MONTH)).equals(today)
                && then.get(Calendar.MONTH) == now.get(Calendar.MONTH)
                && then.get(Calendar.YEAR) == now.get(Calendar.YEAR);
        return format(timestamp, isToday ? "hh:mm a" : "dd MMM yyyy, hh:mm a");
    }

    /**
     * "First Last", leaving out an empty part.
     */
    public static String getUserName(String firstName, String lastName) {
        String name = TextUtils.isEmpty(firstName) ? "" : firstName.trim();
        if (!TextUtils.isEmpty(lastName)) {
            name = TextUtils.isEmpty(name) ? lastName.trim() : name + " " + lastName.trim();
        }
        return name;
    }

    /**
     * A message from the signed-in user, dated now and without an id, to show until the server's
     * copy arrives.
     */
    public static Message getTmpMessage(String text) {
        ProfileRow profileRow = MyApplication.getInstance().getProfile();
        Profile profile = new Profile();
        profile.setUserId(profileRow.getUserId());
        profile.setFirstName(profileRow.getFirstName());
        profile.setLastName(profileRow.getLastName());
        profile.setProfileImage(profileRow.getProfileImage());
        Company company = new Company();
        company.setId(profileRow.getCompanyId());
        company.setName(profileRow.getCompanyName());
        profile.setCompany(company);

        Message message = new Message();
        message.setMessage(text);
        message.setProfile(profile);
        message.setCreatedAt(getDateTime());
        return message;
    }

    public static void showToast(String message) {
        Toast.makeText(MyApplication.getInstance().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    private static boolean isTimeout(long lastRequestTime) {
        return System.currentTimeMillis() / 1000 - lastRequestTime > REQUEST_TIMEOUT;
    }

    public static boolean isProfileRequestTimeout() {
        return isTimeout(MyApplication.getInstance().getPrefManager().getProfileRequestTime());
    }

    public static boolean isNewsRequestTimeout() {
        return isTimeout(MyApplication.getInstance().getPrefManager().getNewsLastRequestTime());
    }

    public static boolean isCourseworkRequestTimeout() {
        return isTimeout(MyApplication.getInstance().getPrefManager().getCourseworkLastRequestTime());
    }

    public static boolean isDiscussionsRequestTimeout() {
        return isTimeout(MyApplication.getInstance().getPrefManager().getDiscussionsRequestTime());
    }

    public static boolean isArticlesRequestTimeout() {
        return isTimeout(MyApplication.getInstance().getPrefManager().getOfferLastRequestTime());
    }

    /**
     * Forgets the last discussions request, so the next isDiscussionsRequestTimeout is true.
     */
    public static void makeDiscussionRequestTimeout() {
        MyApplication.getInstance().getPrefManager().setDiscussionsRequestTime(0);
    }
}
