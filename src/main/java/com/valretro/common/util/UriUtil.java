package com.valretro.common.util;

import android.net.Uri;

public class UriUtil {

	public static Uri parse(final String fileName) {
		if (fileName.startsWith("/")) {
			return Uri.parse("file://" + fileName);
		}
		return Uri.parse(fileName);
	}

	public static Uri[] parse(final String[] fileNames) {
		int size = fileNames.length;
		Uri[] uris = new Uri[size];
		for (int i = 0; i < size; i++) {
			uris[i] = parse(fileNames[i]);
		}
		return uris;
	}
}
