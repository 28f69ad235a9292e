/*
 * Keeps, for each view class by simple name, the attribute names that class declares in a
 * generated styleable class and each name's index. It uses them to check a view's XML j-attributes
 * and read them into a JuicerViewConfig. The static block registers the built-in views when the
 * class loads, and registerJViews can add more from another styleable class. getJviewConfig looks
 * up the view's record by simple name, rejects undeclared attributes, and fills the config by
 * switching on the name found at each index. showLog dumps every record to the debug log.
 */
package com.valretro.juicer.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.valretro.juicer.R;
import com.valretro.juicer.view.JButton;
import com.valretro.juicer.view.JCheckBox;
import com.valretro.juicer.view.JCircleImageView;
import com.valretro.juicer.view.JEachView;
import com.valretro.juicer.view.JEditText;
import com.valretro.juicer.view.JFormView;
import com.valretro.juicer.view.JFrameLayout;
import com.valretro.juicer.view.JGridLayout;
import com.valretro.juicer.view.JImageView;
import com.valretro.juicer.view.JLinearLayout;
import com.valretro.juicer.view.JRelativeLayout;
import com.valretro.juicer.view.JRoundedImageView;
import com.valretro.juicer.view.JSwitch;
import com.valretro.juicer.view.JTextView;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class JuicerViewManager {

    /**
     * Keyed by simple class name, so two view classes with the same simple name share one record,
     * and the later registration replaces the earlier.
     */
    private static final Map<String,JuicerViewMeta> AttributeSetMap = new HashMap<String,JuicerViewMeta>();

    static {
        // Runs once, on class load. Any view not registered here or through registerJViews fails in
        // getJviewConfig.
        List<Class<? extends JuicerView>> viewlist = new LinkedList<>();
        viewlist.add(JButton.class);
        viewlist.add(JCheckBox.class);
        viewlist.add(JEachView.class);
        viewlist.add(JEditText.class);
        viewlist.add(JFormView.class);
        viewlist.add(JFrameLayout.class);
        viewlist.add(JGridLayout.class);
        viewlist.add(JImageView.class);
        viewlist.add(JRoundedImageView.class);
        viewlist.add(JCircleImageView.class);
        viewlist.add(JLinearLayout.class);
        viewlist.add(JRelativeLayout.class);
        viewlist.add(JSwitch.class);
        viewlist.add(JTextView.class);
        JuicerViewManager.registerJViews(R.styleable.class,viewlist);
    }

    public static JuicerViewConfig getJviewConfig(JuicerView jv,AttributeSet attrs,int[] attrstyleable){
        String viewname = jv.getClass().getSimpleName();
        JuicerViewMeta meta = AttributeSetMap.get(viewname);
        // Registration is required even when attrs is null.
        if(meta == null){
            throw new RuntimeException(jv.getClass().getSimpleName() + "未注册");
        }
        // With no XML attributes, every config field keeps its default.
        if(attrs == null) return new JuicerViewConfig();
        for (int i=0;i<attrs.getAttributeCount();i++){
            String attributename = attrs.getAttributeName(i);
            // Any attribute whose name starts with j must be one this view declares; other
            // attributes, such as Android's own, are not checked.
            if(attributename.startsWith("j")&&!meta.attrset.contains(attributename)) throw new RuntimeException("屬性"+attributename+"未在"+meta.viewName+"中定义");
        }

        JuicerViewConfig config = new JuicerViewConfig();
        Context context = ((View)jv).getContext();
        // attrstyleable must be the same array whose indexes were registered for this view, since
        // those indexes are the keys of meta.attrindex.
        TypedArray t = context.obtainStyledAttributes(attrs, attrstyleable);
        int N = t.getIndexCount();
        for (int i=0;i<N;i++){
            int index = t.getIndex(i);
            // Names with no case below leave the config unchanged; when a value cannot be read,
            // numbers default to 0 and booleans to false.
            switch (meta.attrindex.get(index)) {
                case "jbind":
                    config.jbind = t.getString(index);
                    break;
                case "jvisible":
                    config.jvisible = t.getString(index);
                    break;
                case "jenable":
                    config.jenable = t.getString(index);
                    break;
                case "jbackground":
                    config.jbackground = t.getString(index);
                    break;
                case "jheight":
                    config.jheight = t.getString(index);
                    break;
                case "jwidth":
                    config.jwidth = t.getString(index);
                    break;
                case "jclick":
                    config.jclick = t.getString(index);
                    break;
                case "jformfield":
                    config.jformfield = t.getBoolean(index,false);
                    break;
                case "jvalidateMsg":
                    config.jvalidateMsg = t.getString(index);
                    break;
                case "jvalidateMinLength":
                    config.jvalidateMinLength = t.getInt(index,0);
                    break;
                case "jvalidateMaxLength":
                    config.jvalidateMaxLength = t.getInt(index,0);
                    break;
                case "jlistPartClick":
                    config.jlistPartClick = t.getBoolean(index,false);
                    break;
                case "jlistPartLongClick":
                    config.jlistPartLongClick = t.getBoolean(index, false);
                    break;
            }
        }
        // Returns the TypedArray for reuse; t is not read after this.
        t.recycle();
        return config;
    }

    public static void registerJViews(Class<?> stylec,List<Class<? extends JuicerView>> jviewlist) {
        // Each call creates a fresh record for every listed view, discarding anything registered
        // before under that name.
        for(Class<? extends JuicerView> jviewc : jviewlist){
            String jviewname = jviewc.getSimpleName();
            AttributeSetMap.put(jviewname,new JuicerViewMeta(jviewname));
        }

        // Generated styleable classes hold, for each declared attribute, an int field named
        // ViewName_attr whose value is that attribute's index within the ViewName array; the array
        // fields themselves have no underscore suffix and do not match.
        Field[] fields = stylec.getDeclaredFields();
        for(int i=0;i<fields.length;i++){
            String attr = fields[i].getName();
            Collection<String> viewnames = AttributeSetMap.keySet();
            for(String viewname : viewnames){
                String viewprefix = viewname+"_";
                // Matching is by prefix over every registered name, including names from earlier
                // calls: a field JButton_jbind = 0 gives JButton's record index 0 mapped to jbind
                // and adds jbind to its names.
                if(attr.startsWith(viewprefix)){
                    JuicerViewMeta meta = AttributeSetMap.get(viewname);
                    try {
                        // replace removes every occurrence of the prefix, not only the leading
                        // one.
                        String attrname = attr.replace(viewprefix,"");
                        int index = fields[i].getInt(null);
                        meta.attrindex.put(index,attrname);
                        meta.attrset.add(attrname);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public static void showLog(){
        Collection<String> keys = AttributeSetMap.keySet();
        for(String key : keys){
            // Each record is written as pretty-printed JSON under the tag JuicerViewManager.
            Log.d(JuicerViewManager.class.getSimpleName(), JSON.toJSONString(AttributeSetMap.get(key),true));
        }
    }
}
