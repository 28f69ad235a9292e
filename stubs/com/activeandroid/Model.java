// A small stand-in for the ActiveAndroid ORM, which is not served by any registry,
// written for this project.
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base of the stored classes. Subclasses carry @Table, keep a public no-arg constructor and
 * mark their stored fields (inherited ones too) with @Column. The row id lives in column "Id".
 */
public abstract class Model {

    Long mId;

    /**
     * The row id, or null before the first save.
     */
    public final Long getId() {
        return mId;
    }

    /**
     * Inserts the row, or replaces it when this model already has an id. Returns the row id,
     * or -1 when SQLite refused the row.
     */
    public final long save() {
        TableInfo info = TableInfo.get(getClass());
        SQLiteDatabase db = info.open();
        ContentValues values = info.toValues(this);
        if (mId != null) {
            values.put(TableInfo.ID, mId);
        }
        long rowId = db.insertWithOnConflict(info.getSqlName(), TableInfo.ID, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        if (rowId != -1) {
            mId = rowId;
        }
        return rowId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + mId;
    }
}
