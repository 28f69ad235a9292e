/*
 * Static helpers that walk an Android view tree depth-first in child order. selectJViews collects
 * JuicerViews, descending into any ViewGroup except a JuicerView whose config has
 * recursiveOnSelect false. selectFormViews collects FormViews but prunes every subtree whose root
 * is GONE. toFormData builds on selectFormViews: each collected view whose config sets jformfield
 * writes into one shared JSONObject, in traversal order.
 */
package com.valretro.juicer.core;

import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedList;
import java.util.List;

/**
 * 提供视图级的一些操作
 *
 *
 */
public final class Juicer {
    /**
     * 返回该视图及其所有子视图中的 JuicerView
     *
     * @param currentView
     * @return
     */
    public static List<JuicerView> selectJViews(View currentView) {
        List<JuicerView> result = new LinkedList<>();
        selectJViews(currentView, result);
        return result;
    }

    /**
     * 返回该视图及其所有子视图中的 JuicerView
     *
     * @param currentView
     * @param outList
     */
    private static void selectJViews(View currentView, List<JuicerView> outList) {
        // Non-Juicer views and groups are always descended into; a JuicerView group only when
        // recursiveOnSelect is true, and that field defaults to false.
        boolean recursive = true;
        if (currentView instanceof JuicerView) {
            outList.add((JuicerView) currentView);
            recursive = ((JuicerView) currentView).getConfig().recursiveOnSelect;
        }
        if (currentView instanceof ViewGroup && recursive) {
            ViewGroup viewGroup = (ViewGroup) currentView;
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                selectJViews(viewGroup.getChildAt(i), outList);
            }
        }
    }


    /**
     * 返回该视图及其所有未隐藏子视图中的表单视图
     *
     * @param currentView
     * @return
     */
    public static List<FormView> selectFormViews(View currentView) {
        List<FormView> result = new LinkedList<>();
        selectFormViews(currentView, result);
        return result;
    }

    /**
     * 该视图及其所有未隐藏子视图中的表单视图
     *
     * @param currentView
     * @param outList
     */
    private static void selectFormViews(View currentView, List<FormView> outList) {
        // The GONE check comes before both the add and the recursion, so a hidden group hides its
        // whole subtree; INVISIBLE views are still collected.
        if (currentView.getVisibility() == View.GONE) {
            return;
        }
        if (currentView instanceof FormView) {
            outList.add((FormView) currentView);
        }
        if (currentView instanceof ViewGroup) {
            ViewGroup viewGroup = ((ViewGroup) currentView);
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                selectFormViews(viewGroup.getChildAt(i), outList);
            }
        }
    }


    /**
     * 把该视图对应的表单数据按照 {@code JSONObject} 的形式返回
     *
     * @param currentView
     * @return
     */
    public static JSONObject toFormData(View currentView) {
        JSONObject viewdata = new JSONObject();
        List<FormView> formViews = selectFormViews(currentView);
        for (FormView formView : formViews) {
            // A FormView without jformfield is still collected by selectFormViews but writes
            // nothing here.
            if (!formView.getConfig().jformfield) {
                continue;
            }
            formView.toFormData(viewdata);
        }
        return viewdata;
    }
}
