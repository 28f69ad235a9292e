/*
 * Checks the database helper with ActiveAndroid queries under Robolectric. Bookmarks are inserted,
 * found through bound parameters, ordered, updated and deleted, and the key-value store keeps one
 * row per key. The final count in the first test assumes the bookmark table held only the two rows
 * added there.
 */
package com.valretro.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.velvino.entity.Bookmark;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The DB layer as the app uses it: DaoUtil over the ORM, with the Application's DaoUtil.init.
 */
@RunWith(RobolectricTestRunner.class)
public class DaoUtilTest {

    @Test
    public void insertSelectUpdateDeleteWithParameters() {
        long first = Bookmark.addBookmark("One", "http://one.example/");
        long second = Bookmark.addBookmark("Two's", "http://two.example/?a='b'");
        // Ids grow with insertion order; the descending sort below depends on that.
        assertTrue(second > first);

        List<Bookmark> quoted = DaoUtil.select(new Select().from(Bookmark.class).where("title=?", "Two's"));
        assertEquals(1, quoted.size());
        assertEquals("http://two.example/?a='b'", quoted.get(0).url);
        // getId returns a boxed Long, so the raw id is boxed before comparing.
        assertEquals(Long.valueOf(second), quoted.get(0).getId());

        List<Bookmark> ordered = DaoUtil.select(new Select().from(Bookmark.class).orderBy("Id desc"));
        assertEquals("Two's", ordered.get(0).title);

        // Update takes its bound values in order: "Uno" for the set clause, then first for the
        // where clause.
        DaoUtil.update(new Update(Bookmark.class).set("title=?", "Uno").where("Id=?", first));
        Bookmark renamed = DaoUtil.selectSingle(new Select().from(Bookmark.class).where("Id=?", first));
        assertEquals("Uno", renamed.title);

        DaoUtil.delete(new Delete().from(Bookmark.class).where("Id=?", first));
        // selectSingle yields null once no row matches.
        assertNull(DaoUtil.selectSingle(new Select().from(Bookmark.class).where("Id=?", first)));
        // Of the two bookmarks only "Two's" is left, so the list called with null holds one.
        assertEquals(1, Bookmark.getBookmarkList(null).size());
    }

    @Test
    public void keyValueStoreKeepsOneRowPerKeyAndEmptyRemoves() {
        KeyValueUtil.put("k", "a");
        KeyValueUtil.put("k", "b");
        assertEquals("b", KeyValueUtil.getString("k", null));
        // The second put overwrote the first rather than adding a row: exactly one row carries key
        // "k".
        assertEquals(1, DaoUtil.select(new Select().from(KeyValueUtil.class).where("key=?", "k")).size());

        KeyValueUtil.put("n", 7);
        assertEquals(7, KeyValueUtil.getInt("n", 0));
        KeyValueUtil.put("flag", true);
        assertTrue(KeyValueUtil.getBoolean("flag", false));

        // Putting an empty string removes the key, so the lookup falls back to the default "def".
        KeyValueUtil.put("k", "");
        assertEquals("def", KeyValueUtil.getString("k", "def"));
        KeyValueUtil.clear();
        // clear drops every key, including the boolean stored above.
        assertFalse(KeyValueUtil.getBoolean("flag", false));
    }
}
