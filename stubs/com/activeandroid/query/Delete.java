// A small stand-in for the ActiveAndroid ORM, which is not served by any registry,
// written for this project.
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * DELETE FROM a model's table: new Delete().from(Type.class).where(...).execute().
 */
public final class Delete {

    public From from(Class<? extends Model> type) {
        return new From(type, true);
    }
}
