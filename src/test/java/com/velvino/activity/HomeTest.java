/*
 * Checks the app's start and its home screen through Launch and the Screens helpers: where a
 * launch lands with and without a shared URL, the home list's rows, bookmarking from the browser
 * and deleting from home, where the ad row sits among bookmarks, the pro store link and the menu's
 * items. Lists are read through their adapters, so row order is compared as layout resource ids.
 * After bookmarks change, the tests pause and resume the home controller to make the list read
 * them again.
 */
package com.velvino.activity;

import static com.velvino.testing.Screens.dialog;
import static com.velvino.testing.Screens.idle;
import static com.velvino.testing.Screens.layouts;
import static com.velvino.testing.Screens.openMenu;
import static com.velvino.testing.Screens.row;
import static com.velvino.testing.Screens.tap;
import static com.velvino.testing.Screens.texts;
import static com.velvino.testing.Screens.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;

import com.valretro.R;
import com.valretro.ad.NativeAdView;
import com.valretro.juicer.proxy.ProxyActivity;
import com.valretro.juicer.view.JListView;
import com.velvino.Launch;
import com.velvino.entity.Bookmark;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The launcher and the home screen, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void launchLandsOnHomeWithBookmarkListAndAdSlot() {
        Activity home = Launch.start(null).get();

        assertTrue(home instanceof MainActivity);
        JListView list = home.findViewById(R.id.list);
        // With no bookmarks the list is the search row, the bookmarks header, then the ad row at
        // index 2.
        assertEquals(Arrays.asList(R.layout.main_search, R.layout.main_bookmark, R.layout.main_ad), layouts(list));
        assertTrue(texts(list).containsAll(Arrays.asList("Type URL", "Bookmarks")));
        // The ad slot is there, hidden while the ad services have no ad
        assertNotNull(Launch.find(row(list, 2), NativeAdView.class));
    }

    @Test
    public void sharedUrlOpensTheBrowserOnIt() {
        Activity browser = Launch.start("example.test/page").get();

        assertTrue(((ProxyActivity) browser).getProxy(BrowserActivity.class) instanceof BrowserActivity);
        assertEquals("http://example.test/page", shadowOf(Launch.find(browser.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
    }

    @Test
    public void favouriteAddsBookmarkThatHomeListsAndDeleteRemovesIt() {
        ActivityController<? extends Activity> browser = Launch.start("http://site.test/a");
        // Index 1 of Launch.screens is used here as the home screen that the browser launch leaves
        // behind it.
        ActivityController<? extends Activity> home = Launch.screens.get(1);
        web(browser.get()).loadUrl("http://site.test/a");
        idle();

        tap(browser.get(), "Favorite");
        assertEquals("Save to bookmark", ShadowToast.getTextOfLatestToast());
        browser.pause().stop().destroy();
        // Pausing and resuming home makes it read the bookmarks again; the new one shows at index
        // 2, right after search and header.
        home.pause().resume();
        JListView list = home.get().findViewById(R.id.list);
        assertEquals(R.layout.main_bookmark_item, (int) layouts(list).get(2));
        assertTrue(texts(list).contains("http://site.test/a"));

        // Tapping the bookmark opens it, its delete asks first
        list.performItemClick(row(list, 2), 2, 2);
        assertEquals("http://site.test/a", Launch.follow().getIntent().getStringExtra("url"));
        tap(row(list, 2), "Delete");
        tap(dialog(), "OK");
        assertFalse(texts(list).contains("http://site.test/a"));
        assertTrue(Bookmark.getBookmarkList(home.get()).isEmpty());
    }

    @Test
    public void adSlotGoesAfterTheThirdBookmarkOrAtTheEnd() {
        Bookmark.addBookmark("One", "http://one.test/");
        Bookmark.addBookmark("Two", "http://two.test/");
        ActivityController<? extends Activity> home = Launch.start(null);
        JListView list = home.get().findViewById(R.id.list);
        int search = R.layout.main_search, header = R.layout.main_bookmark, item = R.layout.main_bookmark_item, ad = R.layout.main_ad;
        // Two bookmarks are fewer than three, so the ad row goes at the end, after both.
        assertEquals(Arrays.asList(search, header, item, item, ad), layouts(list));

        for (int i = 3; i <= 5; i++) {
            Bookmark.addBookmark("B" + i, "http://b" + i + ".test/");
        }
        home.pause().resume();
        // With five bookmarks the ad follows the third: search, header, three items, ad, then the
        // other two, eight rows in all.
        assertEquals(Arrays.asList(search, header, item, item, item, ad, item, item), layouts(list));
    }

    @Test
    public void proPageAsksForTheStorePageOfTheProPackage() {
        Activity home = Launch.start(null).get();
        tap(home, "PRO");
        Activity pro = Launch.follow().get();

        tap(pro, "Get Pro");
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store URI is built from the running package name plus .pro, so it follows whatever
        // package the app is built as.
        assertEquals(Uri.parse("market://details?id=" + home.getPackageName() + ".pro"), store.getData());
    }

    @Test
    public void menuOffersEachItemItHandlesAndFeedbackOpensTheMailComposer() {
        ListView menu = openMenu(Launch.start(null).get());
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            items.add(menu.getAdapter().getItem(i).toString());
        }
        assertEquals(Arrays.asList("Download", "Setting", "Share App", "Rate App", "Feedback"), items);

        // Position 4 is Feedback, the fifth item in the list asserted above; the view argument is
        // null, so the handler goes by position only.
        menu.performItemClick(null, 4, 4);
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@velvino.example", mail.getDataString());
    }
}
