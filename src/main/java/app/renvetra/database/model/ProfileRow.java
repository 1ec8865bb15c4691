/*
 * Reads the profile table's single row into an object. The constants name its columns, the
 * constructor copies every value out of the cursor once, and the getters return those copies. The
 * four image columns become one Image, and the isAdmin integer becomes a boolean.
 */
package app.renvetra.database.model;

import android.database.Cursor;

import app.renvetra.network.model.Image;

import java.io.Serializable;

/**
 * The signed-in user's profile, the single row of the profile table that
 * DatabaseHandler.insertProfile writes.
 */
public class ProfileRow implements Serializable {

    public static final String TABLE_NAME = "profile";

    public static final String COL_USER_ID = "userId";
    public static final String COL_FIRST_NAME = "firstName";
    public static final String COL_LAST_NAME = "lastName";
    public static final String COL_API_KEY = "apiKey";
    public static final String COL_PROFILE_IMAGE_ORIGINAL = "profileImageOriginal";
    public static final String COL_PROFILE_IMAGE_LARGE = "profileImageLarge";
    public static final String COL_PROFILE_IMAGE_MEDIUM = "profileImageMedium";
    public static final String COL_PROFILE_IMAGE_SMALL = "profileImageSmall";
    public static final String COL_COMPANY_ID = "companyId";
    public static final String COL_COMPANY_NAME = "companyName";
    public static final String COL_DISCUSSION_ID = "discussionId";
    public static final String COL_IS_ADMIN = "isAdmin";

    private String userId;
    private String firstName;
    private String lastName;
    private String apiKey;
    private Image profileImage;
    private String companyId;
    private String companyName;
    private String discussionId;
    /**
     * Set only from the isAdmin column, and false unless that column holds exactly 1.
     */
    private boolean admin;

    /**
     * The cursor must sit on a row holding every COL_ column (a query with a null projection
     * does). userId is an INTEGER column read back as a string. The Image is always built.
     */
    public ProfileRow(Cursor cursor) {
        // Each column is looked up by name, so the query may return the columns in any order.
        userId = cursor.getString(cursor.getColumnIndex(COL_USER_ID));
        firstName = cursor.getString(cursor.getColumnIndex(COL_FIRST_NAME));
        lastName = cursor.getString(cursor.getColumnIndex(COL_LAST_NAME));
        // Kept as read, with no check; a NULL column gives a null key.
        apiKey = cursor.getString(cursor.getColumnIndex(COL_API_KEY));

        Image image = new Image();
        // A NULL column leaves only that size null; the other sizes are still set.
        image.setOriginal(cursor.getString(cursor.getColumnIndex(COL_PROFILE_IMAGE_ORIGINAL)));
        image.setLarge(cursor.getString(cursor.getColumnIndex(COL_PROFILE_IMAGE_LARGE)));
        image.setMedium(cursor.getString(cursor.getColumnIndex(COL_PROFILE_IMAGE_MEDIUM)));
        image.setSmall(cursor.getString(cursor.getColumnIndex(COL_PROFILE_IMAGE_SMALL)));
        this.profileImage = image;

        companyId = cursor.getString(cursor.getColumnIndex(COL_COMPANY_ID));
        companyName = cursor.getString(cursor.getColumnIndex(COL_COMPANY_NAME));
        discussionId = cursor.getString(cursor.getColumnIndex(COL_DISCUSSION_ID));
        // getInt gives 0 for a NULL column, so NULL, 0 and any value other than 1 (e.g. 2) all
        // read as not admin.
        admin = cursor.getInt(cursor.getColumnIndex(COL_IS_ADMIN)) == 1;
    }

    public String getUserId() {
        return userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * Identifies the signed-in user to the server.
     */
    public String getApiKey() {
        return apiKey;
    }

    /**
     * Returns the field itself, so a change made to this Image shows in the row.
     */
    public Image getProfileImage() {
        return profileImage;
    }

    public String getCompanyId() {
        return companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    /**
     * The user's TG conversation.
     */
    public String getDiscussionId() {
        return discussionId;
    }

    public boolean isAdmin() {
        return admin;
    }
}
