/*
 * Copies one discussions-table row from a Cursor into fields once, at construction, and hands them
 * out through getters. The column constants and FIELDS give callers the table's schema, for
 * example the TG list's CursorLoader projection. The author's four image sizes are gathered into
 * one Image. The class has no setters and never writes back to the table.
 */
package app.renvetra.database.model;

import android.database.Cursor;
import android.text.TextUtils;

import app.renvetra.network.model.Image;

import java.io.Serializable;

/**
 * One stored discussion with its author and company, as the discussions and TG lists bind it.
 */
public class DiscussionRow implements Serializable {

    /**
     * The table the provider resolves URI_DISCUSSION to.
     */
    public static final String TABLE_NAME = "discussions";

    /**
     * COL_ID is the local row id and is not read by the constructor; COL_DISCUSSION_ID holds the
     * id that getDiscussionId returns and that the TG list passes to the thread screen.
     */
    public static final String COL_ID = "_id";
    public static final String COL_DISCUSSION_ID = "discussionId";
    public static final String COL_TITLE = "title";
    public static final String COL_SUBTITLE = "subtitle";
    public static final String COL_MESSAGES_COUNT = "messagesCount";
    /**
     * Names mix snake_case and camelCase and must match the table exactly, because getColumnIndex
     * returns -1 for an unknown name.
     */
    public static final String COL_IS_READ = "is_read";
    public static final String COL_FIRST_NAME = "first_name";
    public static final String COL_LAST_NAME = "last_name";
    public static final String COL_PROFILE_IMAGE_ORIGINAL = "profileImgOriginal";
    public static final String COL_PROFILE_IMAGE_LARGE = "profileImgLarge";
    public static final String COL_PROFILE_IMAGE_MEDIUM = "profileImgMedium";
    public static final String COL_PROFILE_IMAGE_SMALL = "profileImgSmall";
    public static final String COL_COMPANY_NAME = "company_name";
    public static final String COL_COMPANY_IMAGE = "company_image";
    public static final String COL_CREATED_AT = "createdAt";

    /**
     * The columns the Cursor constructor reads.
     */
    public static final String[] FIELDS = { COL_ID, COL_DISCUSSION_ID, COL_TITLE, COL_SUBTITLE, COL_MESSAGES_COUNT,
            COL_IS_READ, COL_FIRST_NAME, COL_LAST_NAME, COL_PROFILE_IMAGE_ORIGINAL, COL_PROFILE_IMAGE_LARGE,
            COL_PROFILE_IMAGE_MEDIUM, COL_PROFILE_IMAGE_SMALL, COL_COMPANY_NAME, COL_COMPANY_IMAGE, COL_CREATED_AT };

    /**
     * Every field is set only in the constructor, so a row reflects the cursor as it was at that
     * moment.
     */
    private String discussionId;
    private String title;
    private String subtitle;
    private int messageCount;
    private boolean read;
    private String firstName;
    private String lastName;
    private Image profileImage;
    private String companyName;
    private String companyImagePath;
    private String createdAt;

    /**
     * The cursor must sit on a row holding every column in FIELDS. The author's Image is always
     * built, so getProfileImage never returns null.
     */
    public DiscussionRow(Cursor cursor) {
        // A column missing from the projection gives index -1, and reading index -1 throws, so a
        // partial cursor fails here rather than later.
        discussionId = cursor.getString(cursor.getColumnIndex(COL_DISCUSSION_ID));
        title = cursor.getString(cursor.getColumnIndex(COL_TITLE));
        subtitle = cursor.getString(cursor.getColumnIndex(COL_SUBTITLE));
        messageCount = cursor.getInt(cursor.getColumnIndex(COL_MESSAGES_COUNT));
        // Only a stored 1 counts as read; 0 or any other number reads as false.
        read = cursor.getInt(cursor.getColumnIndex(COL_IS_READ)) == 1;
        firstName = cursor.getString(cursor.getColumnIndex(COL_FIRST_NAME));
        lastName = cursor.getString(cursor.getColumnIndex(COL_LAST_NAME));

        // A new Image is built for each row even when all four size columns are empty, so each
        // size may be null on its own.
        Image image = new Image();
        image.setOriginal(cursor.getString(cursor.getColumnIndex(COL_PROFILE_IMAGE_ORIGINAL)));
        image.setLarge(cursor.getString(cursor.getColumnIndex(COL_PROFILE_IMAGE_LARGE)));
        image.setMedium(cursor.getString(cursor.getColumnIndex(COL_PROFILE_IMAGE_MEDIUM)));
        image.setSmall(cursor.getString(cursor.getColumnIndex(COL_PROFILE_IMAGE_SMALL)));
        this.profileImage = image;

        companyName = cursor.getString(cursor.getColumnIndex(COL_COMPANY_NAME));
        companyImagePath = cursor.getString(cursor.getColumnIndex(COL_COMPANY_IMAGE));
        createdAt = cursor.getString(cursor.getColumnIndex(COL_CREATED_AT));
    }

    public String getDiscussionId() {
        return discussionId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Maps null to "", as the list trims and measures it.
     */
    public String getSubtitle() {
        // TextUtils.isEmpty also treats "" as empty, so both null and "" come back as "".
        return TextUtils.isEmpty(subtitle) ? "" : subtitle;
    }

    public int getMessageCount() {
        return messageCount;
    }

    public boolean isRead() {
        return read;
    }

    /**
     * Maps null to "", as the list trims it.
     */
    public String getFirst_name() {
        return TextUtils.isEmpty(firstName) ? "" : firstName;
    }

    /**
     * Unlike getFirst_name, this can return null.
     */
    public String getLast_name() {
        return lastName;
    }

    public Image getProfileImage() {
        return profileImage;
    }

    public String getCompanyName() {
        return companyName;
    }

    /**
     * The company image's medium URL.
     */
    public String getCompanyImagePath() {
        return companyImagePath;
    }

    public String getCreatedAt() {
        // Returns the stored text unchanged; no date parsing happens here.
        return createdAt;
    }
}
