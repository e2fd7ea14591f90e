/*
 * Supplies the users table cursor, ordered by _id, from the SqlHelper given at construction as
 * this loader's result; that helper must be non-null.
 */
package com.pridaren.figuremania.sql;

import android.content.Context;
import android.database.Cursor;

/**
 * Loader for initializing users spinner.
 *
 */
public class SpinnerCursorLoader extends SimpleCursorLoader{
    private SqlHelper sqlHelper = null;

    public SpinnerCursorLoader(Context context, SqlHelper sqlHelper) {
        super(context);
        this.sqlHelper = sqlHelper;
    }

    @Override
    public Cursor loadInBackground() {
        return sqlHelper.getUsersCursor();
    }
}
