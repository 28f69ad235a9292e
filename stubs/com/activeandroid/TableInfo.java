// A small stand-in for the ActiveAndroid ORM, which is not served by any registry,
// written for this project.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The table of one Model class: its name, its @Column fields, and the mapping between a row
 * and an object. The table is created the first time it is opened on a database.
 */
public final class TableInfo {

    static final String ID = "Id";

    private static final Map<Class<?>, TableInfo> infos = new HashMap<>();

    private final Class<? extends Model> type;
    private final String name;
    private final List<Field> fields = new ArrayList<>();
    private SQLiteDatabase createdIn;

    private TableInfo(Class<? extends Model> type) {
        Table table = type.getAnnotation(Table.class);
        if (table == null) {
            throw new IllegalArgumentException(type.getName() + " has no @Table");
        }
        this.type = type;
        this.name = table.name();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class) && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
    }

    public static synchronized TableInfo get(Class<? extends Model> type) {
        TableInfo info = infos.get(type);
        if (info == null) {
            info = new TableInfo(type);
            infos.put(type, info);
        }
        return info;
    }

    /**
     * The table name, quoted for SQL.
     */
    public String getSqlName() {
        return quote(name);
    }

    /**
     * The app's database, with this table (and its indexes) created in it.
     */
    public synchronized SQLiteDatabase open() {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        // In this stub a table and its indexes are created on the first open against each database
        // object, and again if ActiveAndroid.initialize reopens the database; ActiveAndroid
        // instead creates the tables of all model classes when its database helper's onCreate
        // runs.
        if (db != createdIn) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(getSqlName())
                    .append(" (").append(quote(ID)).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : fields) {
                sql.append(", ").append(quote(columnName(field))).append(' ').append(sqlType(field.getType()));
            }
            db.execSQL(sql.append(')').toString());
            for (Field field : fields) {
                if (field.getAnnotation(Column.class).index()) {
                    String column = columnName(field);
                    db.execSQL("CREATE INDEX IF NOT EXISTS " + quote("index_" + name + "_" + column)
                            + " ON " + getSqlName() + " (" + quote(column) + ")");
                }
            }
            createdIn = db;
        }
        return db;
    }

    /**
     * A new object filled from the cursor's current row.
     */
    @SuppressWarnings("unchecked")
    public <T extends Model> T load(Cursor cursor) {
        try {
            Constructor<? extends Model> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Model model = constructor.newInstance();
            int idIndex = cursor.getColumnIndex(ID);
            if (idIndex >= 0 && !cursor.isNull(idIndex)) {
                model.mId = cursor.getLong(idIndex);
            }
            for (Field field : fields) {
                int index = cursor.getColumnIndex(columnName(field));
                if (index < 0) {
                    continue;
                }
                Object value = read(cursor, index, field.getType());
                if (value != null || !field.getType().isPrimitive()) {
                    field.set(model, value);
                }
            }
            return (T) model;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("cannot load " + type.getName(), e);
        }
    }

    ContentValues toValues(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : fields) {
                String key = quote(columnName(field));
                Object value = field.get(model);
                if (value == null) {
                    values.putNull(key);
                } else if (value instanceof String) {
                    values.put(key, (String) value);
                } else if (value instanceof Boolean) {
                    values.put(key, (Boolean) value ? 1 : 0);
                } else if (value instanceof Float || value instanceof Double) {
                    values.put(key, ((Number) value).doubleValue());
                } else if (value instanceof Number) {
                    values.put(key, ((Number) value).longValue());
                } else if (value instanceof byte[]) {
                    values.put(key, (byte[]) value);
                } else if (value instanceof Enum) {
                    values.put(key, ((Enum<?>) value).name());
                } else {
                    throw new IllegalArgumentException("unsupported column type " + field);
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return values;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object read(Cursor cursor, int index, Class<?> t) {
        if (cursor.isNull(index)) {
            return null;
        } else if (t == String.class) {
            return cursor.getString(index);
        } else if (t == int.class || t == Integer.class) {
            return cursor.getInt(index);
        } else if (t == long.class || t == Long.class) {
            return cursor.getLong(index);
        } else if (t == short.class || t == Short.class) {
            return cursor.getShort(index);
        } else if (t == byte.class || t == Byte.class) {
            return (byte) cursor.getInt(index);
        } else if (t == boolean.class || t == Boolean.class) {
            return cursor.getInt(index) != 0;
        } else if (t == float.class || t == Float.class) {
            return cursor.getFloat(index);
        } else if (t == double.class || t == Double.class) {
            return cursor.getDouble(index);
        } else if (t == byte[].class) {
            return cursor.getBlob(index);
        } else if (t.isEnum()) {
            return Enum.valueOf((Class) t, cursor.getString(index));
        }
        throw new IllegalArgumentException("unsupported column type " + t);
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class || t.isEnum()) {
            return "TEXT";
        } else if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == short.class || t == Short.class || t == byte.class || t == Byte.class
                || t == boolean.class || t == Boolean.class) {
            return "INTEGER";
        } else if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
            return "REAL";
        } else if (t == byte[].class) {
            return "BLOB";
        }
        throw new IllegalArgumentException("unsupported column type " + t);
    }

    private static String columnName(Field field) {
        return field.getAnnotation(Column.class).name();
    }

    private static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}
