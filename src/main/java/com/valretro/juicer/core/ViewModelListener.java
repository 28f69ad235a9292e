/*
 * Callback that receives the name of the view data that changed.
 */
package com.valretro.juicer.core;

/**
 * 视图数据变化的监听器
 */
public interface ViewModelListener {
    void onModelChanged(String viewdataName);
}
