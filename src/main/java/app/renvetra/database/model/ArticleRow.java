/*
 * Maps one row of the SQLite articles table to a serializable object and back. CREATE_TABLE
 * defines the schema, FIELDS lists all thirteen columns for a query projection, the Cursor
 * constructor reads a row by column name, and getContent(boolean) turns the fields into
 * ContentValues for an insert or update. The four image columns are held together in one Image
 * object in memory and split into separate columns on write.
 */
package app.renvetra.database.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import app.renvetra.network.model.Image;

import java.io.Serializable;

public class ArticleRow implements Serializable {

    public static final String TABLE_NAME = "articles";

    public static final String COL_ID = "_id";
    public static final String COL_ARTICLE_ID = "articleId";
    public static final String COL_TITLE = "title";
    public static final String COL_CONTENT = "content";
    public static final String COL_IMAGE_ORIGINAL = "imageOriginal";
    public static final String COL_IMAGE_LARGE = "imageLarge";
    public static final String COL_IMAGE_MEDIUM = "imageMedium";
    public static final String COL_IMAGE_SMALL = "imageSmall";
    public static final String COL_VIDEO_PATH = "videoPath";
    public static final String COL_TYPE = "type";
    public static final String COL_IS_HOME_FEED = "is_home_feed";
    public static final String COL_DISCUSSION_ID = "discussionId";
    public static final String COL_CREATED_AT = "createdAt";

    public static final String[] FIELDS = { COL_ID, COL_ARTICLE_ID, COL_TITLE, COL_CONTENT, COL_IMAGE_ORIGINAL,
            COL_IMAGE_LARGE, COL_IMAGE_MEDIUM, COL_IMAGE_SMALL, COL_VIDEO_PATH, COL_TYPE, COL_IS_HOME_FEED,
            COL_DISCUSSION_ID, COL_CREATED_AT };

    /**
     * articleId is UNIQUE, so a second insert with the same article id hits a constraint conflict,
     * resolved by whatever conflict rule the insert call uses. Defaults apply only to columns left
     * out of a write: an explicit NULL title fails NOT NULL rather than becoming ''. createdAt
     * defaults to local time as text in the form YYYY-MM-DD HH:MM:SS.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "("

            + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"

            + COL_ARTICLE_ID + " INTEGER UNIQUE," + COL_TITLE + " TEXT NOT NULL DEFAULT '',"
            + COL_CONTENT + " TEXT DEFAULT ''," + COL_IMAGE_ORIGINAL + " TEXT DEFAULT '',"
            + COL_IMAGE_LARGE + " TEXT DEFAULT ''," + COL_IMAGE_MEDIUM + " TEXT DEFAULT '',"
            + COL_IMAGE_SMALL + " TEXT DEFAULT ''," + COL_VIDEO_PATH + " TEXT DEFAULT '',"
            + COL_TYPE + " TEXT DEFAULT '1'," + COL_IS_HOME_FEED + " INTEGER DEFAULT 0,"
            + COL_DISCUSSION_ID + " INTEGER," + COL_CREATED_AT + " TIMESTAMP NOT NULL DEFAULT (datetime('now','localtime'))"

            + ")";

    /**
     * -1 marks a row not yet read from the table; the Cursor constructor replaces it with the
     * stored _id.
     */
    public long id = -1;
    /**
     * Held as text although the column is INTEGER; SQLite's integer affinity stores numeric text
     * such as "42" as 42, and getString reads it back as "42".
     */
    private String articleId;
    private String title;
    private String content;
    private Image image;
    private String videoPath;
    public String createdAt;
    /**
     * Stored in a TEXT column whose default, when the column is omitted, is '1'.
     */
    private String type;
    /**
     * Same text-to-INTEGER handling as articleId.
     */
    private String discussionId;
    private int isHomeFeed;

    public ArticleRow() {
    }

    /**
     * The cursor must be positioned on a row whose projection includes every column in FIELDS,
     * since each value is looked up by name; NULL text columns come back as null Strings.
     */
    public ArticleRow(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex(COL_ID));
        articleId = cursor.getString(cursor.getColumnIndex(COL_ARTICLE_ID));
        title = cursor.getString(cursor.getColumnIndex(COL_TITLE));
        content = cursor.getString(cursor.getColumnIndex(COL_CONTENT));

        // A new Image is always built, so a row read from the table never has a null image, even
        // when all four columns are empty.
        Image image = new Image();
        image.setOriginal(cursor.getString(cursor.getColumnIndex(COL_IMAGE_ORIGINAL)));
        image.setLarge(cursor.getString(cursor.getColumnIndex(COL_IMAGE_LARGE)));
        image.setMedium(cursor.getString(cursor.getColumnIndex(COL_IMAGE_MEDIUM)));
        image.setSmall(cursor.getString(cursor.getColumnIndex(COL_IMAGE_SMALL)));
        this.image = image;

        videoPath = cursor.getString(cursor.getColumnIndex(COL_VIDEO_PATH));
        type = cursor.getString(cursor.getColumnIndex(COL_TYPE));
        isHomeFeed = cursor.getInt(cursor.getColumnIndex(COL_IS_HOME_FEED));
        discussionId = cursor.getString(cursor.getColumnIndex(COL_DISCUSSION_ID));
        createdAt = cursor.getString(cursor.getColumnIndex(COL_CREATED_AT));
    }

    /**
     * With includeId false, SQLite assigns _id through AUTOINCREMENT. With true, the current id is
     * written as is, -1 included. Null string fields go in as explicit NULLs rather than falling
     * back to the column defaults, except a null createdAt, which is left out so that an insert
     * takes the column's default time.
     */
    public ContentValues getContent(boolean includeId) {
        ContentValues contentValues = new ContentValues();

        if (includeId) {
            contentValues.put(COL_ID, id);
        }

        contentValues.put(COL_ARTICLE_ID, articleId);
        contentValues.put(COL_TITLE, title);
        contentValues.put(COL_CONTENT, content);

        // With no image, the four image columns are left out: an insert gets their '' defaults and
        // an update leaves the stored values unchanged.
        if (image != null) {
            contentValues.put(COL_IMAGE_ORIGINAL, image.getOriginal());
            contentValues.put(COL_IMAGE_LARGE, image.getLarge());
            contentValues.put(COL_IMAGE_MEDIUM, image.getMedium());
            contentValues.put(COL_IMAGE_SMALL, image.getSmall());
        }

        contentValues.put(COL_VIDEO_PATH, videoPath);
        contentValues.put(COL_TYPE, type);
        contentValues.put(COL_IS_HOME_FEED, isHomeFeed);
        contentValues.put(COL_DISCUSSION_ID, discussionId);
        // On an update, leaving createdAt out keeps the stored timestamp.
        if (createdAt != null)
            contentValues.put(COL_CREATED_AT, createdAt);

        return contentValues;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getArticleId() {
        return articleId;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Unlike getContent(boolean), which writes the raw field, this returns "" for null content, so
     * callers reading the text never get null.
     */
    public String getContent() {
        return TextUtils.isEmpty(content) ? "" : content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getDiscussionId() {
        return discussionId;
    }

    public void setDiscussionId(String discussionId) {
        this.discussionId = discussionId;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getIsHomeFeed() {
        return isHomeFeed;
    }

    public void setIsHomeFeed(int isHomeFeed) {
        this.isHomeFeed = isHomeFeed;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }
}
