/*
 * Maps one row of the SQLite tags table, holding a tag id, an entity id, a name and a type, to a
 * serializable object and back, through a Cursor constructor and the ContentValues from
 * getContent(boolean).
 */
package app.renvetra.database.model;

import android.content.ContentValues;
import android.database.Cursor;

import app.renvetra.database.DatabaseHandler;

import java.io.Serializable;

public class TagRow implements Serializable {

    public static final String TABLE_NAME = "tags";

    public static final String COL_ID = "_id";
    public static final String COL_TAG_ID = "tagId";
    public static final String COL_ENTITY_ID = "entityId";
    public static final String COL_NAME = "name";
    public static final String COL_TYPE = "type";
    public static final String COL_CREATED_AT = "createdAt";

    public static final String[] FIELDS = { COL_ID, COL_TAG_ID, COL_ENTITY_ID, COL_NAME, COL_TYPE, COL_CREATED_AT };

    /**
     * Neither tagId nor entityId is UNIQUE, so the same pair can be stored any number of times.
     * The type default comes from DatabaseHandler.TAG_TYPE_ARTICLE, quoted as text but turned into
     * an integer by the INTEGER affinity when numeric.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "("

            + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + COL_TAG_ID + " INTEGER," + COL_ENTITY_ID + " INTEGER," + COL_NAME + " TEXT NOT NULL DEFAULT '',"
            + COL_TYPE + " INTEGER DEFAULT '" + DatabaseHandler.TAG_TYPE_ARTICLE + "',"
            + COL_CREATED_AT + " TIMESTAMP NOT NULL DEFAULT (datetime('now','localtime'))"

            + ")";

    public long id = -1;
    private String tagId;
    private String entityId;
    private String name;
    /**
     * Held as text; the INTEGER column stores numeric text as an integer and getString returns it
     * as text.
     */
    private String type;
    public String createdAt;

    public TagRow() {
    }

    /**
     * The articleId argument is stored as entityId.
     */
    public TagRow(long id, String tagId, String articleId, String name, String type, String createdAt) {
        this.id = id;
        this.tagId = tagId;
        this.entityId = articleId;
        this.name = name;
        this.type = type;
        this.createdAt = createdAt;
    }

    /**
     * Reads by column name, so the cursor must be on a row projecting every column in FIELDS.
     */
    public TagRow(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex(COL_ID));
        tagId = cursor.getString(cursor.getColumnIndex(COL_TAG_ID));
        entityId = cursor.getString(cursor.getColumnIndex(COL_ENTITY_ID));
        name = cursor.getString(cursor.getColumnIndex(COL_NAME));
        type = cursor.getString(cursor.getColumnIndex(COL_TYPE));
        createdAt = cursor.getString(cursor.getColumnIndex(COL_CREATED_AT));
    }

    public ContentValues getContent(boolean includeId) {
        ContentValues contentValues = new ContentValues();

        if (includeId) {
            contentValues.put(COL_ID, id);
        }

        contentValues.put(COL_TAG_ID, tagId);
        contentValues.put(COL_ENTITY_ID, entityId);
        contentValues.put(COL_NAME, name);
        contentValues.put(COL_TYPE, type);
        // createdAt is put even when null, and an explicit NULL is not replaced by the column
        // default, so an insert needs createdAt set to pass the NOT NULL constraint.
        contentValues.put(COL_CREATED_AT, createdAt);

        return contentValues;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }
}
