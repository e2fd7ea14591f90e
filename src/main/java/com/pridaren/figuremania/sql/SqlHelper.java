/*
 * Wraps one SQLite database of users, per-user settings, queued network messages and top winner
 * scores behind one shared instance. getInstance creates the instance on its first call, and that
 * opens the database through the nested open helper; every query and write then goes through the
 * db field it holds. Lookups that return a model read the first matching row and close their
 * cursor, while methods that return a Cursor leave closing it to the caller. TABLES and KEYS keep
 * the schema and column names in one place, so CREATE statements and queries agree.
 */
package com.pridaren.figuremania.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.pridaren.figuremania.sql.models.DBNetworkMessage;
import com.pridaren.figuremania.sql.models.Settings;
import com.pridaren.figuremania.sql.models.TopWinner;
import com.pridaren.figuremania.sql.models.User;

/**
 * SqLite helper
 */
public class SqlHelper {
    /**
     * Table names and their CREATE statements. Every table has an autoincrement _id key, and an
     * insert that puts null into a NOT NULL column fails.
     */
    public static interface TABLES{
        static final String TABLE_USERS = "users";
        static final String TABLE_USERS_CREATE = "CREATE TABLE " +
                TABLE_USERS + " (" +
                KEYS.KEY_ID + " integer primary key autoincrement, " +
                KEYS.KEY_EMAIL + " TEXT NOT NULL, " +
                KEYS.KEY_UID + " TEXT NOT NULL, " +
                KEYS.KEY_USERNAME + " TEXT NOT NULL)";
        static final String TABLE_SETTINGS = "settings";
        static final String TABLE_SETTINGS_CREATE = "CREATE TABLE " +
                TABLE_SETTINGS + " (" +
                KEYS.KEY_ID + " integer primary key autoincrement, " +
                KEYS.KEY_UID + " TEXT NOT NULL, " +
                KEYS.KEY_OPTION + " TEXT NOT NULL, " +
                KEYS.KEY_VALUE + " TEXT NOT NULL)";
        static final String TABLE_NETWORK_MESSAGES = "nmessages";
        /**
         * fdelete holds the message's fail-delete flag as integer 1 or 0, because SQLite has no
         * boolean type.
         */
        static final String TABLE_NETWORK_MESSAGES_CREATE = "CREATE TABLE " +
                TABLE_NETWORK_MESSAGES + " (" +
                KEYS.KEY_ID + " integer primary key autoincrement, " +
                KEYS.KEY_URI + " TEXT NOT NULL, " +
                KEYS.KEY_METHOD + " TEXT NOT NULL, " +
                KEYS.KEY_FDELETE + " integer, " +
                KEYS.KEY_DATA + " TEXT NOT NULL)";
        static final String TABLE_TOP_WINNERS = "topwinners";
        /**
         * steps may be null, but time must be set; these two columns order the top winner queries
         * below.
         */
        static final String TABLE_TOP_WINNERS_CREATE = "CREATE TABLE " +
                TABLE_TOP_WINNERS + " (" +
                KEYS.KEY_ID + " integer primary key autoincrement, " +
                KEYS.KEY_UID + " TEXT NOT NULL, " +
                KEYS.KEY_USERNAME + " TEXT NOT NULL, " +
                KEYS.KEY_STEPS + " integer, " +
                KEYS.KEY_TIME + " bigint NOT NULL)";
    }
    
    /**
     * Column names shared by all tables; _id is the row id column name that Android's
     * CursorAdapter requires.
     */
    public static interface KEYS{
        public static final String KEY_ID = "_id";
        public static final String KEY_EMAIL = "email";
        public static final String KEY_UID = "uid";
        public static final String KEY_USERNAME = "username";
        public static final String KEY_OPTION = "option";
        public static final String KEY_VALUE = "value";
        public static final String KEY_URI = "uri";
        public static final String KEY_METHOD = "method";
        public static final String KEY_FDELETE = "fdelete";
        public static final String KEY_DATA = "data";
        public static final String KEY_STEPS = "steps";
        public static final String KEY_TIME = "time";
    }

    public class DBOpenHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "figuremania.db";
        /**
         * Raising this number makes onUpgrade run on the next open, and that drops and recreates
         * every table.
         */
        private static final int DATABASE_VERSION = 2;

