/*
 * ActiveAndroid table of visited pages. addHistory deletes every earlier row with the same URL
 * before inserting, so a URL added only through it appears once, carrying its latest time.
 * getHistory lists newest first, and clear empties the table.
 */
package com.velvino.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.valretro.common.util.DaoUtil;

import java.util.List;

@Table(name = "t_history")
public class History extends Model {

    @Column(name = "title")
    public String title;

    /**
     * Indexed because addHistory deletes by url on every visit.
     */
    @Column(name = "url", index = true)
    public String url;

    @Column(name = "time")
    public long time;

    /**
     * A page visited again moves to the top instead of showing twice.
     */
    public static void addHistory(String title, String url) {
        // Deleting before inserting moves a revisited URL to the top with a fresh time and a
        // possibly new title.
        DaoUtil.delete(new Delete().from(History.class).where("url=?", url));
        History history = new History();
        history.title = title;
        history.url = url;
        history.time = System.currentTimeMillis();
        DaoUtil.insert(history);
    }

    /**
     * Newest first.
     */
    public static List<History> getHistory() {
        return DaoUtil.select(new Select().from(History.class).orderBy("time desc"));
    }

    public static void clear() {
        // The always-true condition makes the delete match every row.
        DaoUtil.delete(new Delete().from(History.class).where("1=1"));
    }
}
