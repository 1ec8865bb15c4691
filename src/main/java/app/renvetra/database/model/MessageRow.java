/*
 * Maps one row of the messages table to an object. The column-name constants tell queries which
 * columns to ask for. The Cursor constructor copies the current row's values into fields once, and
 * the getters only return those copies, so moving the cursor later does not change a built row.
 * The four profile-image columns are folded into one Image object.
 */
package app.renvetra.database.model;

import android.database.Cursor;

import app.renvetra.network.model.Image;

import java.io.Serializable;

/**
 * One stored message of a discussion, with its sender.
 */
public class MessageRow implements Serializable {

    public static final String TABLE_NAME = "messages";

    public static final String COL_ID = "_id";
    public static final String COL_MESSAGE_ID = "messageId";
    public static final String COL_DISCUSSION_ID = "discussionId";
    public static final String COL_MESSAGE = "message";
    public static final String COL_USER_ID = "user_id";
    public static final String COL_FIRST_NAME = "first_name";
    public static final String COL_LAST_NAME = "last_name";
    public static final String COL_COMPANY_ID = "companyId";
    public static final String COL_PROFILE_IMAGE_ORIGINAL = "profileImgOriginal";
    public static final String COL_PROFILE_IMAGE_LARGE = "profileImgLarge";
    public static final String COL_PROFILE_IMAGE_MEDIUM = "profileImgMedium";
    public static final String COL_PROFILE_IMAGE_SMALL = "profileImgSmall";
    public static final String COL_CREATED_AT = "createdAt";

    /**
     * The columns the Cursor constructor reads.
     */
    public static final String[] FIELDS = { COL_ID, COL_MESSAGE_ID, COL_DISCUSSION_ID, COL_MESSAGE, COL_USER_ID,
            COL_FIRST_NAME, COL_LAST_NAME, COL_COMPANY_ID, COL_PROFILE_IMAGE_ORIGINAL, COL_PROFILE_IMAGE_LARGE,
            COL_PROFILE_IMAGE_MEDIUM, COL_PROFILE_IMAGE_SMALL, COL_CREATED_AT };

    private String discussionId;
    private String message;
    private String userId;
    private String firstName;
    private String lastName;
    private String companyId;
    /**
     * Built in the constructor from the four image columns. It is a non-transient field of a
     * Serializable class, so Image must itself be serializable for a row to be serialized.
     */
    private Image profileImage;
    private String createdAt;

    /**
     * The cursor must sit on a row holding every column in FIELDS. user_id is an INTEGER column
     * read back as a string. The sender's Image is always built, so getProfileImage never returns
     * null.
     */
    public MessageRow(Cursor cursor) {
        // Each value is looked up by name, so the projection may list the columns in any order.
        // getString returns null for a NULL column.
        discussionId = cursor.getString(cursor.getColumnIndex(COL_DISCUSSION_ID));
        message = cursor.getString(cursor.getColumnIndex(COL_MESSAGE));
        userId = cursor.getString(cursor.getColumnIndex(COL_USER_ID));
        firstName = cursor.getString(cursor.getColumnIndex(COL_FIRST_NAME));
        lastName = cursor.getString(cursor.getColumnIndex(COL_LAST_NAME));
        companyId = cursor.getString(cursor.getColumnIndex(COL_COMPANY_ID));

        // A NULL image column leaves that one size null in the Image; the Image itself is still
        // set.
        Image image = new Image();
        image.setOriginal(cursor.getString(cursor.getColumnIndex(COL_PROFILE_IMAGE_ORIGINAL)));
        image.setLarge(cursor.getString(cursor.getColumnIndex(COL_PROFILE_IMAGE_LARGE)));
        image.setMedium(cursor.getString(cursor.getColumnIndex(COL_PROFILE_IMAGE_MEDIUM)));
        image.setSmall(cursor.getString(cursor.getColumnIndex(COL_PROFILE_IMAGE_SMALL)));
        this.profileImage = image;

        createdAt = cursor.getString(cursor.getColumnIndex(COL_CREATED_AT));
    }

    public String getDiscussionId() {
        return discussionId;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The sender's id as text, e.g. "42" for a stored 42.
     */
    public String getUser_id() {
        return userId;
    }

    public String getFirst_name() {
        return firstName;
    }

    public String getLast_name() {
        return lastName;
    }

    public String getCompanyId() {
        return companyId;
    }

    /**
     * Returns the field itself, not a copy, so setting a size on the returned Image changes this
     * row's value.
     */
    public Image getProfileImage() {
        return profileImage;
    }

    public String getCreatedAt() {
        return createdAt;
    }
}
