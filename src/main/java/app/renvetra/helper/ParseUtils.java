package app.renvetra.helper;

import android.content.Context;

import app.renvetra.R;

import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.ParsePush;

/**
 * Parse push set-up: the app id and server come from the settings; each discussion has its own
 * push channel, "discussion_" followed by its id.
 */
public class ParseUtils {

    /**
     * Sets up Parse and saves this device's installation on the push server.
     */
    public static void registerParse(Context context) {
        try {
            Parse.initialize(new Parse.Configuration.Builder(context)
                    .applicationId(context.getString(R.string.parse_app_id))
                    .server(context.getString(R.string.parse_server_url))
                    .build());
        } catch (IllegalStateException e) {
            // Parse is set up once per process; a second call keeps the first set-up.
        }
        ParseInstallation.getCurrentInstallation().saveInBackground();
    }

    /**
     * Subscribes the installation to the discussion's channel, so its pushes reach this device.
     */
    public static void subscribeToDiscussion(String discussionId) {
        ParsePush.subscribeInBackground("discussion_" + discussionId);
    }
}
