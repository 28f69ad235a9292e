/*
 * ActiveAndroid table of saved bookmarks, each with a title, a URL and the millisecond time it was
 * added. The static helpers list, add and delete rows through DaoUtil.
 */
package com.velvino.entity;

import android.content.Context;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.valretro.common.util.DaoUtil;

import java.util.List;

@Table(name = "t_bookmark")
public class Bookmark extends Model {

    @Column(name = "title")
    public String title;

    @Column(name = "url")
    public String url;

    @Column(name = "time")
    public long time;

    /**
     * Oldest first, in the order they were added.
     */
    public static List<Bookmark> getBookmarkList(Context context) {
        // Sorting on the insert time gives the order they were added in; two bookmarks added in
        // the same millisecond have no set order between them.
        return DaoUtil.select(new Select().from(Bookmark.class).orderBy("time asc"));
    }

    public static long addBookmark(String title, String url) {
        Bookmark bookmark = new Bookmark();
        bookmark.title = title;
        bookmark.url = url;
        bookmark.time = System.currentTimeMillis();
        return DaoUtil.insert(bookmark);
    }

    public static void deleteBookmark(long id) {
        // Id is the primary key column that ActiveAndroid's Model supplies; an id with no row
        // deletes nothing.
        DaoUtil.delete(new Delete().from(Bookmark.class).where("Id=?", id));
    }
}
