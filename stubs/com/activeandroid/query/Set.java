// A small stand-in for the ActiveAndroid ORM, which is not served by any registry,
// written for this project.
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The SET part of an UPDATE, with its WHERE clauses (ANDed). Values are bind parameters.
 */
public final class Set {

    private final Class<? extends Model> type;
    private final String clause;
    private final List<String> wheres = new ArrayList<>();
    private final List<Object> arguments = new ArrayList<>();

    Set(Class<? extends Model> type, String clause, Object[] args) {
        this.type = type;
        this.clause = clause;
        From.addArguments(arguments, args);
    }

    public Set where(String clause, Object... args) {
        wheres.add(clause);
        From.addArguments(arguments, args);
        return this;
    }

    public String toSql() {
        return "UPDATE " + TableInfo.get(type).getSqlName() + " SET " + clause + From.whereSql(wheres);
    }

    /**
     * The SET values, then the WHERE values, as bound.
     */
    public String[] getArguments() {
        return From.toStrings(arguments);
    }

    public void execute() {
        TableInfo.get(type).open().execSQL(toSql(), getArguments());
    }
}
