/*
 * Caches server data for articles, courseworks, discussions, messages, tags and the user profile
 * in one local SQLite database, reached through a single lazily created helper. The list insert
 * methods for articles, courseworks, discussions and messages each open one transaction, write
 * every item as a row, commit, and then notify the matching AppContentProvider URI so observers
 * reload. Articles, courseworks, discussions and messages carry a unique server id. Depending on
 * the method, a duplicate id is either skipped by the insert or turned into an update. Tags live
 * in a shared table keyed by entity id plus a type string, and the profile is cleared and then
 * written through the content provider rather than directly.
 */
package app.renvetra.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.renvetra.app.MyApplication;
import app.renvetra.database.model.TagRow;
import app.renvetra.helper.Utils;
import app.renvetra.network.model.Article;
import app.renvetra.network.model.Coursework;
import app.renvetra.network.model.Discussion;
import app.renvetra.network.model.Message;
import app.renvetra.network.model.Profile;
import app.renvetra.network.model.Tag;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends SQLiteOpenHelper, so the framework calls onCreate on first open and onUpgrade when
 * DATABASE_VERSION rises. Each method that touches data opens the database lazily through
 * getWritableDatabase or getReadableDatabase.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
	// Logcat tag
	private String TAG = DatabaseHandler.class.getSimpleName();
	/**
	 * Shared instance returned by getInstance. It is created on the first call and, in this class,
	 * never reset.
	 */
	private static DatabaseHandler singleton;
	// Database Version
	private static final int DATABASE_VERSION = 1;

	// Database Name
	private static final String DATABASE_NAME = "renvetra.db";

	private final Context context;
	/**
	 * Type value that marks a tags row as belonging to an article. insertArticles both deletes and
	 * writes tag rows by it, so changing it would strand tag rows already stored under the old
	 * value.
	 */
	public static String TAG_TYPE_ARTICLE = "1";

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Keeps only the application context, so the long-lived singleton holds no reference to
		// the activity or service that created it.
		this.context = context.getApplicationContext();
	}

	/**
	 * Returns the shared helper, building it on the first call. The context argument is ignored
	 * once the instance exists.
	 */
	public static DatabaseHandler getInstance(Context context) {
		if (singleton == null) {
			singleton = new DatabaseHandler(context);
		}
		return singleton;
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) {

		// ---------------------------------------------------------//
		String CREATE_ARTICLES_TABLE = "CREATE TABLE articles("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "articleId INTEGER UNIQUE," + "title TEXT NOT NULL DEFAULT '',"
				+ "content TEXT DEFAULT '',"
				+ "imageOriginal TEXT DEFAULT '',"
				+ "imageLarge TEXT DEFAULT '',"
				+ "imageMedium TEXT DEFAULT '',"
				+ "imageSmall TEXT DEFAULT '',"
				+ "videoPath TEXT DEFAULT '',"
				+ "type TEXT DEFAULT '1',"
				+ "is_home_feed INTEGER DEFAULT 0,"
				+ "discussionId INTEGER,"
				+ "createdAt TIMESTAMP NOT NULL DEFAULT (datetime('now','localtime')))";

		// Profile columns mirror the Profile model and are filled by insertProfile from a Profile
		// plus a Discussion. Here companyId, programmeId and discussionId are stored as TEXT.
		String CREATE_PROFILE_TABLE = "CREATE TABLE profile("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "userId INTEGER,"
				+ "firstName TEXT DEFAULT '',"
				+ "lastName TEXT DEFAULT '',"
				+ "middleName TEXT DEFAULT '',"
				+ "email TEXT DEFAULT '',"
				+ "phone TEXT DEFAULT '',"
				+ "designation TEXT DEFAULT '',"
				+ "dob TEXT DEFAULT '',"
				+ "doa TEXT DEFAULT '',"
				+ "apiKey TEXT DEFAULT '',"
				+ "profileImageOriginal TEXT DEFAULT '',"
				+ "profileImageLarge TEXT DEFAULT '',"
				+ "profileImageMedium TEXT DEFAULT '',"
				+ "profileImageSmall TEXT DEFAULT '',"
				+ "companyId TEXT DEFAULT '',"
				+ "companyName TEXT DEFAULT '',"
				+ "programmeId TEXT DEFAULT '',"
				+ "programmeName TEXT DEFAULT '',"
				+ "discussionId TEXT DEFAULT '',"
				+ "isAdmin INTEGER DEFAULT '0')";

		String CREATE_COURSEWORK_TABLE = "CREATE TABLE courseworks("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "courseworkId INTEGER UNIQUE,"
				+ "title TEXT NOT NULL DEFAULT '',"
				+ "filePath TEXT DEFAULT '',"
				+ "fileSize TEXT DEFAULT '',"
				+ "imageOriginal TEXT DEFAULT '',"
				+ "imageLarge TEXT DEFAULT '',"
				+ "imageMedium TEXT DEFAULT '',"
				+ "imageSmall TEXT DEFAULT '',"
				+ "createdAt TIMESTAMP NOT NULL DEFAULT (datetime('now','localtime')))";

		// discussionId is UNIQUE, which is what makes insertOrThrow raise
		// SQLiteConstraintException for a discussion already stored and routes it to the update
		// branch in both discussion insert methods.
		String CREATE_DISCUSSION_TABLE = "CREATE TABLE discussions("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "discussionId INTEGER UNIQUE," + "title TEXT NOT NULL DEFAULT '',"
				+ "subtitle TEXT DEFAULT '',"
				+ "content TEXT DEFAULT '',"
				+ "messagesCount INTEGER DEFAULT '0',"
				+ "disImgOriginal TEXT DEFAULT '',"
				+ "disImgLarge TEXT DEFAULT '',"
				+ "disImgMedium TEXT DEFAULT '',"
				+ "disImgSmall TEXT DEFAULT '',"
				+ "videoPath TEXT DEFAULT '',"
				+ "user_id INTEGER DEFAULT '',"
				+ "is_read INTEGER DEFAULT 0,"
				+ "first_name TEXT DEFAULT '',"
				+ "middle_name TEXT DEFAULT '',"
				+ "last_name TEXT DEFAULT '',"
				+ "profileImgOriginal TEXT DEFAULT '',"
				+ "profileImgLarge TEXT DEFAULT '',"
				+ "profileImgMedium TEXT DEFAULT '',"
				+ "profileImgSmall TEXT DEFAULT '',"
				+ "type INTEGER DEFAULT '0',"
				+ "company_id TEXT DEFAULT '',"
				+ "company_name TEXT DEFAULT '',"
				+ "company_image TEXT DEFAULT '',"
				+ "createdAt TIMESTAMP NOT NULL DEFAULT (datetime('now','localtime'))," // This field a system fields which store the created date time of database row creation
				+ "updatedAt TIMESTAMP NOT NULL DEFAULT (datetime('now','localtime')))"; // This field a system fields which store the last updated date time of database row

		// messageId is UNIQUE, so insert rejects a message already stored instead of updating it.
		// is_tmp flags rows inserted with isTmp true, and clearTmpMessages deletes by that flag.
		String CREATE_MESSAGES_TABLE = "CREATE TABLE messages("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "messageId INTEGER UNIQUE,"
				+ "discussionId INTEGER,"
				+ "message TEXT NOT NULL DEFAULT '',"
				+ "user_id INTEGER NOT NULL,"
				+ "first_name TEXT DEFAULT '',"
				+ "middle_name TEXT DEFAULT '',"
				+ "last_name TEXT DEFAULT '',"
				+ "is_read INTEGER DEFAULT '',"
				+ "is_tmp INTEGER DEFAULT 0,"
				+ "companyId TEXT DEFAULT '',"
				+ "profileImgOriginal TEXT DEFAULT '',"
				+ "profileImgLarge TEXT DEFAULT '',"
				+ "profileImgMedium TEXT DEFAULT '',"
				+ "profileImgSmall TEXT DEFAULT '',"
				+ "createdAt TIMESTAMP NOT NULL DEFAULT (datetime('now','localtime')))"; // This field a system field which store the created date time of database row creation

		// The tags schema is taken from TagRow. The tag methods below read and write its entityId,
		// type, tagId and name columns, and the drop code removes it under the name tags.
		String CREATE_TAG_TABLE = TagRow.CREATE_TABLE;


		// ---------------------------------------------------------//
		// creating tables
		db.execSQL(CREATE_ARTICLES_TABLE);
		db.execSQL(CREATE_PROFILE_TABLE);
		db.execSQL(CREATE_COURSEWORK_TABLE);
		db.execSQL(CREATE_DISCUSSION_TABLE);
		db.execSQL(CREATE_MESSAGES_TABLE);
		db.execSQL(CREATE_TAG_TABLE);
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Discards every cached table and rebuilds the current schema, so raising DATABASE_VERSION
		// wipes all local data instead of migrating it. These names must match the tables created
		// in onCreate; otherwise a leftover table makes its CREATE TABLE fail because the table
		// already exists.
		db.execSQL("DROP TABLE IF EXISTS articles");
		db.execSQL("DROP TABLE IF EXISTS profile");
		db.execSQL("DROP TABLE IF EXISTS courseworks");
		db.execSQL("DROP TABLE IF EXISTS discussions");
		db.execSQL("DROP TABLE IF EXISTS messages");
		db.execSQL("DROP TABLE IF EXISTS tags");

		// Create tables again
		onCreate(db);

	}

	/**
	 * Performs the same drop and recreate as onUpgrade, but on demand against the writable
	 * database. It runs outside a transaction and sends no content notification, so registered
	 * observers are not told their data was removed.
	 */
	public void dropAllTables() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS articles");
		db.execSQL("DROP TABLE IF EXISTS profile");
		db.execSQL("DROP TABLE IF EXISTS courseworks");
		db.execSQL("DROP TABLE IF EXISTS discussions");
		db.execSQL("DROP TABLE IF EXISTS messages");
		db.execSQL("DROP TABLE IF EXISTS tags");

		// Create tables again
		onCreate(db);
	}

	/**
	 * Inserting articles
	 * 
	 * @param articleList
	 * @param type
	 */
	public void insertArticles(List<Article> articleList, String type) {
		SQLiteDatabase db = this.getWritableDatabase();
		// All rows for the list are written in one transaction, so the per-row inserts commit
		// together and the change notification goes out once, after the commit.
		db.beginTransaction();
		for (Article article : articleList) {
			ContentValues contentValue = new ContentValues();
			contentValue.put("articleId", article.getId());
			contentValue.put("title", article.getTitle());
			contentValue.put("content", article.getContent());
			// Image columns are set only when the article has an image. Otherwise a new row keeps
			// the '' defaults.
			if (article.getImage() != null) {
				contentValue.put("imageOriginal", article.getImage()
						.getOriginal());
				contentValue.put("imageLarge", article.getImage().getLarge());
				contentValue.put("imageMedium", article.getImage().getMedium());
				contentValue.put("imageSmall", article.getImage().getSmall());
			}
			contentValue.put("videoPath", article.getVideoPath());		
			// getDiscussion() is dereferenced outside the try block, so each article must carry a
			// discussion.
			contentValue.put("discussionId", article.getDiscussion().getId());
			// type comes from the caller, for example '1' from the one-argument overload.
			// clearNewsEvents later deletes rows whose type is '2'.
			contentValue.put("type", type);
			contentValue.put("is_home_feed", article.isHomeFeed());
			contentValue.put("createdAt", article.getCreatedAt());
			// Any exception inside this block skips the rest of that article's work, for example a
			// null tag list after the delete. The loop continues and the transaction still
			// commits.
			try {
				// SQLiteDatabase.insert returns -1 instead of throwing on a constraint failure. An
				// article whose articleId already exists therefore keeps its stored row unchanged,
				// and execution still reaches the tag replacement below.
				db.insert("articles", null, contentValue);
				
				/**
				 * Replace the article's tags in the tags table
				 */
				db.delete("tags", "entityId = ? AND type = ?", new String[] { article.getId(), TAG_TYPE_ARTICLE });
				for (Tag tag: article.getTags()) {
					ContentValues values = new ContentValues();
					values.put("entityId", article.getId());
					values.put("type", TAG_TYPE_ARTICLE);
					values.put("tagId", tag.getId());
					values.put("name", tag.getName());
					db.insert("tags", null, values);
				}
			} catch (Exception e) {}
		}
		// Marking the transaction successful before endTransaction is what commits it. Without
		// this call, every row written in the loop would be rolled back.
		db.setTransactionSuccessful();
		db.endTransaction();
		// The notification goes through the application's content resolver after the commit, so a
		// reload triggered by it sees the new rows.
		MyApplication.getInstance().getApplicationContext()
			.getContentResolver().notifyChange(AppContentProvider.URI_ARTICLES, null);
	}

	/**
	 * Inserting articles
	 * 
	 * @param articleList
	 */
	public void insertArticles(List<Article> articleList) {
		// Delegates with type '1', the same value the articles.type column defaults to.
		insertArticles(articleList, "1");
	}


	public void insertTags(String entityId, String type, List<Tag> tags) {
		// Old tags for this entity and type are deleted first, in a separate statement outside the
		// transaction below, so an empty list just clears them. Unlike insertArticles, this method
		// sends no change notification.
		dropTags(entityId, type);
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		for (Tag tag: tags) {
			ContentValues values = new ContentValues();
			values.put("entityId", entityId);
			values.put("type", type);
			values.put("tagId", tag.getId());
			values.put("name", tag.getName());
			db.insert("tags", null, values);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public void dropTags(String entityId, String type) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("tags", "entityId = ? AND type = ?", new String[] { entityId, type });
	}

	/**
	 * Deletes every profile row. insertProfile calls this before writing a new profile.
	 */
	public void dropProfile() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("profile", null, null);
	}

	
	public List<Tag> getTags(String entityId, String type) {
		List<Tag> tags = new ArrayList<Tag>();
		String selectQuery = "SELECT  * FROM tags WHERE entityId = ? AND type = ?";
		SQLiteDatabase db = this.getWritableDatabase();
		// The bound arguments filter by entity and tag type. An entity with no tags yields an
		// empty list, and the cursor is closed before returning.
		Cursor cursor = db.rawQuery(selectQuery, new String[] { entityId, type });
		if (cursor.moveToFirst()) {
			do {
				Tag tag = new Tag();
				tag.setId(cursor.getString(cursor.getColumnIndex("tagId")));
				tag.setName(cursor.getString(cursor.getColumnIndex("name")));
				tags.add(tag);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return tags;
	}
	
	public int getTagsCount() {
		// Counts every tags row of every type by loading all rows and reading the cursor size.
		String countQuery = "SELECT  * FROM tags";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * Inserting discussions
	 * 
	 * @param discussionsList
	 */
	public void insertDiscussions(List<Discussion> discussionsList) {
		// Delegates with isUpdated false, so updating an existing discussion leaves its stored
		// updatedAt as it is.
		insertDiscussions(discussionsList, false);
	}

	/**
	 * Inserting discussions
	 * 
	 * @param discussionsList
	 * @param isUpdated
	 */
	public void insertDiscussions(List<Discussion> discussionsList,
			boolean isUpdated) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		for (Discussion discussion : discussionsList) {

			ContentValues contentValue = new ContentValues();
			contentValue.put("discussionId", discussion.getId());
			contentValue.put("title", discussion.getTitle());
			contentValue.put("subtitle", discussion.getSubtitle());
			contentValue.put("content", discussion.getContent());
			if (discussion.getImage() != null) {

				contentValue.put("disImgOriginal", discussion
						.getImage().getOriginal());
				contentValue.put("disImgLarge", discussion.getImage()
						.getLarge());
				contentValue.put("disImgMedium", discussion.getImage()
						.getMedium());
				contentValue.put("disImgSmall", discussion.getImage()
						.getSmall());
			}
			contentValue.put("messagesCount", discussion.getMessagesCount());
			// Author and company columns are put only when those objects are present. On insert,
			// absent ones keep column defaults; on update, they keep their stored values, since
			// update only changes the keys that were put.
			if (discussion.getProfile() != null) {
				contentValue.put("user_id", discussion.getProfile()
						.getUserId());
				contentValue.put("first_name", discussion.getProfile()
						.getFirstName());
				contentValue.put("middle_name", discussion
						.getProfile().getMiddleName());
				contentValue
						.put("last_name", discussion.getProfile()
								.getLastName());
				if (discussion.getProfile().getProfileImage() != null) {
					contentValue.put("profileImgOriginal", discussion
							.getProfile().getProfileImage().getOriginal());
					contentValue.put("profileImgLarge", discussion
							.getProfile().getProfileImage().getLarge());
					contentValue.put("profileImgMedium", discussion
							.getProfile().getProfileImage().getMedium());
					contentValue.put("profileImgSmall", discussion
							.getProfile().getProfileImage().getSmall());
				}
			}

			contentValue.put("type", discussion.getType());
			if (discussion.getCompany() != null) {
				contentValue.put("company_id", discussion.getCompany()
						.getId());
				contentValue.put("company_name", discussion.getCompany()
						.getName());

				if (discussion.getCompany().getImage() != null) {
					contentValue.put("company_image", discussion
							.getCompany().getImage().getMedium());
				}
			}
			// A Boolean put into ContentValues is stored as 1 or 0, which is what
			// isUnreadDiscussionExists counts with is_read = 0.
			contentValue.put("is_read", discussion.isRead());
			contentValue.put("createdAt", discussion.getCreatedAt());
			// A newly inserted discussion takes updatedAt equal to its createdAt.
			contentValue.put("updatedAt", discussion.getCreatedAt());

			// A duplicate discussionId turns the insert into an update of that row. Any other
			// exception skips the discussion while the loop continues.
			try {
				// inserting new row
				db.insertOrThrow("discussions", null, contentValue);
			} catch (SQLiteConstraintException e) {
				// On update, isUpdated true stamps updatedAt with Utils.getDateTime(). False
				// removes the key so the stored updatedAt stays as it was instead of being reset
				// to createdAt.
				if (isUpdated) {
					contentValue.put("updatedAt", Utils.getDateTime());
				} else {
					contentValue.remove("updatedAt");
				}

				db.update("discussions", contentValue, "discussionId=?",
						new String[] { discussion.getId() });
			} catch (Exception e) {
			}
		}

		db.setTransactionSuccessful();
		db.endTransaction();
		MyApplication.getInstance().getApplicationContext()
			.getContentResolver().notifyChange(AppContentProvider.URI_DISCUSSION, null);
	}

	/**
	 * Check is there any unread discussions
	 * 
	 * @return
	 */
	public boolean isUnreadDiscussionExists() {
		// count(_id) always returns exactly one row, so the result is the number of discussions
		// stored with is_read 0.
		String countQuery = "SELECT  count(_id) FROM discussions WHERE is_read = 0";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = 0;
		if (cursor.getCount() > 0 && cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}
		cursor.close();
		return count > 0 ? true : false;
	}

	/**
	 * Insert courseworks
	 * 
	 * @param courseworkList
	 */
	public void insertCourseworks(List<Coursework> courseworkList) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		for (Coursework coursework : courseworkList) {
			ContentValues contentValue = new ContentValues();
			contentValue.put("courseworkId", coursework.getId());
			contentValue.put("title", coursework.getTitle());
			if (coursework.getImage() != null) {
				contentValue.put("imageOriginal", coursework.getImage()
						.getOriginal());
				contentValue.put("imageLarge", coursework.getImage().getLarge());
				contentValue.put("imageMedium", coursework.getImage()
						.getMedium());
				contentValue.put("imageSmall", coursework.getImage().getSmall());
			}
			contentValue.put("filePath", coursework.getFilePath());
			contentValue.put("fileSize", coursework.getFileSize());
			contentValue.put("createdAt", coursework.getCreatedAt());
			try {
				// An existing courseworkId makes insertOrThrow throw, and the catch overwrites
				// that row with the same values, createdAt included. Any other exception skips the
				// item.
				db.insertOrThrow("courseworks", null, contentValue);
			} catch (SQLiteConstraintException e) {
				db.update("courseworks", contentValue, "courseworkId=?",
						new String[] { coursework.getId() });
			} catch (Exception e) {
			}
		}

		db.setTransactionSuccessful();
		db.endTransaction();
		MyApplication.getInstance().getApplicationContext()
			.getContentResolver().notifyChange(AppContentProvider.URI_COURSEWORK, null);
	}

	/**
	 * Inserts or updates discussions, setting updatedAt to now for unread ones
	 * 
	 * @param discussionsList
	 */
	public void sortDiscussionsByReadStatus(List<Discussion> discussionsList) {

		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		for (Discussion discussion : discussionsList) {
			ContentValues contentValue = new ContentValues();
			contentValue.put("discussionId", discussion.getId());
			contentValue.put("title", discussion.getTitle());
			contentValue.put("subtitle", discussion.getSubtitle());
			contentValue.put("content", discussion.getContent());
			if (discussion.getImage() != null) {
				contentValue.put("disImgOriginal", discussion
						.getImage().getOriginal());
				contentValue.put("disImgLarge", discussion.getImage()
						.getLarge());
				contentValue.put("disImgMedium", discussion.getImage()
						.getMedium());
				contentValue.put("disImgSmall", discussion.getImage()
						.getSmall());
			}
			contentValue.put("messagesCount", discussion.getMessagesCount());
			if (discussion.getProfile() != null) {
				contentValue.put("user_id", discussion.getProfile()
						.getUserId());
				contentValue.put("first_name", discussion.getProfile()
						.getFirstName());
				contentValue.put("middle_name", discussion
						.getProfile().getMiddleName());
				contentValue
						.put("last_name", discussion.getProfile()
								.getLastName());
				if (discussion.getProfile().getProfileImage() != null) {
					contentValue.put("profileImgOriginal", discussion
							.getProfile().getProfileImage().getOriginal());
					contentValue.put("profileImgLarge", discussion
							.getProfile().getProfileImage().getLarge());
					contentValue.put("profileImgMedium", discussion
							.getProfile().getProfileImage().getMedium());
					contentValue.put("profileImgSmall", discussion
							.getProfile().getProfileImage().getSmall());
				}
			}
			contentValue.put("type", discussion.getType());
			if (discussion.getCompany() != null) {
				contentValue.put("company_id", discussion.getCompany()
						.getId());
				contentValue.put("company_name", discussion.getCompany()
						.getName());

				if (discussion.getCompany().getImage() != null) {
					contentValue.put("company_image", discussion
							.getCompany().getImage().getMedium());
				}
			}

			contentValue.put("is_read", discussion.isRead());
			contentValue.put("createdAt", discussion.getCreatedAt());

			// Only unread discussions get updatedAt set to the current time. A read discussion
			// keeps its stored updatedAt when updated; when newly inserted, it takes the column
			// default, the local time of the insert.
			if(!discussion.isRead()){
				contentValue.put("updatedAt", Utils.getDateTime());
			}

			try {
				// inserting new row
				db.insertOrThrow("discussions", null, contentValue);
			} catch (SQLiteConstraintException e) {
				// Same upsert as insertDiscussions, but the updatedAt decision was made before the
				// insert, so a new row and an updated row receive the same value.
				db.update("discussions", contentValue, "discussionId=?",
						new String[] { discussion.getId() });
			} catch (Exception e) {
			}
			
		}

		db.setTransactionSuccessful();
		db.endTransaction();
		MyApplication.getInstance().getApplicationContext()
			.getContentResolver().notifyChange(AppContentProvider.URI_DISCUSSION, null);
	
	}

	/**
	 * Inserting messages
	 * 
	 * @param messageList
	 */
	public void insertMessages(String discussionId,
			List<Message> messageList, boolean isTmp) {

		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		for (Message message : messageList) {
			ContentValues contentValue = new ContentValues();
			contentValue.put("messageId", message.getId());
			contentValue.put("discussionId", discussionId);
			contentValue.put("message", message.getMessage());
			// getProfile() is dereferenced outside the try block, so every message must carry a
			// profile.
			contentValue.put("user_id", message.getProfile().getUserId());
			contentValue.put("first_name", message
					.getProfile().getFirstName());
			contentValue.put("middle_name", message.getProfile()
					.getMiddleName());
			contentValue.put("last_name", message.getProfile()
					.getLastName());
			// isTmp is stored as 1 or 0. clearTmpMessages later removes the rows stored with 1.
			contentValue.put("is_tmp", isTmp);

			if (message.getProfile().getProfileImage() != null) {
				contentValue.put("profileImgOriginal", message.getProfile()
						.getProfileImage().getOriginal());
				contentValue.put("profileImgLarge", message
						.getProfile().getProfileImage().getLarge());
				contentValue.put("profileImgMedium", message
						.getProfile().getProfileImage().getMedium());
				contentValue.put("profileImgSmall", message
						.getProfile().getProfileImage().getSmall());
			}
			// companyId is written only when both the company and its id are present. Otherwise
			// the column keeps its '' default.
			if (message.getProfile().getCompany() != null && message.getProfile().getCompany().getId() != null ) {
				contentValue.put("companyId", message.getProfile().getCompany().getId());
			}
			contentValue.put("createdAt", message.getCreatedAt());

			// insert returns -1 for a messageId already stored, so duplicates are skipped rather
			// than updated and the rest of the list is still written.
			try {
				// inserting new row
				db.insert("messages", null, contentValue);
			} catch (Exception e) {
			}
						
		}

		db.setTransactionSuccessful();
		db.endTransaction();
		MyApplication.getInstance().getApplicationContext()
			.getContentResolver().notifyChange(AppContentProvider.URI_MESSAGES, null);
	}

	/**
	 * Inserting messages
	 * 
	 * @param messageList
	 */
	public void insertMessages(String discussionId, List<Message> messageList) {
		// Delegates with isTmp false, so these rows survive clearTmpMessages.
		insertMessages(discussionId, messageList, false);
	}

	/**
	 * Drop all temporary messages created during send
	 */
	public void clearTmpMessages() {
		SQLiteDatabase db = this.getWritableDatabase();
		// The text bind argument '1' matches rows whose is_tmp holds the integer 1, because the
		// INTEGER column's affinity converts the text operand before comparing.
		db.delete("messages", "is_tmp = ?", new String[] { "1" });
		MyApplication.getInstance().getApplicationContext()
			.getContentResolver().notifyChange(AppContentProvider.URI_MESSAGES, null);
	}

	/**
	 * Drop all news events
	 */
	public void clearNewsEvents() {
		SQLiteDatabase db = this.getWritableDatabase();
		// Removes only articles stored with type '2'. Articles inserted through the one-argument
		// insertArticles carry '1' and stay.
		db.delete("articles", "type = ?", new String[] { "2" });
		MyApplication.getInstance().getApplicationContext()
			.getContentResolver().notifyChange(AppContentProvider.URI_ARTICLES, null);
	}
	
	/**
	 * Writes profile data to databse
	 * 
	 * @param profile
	 * @param discussion
	 */
	public void insertProfile(Profile profile, Discussion discussion) {
		// A null profile writes nothing. With a profile, its company and programme and the
		// discussion must all be non-null, since they are dereferenced without checks.
		if (profile != null) {
			ContentValues contentValue = new ContentValues();
			contentValue.put("userId", profile.getUserId());
			contentValue.put("firstName", profile.getFirstName());
			contentValue.put("middleName", profile.getMiddleName());
			contentValue.put("lastName", profile.getLastName());
			contentValue.put("email", profile.getEmail());
			contentValue.put("phone", profile.getPhone());
			contentValue.put("designation", profile.getDesignation());
			contentValue.put("dob", profile.getDob());
			contentValue.put("doa", profile.getDoa());
			if (profile.getProfileImage() != null) {
				contentValue.put("profileImageOriginal", profile
						.getProfileImage().getOriginal());
				contentValue.put("profileImageLarge", profile.getProfileImage()
						.getLarge());
				contentValue.put("profileImageMedium", profile
						.getProfileImage().getMedium());
				contentValue.put("profileImageSmall", profile.getProfileImage()
						.getSmall());
			}
			contentValue.put("apiKey", profile.getApiKey());
			contentValue.put("companyId", profile.getCompany().getId());
			contentValue.put("companyName", profile.getCompany().getName());
			contentValue.put("programmeId", profile.getProgramme().getId());
			contentValue.put("programmeName", profile.getProgramme().getName());
			// isAdmin is a Boolean, stored as 1 or 0 like the other flags.
			contentValue.put("isAdmin", profile.isAdmin());
			contentValue.put("discussionId", discussion.getId());

			// The profile table is cleared through the shared instance first, so earlier profile
			// rows are gone before the content provider insert at URI_PROFILE. The two steps are
			// not wrapped in a transaction.
			getInstance(MyApplication.getInstance().getApplicationContext()).dropProfile();
			MyApplication.getInstance().getApplicationContext()
				.getContentResolver().insert(AppContentProvider.URI_PROFILE, contentValue);
		}
	}




}
