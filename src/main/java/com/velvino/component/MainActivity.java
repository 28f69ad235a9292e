/*
 * Main screen: it hosts the tab browser and, behind it, a bookmark list that is rebuilt whenever
 * no tab is current or the screen resumes. Incoming intents carry an "action" extra that opens a
 * URL in a new current tab or opens the download screen. At start it also fetches remote config
 * and offers an update when a higher version code is published. Back closes the current tab
 * through the browser, or, with no tab open, asks to exit and can first clear browsing data.
 */
package com.velvino.component;

import modules.app.config.AppConfig;
import modules.app.config.HttpClient;
import modules.app.res.AnimRes;
import modules.app.res.IdRes;
import modules.app.res.LayoutRes;
import modules.app.ui.BrowsingDataCleaner;
import modules.app.ui.DownloadActivity;
import modules.app.ui.ProActivity;
import modules.app.ui.SettingActivity;
import modules.app.ui.UrlInputActivity;
import modules.app.webapp.WebAppLauncher;
import modules.common.base.BaseAnimRes;
import modules.common.base.http.RequestCallback;
import modules.common.base.http.RequestOptions;
import modules.common.download.file.FileMover;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.util.Callback;
import com.valretro.common.util.ConfigUtils;
import com.valretro.common.util.DialogUtils;
import com.valretro.common.util.ShareUtils;
import com.valretro.common.util.StringUtils;
import com.valretro.juicer.view.JListView;
import com.velvino.browser.Browser;
import com.velvino.browser.Tab;
import com.velvino.entity.Bookmark;

import java.util.LinkedList;
import java.util.List;

public final class MainActivity extends BaseActivity {
    private Browser browser;
    private TextView tabCountView;
    private JListView bookmarkView;

