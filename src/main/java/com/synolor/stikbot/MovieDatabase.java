/*
 * Keeps the app's movie projects in one SQLite database through SQLiteOpenHelper: movies, their
 * ordered frame images, timeline sounds, recorded and recently used sounds, image and text
 * overlays with their sizes, and per-movie frame rate, photo and green-screen settings. onCreate
 * makes four tables, and the other tables are made on demand by a creat... or create... method
 * that their accessors call first with CREATE TABLE IF NOT EXISTS. Each reading or writing method
 * gets the database, runs its statement and closes it before returning, so no cursor outlives a
 * call. Rows are linked only by shared integer ids such as movie_id, with no foreign keys. Readers
 * map columns by position from SELECT *, so their indexes must follow the column order in the
 * CREATE statements.
 */
package com.synolor.stikbot;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.synolor.stikbot.model.AudioItem;
import com.synolor.stikbot.model.ChromaKeyConfig;
import com.synolor.stikbot.model.ClipItem;
import com.synolor.stikbot.model.MovieItem;
import com.synolor.stikbot.model.ObjectSize;
import com.synolor.stikbot.model.PhotoInfo;
import com.synolor.stikbot.model.PhotoObject;
import com.synolor.stikbot.model.RecentSound;
import com.synolor.stikbot.model.RecordedSound;

import java.util.ArrayList;

/**
 * Extends SQLiteOpenHelper so the framework opens or creates the database file and calls onCreate
 * once for a new database; every method below goes through getWritableDatabase or
 * getReadableDatabase from it.
 */
public class MovieDatabase extends SQLiteOpenHelper {

	/**
	 * Kept only so getPhotoObjects can look up and decode drawable resources from the app package.
	 */
	Context context;

	public MovieDatabase(Context context) {
		// Database file "stikbotdb" at schema version 1; a null cursor factory gives the default
		// cursors, and onUpgrade runs only when this number is raised above the version stored on
		// the device.
		super(context, "stikbotdb", null, 1);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(">>>>>Create Table", "---Start");
		
		// Frames of a movie, one row per image, ordered within the movie by image_num; insertImage
		// puts the last path segment in filename and the whole path in directory.
		db.execSQL("CREATE TABLE images("
                + "image_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "filename TEXT," + "directory TEXT,"
                + "image_num INTEGER," + "movie_id INTEGER"
                + ")"
                );

		// is_favorite is written as 0 by insertMovieFile and set by setFavorite; getFavoriteMovies
		// matches only the value 1.
		db.execSQL("CREATE TABLE movie_files("
                + "movie_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + "title TEXT," + "is_favorite INTEGER"
                + ")"
                );

		// This column order fixes the indexes getRecordedSounds reads: 0 record_id, 1 title, 2
		// duration, 3 sound_name, 4 sound_dir.
		db.execSQL("CREATE TABLE recorded_sound_files("
                + "record_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "title TEXT,"
                + "duration FLOAT,"
                + "sound_name TEXT,"
                + "sound_dir TEXT"
                + ")"
                );

		// Sounds placed on a movie timeline; getSoundsForMovie reads columns 0 to 16 by position,
		// so a column added anywhere but the end would shift those indexes.
		db.execSQL("CREATE TABLE sounds("
                + "sound_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "title TEXT," + "directory TEXT," + "filename TEXT,"
                + "extension TEXT," + "movie_id INTEGER,"
                + "start_tick INTEGER," + "end_tick INTEGER,"
                + "total_tick INTEGER," + "start_at_time INTEGER,"
                + "end_time INTEGER," + "total_time INTEGER,"
                + "sound_type TEXT," + "trim_dir TEXT,"
                + "trim_filename TEXT," + "trim_ext TEXT,"
                + "volume INTEGER," + "pitch INTEGER"
                + ")"
                );
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS stikbotdb");
		onCreate(db);
	}

