// A small stand-in for the ActiveAndroid ORM, which is not served by any registry,
// written for this project.
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * UPDATE a model's table: new Update(Type.class).set("a=?,b=?", a, b).where(...).execute().
 */
public final class Update {

    private final Class<? extends Model> type;

    public Update(Class<? extends Model> type) {
        this.type = type;
    }

    public Set set(String clause, Object... args) {
        return new Set(type, clause, args);
    }
}
