/*
 * Maps one row of the SQLite courseworks table to a serializable object and back. CREATE_TABLE
 * defines the schema, FIELDS is the full column projection, the Cursor constructor reads a row by
 * column name and getContent(boolean) builds ContentValues for writing. The image variants share
 * one Image object in memory but occupy four columns in the table.
 */
package app.renvetra.database.model;

import android.content.ContentValues;
import android.database.Cursor;

import app.renvetra.network.model.Image;

import java.io.Serializable;

public class CourseworkRow implements Serializable {

    public static final String TABLE_NAME = "courseworks";

    public static final String COL_ID = "_id";
    public static final String COL_COURSEWORK_ID = "courseworkId";
    public static final String COL_TITLE = "title";
    public static final String COL_FILE_PATH = "filePath";
    public static final String COL_FILE_SIZE = "fileSize";
    public static final String COL_IMAGE_ORIGINAL = "imageOriginal";
    public static final String COL_IMAGE_LARGE = "imageLarge";
    public static final String COL_IMAGE_MEDIUM = "imageMedium";
    public static final String COL_IMAGE_SMALL = "imageSmall";
    public static final String COL_CREATED_AT = "createdAt";

    public static final String[] FIELDS = { COL_ID, COL_COURSEWORK_ID, COL_TITLE, COL_FILE_PATH, COL_FILE_SIZE,
            COL_IMAGE_ORIGINAL, COL_IMAGE_LARGE, COL_IMAGE_MEDIUM, COL_IMAGE_SMALL,
            COL_CREATED_AT };

    /**
     * courseworkId is UNIQUE, so one coursework id maps to at most one row. fileSize is TEXT, so
     * the set string is stored unchanged. Defaults fill only omitted columns; an explicit NULL
     * title violates NOT NULL instead of becoming ''.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "("

            + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + COL_COURSEWORK_ID + " INTEGER UNIQUE,"
            + COL_TITLE + " TEXT NOT NULL DEFAULT ''," + COL_FILE_PATH + " TEXT DEFAULT ''," + COL_FILE_SIZE + " TEXT DEFAULT '',"
            + COL_IMAGE_ORIGINAL +" TEXT DEFAULT ''," + COL_IMAGE_LARGE +" TEXT DEFAULT ''," + COL_IMAGE_MEDIUM + " TEXT DEFAULT '',"
            + COL_IMAGE_SMALL + " TEXT DEFAULT ''," + COL_CREATED_AT + " TIMESTAMP NOT NULL DEFAULT (datetime('now','localtime'))"

            + ")";

    /**
     * -1 until set or read from a cursor.
     */
    public long id = -1;
    /**
     * Numeric text such as "7" is stored as integer 7 by the INTEGER column's affinity and read
     * back as "7".
     */
    private String courseworkId;
    private String title;
    private String filePath;
    private Image image;
    private String fileSize;
    public String createdAt;

    public CourseworkRow() {
    }

    /**
     * Requires a cursor on a row that projects every column in FIELDS, each looked up by name. The
     * Image is built unconditionally, so image is never null after this constructor.
     */
    public CourseworkRow(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex(COL_ID));
        courseworkId = cursor.getString(cursor.getColumnIndex(COL_COURSEWORK_ID));
        title = cursor.getString(cursor.getColumnIndex(COL_TITLE));
        filePath = cursor.getString(cursor.getColumnIndex(COL_FILE_PATH));

        Image image = new Image();
        image.setOriginal(cursor.getString(cursor.getColumnIndex(COL_IMAGE_ORIGINAL)));
        image.setLarge(cursor.getString(cursor.getColumnIndex(COL_IMAGE_LARGE)));
        image.setMedium(cursor.getString(cursor.getColumnIndex(COL_IMAGE_MEDIUM)));
        image.setSmall(cursor.getString(cursor.getColumnIndex(COL_IMAGE_SMALL)));
        this.image = image;

        fileSize = cursor.getString(cursor.getColumnIndex(COL_FILE_SIZE));
        createdAt = cursor.getString(cursor.getColumnIndex(COL_CREATED_AT));
    }

    /**
     * With includeId false, _id is left for AUTOINCREMENT to assign. With true, the current id is
     * written, -1 if it was never set. A null createdAt is left out, so that an insert takes the
     * column's default time.
     */
    public ContentValues getContent(boolean includeId) {
        ContentValues contentValues = new ContentValues();

        if (includeId) {
            contentValues.put(COL_ID, id);
        }

        contentValues.put(COL_COURSEWORK_ID, courseworkId);
        contentValues.put(COL_TITLE, title);
        contentValues.put(COL_FILE_PATH, filePath);

        // A null image leaves the four image columns out, so an insert uses their '' defaults and
        // an update keeps the old values.
        if (image != null) {
            contentValues.put(COL_IMAGE_ORIGINAL, image.getOriginal());
            contentValues.put(COL_IMAGE_LARGE, image.getLarge());
            contentValues.put(COL_IMAGE_MEDIUM, image.getMedium());
            contentValues.put(COL_IMAGE_SMALL, image.getSmall());
        }

        // A null fileSize is written as an explicit NULL, not the '' default.
        contentValues.put(COL_FILE_SIZE, fileSize);

        // Leaving createdAt out of an update also keeps the stored timestamp.
        if (createdAt != null)
            contentValues.put(COL_CREATED_AT, createdAt);

        return contentValues;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCourseworkId() {
        return courseworkId;
    }

    public void setCourseworkId(String courseworkId) {
        this.courseworkId = courseworkId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
