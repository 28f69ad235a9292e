/*
 * Holds the Juicer binding attributes for one view, read from its XML AttributeSet by getInstance.
 * Attributes are matched by the name getAttributeName returns; string attributes are copied as raw
 * text, while boolean and integer ones are parsed with fallbacks of false and 0. The vm field is
 * left null here and is set when a ViewModel scans the view tree. recursiveOnSelect has no
 * matching attribute case, so it stays false unless code sets it.
 */
package com.valretro.juicer.core;

import android.util.AttributeSet;

/**
 * JuicerViewConfig 是针对 JuicerView
 * 的属性封装
 *
 *
 */
public class JuicerViewConfig {
    /**
     * 直接挂靠的 ViewModel
     */
    public ViewModel vm;
    /**
     * @jwidth 宽度绑定
     */
    public String jwidth;
    /**
     * @jheight 高度绑定
     */
    public String jheight;
    /**
     * @jvisible 可见性绑定
     */
    public String jvisible;
    /**
     * @jenable 可用性绑定
     */
    public String jenable;
    /**
     * @jbackground 背景绑定
     */
    public String jbackground;
    /**
     * @jbind 数据绑定
     */
    public String jbind;
    /**
     * @jclick 点击事件的绑定
     */
    public String jclick;
    /**
     * 是否为表单控件，不设置等价于这个控件不是表单控件。
     */
    public boolean jformfield;
    /**
     * 如果该控件是 jformfield = true 的输入有效性校验提示信息
     */
    public String jvalidateMsg;
    /**
     * 如果该控件是 jformfield = true 的输入有效性校验
     * 长度最小长度限制。默认 0
     */
    public int jvalidateMinLength = 0;
    /**
     * 如果该控件是 jformfield = true 的输入有效性校验
     * 长度最大长度限制。默认 0
     */
    public int jvalidateMaxLength = 0;
    /**
     * 给 jbind 绑定了数组的 ListView 或者 GridView 用的 @jclick 的升级版
     * 用于单击时看 position
     */
    public boolean jlistPartClick = false;
    /**
     * 给 jbind 绑定了数组的 ListView 或者 GridView 用的 @jclick 的升级版
     * 用于长按时看 position
     */
    public boolean jlistPartLongClick = false;
    /**
     * 是否会在执行 Juicer.selectJViews() 方法的时候，会递归下去继续查找。
     */
    public boolean recursiveOnSelect = false;

    /**
     * 根据 xml 中解析出来的 AttributeSet 中获得配置信息。
     *
     * @param set
     * @return
     */
    public static JuicerViewConfig getInstance(AttributeSet set) {
        // A null set yields a config with every field at its declared default.
        JuicerViewConfig config = null;
        if (set == null) {
            config = new JuicerViewConfig();
        } else {
            config = new JuicerViewConfig();
            int attrCount = set.getAttributeCount();
            for (int i = 0; i < attrCount; i++) {
                String attributeName = set.getAttributeName(i);
                // Names matching no case, such as ordinary layout attributes, pass through with no
                // effect; a name given twice keeps the later value.
                switch (attributeName) {
                    case "jwidth":
                        config.jwidth = set.getAttributeValue(i);
                        break;
                    case "jheight":
                        config.jheight = set.getAttributeValue(i);
                        break;
                    case "jvisible":
                        config.jvisible = set.getAttributeValue(i);
                        break;
                    case "jenable":
                        config.jenable = set.getAttributeValue(i);
                        break;
                    case "jbackground":
                        config.jbackground = set.getAttributeValue(i);
                        break;
                    case "jbind":
                        config.jbind = set.getAttributeValue(i);
                        break;
                    case "jclick":
                        config.jclick = set.getAttributeValue(i);
                        break;
                    case "jformfield":
                        // Read with a fallback of false, so a value that cannot be read as a
                        // boolean leaves the view out of form data.
                        config.jformfield = set.getAttributeBooleanValue(i, false);
                        break;
                    case "jvalidateMsg":
                        config.jvalidateMsg = set.getAttributeValue(i);
                        break;
                    case "jvalidateMinLength":
                        // A min or max of 0 is the same as omitting the attribute, since 0 is both
                        // the field default and the parse fallback.
                        config.jvalidateMinLength = set.getAttributeIntValue(i, 0);
                        break;
                    case "jvalidateMaxLength":
                        config.jvalidateMaxLength = set.getAttributeIntValue(i, 0);
                        break;
                    case "jlistPartClick":
                        config.jlistPartClick = set.getAttributeBooleanValue(i, false);
                        break;
                    case "jlistPartLongClick":
                        config.jlistPartLongClick = set.getAttributeBooleanValue(i, false);
                        break;
                }
            }
        }
        return config;
    }


}
