/*
 * Thin static wrappers over ActiveAndroid that log each operation, with its SQL and arguments
 * where there is a query, and then run it. Every method is synchronized on the DaoUtil class, so
 * calls made through it run one at a time.
 */
package com.valretro.common.util;

import android.content.Context;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.query.From;
import com.activeandroid.query.Set;

import java.util.Arrays;
import java.util.List;

public class DaoUtil {

	private static final String tag = "DaoUtil";

	public static synchronized void init(Context context) {
		ActiveAndroid.initialize(context);
	}

	public static synchronized long insert(Model model) {
		Log.d(tag, "insert:" + model);
		// Returns the value that save gives back.
		return model.save();
	}

	public static synchronized void delete(From from) {
		Log.d(tag, "delete:" + from.toSql() + ":" + Arrays.toString(from.getArguments()));
		from.execute();
	}

	public static synchronized void update(Set set) {
		Log.d(tag, "update:" + set.toSql() + ":" + Arrays.toString(set.getArguments()));
		set.execute();
	}

	public static synchronized <E extends Model> E selectSingle(From from) {
		Log.d(tag, "selectSingle:" + from.toSql() + ":" + Arrays.toString(from.getArguments()));
		// The element type E is taken from the caller's context and is not checked here.
		return from.executeSingle();
	}

	public static synchronized <E extends Model> List<E> select(From from) {
		Log.d(tag, "select:" + from.toSql() + ":" + Arrays.toString(from.getArguments()));
		return from.execute();
	}

}
