/*
 * Posts plain and progress notifications and prunes notification channels, with one path for
 * Android O and later (channels plus Notification.Builder) and one for older versions
 * (NotificationCompat.Builder, where priority and defaults take the place of channel settings).
 * Channels are created on first use, with the channel id also serving as the name shown to the
 * user. A channel's settings are fixed by whichever method creates it first, and tapping a
 * notification broadcasts the given Intent.
 */
package com.valretro.common.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * 通知工具类
 */
public class NotificationUtil {

    /**
     * 移除无效的通道
     */
    public static void clearNotificationChannel(Context context,String[] ids){
        // Deletes every existing channel whose id is not in ids, so an empty array deletes all of
        // them. Below O there are no channels and nothing happens.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            for (NotificationChannel channel : nm.getNotificationChannels()) {
                String channelId = channel.getId();
                boolean exist = false;
                for (String id : ids) {
                    if(channelId.equals(id)){
                        exist = true;
                    }
                }
                if(!exist){
                    nm.deleteNotificationChannel(channelId);
                }
            }
        }
    }


    /**
     * 通知
     */
    public static void notification(Context context, int id, String channelId, int icon, String title, String desc, Intent intent){
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // An existing channel is reused as it is, so the high importance, lights and vibration
            // set here apply only when this call creates the channel; if notificationProgress
            // created it first, its quiet settings stay.
            NotificationChannel notificationChannel = nm.getNotificationChannel(channelId);
            if(notificationChannel==null){
                notificationChannel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setShowBadge(true);
                notificationChannel.enableLights(true);
                notificationChannel.enableVibration(true);
                nm.createNotificationChannel(notificationChannel);
            }
            Notification.Builder builder = new Notification.Builder(context.getApplicationContext(),channelId);

            builder.setSmallIcon(icon);
            builder.setContentTitle(title);
            builder.setContentText(desc);
            // Every call uses request code 1000 with FLAG_CANCEL_CURRENT, which cancels an earlier
            // PendingIntent with that code and an equal Intent, so tapping an older notification
            // built from an equal Intent no longer fires it.
            builder.setContentIntent(PendingIntent.getBroadcast(context.getApplicationContext(), 1000,intent,PendingIntent.FLAG_CANCEL_CURRENT));
            builder.setCategory(Notification.CATEGORY_MESSAGE);
            builder.setAutoCancel(true);
            // Posting with an id already in use replaces that notification instead of adding a
            // second one.
            nm.notify(id,builder.build());
        }else{
            // Before O there is no channel; high priority and DEFAULT_ALL for sound, vibration and
            // lights produce the alerting behaviour instead.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext());

            builder.setSmallIcon(icon);
            builder.setContentTitle(title);
            builder.setContentText(desc);
            builder.setContentIntent(PendingIntent.getBroadcast(context, 1000,intent,PendingIntent.FLAG_CANCEL_CURRENT));
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setCategory(Notification.CATEGORY_MESSAGE);
            builder.setAutoCancel(true);
            builder.setDefaults(NotificationCompat.DEFAULT_ALL);

            nm.notify(id,builder.build());
        }
    }

    /**
     * 通知栏进度条
     */
    public static void notificationProgress(Context context, int id, String channelId, int icon, String title, String desc, int progress, Intent intent){
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = nm.getNotificationChannel(channelId);
            if(notificationChannel==null){
                // Low importance, with no sound, vibration, lights or badge and hidden on the lock
                // screen, so frequent progress updates stay quiet.
                notificationChannel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setShowBadge(false);
                notificationChannel.enableLights(false);
                notificationChannel.setSound(null,null);
                notificationChannel.enableVibration(false);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                nm.createNotificationChannel(notificationChannel);
            }
            Notification.Builder builder = new Notification.Builder(context.getApplicationContext(),channelId);

            builder.setSmallIcon(icon);
            builder.setContentTitle(title);
            builder.setContentText(desc);
            // Max is fixed at 100, so progress is a percentage: 42 fills the bar to 42%. The false
            // flag makes the bar determinate.
            builder.setProgress(100, progress, false);
            builder.setContentIntent(PendingIntent.getBroadcast(context.getApplicationContext(), 1000,intent,PendingIntent.FLAG_CANCEL_CURRENT));
            builder.setCategory(Notification.CATEGORY_PROGRESS);
            builder.setShowWhen(false);
            // With auto-cancel off a tap does not remove the notification; cancel(id) removes it
            // when the work ends.
            builder.setAutoCancel(false);
            nm.notify(id,builder.build());
        }else{
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext());

            builder.setSmallIcon(icon);
            builder.setContentTitle(title);
            builder.setContentText(desc);
            builder.setProgress(100, progress, false);
            builder.setContentIntent(PendingIntent.getBroadcast(context, 1000,intent,PendingIntent.FLAG_CANCEL_CURRENT));
            builder.setPriority(NotificationCompat.PRIORITY_LOW);
            builder.setCategory(Notification.CATEGORY_PROGRESS);
            builder.setAutoCancel(false);
            // Zero turns off the default sound, vibration and lights for pre-O progress updates.
            builder.setDefaults(0);

            nm.notify(id,builder.build());
        }
    }

    public static void cancel(Context context,int id){
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes this app's notification posted with this id and no tag.
        nm.cancel(id);
    }

    public static void cancelAll(Context context){
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

}
