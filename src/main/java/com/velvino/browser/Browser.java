/*
 * Manages browser tabs that sit stacked as full-size children of one frame, with the current tab
 * tracked only by its id. Tabs stay in a list in the order they were added, so every lookup by id
 * is a linear search over that list. Every change of selection goes through setCurrTab. It shows
 * the tab whose id matches, hides the others, updates that tab's tab count and reports the new
 * current tab, or null, to the listener. initialize must run before any tab is added, removed or
 * selected, because those paths call the listener without a null check.
 */
package com.velvino.browser;

import modules.app.res.IdRes;
import modules.app.res.LayoutRes;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.util.DialogUtils;
import com.valretro.juicer.view.JListView;

import java.util.LinkedList;
import java.util.List;

public final class Browser extends FrameLayout {
    public interface TabListener {
        void onTabAdded(Tab tab);
        void onCurrentTabChanged(Tab tab);
        void onTabRemoved(Tab tab);
    }

    /**
     * Insertion order matters: removeTab uses a removed tab's position to pick the tab that takes
     * over.
     */
    protected final List<Tab> tabs = new LinkedList<>();
    private FrameLayout fullscreenContainer;
    private TabListener listener;
    /**
     * Null means no tab is current; getCurrTab then returns null.
     */
    private String currentTabId;

    public Browser(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The new tab starts hidden and fills the frame. With addInThisPage it stays in the background
     * and only the current tab's count is refreshed; otherwise it becomes the current tab.
     */
    public Tab addTab(boolean addInThisPage) {
        Tab tab = new Tab(this);
        tab.hide();
        addView(tab, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        tabs.add(tab);
        // The listener comes from initialize, so calling this earlier fails here.
        listener.onTabAdded(tab);
        if (addInThisPage) {
            getCurrTab().setTabCount(tabs.size());
        } else {
            setCurrTab(tab.getTabId());
        }
        return tab;
    }

    /**
     * Destroys every tab and empties the list. Listeners get no onTabRemoved per tab, only one
     * onCurrentTabChanged(null) through setCurrTab.
     */
    public void removeAllTabs() {
        for (Tab tab : tabs) {
            tab.destroy();
        }
        tabs.clear();
        setCurrTab(null);
    }

    /**
     * Removes the tab with the given id and, if it was current, selects a neighbour. index ends as
     * the removed tab's position, or as the list size when no id matched.
     */
    public void removeTab(String tabId) {
        int index = 0;
        Tab removedTab = null;
        for (Tab tab : tabs) {
            if (tab.getTabId().equals(tabId)) {
                removedTab = tab;
                tab.destroy();
                // The break right after removing is required, because the for-each loop would
                // throw a concurrent modification error on its next step.
                tabs.remove(tab);
                break;
            }
            index++;
        }
        if (removedTab != null) {
            listener.onTabRemoved(removedTab);
        }

        if (tabs.isEmpty()) {
            setCurrTab(null);
        } else {
            // when the current tab is closed, select the tab that took its place (or the last one)
            if (tabId.equals(currentTabId)) {
                // Example: with tabs A, B, C and current C, C sits at index 2. After removal the
                // size is 2 and equals index, so B, now last, is selected, and the next check
                // returns.
                if (tabs.size() == index) {
                    setCurrTab(tabs.get(tabs.size() - 1).getTabId());
                }
                if (tabs.size() <= index) {
                    return;
                }
                // Example: with tabs A, B, C and current B at index 1, the list becomes A, C and
                // C, which moved into index 1, is selected.
                setCurrTab(tabs.get(index).getTabId());
            } else {
                // Re-selecting the unchanged current tab refreshes its tab count and tells the
                // listener again.
                setCurrTab(currentTabId);
            }
        }
    }

    /**
     * The tab is removed only when its handleBack returns true; otherwise the back press is left
     * to the tab.
     */
    public void closeCurrentTab() {
        Tab tab = getCurrTab();
        if (tab != null) {
            if (tab.handleBack()) {
                removeTab(tab.getTabId());
            }
        }
    }

    /**
     * setCurrTab(null) hides every tab again, since no id equals null, and reports null to the
     * listener.
     */
    public void hideAllTabs() {
        for (Tab tab : tabs) {
            tab.hide();
        }
        setCurrTab(null);
    }

    public void initialize(FrameLayout fullscreenContainer, TabListener listener) {
        this.fullscreenContainer = fullscreenContainer;
        this.listener = listener;
    }

    public void pauseAll() {
        for (Tab tab : tabs) {
            tab.pause();
        }
    }

    /**
     * Returns null when currentTabId is null or no longer matches any tab.
     */
    public Tab getCurrTab() {
        for (Tab tab : tabs) {
            if (tab.getTabId().equals(currentTabId)) {
                return tab;
            }
        }

        return null;
    }

    protected FrameLayout getFullscreenContainer() {
        return fullscreenContainer;
    }

    /**
     * Returns the internal list itself, so changes made by callers change this browser's tabs.
     */
    public List<Tab> getTabList() {
        return tabs;
    }

    public void resumeCurrentTab() {
        Tab tab = getCurrTab();
        if (tab != null) {
            tab.resume();
        }
    }

    /**
     * Does nothing when there are no tabs. Otherwise it shows a dialog with one row per tab;
     * tapping a row selects that tab, and a row's child view closes it.
     */
    public void showTabList() {
        if (tabs.isEmpty()) {
            return;
        }

        // The view's context must be an Activity, or this cast throws.
        final Dialog dialog = DialogUtils.createDialog((Activity) getContext(), LayoutRes.dialogTabList);
        View view = dialog.getWindow().getDecorView().getRootView();
        final JListView listView = view.findViewById(IdRes.listView);

        listView.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject item, int pos) {
                setCurrTab(item.getString("tabId"));
                DialogUtils.dismiss(dialog);
            }

            @Override
            public void onItemChildClick(View child, JSONObject data, int position) {
                // The row is dropped from the adapter before removeTab so the open dialog matches
                // the new tab list.
                listView.getAdapter().getDataList().remove(position);
                listView.getAdapter().notifyDataSetChanged();
                removeTab(data.getString("tabId"));

                if (tabs.isEmpty()) {
                    DialogUtils.dismiss(dialog);
                }
            }
        });

