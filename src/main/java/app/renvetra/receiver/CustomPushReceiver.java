/*
 * Handles incoming Parse pushes. onPushReceive reads the JSON payload from the received intent and
 * keeps that intent, and parsePushJson sends the payload to a handler chosen by its integer
 * "type". Unless the push is flagged as background, each handler builds an Intent for the screen
 * to open and shows a system notification through NotificationUtils. Each handler also starts
 * TgApiService to refresh the related data. The show methods copy extras from the stored
 * parseIntent, so they depend on onPushReceive having set it first. JSON errors are caught and
 * dropped, so a malformed payload can leave the work only partly done, with no error reported.
 */
package app.renvetra.receiver;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import app.renvetra.activity.DiscussionFullActivity;
import app.renvetra.activity.MainActivity;
import app.renvetra.activity.NewsEventFullActivity;
import app.renvetra.app.MyApplication;
import app.renvetra.database.DatabaseHandler;
import app.renvetra.helper.NotificationUtils;
import app.renvetra.network.model.Company;
import app.renvetra.network.model.Image;
import app.renvetra.network.model.Message;
import app.renvetra.network.model.Profile;
import app.renvetra.service.TgApiService;

import com.parse.ParsePushBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomPushReceiver extends ParsePushBroadcastReceiver {

    private final String TAG = CustomPushReceiver.class.getSimpleName();
    private NotificationUtils notificationUtils;

    /**
     * The push intent currently being handled; set before parsing so the show methods can copy its
     * extras onto the notification's target intent.
     */
    private Intent parseIntent;

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        // Pushes are dropped while no user profile is loaded, because processDiscussion compares
        // the sender's user_id with the current profile's id.
        if (MyApplication.getInstance().getProfile() == null || intent == null) return;
        try {
            // Parse places the push payload as a JSON string under the "com.parse.Data" extra.
            JSONObject json = new JSONObject(intent.getExtras().getString("com.parse.Data"));

            parseIntent = intent;

            parsePushJson(context, json);

        } catch (JSONException e) {
        }
    }

    /**
     * Defers entirely to the Parse base receiver.
     */
    @Override
    protected void onPushDismiss(Context context, Intent intent) {
        super.onPushDismiss(context, intent);
    }

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        super.onPushOpen(context, intent);
    }


    /**
     * Parses the push notification json
     */
    private void parsePushJson(Context context, JSONObject json) {

        Log.e(TAG, "push: " + json.toString());

        try {

            // Both keys are required; if either is missing, getBoolean or getInt throws and the
            // whole push is ignored.
            boolean isBackground = json.getBoolean("is_background");
            int type = json.getInt("type");
            // Types 1 and 2 are plain discussion messages, 3 is being added to a discussion, 4 is
            // a news or event item, and 5 runs the discussion path with isTgCommunications set;
            // any other type is ignored.
            switch (type) {
                case 1:
                case 2:
                    processDiscussion(context, json, isBackground, false);
                    break;

                case 3:
                    processAddedToDiscussion(context, json, isBackground);
                    break;
                case 4:
                    processNewsEvent(context, json, isBackground);
                    break;

                case 5:
                    processDiscussion(context, json, isBackground, true);
                    break;

                default:
                    break;
            }

        } catch (JSONException e) {
        }

    }

    /**
     * Turns one message push into a single-item Message list, saves it under discussion_id, and
     * optionally shows a notification. When another user sent it, the method also sets a change
     * flag. It then asks TgApiService to refresh that discussion. If the full view is showing this
     * same discussion in the foreground, the message is also handed straight to it.
     */
    private void processDiscussion(Context context, JSONObject data, boolean isBackground, boolean isTgCommunications) {
        try {

            // id of the discussion currently opened in the full view, before it gets replaced below
            String currentFullDisId = DiscussionFullActivity.discussionId;


            // The title is read from the top level, while every message field comes from the
            // nested "data" object.
            String title = data.getString("title");

            JSONObject obj = data.getJSONObject("data");

            JSONObject profileObj = obj.getJSONObject("profile");

            List<Message> messageList = new ArrayList<>();
            Message msg = new Message();
            msg.setId(obj.getString("message_id"));
            msg.setMessage(obj.getString("message"));
            msg.setCreatedAt(obj.getString("created_at"));

            Profile profile = new Profile();
            profile.setUserId(profileObj.getString("user_id"));
            profile.setFirstName(profileObj.getString("first_name"));
            // middle_name is read with getString like the other names, so a payload without it
            // throws and the push is dropped.
            profile.setMiddleName(profileObj.getString("middle_name"));

            profile.setLastName(profileObj.getString("last_name"));

            // isNull is true for both a missing key and a JSON null; once the image is present,
            // all four size URLs are required.
            if (!profileObj.isNull("image") ) {
                JSONObject imgObj = profileObj.getJSONObject("image");
                Image image = new Image();

                image.setOriginal(imgObj.getString("original"));
                image.setLarge(imgObj.getString("large"));
                image.setMedium(imgObj.getString("medium"));
                image.setSmall(imgObj.getString("small"));

                profile.setProfileImage(image);
            }

            if (!profileObj.isNull("company") ) {
                Company company = new Company();
                company.setId(profileObj.getJSONObject("company").getString("id"));
                company.setName(profileObj.getJSONObject("company").getString("name"));
                profile.setCompany(company);
            }
            else {
                // The company is cleared explicitly when the payload has none.
                profile.setCompany(null);
            }

            msg.setProfile(profile);
            messageList.add(msg);


            // save the push notification message to DB
            // so that this will be updated when open discussion tab in main activity
            DatabaseHandler.getInstance(context).insertMessages(obj.getString("discussion_id"), messageList);

            // Builds "First Last: message"; for first "Ann", last "Lee" and message "hi" the
            // result is "Ann Lee: hi", and with an empty first name it is " Lee: hi".
            String fullName = TextUtils.isEmpty(profileObj.getString("first_name")) ? "" : profileObj.getString("first_name");
            fullName += TextUtils.isEmpty(profileObj.getString("last_name")) ? "" : " " + profileObj.getString("last_name");
            final String message = fullName + ": " + obj.getString("message");

            // Background pushes skip only the notification; the database insert, preference flags
            // and service refresh below still run.
            if (!isBackground) {
                Intent resultIntent;
                // check whether the notification is for tg communications or discussion

                if (isTgCommunications) {
                    // Tg communications pushes open MainActivity with the "from" and "position"
                    // extras instead of a discussion screen.
                    resultIntent = new Intent(context, MainActivity.class);
                    resultIntent.putExtra("from", true);
                    resultIntent.putExtra("position", 2);
                } else {
                    // The discussion goes on the notification's own intent, so a screen that is
                    // open on another discussion keeps its target.
                    DiscussionFullActivity.shouldShowRelatedArticleLabel = true;
                    resultIntent = new Intent(context, DiscussionFullActivity.class);
                    resultIntent.putExtra("discussionId", obj.getString("discussion_id"));

                    // The null check matters because the static id is unset when no full view has
                    // opened. A match sends the message as "new_message1" with refresh false, and
                    // any other discussion asks for a refresh.
                    if (currentFullDisId != null && currentFullDisId.equals(obj.getString("discussion_id"))) {
                        resultIntent.putExtra("refresh", false);
                        resultIntent.putExtra("new_message1", msg);
                    } else {
                        resultIntent.putExtra("refresh", true);
                    }
                }

                showNotificationMessage(context, title, message, obj.getString("created_at"), resultIntent);
            }

            // shouldUpdate is false when the current user sent the message; TgApiService passes it
            // on to insertDiscussions.
            boolean shouldUpdate = true;
            if (profileObj.getString("user_id").equals(MyApplication.getInstance().getProfile().getUserId())) {
                shouldUpdate = false;
            }

            // update prefManager
            if (!profileObj.getString("user_id").equals(MyApplication.getInstance().getProfile().getUserId()) && isTgCommunications) {
                MyApplication.getInstance().getPrefManager().setIsTGChanged(true);
            }

            if (!profileObj.getString("user_id").equals(MyApplication.getInstance().getProfile().getUserId()) && !isTgCommunications) {
                MyApplication.getInstance().getPrefManager().setIsDissChanged(true);
            }

            // The refresh starts for every message push, whether or not it is a background push.
            Intent intent = new Intent(context, TgApiService.class);
            intent.putExtra("reqType", TgApiService.REQ_TYPE_DISCUSSION);
            intent.putExtra("discussionId", obj.getString("discussion_id"));
            intent.putExtra("shouldUpdate", shouldUpdate);
            context.startService(intent);

            // The message is forwarded only if all four checks hold: the push is not tg
            // communications, the app is in the foreground, the full view is running, and that
            // view shows this discussion. SINGLE_TOP lets a running top instance take the intent
            // instead of stacking a new one.
            if (!isTgCommunications && !NotificationUtils.isAppIsInBackground(context) && DiscussionFullActivity.isRunning && currentFullDisId.equals(obj.getString("discussion_id"))) {
                Intent threadIntent = new Intent(context, DiscussionFullActivity.class);
                threadIntent.putExtra("new_message", msg);
                threadIntent.putExtra("discussionId", obj.getString("discussion_id"));
                threadIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(threadIntent);
            }

        } catch (JSONException e) {
        }

    }

    /**
     * Tapping the notification opens the discussion with refresh true. Afterwards the service
     * reloads the discussion list, which in TgApiService also reloads articles.
     */
    private void processAddedToDiscussion(Context context, JSONObject data, boolean isBackground) {
        try {
            String title = data.getString("title");
            JSONObject obj = data.getJSONObject("data");
            if (!isBackground) {

                // As with message pushes, the discussion goes on the notification's own intent.
                DiscussionFullActivity.shouldShowRelatedArticleLabel = true;

                Intent resultIntent = new Intent(context, DiscussionFullActivity.class);
                resultIntent.putExtra("discussionId", obj.getString("discussion_id"));
                resultIntent.putExtra("refresh", true);

                showNotificationMessage(context, title, obj.getString("message"), obj.getString("created_at"), resultIntent);
            }

            Intent intent = new Intent(context, TgApiService.class);
            intent.putExtra("reqType", TgApiService.REQ_TYPE_DISCUSSION_LIST);

            context.startService(intent);

        } catch (JSONException e) {
        }
    }


    private void processNewsEvent(Context context, JSONObject data, boolean isBackground) {
        try {
            String title = data.getString("title");

            JSONObject obj = data.getJSONObject("data");
            if (!isBackground) {


                // The notification opens the full news/event screen for the article_id.
                Intent resultIntent = new Intent(context, NewsEventFullActivity.class);

                resultIntent.putExtra("articleId", obj.getString("article_id"));

                // The image URL stays empty unless both "image" and its "large" entry are present
                // and non-null, and that choice picks the notification style below.
                String imageUrl = "";
                if (!obj.isNull("image") ) {
                    JSONObject imgObj = obj.getJSONObject("image");
                    if( !imgObj.isNull("large")) {
                        imageUrl = imgObj.getString("large");
                    }
                }

                String message = obj.getString("message");
                message = TextUtils.isEmpty(message)?"":message;

                if (TextUtils.isEmpty(imageUrl)) {
                    // If the push notification includes an image, it is shown with a big image notification instead.
                    showNotificationMessage(context, title, obj.getString("title"), obj.getString("created_at"), resultIntent);
                } else {
                    showNotificationMessageWithBigImage(context, title, message, obj.getString("created_at"), resultIntent, imageUrl);
                }

            }

            // News is refreshed and the news change flag set for every news push, background or
            // not.
            Intent intent = new Intent(context, TgApiService.class);
            intent.putExtra("reqType", TgApiService.REQ_TYPE_NEWS);
            context.startService(intent);

            MyApplication.getInstance().getPrefManager().setIsNewsChanged(true);

        } catch (JSONException e) {
        }
    }


    /**
     * Showing notification with text only
     */
    private void showNotificationMessage(Context context, String title, String message, String timeStamp, Intent intent) {
        // A new NotificationUtils is created for each notification and stored in the field.
        notificationUtils = new NotificationUtils(context);
        // Copies the Parse extras, including the raw payload, onto the target intent; parseIntent
        // must already be set by onPushReceive.
        intent.putExtras(parseIntent.getExtras());
        // NEW_TASK is needed because the screen is started from a receiver context, and CLEAR_TASK
        // makes it open as the only activity in a fresh task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationUtils.showNotificationMessage(title, message, timeStamp, intent);
    }

    /**
     * Showing notification with text and image
     */
    private void showNotificationMessageWithBigImage(Context context, String title, String message, String timeStamp, Intent intent, String imageUrl) {
        notificationUtils = new NotificationUtils(context);
        intent.putExtras(parseIntent.getExtras());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Same flow as the text-only method, with the image URL passed for the big-image style.
        notificationUtils.showNotificationMessage(title, message, timeStamp, intent, imageUrl);
    }
}