    /**
     * Fetches config without a loading indicator. Nothing is handled on failure.
     */
    private void loadConfig() {
        RequestOptions options = new RequestOptions();
        options.showLoading = false;
        HttpClient.request(this, "https://203.0.113.10/tincat/velvino/config/v1", null, options, new RequestCallback() {
            @Override
            public void onSuccess(JSONObject result, int responseCode) {
                String config = result.getString("config");
                // The raw "config" string is stored before it is read back, so the "version"
                // object comes from the freshly updated config.
                AppConfig.update(config);

                JSONObject versionInfo = AppConfig.getJSONObject(MainActivity.this, "version");
                // Example: installed version code 12 and published 13 makes 12 < 13 true, so the
                // dialog shows the published "remark" text.
                int latestVersionCode = versionInfo.getIntValue("versionCode");
                int versionCode = ConfigUtils.getVersionCode(MainActivity.this);

                // a newer version is available: offer to open the store page
                if (versionCode < latestVersionCode) {
                    String remark = versionInfo.getString("remark");
                    DialogUtils.confirm(MainActivity.this, remark, new DialogUtils.OnConfirmListener() {
                        @Override
                        public void onConfirm(boolean confirm) {
                            if (confirm) {
                                // Only a confirmed dialog opens the store page for this app's own
                                // package.
                                ShareUtils.openMarket(MainActivity.this, MainActivity.this.getPackageName());
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Intents without an "action" extra, and actions not listed below, are ignored.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getStringExtra("action");
        if (StringUtils.isEmpty(action)) {
            return;
        }

        switch (action) {
            case "OpenUrl":
                String url = intent.getStringExtra("url");
                if (!StringUtils.isEmpty(url)) {
                    // addTab(false) makes the new tab current before the URL loads; an empty URL
                    // opens nothing.
                    browser.addTab(false).loadUrl(url);
                }
                break;

            case "OpenDownload":
                DownloadActivity.start(this);
                break;
        }
    }

    /**
     * Relaunches this screen to open the URL with no transition animation, then closes the calling
     * activity.
     */
    public static void openUrl(Activity activity, final String url) {
        launch(activity, "OpenUrl", url, false);
        activity.finish();
    }

    /**
     * Rebuilds the whole list: a header row, a bookmark title row, then one row per bookmark, and
     * it also refreshes the tab count label.
     */
    private void refreshBookmarks() {
        bookmarkView.getAdapter().clear(false);
        List<Bookmark> bookmarkList = Bookmark.getBookmarkList(this);

        tabCountView.setText(browser.getTabList().size() + "");
        // Header and title rows hold empty JSON, so their "url" is empty and the item click
        // handler ignores them.
        bookmarkView.addItem(new JSONObject(), LayoutRes.itemHeader, false);
        bookmarkView.addItem(new JSONObject(), LayoutRes.itemBookmarkTitle, false);
        // Serializing the bookmarks and parsing them back turns each one into a JSON row whose
        // fields, such as "url" and "id", the click handlers read.
        final JSONArray array = JSON.parseArray(JSON.toJSONString(bookmarkList));
        bookmarkView.addItems(array, LayoutRes.itemBookmark, true);
        bookmarkView.getAdapter().notifyDataSetChanged();
    }

    /**
     * "action" and "url" are read by handleIntent, and "anim" by onCreate to choose the opening
     * transition.
     */
    public static void launch(Context context, String action, String url, boolean anim) {
        final Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK lets non-activity contexts call this; CLEAR_TOP removes activities stacked
        // above an existing instance of this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("action", action);
        intent.putExtra("url", url);
        intent.putExtra("anim", anim);
        context.startActivity(intent);
    }

    /**
     * The menu labels here must match the switch cases below exactly, since the choice is
     * dispatched on the label text and an unmatched label does nothing.
     */
    public void more(View view) {
        List<String> stringList = new LinkedList<>();

        stringList.add("Download");
        stringList.add("File Manage");
        stringList.add("Rate App");
        stringList.add("Share App");
        stringList.add("Feedback");
        stringList.add("Setting");

        DialogUtils.showPopupMenu(this, view,
            stringList.toArray(new String[stringList.size()]),
                new DialogUtils.OnActionSelectedListener() {
                    @Override
                    public void onActionSelected(int position, String itemText) {
                        switch (itemText) {
                            case "Download":
                                DownloadActivity.start(MainActivity.this);
                                break;

                            case "File Manage":
                                FileMover.start(MainActivity.this, false);
                                break;

                            case "Rate App":
                                ShareUtils.openMarket(MainActivity.this, MainActivity.this.getPackageName());
                                break;

                            case "Share App":
                                ShareUtils.shareText(MainActivity.this, "Share Velvino", AppConfig.getShareText(MainActivity.this));
                                break;

                            case "Feedback":
                                final String pkgName = MainActivity.this.getPackageName();
                                final String versionCode = ConfigUtils.getVersionCode(MainActivity.this) + "";
                                final String versionName = ConfigUtils.getVersionName(MainActivity.this);

                                // The body leaves blank space for the user's text, then appends
                                // package name, version code and version name.
                                ShareUtils.sendEmail(MainActivity.this, AppConfig.getFeedbackEmail(MainActivity.this),
                                        "Velvino Feedback", "write your feedback here"
                                                + "\n\n\n\n\n"
                                                + "Package: " + pkgName
                                                + "\nVersionCode: " + versionCode
                                                + "\nVersionName: " + versionName);
                                break;

                            case "Setting":
                                SettingActivity.start(MainActivity.this);
                                break;
                        }
                    }
                }
        );
    }

    @Override
    public void onBackPressed() {
        // No current tab means the bookmark page is showing, so back asks whether to exit instead
        // of closing a tab.
        if (browser.getCurrTab() == null) {
            final Dialog dialog = DialogUtils.createAlertDialog(this, LayoutRes.dialogExit);
            DialogUtils.show(dialog);
            View view = dialog.getWindow().getDecorView().getRootView();
            final CheckBox checkBox = view.findViewById(IdRes.clearData);
            view.findViewById(IdRes.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogUtils.dismiss(dialog);
                }
            });
            view.findViewById(IdRes.exit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogUtils.dismiss(dialog);
                    // When the box is ticked, history, cache, cookies, form data and storage are
                    // all cleared before the activity finishes.
                    if (checkBox.isChecked()) {
                        BrowsingDataCleaner.Options options = new BrowsingDataCleaner.Options();
                        options.clearHistory = true;
                        options.clearCache = true;
                        options.clearCookies = true;
                        options.clearFormData = true;
                        options.clearStorage = true;
                        BrowsingDataCleaner.clear(MainActivity.this, options);
                    }

                    MainActivity.this.finish();
                }
            });
        } else {
            // Exceptions from closing a tab are printed and swallowed, so a back press does not
            // crash the screen.
            try {
                browser.closeCurrentTab();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Launches with "anim" use the enter animation; others show no transition.
        if (intent.getBooleanExtra("anim", false)) {
            overridePendingTransition(AnimRes.enter, BaseAnimRes.exit);
        } else {
            overridePendingTransition(0, 0);
        }

        setContentView(LayoutRes.activityMain);

        // The pro-version entry is visible only to users who are not on pro.
        boolean showProVersion = !BaseApplication.getInstance(this).isPro();
        findViewById(IdRes.proVersion).setVisibility(showProVersion ? View.VISIBLE : View.GONE);

        tabCountView = findView(IdRes.tabCount, TextView.class);

        browser = findView(IdRes.browser, Browser.class);
        // The browser must be initialized here before handleIntent below can add a tab.
        browser.initialize(
                findView(IdRes.fullscreenContainer, FrameLayout.class),
                new Browser.TabListener() {
                    @Override
                    public void onTabAdded(Tab tab) {
                    }

                    @Override
                    public void onCurrentTabChanged(Tab tab) {
                        // A null current tab means every tab is hidden or closed, so the bookmark
                        // page is rebuilt with the new tab count.
                        if (tab == null) {
                            refreshBookmarks();
                        }
                    }

                    @Override
                    public void onTabRemoved(Tab tab) {
                    }
                }
        );

        bookmarkView = findView(IdRes.listView, JListView.class);
        bookmarkView.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject item, int pos) {
                String url = item.getString("url");
                // Only rows with a non-empty "url", which means bookmark rows, open a new current
                // tab.
                if (!StringUtils.isEmpty(url)) {
                    browser.addTab(false).loadUrl(url);
                }
            }

            @Override
            public void onItemChildClick(View child, final JSONObject data, int position) {
                // Child clicks are told apart by view id, and each handled case returns so later
                // checks do not run.
                if (child.getId() == IdRes.openUrl) {
                    UrlInputActivity.start(MainActivity.this, null,
                            new Callback<String>() {
                                @Override
                                public void onResult(String url) {
                                    browser.addTab(false).loadUrl(url);
                                }
                            }
                    );
                    return;
                }

                if (child.getId() == IdRes.video) {
                    WebAppLauncher.open(MainActivity.this, "webapp://velvino/video.html");
                    return;
                }

                if (child.getId() == IdRes.delete) {
                    DialogUtils.confirm(MainActivity.this, "Delete this bookmark?",
                            new DialogUtils.OnConfirmListener() {
                                @Override
                                public void onConfirm(boolean confirm) {
                                    if (confirm) {
                                        // The bookmark is deleted by its "id" and the list is
                                        // rebuilt only after the user confirms.
                                        Bookmark.deleteBookmark(data.getLongValue("id"));
                                        refreshBookmarks();
                                    }
                                }
                            }
                    );
                }
            }
        });

        loadConfig();

        // Runs last so the browser and bookmark list exist before a URL from the launching intent
        // is opened.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Intents delivered to this running instance go through the same action handling as the
        // first one.
        handleIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every tab is paused, not only the visible one.
        browser.pauseAll();
    }

    @Override
    protected void onResume() {
        super.onResume();

        browser.resumeCurrentTab();
        // Bookmarks and the tab count may have changed while another screen was on top, so the
        // list is rebuilt on each resume.
        refreshBookmarks();
    }

    /**
     * Overridden without calling super, so nothing, including view state, is written to the
     * bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    public void proVersion(View view) {
        ProActivity.start(this);
    }

    public void showTabIndiator(View view) {
        // Opens the tab list dialog, which does nothing when no tabs are open.
        browser.showTabList();
    }
}
