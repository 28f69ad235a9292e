// A small stand-in for the ActiveAndroid ORM, which is not served by any registry,
// written for this project.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A SELECT or DELETE on one model's table. where clauses are ANDed; values are bind
 * parameters, bound as text (booleans as "1"/"0", enums by name), which SQLite compares by
 * the column's type.
 */
public final class From {

    private final Class<? extends Model> type;
    private final boolean delete;
    private final List<String> wheres = new ArrayList<>();
    private final List<Object> arguments = new ArrayList<>();
    private String orderBy;

    From(Class<? extends Model> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    public From where(String clause, Object... args) {
        wheres.add(clause);
        addArguments(arguments, args);
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public String toSql() {
        String sql = (delete ? "DELETE FROM " : "SELECT * FROM ") + TableInfo.get(type).getSqlName()
                + whereSql(wheres);
        return orderBy != null && !delete ? sql + " ORDER BY " + orderBy : sql;
    }

    public String[] getArguments() {
        return toStrings(arguments);
    }

    /**
     * The matching rows (an empty list when none), or for a Delete, deletes them and returns
     * an empty list.
     */
    public <T extends Model> List<T> execute() {
        TableInfo info = TableInfo.get(type);
        SQLiteDatabase db = info.open();
        if (delete) {
            db.execSQL(toSql(), getArguments());
            return new ArrayList<>();
        }
        return query(info, db, toSql());
    }

    /**
     * The first matching row or null. For a Delete, deletes the rows and returns null.
     */
    public <T extends Model> T executeSingle() {
        if (delete) {
            execute();
            return null;
        }
        TableInfo info = TableInfo.get(type);
        List<T> list = query(info, info.open(), toSql() + " LIMIT 1");
        return list.isEmpty() ? null : list.get(0);
    }

    private <T extends Model> List<T> query(TableInfo info, SQLiteDatabase db, String sql) {
        List<T> list = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, getArguments());
        try {
            while (cursor.moveToNext()) {
                list.add(info.<T>load(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    static void addArguments(List<Object> arguments, Object[] args) {
        if (args != null) {
            Collections.addAll(arguments, args);
        }
    }

    static String whereSql(List<String> wheres) {
        if (wheres.isEmpty()) {
            return "";
        }
        StringBuilder sql = new StringBuilder(" WHERE ");
        for (int i = 0; i < wheres.size(); i++) {
            sql.append(i == 0 ? "(" : " AND (").append(wheres.get(i)).append(')');
        }
        return sql.toString();
    }

    static String[] toStrings(List<Object> arguments) {
        String[] strings = new String[arguments.size()];
        for (int i = 0; i < strings.length; i++) {
            Object arg = arguments.get(i);
            if (arg instanceof Boolean) {
                strings[i] = (Boolean) arg ? "1" : "0";
            } else if (arg instanceof Enum) {
                strings[i] = ((Enum<?>) arg).name();
            } else {
                strings[i] = arg == null ? null : String.valueOf(arg);
            }
        }
        return strings;
    }
}
