/*
 * Reads one attribute of a styleable from an AttributeSet as an int, string or boolean, and falls
 * back to a default when the attribute is not set.
 */
package com.valretro.common.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

public class AttrUtil {
	
	public static int getAttribute(Context context,AttributeSet attrs,
			int[] attrstyleable,int attribute,int defaultValue){
		// getIndexCount covers only attributes present in attrs, so an absent attribute leaves
		// defaultValue in place; attribute is an index into attrstyleable, not a resource id.
		TypedArray t = context.obtainStyledAttributes(attrs,attrstyleable);
		int N = t.getIndexCount();
		int attr = defaultValue;
		for(int i=0;i<N;i++){
			int index = t.getIndex(i);
			if (index == attribute) {
				attr = t.getInt(index, defaultValue);
			}
		}
		// Returns the TypedArray for reuse, so t must not be read after this.
		t.recycle();//很重要
		return attr;
	}
	
	public static String getAttribute(Context context,AttributeSet attrs,
			int[] attrstyleable,int attribute,String defaultValue){
		TypedArray t = context.obtainStyledAttributes(attrs,attrstyleable);
		int N = t.getIndexCount();
		String attr = defaultValue;
		for(int i=0;i<N;i++){
			int index = t.getIndex(i);
			if (index == attribute) {
				attr = t.getString(index);
			}
		}
		t.recycle();//很重要
		return attr;
	}
	
	public static boolean getAttribute(Context context,AttributeSet attrs,
			int[] attrstyleable,int attribute,boolean defaultValue){
		TypedArray t = context.obtainStyledAttributes(attrs,attrstyleable);
		int N = t.getIndexCount();
		boolean attr = defaultValue;
		for(int i=0;i<N;i++){
			int index = t.getIndex(i);
			if (index == attribute) {
				attr =  t.getBoolean(index, defaultValue);
			}
		}
		t.recycle();//很重要
		return attr;
	}
}
