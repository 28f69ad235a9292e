/*
 * Home screen: a list with a search row, bookmarks and an ad row, plus a menu that leads to other
 * screens. It also routes requests: startActivity packs an action and a URL into the intent, and
 * handleIntent, run from both onCreate and onNewIntent, opens the browser or the download screen
 * from them. onCreate sets the download manager's pro state and thread count from Profile, then
 * starts a remote script update. refreshBookmarks rebuilds the list on every onResume and after a
 * bookmark is deleted.
 */
package com.velvino.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valretro.R;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.SystemUtil;
import com.valretro.download.api.DownloadManager;
import com.valretro.juicer.view.JListView;
import com.velvino.core.BaseActivity;
import com.velvino.core.Constants;
import com.velvino.core.Profile;
import com.velvino.entity.Bookmark;
import com.velvino.webapp.Webapp;

import java.util.LinkedList;
import java.util.List;

public class MainActivity extends BaseActivity {

    /**
     * Values for the "action" extra; handleIntent matches these exact strings.
     */
    public static final String Action_OpenUrl = "OpenUrl";
    public static final String Action_OpenDownload = "OpenDownload";

    private JListView list;

    /**
     * NEW_TASK lets callers start this from a non-activity context. CLEAR_TOP removes any
     * activities stacked above an existing MainActivity. The extras are read by handleIntent.
     */
    public static void startActivity(Context context, String action, String url, boolean anim) {
        Intent intent = new Intent(context, MainActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("action", action);
        intent.putExtra("url", url);
        intent.putExtra("anim", anim);

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When anim is true, the custom enter animation is used; otherwise transitions are turned
        // off.
        if (getIntent().getBooleanExtra("anim", false)) {
            overridePendingTransition(R.anim.main_enter, R.anim.common_activity_fade_out);
        } else {
            overridePendingTransition(0, 0);
        }

        setContentView(R.layout.main);

        // Pro users have the upgrade view hidden; other users get M3U8 downloads set to 2 threads.
        // setPro then tells the manager which mode applies.
        if (Profile.isPro(this)) {
            getView(R.id.pro).setVisibility(View.GONE);
        } else {
            DownloadManager.setM3U8Threads(2);
        }
        DownloadManager.setPro(Profile.isPro(this));

        list = getView(R.id.list, JListView.class);

        list.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View v, JSONObject j, int pos) {
                String url = j.getString("url");
                if (!StringUtil.isEmpty(url)) {
                    BrowserActivity.startActivity(MainActivity.this, url);
                }
            }

            @Override
            public void onItemPartClick(View v, final JSONObject j, int pos) {
                if (v.getId() == R.id.search) {
                    AddressActivity.startActivity(MainActivity.this, null, new AddressActivity.Listener() {
                        @Override
                        public void onAddressed(String url) {
                            BrowserActivity.startActivity(MainActivity.this, url);
                        }
                    });
                } else if (v.getId() == R.id.more) {
                    Webapp.open(MainActivity.this, "/velvino/index.html#/video");
                } else if (v.getId() == R.id.deleteBookmark) {
                    DialogUtil.confirm(MainActivity.this, "Delete this bookmark?", new DialogUtil.OnConfirmListener() {
                        @Override
                        public void onConfirm(boolean isConfirm) {
                            if (isConfirm) {
                                // The id is read from the bookmark's JSON copy made in
                                // refreshBookmarks.
                                Bookmark.deleteBookmark(j.getLongValue("id"));
                                refreshBookmarks();
                            }
                        }
                    });
                }
            }
        });

        Constants.updateRemoteScript(this);

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleIntent(intent);
    }

    /**
     * A missing or empty action means a plain launch. An unknown action matches no case and does
     * nothing.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getStringExtra("action");
        if (StringUtil.isEmpty(action)) {
            return;
        }
        switch (action) {
            case Action_OpenUrl:
                String url = intent.getStringExtra("url");
                if (!StringUtil.isEmpty(url)) {
                    BrowserActivity.startActivity(this, url);
                }
                break;
            case Action_OpenDownload:
                DownloadActivity.startActivity(this);
                break;
        }
    }

    public void more(View view) {
        // The labels also serve as the switch keys in onSelect, so a renamed label must be renamed
        // in both places.
        List<String> menus = new LinkedList();
        menus.add("Download");
        menus.add("Setting");
        menus.add("Share App");
        menus.add("Rate App");
        menus.add("Feedback");

        DialogUtil.popupMenu(this, view, menus.toArray(new String[menus.size()]), new DialogUtil.OnPopupMenuItemClickListener() {
            @Override
            public void onSelect(int pos, String item) {
                switch (item) {
                    case "Feedback":
                        SystemUtil.openEmail(MainActivity.this, "feedback@velvino.example", "Velvino Feedback", "");
                        break;
                    case "Rate App":
                        SystemUtil.openGooglePlay(MainActivity.this, MainActivity.this.getPackageName());
                        break;
                    case "Share App":
                        SystemUtil.shareText(MainActivity.this, "Share Velvino", Constants.getGooglePlayUrl(MainActivity.this));
                        break;
                    case "Download":
                        DownloadActivity.startActivity(MainActivity.this);
                        break;
                    case "Setting":
                        SettingActivity.startActivity(MainActivity.this);
                        break;
                }
            }
        });
    }

    /**
     * Layout click handler for the upgrade view.
     */
    public void proVersion(View view) {
        ProActivity.startActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        refreshBookmarks();
    }

    /**
     * Clears the list and rebuilds it in this order: search row, bookmark header, then the
     * bookmarks with one ad row, followed by a single notifyDataSetChanged. Examples: 5 bookmarks
     * give search, header, b1, b2, b3, ad, b4, b5; 2 give search, header, b1, b2, ad; none gives
     * search, header, ad.
     */
    private void refreshBookmarks() {
        list.getAdapter().clear(false);

        List<Bookmark> bookmarkList = Bookmark.getBookmarkList(this);

        list.addItem(new JSONObject(), R.layout.main_search, false);
        list.addItem(new JSONObject(), R.layout.main_bookmark, false);

        // An ad item goes after the third bookmark, or at the end when there are at most three
        int index = 0;
        for (Bookmark bookmark : bookmarkList) {
            if (index == 3) {
                list.addItem(new JSONObject(), R.layout.main_ad, false);
            }
            // Each bookmark is turned into a JSONObject through a JSON round trip, so list rows
            // and the delete handler can read its fields by name.
            list.addItem(JSON.parseObject(JSON.toJSONString(bookmark)), R.layout.main_bookmark_item, false);
            index++;
        }

        if (bookmarkList.size() <= 3) {
            list.addItem(new JSONObject(), R.layout.main_ad, false);
        }

        list.getAdapter().notifyDataSetChanged();
    }

}