	/**
	 * Called at the top of every sound_most_recent accessor because onCreate does not make this
	 * table; after the first call, IF NOT EXISTS turns it into a no-op.
	 */
	public void createSoundMostRecentTable() {
		SQLiteDatabase db = this.getWritableDatabase();
		String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS sound_most_recent("
				+ "object_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "record_id INTEGER, " + "title TEXT, " + "sound_dir TEXT, "
				+ "sound_name TEXT, " + "duration FLOAT, " + "date_int INTEGER, "
				+ "sound_type INTEGER "
				+ ")";
		db.execSQL(CREATE_TABLE);
	}

	/**
	 * Adds a row even when an entry with the same title already exists; hasRecentSound and
	 * updateSoundMostRecentDate let a caller check for an existing entry and refresh it instead.
	 */
	public long insertSoundMostRecent(String title, int recordId,
			String soundDir, String soundName, float duration, long date_int,
			int soundType) {
		createSoundMostRecentTable();
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("record_id", recordId);
		values.put("title", title);
		values.put("sound_dir", soundDir);
		values.put("sound_name", soundName);
		values.put("duration", duration);
		values.put("date_int", date_int);
		values.put("sound_type", soundType);
		long newRowId = db.insert("sound_most_recent", null, values);
		db.close();

		return newRowId;
	}

	/**
	 * Same on-demand pattern as createSoundMostRecentTable, for rows of rotation and Instagram
	 * flags keyed by movie_id.
	 */
	public void creatPhotoInfoTable() {
		SQLiteDatabase db = this.getWritableDatabase();
		String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS photo_info("
				+ "object_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "movie_id INTEGER," + "is_rotate_degrees INTEGER,"
				+ "is_instagram INTEGER" + ")";
		db.execSQL(CREATE_TABLE);
	}

	/**
	 * Each call adds a row, and getPhotoInfo keeps the last row its cursor returns, so calling
	 * deletePhotoInfo before inserting keeps one settings row per movie.
	 */
	public long insertPhotoInfo(int movie_id, int is_rotate_degrees,
			int is_instagram) {
		creatPhotoInfoTable();
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("movie_id", movie_id);
		values.put("is_rotate_degrees", is_rotate_degrees);
		values.put("is_instagram", is_instagram);
		long newRowId = db.insert("photo_info", null, values);
		db.close();
		return newRowId;
	}

	public void deletePhotoInfo(int movie_id){
        creatPhotoInfoTable();
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("photo_info", "movie_id = " + movie_id, null);
        db.close();
	}
	
	 public PhotoInfo getPhotoInfo(int movie_id){
		 creatPhotoInfoTable();
		 PhotoInfo photoInfo = new PhotoInfo();
	        String selectQuery = "SELECT  * FROM photo_info WHERE movie_id = " + movie_id;
	        SQLiteDatabase db = this.getWritableDatabase();
	        Cursor cursor = db.rawQuery(selectQuery, null);
	        // When several rows share the movie id, the loop overwrites the fields and the last
	        // row read wins; when there are none, the PhotoInfo is returned as constructed.
	        if (cursor.moveToFirst()) {
	            do {
	                photoInfo.id = cursor.getInt(0);
	                photoInfo.movieId = cursor.getInt(1);
	                photoInfo.rotation = cursor.getInt(2);
	                photoInfo.isInstagram = cursor.getInt(3);
	            } while (cursor.moveToNext());
	        }
	        cursor.close();
	        db.close();
	        return photoInfo;
	 }

	/**
	 * Holds both kinds of overlay: image rows carry a bitmap_id and empty object_text, and text
	 * rows carry an empty bitmap_id plus the font fields.
	 */
	public void creatPhotoObjectsTable() {
		SQLiteDatabase db = this.getWritableDatabase();
		String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ "photo_objects(" + "object_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "movie_id INTEGER," + "scale FLOAT,"
				+ "angle FLOAT," + "position_x INTEGER,"
				+ "position_y INTEGER," + "bitmap_id TEXT,"
				+ "object_text TEXT," + "object_font TEXT,"
				+ "object_font_size INTEGER,"
				+ "object_text_color_id TEXT" + ")";
		db.execSQL(CREATE_TABLE);
	}

	/**
	 * Width and height per overlay, linked to photo_objects only through photo_object_id; the
	 * object_id here is this table's own key, not the overlay's.
	 */
	public void creatObjectSizesTable() {
		SQLiteDatabase db = this.getWritableDatabase();
		String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ "photo_objects_sizes(" + "object_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "photo_object_id INTEGER, "
				+ "width INTEGER, "
				+ "height INTEGER" + ")";
		db.execSQL(CREATE_TABLE);
	}

	public void creatFrameRateTable() {
		SQLiteDatabase db = this.getWritableDatabase();
		String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ "movie_frame_rate(" + "object_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "movie_id INTEGER," + "frame_rate INTEGER" + ")";
		db.execSQL(CREATE_TABLE);
	}

	/**
	 * Green-screen settings keyed by item_id together with media_type, so one numeric id under two
	 * media types gives two separate entries; the key color is stored as three float channels.
	 */
	public void creatGreenscreenTable() {
		SQLiteDatabase db = this.getWritableDatabase();
		String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ "movie_greenscreen_info(" + "object_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "item_id INTEGER, "
				+ "media_type INTEGER, " + "image_uri TEXT, "
				+ "color_red FLOAT, " + "color_green FLOAT, "
				+ "color_blue FLOAT, " + "sensitivity INTEGER" + ")";
		db.execSQL(CREATE_TABLE);
	}

	/**
	 * Adds a new row on each call without replacing an earlier rate; getFrameRate returns the last
	 * matching row its cursor yields, and deleteFrameRates clears every row for the movie.
	 */
	public long insertFrameRate(int movie_id, int frame_rate) {

		creatFrameRateTable();
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("movie_id", movie_id);
		values.put("frame_rate", frame_rate);

		long newRowId = db.insert("movie_frame_rate", null, values);
		db.close();

		return newRowId;
	}

	// Returns 12 when no frame rate is stored for the movie.
	public int getFrameRate(int movie_id) {
		creatFrameRateTable();
		String selectQuery = "SELECT  * FROM movie_frame_rate WHERE movie_id = "
				+ movie_id;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// This default from ActionModes stays when the cursor is empty, meaning no rate was ever
		// inserted for the movie or its rows were deleted.
		int result = ActionModes.DEFAULT_FRAME_RATE;
		if (cursor.moveToFirst()) {
			do {
				// Column 2 is frame_rate (0 is object_id, 1 is movie_id); when several rows exist,
				// the loop keeps the last one read.
				result = cursor.getInt(2);

			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return result;
	}

	/**
	 * Returns the new object_id of the sizes row, which is separate from photo_object_id;
	 * updatePhotoObjectId takes that returned id to relink the row later.
	 */
	public long insertObjectSize(int w, int h, int photo_object_id) {
		creatObjectSizesTable();
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("photo_object_id", photo_object_id);
		values.put("width", w);
		values.put("height", h);
		long newRowId = db.insert("photo_objects_sizes", null, values);
		db.close();
		return newRowId;
	}
	
	/**
	 * Does not call creatObjectSizesTable, so it needs insertObjectSize or getPhotoObjectSize to
	 * have created the table in this database first; when no row has the object_id, nothing
	 * changes.
	 */
	public void updatePhotoObjectId(int object_id, int photo_object_id) {
		ContentValues objectValues = new ContentValues();
		objectValues.put("photo_object_id", photo_object_id);
		SQLiteDatabase db = this.getWritableDatabase();
		String where = "object_id = " + object_id;

		db.update("photo_objects_sizes", objectValues, where, null);
		db.close();
	}
	
	// Falls back to id 0 and a 400 x 400 size when no row is found.
	public ObjectSize getPhotoObjectSize(int photo_object_id){
		creatObjectSizesTable();
        // The id is quoted as text but still matches, because photo_object_id has INTEGER affinity
        // and SQLite converts the literal to a number before comparing.
        String selectQuery = "SELECT * FROM photo_objects_sizes WHERE photo_object_id = '" + photo_object_id + "'";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        int object_id = 0;
        int width = 400;
        int height = 400;
        // When several rows exist for one overlay, object_id, width and height end up holding the
        // last row read.
        if (cursor.moveToFirst()) {
            do {
                object_id =                 cursor.getInt( 0 );
                int photo_object_id_result = cursor.getInt( 1 );
                width =                     cursor.getInt( 2 );
                height =                    cursor.getInt( 3 );
                
                Log.e("Preview Text", "w = " + width + " h = " + height + " object = " + photo_object_id_result);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
		return new ObjectSize(object_id, width, height);
	}

	/**
	 * New image overlays start at scale 0.5 and angle 0 with empty text; the font columns stay
	 * NULL.
	 */
	public long insertPhotoObject(int movie_id, int position_x, int position_y, String bitmap_id) {
		creatPhotoObjectsTable();
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put( "movie_id",           movie_id );
		values.put( "scale",              0.5 );
		values.put( "angle",              0.0 );
		values.put( "position_x",         position_x );
		values.put( "position_y",         position_y );
		values.put( "bitmap_id",          bitmap_id );
		values.put( "object_text",        "" );
		long newRowId = db.insert("photo_objects", null, values);
		db.close();
		return newRowId;
	}

	/**
	 * Text overlays store an empty bitmap_id, and getPhotoObjects relies on that (its length is
	 * not above 1) to skip loading a drawable.
	 */
	public long insertTextObject(int movie_id, int position_x, int position_y, String text,
			String font, int font_size, String text_color_id) {
		creatPhotoObjectsTable();
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put( "movie_id",           movie_id );
		values.put( "scale",              0.5 );
		values.put( "angle",              0.0 );
		values.put( "position_x",         position_x );
		values.put( "position_y",         position_y );
		values.put( "bitmap_id",          "" );
		values.put( "object_text",        text );
		values.put( "object_font",        font );
		values.put( "object_font_size",   font_size );
		values.put( "object_text_color_id", text_color_id );
		long newRowId = db.insert("photo_objects", null, values);
		db.close();
		return newRowId;
	}

	/**
	 * Copies every field of a PhotoObject, including its current scale and rotation, so an edited
	 * overlay can be saved again; its center supplies position_x and position_y.
	 */
	public long insertPhotoObject(PhotoObject photo_object) {
		creatPhotoObjectsTable();
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put( "movie_id",           photo_object.movieId );
		values.put( "scale",              photo_object.scale );
		values.put( "angle",              photo_object.rotation );
		values.put( "position_x",         photo_object.center.getX() );
		values.put( "position_y",         photo_object.center.getY() );
		values.put( "bitmap_id",          photo_object.bitmapId );
		values.put( "object_text",        photo_object.text );
		values.put( "object_font",        photo_object.fontName );
		values.put( "object_font_size",   photo_object.fontSize );
		values.put( "object_text_color_id", photo_object.textColorId );
		long newRowId = db.insert("photo_objects", null, values);
		db.close();
		return newRowId;
	}

	public ArrayList<PhotoObject> getPhotoObjects(int movie_id) {

		creatPhotoObjectsTable();
		ArrayList<PhotoObject> arr_data = new ArrayList<PhotoObject>();
		// Ascending object_id returns overlays in insertion order, since AUTOINCREMENT ids only
		// grow, which keeps their stacking order stable between loads.
		String selectQuery = "SELECT  * FROM photo_objects WHERE movie_id = "
				+ movie_id + " ORDER BY object_id ASC";

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				PhotoObject photo_object = new PhotoObject();

				photo_object.id = cursor.getInt(0);
				photo_object.movieId = cursor.getInt(1);
				photo_object.scale = cursor.getFloat(2);
				photo_object.rotation = cursor.getFloat(3);
				int dx = cursor.getInt(4);
				int dy = cursor.getInt(5);
				photo_object.center.set(dx, dy);
				photo_object.bitmapId = cursor.getString(6);
				photo_object.text = cursor.getString(7);
				photo_object.fontName = cursor.getString(8);
				photo_object.fontSize = cursor.getInt(9);
				photo_object.textColorId = cursor.getString(10);

				// Image objects load their drawable "<bitmap_id>_o" to get its size.
				if (photo_object.bitmapId.length() > 1) {
					String imgFn = photo_object.bitmapId + "_o";
					int imgId = 0;
					// getIdentifier looks up the name as a drawable in this app's package, and the
					// decoded bitmap's pixel size becomes the overlay's width and height.
					imgId = context.getResources().getIdentifier(imgFn, "drawable", context.getPackageName());
					photo_object.bitmap = BitmapFactory.decodeResource(context.getResources(), imgId);
					photo_object.width = photo_object.bitmap.getWidth();
					photo_object.height = photo_object.bitmap.getHeight();
				}

				arr_data.add(photo_object);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return arr_data;
	}

	/**
	 * Deletes the overlays only; their rows in photo_objects_sizes, keyed by photo_object_id, stay
	 * in place.
	 */
	public void deletePhotoObjects(int movie_id) {
		creatPhotoObjectsTable();
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("photo_objects", "movie_id = " + movie_id, null);
		db.close();
	}

	public void deleteFrameRates(int movie_id) {
		creatFrameRateTable();
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("movie_frame_rate", "movie_id = " + movie_id, null);
		db.close();
	}

	/**
	 * Removes every recent entry with exactly this title; the bound argument makes quotes or other
	 * characters in the title match literally.
	 */
	public void deleteRecentSound(String title) {
		createSoundMostRecentTable();
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("sound_most_recent", "title = ?", new String[] { title });
		db.close();
	}

	public void deleteImage(int image_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("images", "image_id = " + image_id, null);
		db.close();
	}

	/**
	 * Removes only the movie row; images, sounds, overlays, frame rates, photo info and
	 * green-screen rows with the same id stay until their own delete methods run.
	 */
	public void deleteMovieFile(int movie_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("movie_files", "movie_id = " + movie_id, null);
		db.close();
	}

	public void deleteImagesByMovie(int movie_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("images", "movie_id = " + movie_id, null);
		db.close();
	}

	public void deleteSound(int sound_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("sounds", "sound_id = " + sound_id, null);
		db.close();
	}

	public void deleteRecordedSound(int record_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("recorded_sound_files", "record_id = " + record_id, null);
		db.close();
	}

	public void deleteSoundsByMovie(int movie_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("sounds", "movie_id = " + movie_id, null);
		db.close();
	}

	/**
	 * When no row matches, the MovieItem is returned as constructed, with none of its fields set
	 * from the database.
	 */
	public MovieItem getMovieFile(int movie_id) {
		MovieItem movieItem = new MovieItem();
		String selectQuery = "SELECT  * FROM movie_files WHERE movie_id = "
				+ movie_id;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				movieItem.id = cursor.getInt(0);
				movieItem.title = cursor.getString(1);
				movieItem.isFavorite = cursor.getInt(2);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return movieItem;
	}

	public ArrayList<MovieItem> getFavoriteMovies() {

		ArrayList<MovieItem> arr_data = new ArrayList<MovieItem>();
		String selectQuery = "SELECT  * FROM movie_files WHERE is_favorite = 1";

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				MovieItem movieItem = new MovieItem();
				movieItem.id = cursor.getInt(0);
				movieItem.title = cursor.getString(1);
				movieItem.isFavorite = cursor.getInt(2);

				arr_data.add(movieItem);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return arr_data;
	}

	public ArrayList<MovieItem> getAllMovieFiles() {

		ArrayList<MovieItem> arr_data = new ArrayList<MovieItem>();
		// Descending movie_id lists the most recently created movies first, because AUTOINCREMENT
		// never reuses or lowers an id.
		String selectQuery = "SELECT  * FROM movie_files ORDER BY movie_id DESC";

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				MovieItem movieItem = new MovieItem();
				movieItem.id = cursor.getInt(0);
				movieItem.title = cursor.getString(1);
				movieItem.isFavorite = cursor.getInt(2);

				arr_data.add(movieItem);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return arr_data;
	}

	/**
	 * Sets date_int on every entry with this title, which moves those entries up in
	 * getRecentSounds because that list is sorted by date_int, largest first.
	 */
	public void updateSoundMostRecentDate(String title, long date) {
		createSoundMostRecentTable();
		ContentValues values = new ContentValues();
		values.put("date_int", date);
		SQLiteDatabase sqldb = this.getWritableDatabase();
		sqldb.update("sound_most_recent", values, "title = ?",
				new String[] { title });
		sqldb.close();
	}

	public ArrayList<RecentSound> getRecentSounds() {
		createSoundMostRecentTable();
		ArrayList<RecentSound> arr_data = new ArrayList<RecentSound>();

		// Largest date_int comes first; column 0, object_id, is not copied into RecentSound.
		String selectQuery = "SELECT  * FROM sound_most_recent ORDER BY date_int DESC";
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				RecentSound recentSound = new RecentSound();
				recentSound.recordId = cursor.getInt(1);
				recentSound.title = cursor.getString(2);
				recentSound.soundDir = cursor.getString(3);
				recentSound.soundName = cursor.getString(4);
				recentSound.duration = cursor.getFloat(5);
				recentSound.dateInt = cursor.getInt(6);
				recentSound.soundType = cursor.getInt(7);
				arr_data.add(recentSound);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return arr_data;
	}

	public ArrayList<RecordedSound> getRecordedSounds() {

		ArrayList<RecordedSound> arr_data = new ArrayList<RecordedSound>();
		String selectQuery = "SELECT  * FROM recorded_sound_files";
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				RecordedSound recordedsound = new RecordedSound();
				recordedsound.id = cursor.getInt(0);
				// The mapping is by position: title becomes name and sound_name becomes filePath,
				// while sound_dir goes to soundDir.
				recordedsound.name = cursor.getString(1);
				recordedsound.duration = cursor.getFloat(2);
				recordedsound.filePath = cursor.getString(3);
				recordedsound.soundDir = cursor.getString(4);
				arr_data.add(recordedsound);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();

		return arr_data;
	}

	public ArrayList<ClipItem> getImages(int movie_id) {

		ArrayList<ClipItem> arr_data = new ArrayList<ClipItem>();
		// Ascending image_num gives frame order, and updateImageNumber is how frames get
		// renumbered; rows with equal numbers come back in no defined order.
		String selectQuery = "SELECT  * FROM images WHERE movie_id=" + movie_id
				+ " ORDER BY image_num ASC";

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				ClipItem imageItem = new ClipItem();
				imageItem.id = cursor.getInt(0);
				imageItem.name = cursor.getString(1);
				imageItem.path = cursor.getString(2);
				imageItem.number = cursor.getInt(3);
				imageItem.movieId = cursor.getInt(4);
				arr_data.add(imageItem);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return arr_data;
	}

	public ClipItem getFirstImage(int movie_id) {
		ClipItem imageItem = new ClipItem();
		String selectQuery = "SELECT  * FROM images WHERE movie_id="
				+ movie_id + " ORDER BY image_num ASC LIMIT 1";
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				imageItem.id = cursor.getInt(0);
				imageItem.name = cursor.getString(1);
				imageItem.path = cursor.getString(2);
				imageItem.number = cursor.getInt(3);
				imageItem.movieId = cursor.getInt(4);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return imageItem;
	}

	public void updateMovieTitle(int movie_id, String title) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		SQLiteDatabase sqldb = this.getWritableDatabase();
		sqldb.update("movie_files", values, "movie_id=" + movie_id, null);
		sqldb.close();
	}

	/**
	 * Any int is stored, but only rows set to 1 are returned by getFavoriteMovies.
	 */
	public void setFavorite(int movie_id, int setTo) {
		ContentValues values = new ContentValues();
		values.put("is_favorite", setTo);
		SQLiteDatabase sqldb = this.getWritableDatabase();
		sqldb.update("movie_files", values, "movie_id = " + movie_id, null);
		sqldb.close();
	}

	public void updateImageNumber(int image_id, int num) {
		ContentValues values = new ContentValues();
		values.put("image_num", num);
		SQLiteDatabase sqldb = this.getWritableDatabase();
		sqldb.update("images", values, "image_id = " + image_id, null);
		sqldb.close();
	}

	/**
	 * When no row matches the pair, the config comes back as constructed and its mode is not set
	 * here.
	 */
	public ChromaKeyConfig getGreenscreenInfo(int item_id, int media_type) {
		creatGreenscreenTable();
		ChromaKeyConfig config = new ChromaKeyConfig();
		String selectQuery = "SELECT  * FROM movie_greenscreen_info WHERE item_id = "
				+ item_id + " AND media_type = " + media_type;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				config.id = cursor.getInt(0);
				config.itemId = cursor.getInt(1);
				config.mediaType = cursor.getInt(2);
				config.backdropPath = cursor.getString(3);
				config.red = cursor.getFloat(4);
				config.green = cursor.getFloat(5);
				config.blue = cursor.getFloat(6);
				config.sensitivity = cursor.getInt(7);
				// No column holds the mode: a row is stored only while the green screen is on.
				config.mode = ChromaKeyConfig.MODE_GREEN;
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return config;
	}

	/**
	 * Stores a new row on each call, and the mode is not saved; deleteGreenscreenInfo removes
	 * every row for the pair, so a later read finds none.
	 */
	public long insertGreenscreenInfo(ChromaKeyConfig config) {
		creatGreenscreenTable();
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("item_id", config.itemId);
		values.put("media_type", config.mediaType);
		values.put("image_uri", config.backdropPath);
		values.put("color_red", config.red);
		values.put("color_green", config.green);
		values.put("color_blue", config.blue);
		values.put("sensitivity", config.sensitivity);
		long newRowId = db.insert("movie_greenscreen_info", null, values);
		db.close();
		return newRowId;
	}

	public void deleteGreenscreenInfo(int item_id, int media_type) {
		creatGreenscreenTable();
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("movie_greenscreen_info", "item_id = " + item_id
                        + " AND media_type = " + media_type, null);
		db.close();
	}

	/**
	 * Selects rows by movie_id and start_tick rather than sound_id, so every sound of that movie
	 * at the same tick is overwritten; the tick, movie and timing columns stay unchanged.
	 */
	public void updateSound(AudioItem audio) {
		ContentValues values = new ContentValues();
		values.put("title", audio.label);
		values.put("filename", audio.filePath);
		values.put("directory", audio.source);
		values.put("extension", audio.extension);
		values.put("sound_type", audio.type);
		values.put("volume", audio.volume);
		SQLiteDatabase sqldb = this.getWritableDatabase();
		sqldb.update("sounds", values, "movie_id = " + audio.movieId
				+ " AND start_tick = " + audio.startTick, null);
		sqldb.close();
	}

	/**
	 * Matching sound_id together with movie_id leaves the row untouched when the sound belongs to
	 * another movie.
	 */
	public void updateSoundStartTick(int movie_id, int sound_id, int newTick) {
		ContentValues values = new ContentValues();
		values.put("start_tick", newTick);
		SQLiteDatabase sqldb = this.getWritableDatabase();
		sqldb.update("sounds", values, "sound_id = " + sound_id
				+ " AND movie_id = " + movie_id, null);
		Log.e("move", "sound id " + sound_id + " to " + newTick);
		sqldb.close();
	}

	// Only the sound id and start tick are filled in.
	public ArrayList<AudioItem> getSoundTicks(int movie_id) {
		ArrayList<AudioItem> arr_data = new ArrayList<AudioItem>();
		String selectQuery = "SELECT  * FROM sounds WHERE movie_id = "
				+ movie_id + " ORDER BY start_tick ASC";
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				AudioItem audioItem = new AudioItem();
				audioItem.id = cursor.getInt(0);
				// Column 6 is start_tick in the sounds schema (0 is sound_id, 5 is movie_id).
				audioItem.startTick = cursor.getInt(6);
				arr_data.add(audioItem);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return arr_data;
	}

	public ArrayList<AudioItem> getSoundsForMovie(int movie_id, int action) {

		ArrayList<AudioItem> arr_data = new ArrayList<AudioItem>();
		String selectQuery = "SELECT  * FROM sounds WHERE movie_id = "
				+ movie_id + " ORDER BY start_tick ASC";
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				AudioItem audioItem = new AudioItem();
				audioItem.id = cursor.getInt(0);
				audioItem.label = cursor.getString(1);
				// column 2 is directory, column 3 is filename
				audioItem.filePath = cursor.getString(3);
				audioItem.source = cursor.getString(2);
				audioItem.extension = cursor.getString(4);
				audioItem.movieId = cursor.getInt(5);
				audioItem.startTick = cursor.getInt(6);
				audioItem.endTick = cursor.getInt(7);
				audioItem.totalTick = cursor.getInt(8);
				audioItem.startAtTime = cursor.getFloat(9);
				audioItem.endTime = cursor.getFloat(10);
				audioItem.totalTime = cursor.getFloat(11);
				// sound_type has TEXT affinity, so the int written by insertSound is stored as
				// text, and getInt converts it back to a number here.
				audioItem.type = cursor.getInt(12);
				audioItem.trimDir = cursor.getString(13);
				audioItem.trimFilename = cursor.getString(14);
				audioItem.trimExt = cursor.getString(15);
				audioItem.volume = cursor.getInt(16);
				arr_data.add(audioItem);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return arr_data;
	}

	public long insertImage(String path, int image_num, int movie_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Example: "/sdcard/stik/img_3.jpg" splits into "", "sdcard", "stik" and "img_3.jpg", so
		// filename gets "img_3.jpg" while directory gets the whole path; a path with no slash
		// becomes its own filename.
		String[] parts = path.split("\\/");
		String fileName = parts[parts.length - 1];

		ContentValues values = new ContentValues();
		values.put("filename", fileName);
		values.put("directory", path);
		values.put("image_num", image_num);
		values.put("movie_id", movie_id);
		long newRowId = db.insert("images", null, values);
		db.close();
		return newRowId;
	}

	/**
	 * Writes only the columns known when a sound is placed; no method here writes end and total
	 * ticks, times, trim fields or pitch, so those stay NULL.
	 */
	public long insertSound(AudioItem item) {

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("title", item.label);
		values.put("filename", item.filePath);
		values.put("directory", item.source);
		values.put("extension", item.extension);
		values.put("movie_id", item.movieId);
		values.put("start_tick", item.startTick);
		values.put("sound_type", item.type);
		values.put("volume", item.volume);
		long newRowId = db.insert("sounds", null, values);
		db.close();
		return newRowId;
	}

	/**
	 * New movies start as non-favorites; the returned row id is the movie_id that the other tables
	 * use to refer to this movie.
	 */
	public long insertMovieFile(String title) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("is_favorite", 0);
		long newRowId = db.insert("movie_files", null, values);
		db.close();
		return newRowId;
	}

	/**
	 * Returns the new record_id; getRecordedSounds later reads these fields back by their position
	 * in recorded_sound_files.
	 */
	public long insertRecordedSound(String title, float duration,
			String soundName, String soundDir) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("duration", duration);
		values.put("sound_name", soundName);
		values.put("sound_dir", soundDir);
		long newRowId = db.insert("recorded_sound_files", null, values);
		db.close();
		return newRowId;
	}

	/**
	 * Returns the sound_id of the first match, or 0 when there is none; AUTOINCREMENT ids start at
	 * 1, so 0 never names a real sound.
	 */
	public int findSoundIdByStartTick(int movie_id, int startTick) {
		int result = 0;
		String selectQuery = "SELECT  * FROM sounds WHERE movie_id="
				+ movie_id + " AND start_tick=" + startTick;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			result = cursor.getInt(0);
		}
		cursor.close();
		db.close();
		return result;
	}

	// Returns the row count (0) when no matching sound exists.
	public int findSoundId(int movie_id, int sound_id) {
		int result = 0;
		String selectQuery = "SELECT * FROM sounds WHERE sound_id=" + sound_id
				+ " AND movie_id=" + movie_id;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		result = cursor.getCount();
		// sound_id is the primary key, so at most one row matches; a nonzero result equals
		// sound_id and confirms that the sound belongs to movie_id.
		if (cursor.moveToFirst()) {
			result = cursor.getInt(0);
		}
		cursor.close();
		db.close();
		return result;
	}

	/**
	 * Counts the matching rows by stepping through the cursor; any count above zero means the
	 * title is already in the recent list.
	 */
	public boolean hasRecentSound(String title) {
		int count = 0;
		createSoundMostRecentTable();
		String selectQuery = "SELECT  * FROM sound_most_recent WHERE title = ?";
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { title });
		if (cursor.moveToFirst()) {
			do {
				count++;
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return (count > 0);
	}

}
