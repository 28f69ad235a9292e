/*
 * Wraps common system services and intents: clipboard read and write, a night-mode check, package
 * lookup, and launching a browser, dialer, SMS, email, file viewer, store page or share chooser.
 * Every launch goes through start, which adds a new-task flag when the context is not an activity.
 * When no app handles a launch, ActivityNotFoundException reaches the caller, except for the store
 * page, which falls back to the browser.
 */
package com.valretro.common.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;

/**
 * 系统功能: 剪贴板, 夜间模式, 打开其它应用
 */
public class SystemUtil {

    public static boolean isNightMode(Context context) {
        // Masking uiMode keeps only the night bits, so other mode flags do not affect the
        // comparison.
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is null; only the text is stored.
        cm.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    /**
     * The clipboard's first item as text, or null when it is empty.
     */
    public static String getClipboardText(Context context) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = cm.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return null;
        }
        // coerceToText also turns a URI or intent item into text, so a non-text first item still
        // yields a string.
        CharSequence text = clip.getItemAt(0).coerceToText(context);
        return text == null ? null : text.toString();
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flags 0 fetch no extra details; only whether the lookup throws is used.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }

    public static void openBrowser(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void openCall(Context context, String phone) {
        // ACTION_DIAL opens the dialer with the number filled in; it places no call.
        start(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }

    public static void openSms(Context context, String mobile, String content) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + mobile));
        // sms_body is the extra that messaging apps read as the prefilled message text.
        intent.putExtra("sms_body", content);
        start(context, intent);
    }

    public static void openEmail(Context context, String addressee, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + addressee));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        start(context, intent);
    }

    public static void openFile(Context context, Uri uri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        // The viewing app gets read access to the content URI for this launch.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(context, intent);
    }

    /**
     * The store app's page of a package, or its web page when no store app is there.
     */
    public static void openGooglePlay(Context context, String packageName) {
        try {
            // start passes on ActivityNotFoundException when no app handles market: links, which
            // switches to the web page.
            start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException ex) {
            openBrowser(context, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    public static void shareText(Context context, String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // A chooser titled with title lets the user pick among apps that accept plain text,
        // instead of going straight to a default handler.
        start(context, Intent.createChooser(intent, title));
    }

    private static void start(Context context, Intent intent) {
        // Outside an activity (a receiver, the application) a new task is needed
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

}
