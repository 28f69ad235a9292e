// A small stand-in for the ActiveAndroid ORM, which is not served by any registry,
// written for this project.
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * SELECT * FROM a model's table: new Select().from(Type.class).where(...).execute().
 */
public final class Select {

    public From from(Class<? extends Model> type) {
        return new From(type, false);
    }
}
