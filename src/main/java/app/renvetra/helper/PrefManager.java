package app.renvetra.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's SharedPreferences: the change flags behind the drawer dots and the time, in seconds,
 * of the last request of each list. A time of 0 means never requested.
 */
public class PrefManager {

    private static final String PREF_NAME = "renvetra";

    private static final String KEY_IS_CHANGE_DISS = "is_change_diss";
    private static final String KEY_IS_CHANGE_TG_COMM = "is_change_tg_comm";
    private static final String KEY_IS_CHANGE_NEWS = "is_change_news";

    private static final String KEY_DISCUSSIONS_REQUEST_TIME = "discussions_request_time";
    private static final String KEY_OFFER_REQUEST_TIME = "offer_request_time";
    private static final String KEY_NEWS_REQUEST_TIME = "news_request_time";
    private static final String KEY_COURSEWORK_REQUEST_TIME = "coursework_request_time";
    private static final String KEY_PROFILE_REQUEST_TIME = "profile_request_time";

    private SharedPreferences pref;

    /**
     * SharedPreferences holds its listeners weakly, so the one registered is kept here.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener listener;

    public PrefManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Replaces the listener set before, if any.
     */
    public void setOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        if (this.listener != null) {
            pref.unregisterOnSharedPreferenceChangeListener(this.listener);
        }
        this.listener = listener;
        pref.registerOnSharedPreferenceChangeListener(listener);
    }

    public boolean isDissChanged() {
        return pref.getBoolean(KEY_IS_CHANGE_DISS, false);
    }

    public void setIsDissChanged(boolean changed) {
        pref.edit().putBoolean(KEY_IS_CHANGE_DISS, changed).apply();
    }

    public boolean isTgChanged() {
        return pref.getBoolean(KEY_IS_CHANGE_TG_COMM, false);
    }

    public void setIsTGChanged(boolean changed) {
        pref.edit().putBoolean(KEY_IS_CHANGE_TG_COMM, changed).apply();
    }

    public boolean isNewsChanged() {
        return pref.getBoolean(KEY_IS_CHANGE_NEWS, false);
    }

    public void setIsNewsChanged(boolean changed) {
        pref.edit().putBoolean(KEY_IS_CHANGE_NEWS, changed).apply();
    }

    public long getDiscussionsRequestTime() {
        return pref.getLong(KEY_DISCUSSIONS_REQUEST_TIME, 0);
    }

    public void setDiscussionsRequestTime(long seconds) {
        pref.edit().putLong(KEY_DISCUSSIONS_REQUEST_TIME, seconds).apply();
    }

    /**
     * Time of the last articles request.
     */
    public long getOfferLastRequestTime() {
        return pref.getLong(KEY_OFFER_REQUEST_TIME, 0);
    }

    public void setOfferLastRequestTime(long seconds) {
        pref.edit().putLong(KEY_OFFER_REQUEST_TIME, seconds).apply();
    }

    public long getNewsLastRequestTime() {
        return pref.getLong(KEY_NEWS_REQUEST_TIME, 0);
    }

    public void setNewsLastRequestTime(long seconds) {
        pref.edit().putLong(KEY_NEWS_REQUEST_TIME, seconds).apply();
    }

    public long getCourseworkLastRequestTime() {
        return pref.getLong(KEY_COURSEWORK_REQUEST_TIME, 0);
    }

    public void setCourseworkLastRequestTime(long seconds) {
        pref.edit().putLong(KEY_COURSEWORK_REQUEST_TIME, seconds).apply();
    }

    public long getProfileRequestTime() {
        return pref.getLong(KEY_PROFILE_REQUEST_TIME, 0);
    }

    public void setProfileRequestTime(long seconds) {
        pref.edit().putLong(KEY_PROFILE_REQUEST_TIME, seconds).apply();
    }

    /**
     * Removes every stored value. The listener is dropped first: since API 30 a clear reports a
     * null key to listeners, which the one MainActivity registers does not expect.
     */
    public void clear() {
        if (listener != null) {
            pref.unregisterOnSharedPreferenceChangeListener(listener);
            listener = null;
        }
        pref.edit().clear().commit();
    }
}