        public DBOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }


        /**
         * Drops all four tables; IF EXISTS lets this run on a database where some of them are
         * missing.
         */
        public void dropDB(SQLiteDatabase db){
            db.execSQL("DROP TABLE IF EXISTS " + TABLES.TABLE_USERS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLES.TABLE_SETTINGS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLES.TABLE_NETWORK_MESSAGES);
            db.execSQL("DROP TABLE IF EXISTS " + TABLES.TABLE_TOP_WINNERS);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(TABLES.TABLE_USERS_CREATE);
            db.execSQL(TABLES.TABLE_SETTINGS_CREATE);
            db.execSQL(TABLES.TABLE_NETWORK_MESSAGES_CREATE);
            db.execSQL(TABLES.TABLE_TOP_WINNERS_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // There is no migration: all stored users, settings, queued messages and scores are
            // lost on any version change, and the schema is then rebuilt from the CREATE strings.
            dropDB(db);
            onCreate(db);
        }
    }

    private DBOpenHelper dbHelper;
    private SQLiteDatabase db;
    private static SqlHelper instance = null;

    /**
     * Opens the writable database at once; if that throws, the error is logged and db is left
     * null.
     */
    private SqlHelper(Context context){
        dbHelper = new DBOpenHelper(context);
        try{
            db = dbHelper.getWritableDatabase();
        }catch(Exception e){
            Log.e(toString(), "Error while getting database " + e.getMessage());
        }
    }

    /**
     * Creates the shared instance lazily. The context passed on the first call is the one the
     * database opens with, and later arguments are ignored.
     */
    public static SqlHelper getInstance(Context appContext){
        if(instance == null){
            instance = new SqlHelper(appContext);
        }
        return instance;
    }

    private void refresh() {
        
    }

    /**
     * Find stored user by email.
     */
    public User findUserByEmail(String email){
        String[] columns = new String[]{KEYS.KEY_ID, KEYS.KEY_EMAIL, KEYS.KEY_UID, KEYS.KEY_USERNAME};
        // Rows are ordered by _id, so with duplicate emails the oldest stored row is returned; the
        // method returns null if no row matches.
        Cursor c = db.query(TABLES.TABLE_USERS, columns,
                KEYS.KEY_EMAIL + " = ?", new String[]{email}, null, null, KEYS.KEY_ID);
        User user = null;
        if(c.getCount() > 0){
            c.moveToNext();
            int _id = c.getInt(c.getColumnIndex(KEYS.KEY_ID));
            String _email = c.getString(c.getColumnIndex(KEYS.KEY_EMAIL));
            String _uid = c.getString(c.getColumnIndex(KEYS.KEY_UID));
            String _username = c.getString(c.getColumnIndex(KEYS.KEY_USERNAME));
            user = new User(_id, _email, _uid, _username);
        }
        c.close();
        return user;
    }

    /**
     * Find stored user by uid.
     */
    public User findUserByUID(String uid){
        String[] columns = new String[]{KEYS.KEY_ID, KEYS.KEY_EMAIL, KEYS.KEY_UID, KEYS.KEY_USERNAME};
        // Uses LIKE, so in SQLite the match ignores ASCII case and treats % or _ in uid as
        // wildcards; the first row by _id wins.
        Cursor c = db.query(TABLES.TABLE_USERS, columns,
                KEYS.KEY_UID + " like ?", new String[]{uid}, null, null, KEYS.KEY_ID);
        User user = null;
        if(c.getCount() > 0){
            c.moveToNext();
            int _id = c.getInt(c.getColumnIndex(KEYS.KEY_ID));
            String _email = c.getString(c.getColumnIndex(KEYS.KEY_EMAIL));
            String _uid = c.getString(c.getColumnIndex(KEYS.KEY_UID));
            String _username = c.getString(c.getColumnIndex(KEYS.KEY_USERNAME));
            user = new User(_id, _email, _uid, _username);
        }
        c.close();
        return user;
    }

    /**
     * Get cursor to the users table.
     */
    public Cursor getUsersCursor(){
        String[] columns = new String[]{KEYS.KEY_ID, KEYS.KEY_EMAIL, KEYS.KEY_UID, KEYS.KEY_USERNAME};
        // Returns every user with no filter; the caller owns the returned cursor and must close
        // it.
        return db.query(TABLES.TABLE_USERS, columns,
                null , null, null, null, KEYS.KEY_ID);
    }

    /**
     * Add user to database.
     */
    public long addUser(User user){
        return addUser(user.getEmail(), user.getUid(), user.getUsername());
    }

    /**
     * Add user with email, uid and username.
     */
    public long addUser(String email, String uid, String username){
        return addOrUpdateUser(email, uid, username);
    }

    /**
     * Add or update user data in database.
     */
    private long addOrUpdateUser(String email, String uid, String userName){
        ContentValues values = new ContentValues();
        long res;
        values.put(KEYS.KEY_EMAIL, email);
        values.put(KEYS.KEY_UID, uid);
        values.put(KEYS.KEY_USERNAME, userName);

        
        // The uid decides between insert and update. A stored uid keeps its _id and takes the new
        // email and username: adding a uid already stored as row 3 rewrites row 3 and returns 3.
        User user = findUserByUID(uid);
        if(user != null){
            res = user.getId();
            db.update(TABLES.TABLE_USERS, values, KEYS.KEY_ID + " = " + res, null);
        }else{
            // Returns the new row id, or -1 if SQLite rejects the insert, for example because a
            // NOT NULL column got null.
            res = db.insert(TABLES.TABLE_USERS, null, values);
        }

        refresh();

        return res;
    }

    /**
     * Get settings cursor.
     */
    public Cursor getUserSettings(User user){
        String[] columns = new String[]{KEYS.KEY_ID, KEYS.KEY_UID, KEYS.KEY_OPTION, KEYS.KEY_VALUE};
        // Matches uid exactly with =, unlike findUserByUID; user must be non-null.
        return db.query(TABLES.TABLE_SETTINGS, columns, KEYS.KEY_UID + " = ?", new String[]{user.getUid()}, null, null, KEYS.KEY_ID);
    }

    /**
     * Add setting for current user.
     */
    public long addUserSetting(User user, Settings setting){
        ContentValues values = new ContentValues();
        long res;
        values.put(KEYS.KEY_UID, user.getUid());
        values.put(KEYS.KEY_OPTION, setting.getOption());
        values.put(KEYS.KEY_VALUE, setting.getValue());

        // Always inserts, so adding the same option twice leaves two rows for it.
        res = db.insert(TABLES.TABLE_SETTINGS, null, values);
        refresh();
        return res;
    }

    /**
     * Store network message.
     */
    public long addNetworkMessage(DBNetworkMessage message){
        ContentValues values = new ContentValues();
        long res;
        values.put(KEYS.KEY_URI, message.getUri());
        values.put(KEYS.KEY_DATA, message.getData());
        values.put(KEYS.KEY_METHOD, message.getMethod());
        values.put(KEYS.KEY_FDELETE, message.getFailDelete()?1:0);

        res = db.insert(TABLES.TABLE_NETWORK_MESSAGES, null, values);
        refresh();
        return res;
    }

    /**
     * Get network messages.
     */
    public Cursor getNetworkMessages() {
        String[] columns = new String[]{KEYS.KEY_ID, KEYS.KEY_URI, KEYS.KEY_DATA, KEYS.KEY_METHOD, KEYS.KEY_FDELETE};
        // Ordered by _id, which follows insertion order for autoincrement keys, so messages come
        // back in the order they were stored.
        return db.query(TABLES.TABLE_NETWORK_MESSAGES, columns, null, null , null, null, KEYS.KEY_ID);
    }

    /**
     * Clear all stored network messages.
     */
    public void clearNetworkMessages(){
        // A null where clause deletes every row.
        db.delete(TABLES.TABLE_NETWORK_MESSAGES, null, null);
    }

    /**
     * Add top winner to the storage.
     */
    public long addTopWinner(TopWinner topWinner){
        ContentValues values = new ContentValues();
        long res;
        values.put(KEYS.KEY_UID, topWinner.getUuid());
        values.put(KEYS.KEY_USERNAME, topWinner.getUsername());
        values.put(KEYS.KEY_STEPS, topWinner.getSteps());
        values.put(KEYS.KEY_TIME, topWinner.getTime());

        // There is no dedupe: each call adds a row, so one user can have many scores here.
        res = db.insert(TABLES.TABLE_TOP_WINNERS, null, values);
        refresh();
        return res;
    }

    /**
     * Get top winners cursor.
     */
    public Cursor getTopWinnersCursor() {
        String[] columns = new String[]{KEYS.KEY_ID, KEYS.KEY_UID, KEYS.KEY_USERNAME, KEYS.KEY_STEPS, KEYS.KEY_TIME};
        // Highest steps come first, larger time breaks ties, and at most 7 rows are returned. For
        // example, scores (10, 50), (12, 40) and (10, 70) come out as 12/40, 10/70, 10/50.
        return db.query(TABLES.TABLE_TOP_WINNERS, columns, null, null , null, null,
                KEYS.KEY_STEPS + " DESC, " + KEYS.KEY_TIME + " DESC", "7");
    }

    /**
     * Get user best score from storage.
     */
    public TopWinner getUserBest(String uuid){
        String[] columns = new String[]{KEYS.KEY_ID, KEYS.KEY_UID, KEYS.KEY_USERNAME, KEYS.KEY_STEPS, KEYS.KEY_TIME};
        // Uses the same ordering as the top list, so the first row is this uid's highest step
        // count; the method returns null if the uid has no rows.
        Cursor c = db.query(TABLES.TABLE_TOP_WINNERS, columns, KEYS.KEY_UID + " like ?", new String[]{uuid}, null, null,
                KEYS.KEY_STEPS + " DESC, " + KEYS.KEY_TIME + " DESC");
        TopWinner res = null;
        if(c.getCount() > 0){
            c.moveToFirst();
            res = new TopWinner(c.getString(c.getColumnIndex(KEYS.KEY_UID)),
                    c.getString(c.getColumnIndex(KEYS.KEY_USERNAME)),
                    c.getInt(c.getColumnIndex(KEYS.KEY_STEPS)),
                    c.getLong(c.getColumnIndex(KEYS.KEY_TIME)));
        }
        c.close();
        return res;
    }

    /**
     * Clear top winner data.
     */
    public void clearTopWinners(){
        // Removes the top winner rows of every user, not just one.
        db.delete(TABLES.TABLE_TOP_WINNERS, null, null);
    }
}