        for (Tab tab : tabs) {
            JSONObject data = new JSONObject();

            data.put("tabId", tab.getTabId());
            data.put("title", tab.getTitle());
            // Lets the row layout mark the current tab; the value is fixed when the dialog opens.
            data.put("isCurrent", tab.getTabId().equals(currentTabId));
            listView.addItem(data, LayoutRes.itemTab, false);
        }
        listView.getAdapter().notifyDataSetChanged();

        view.findViewById(IdRes.cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtils.dismiss(dialog);
            }
        });

        view.findViewById(IdRes.closeAll).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtils.dismiss(dialog);
                // The dialog is dismissed first; removeAllTabs then reports a null current tab to
                // the listener.
                removeAllTabs();
            }
        });

        DialogUtils.show(dialog);
    }

    /**
     * With an empty list the id is forced to null whatever is passed. An id that matches no tab
     * hides every tab and leaves getCurrTab returning null.
     */
    public void setCurrTab(String tabId) {
        if (tabs.isEmpty()) {
            tabId = null;
        } else {
            for (Tab tab : tabs) {
                if (tab.getTabId().equals(tabId)) {
                    tab.show();
                } else {
                    tab.hide();
                }
            }
        }

        currentTabId = tabId;
        Tab tab = getCurrTab();
        if (tab != null) {
            tab.setTabCount(tabs.size());
        }
        // Called on every selection change, including with null, which the activity uses to show
        // its bookmark page.
        listener.onCurrentTabChanged(tab);
    }
}
