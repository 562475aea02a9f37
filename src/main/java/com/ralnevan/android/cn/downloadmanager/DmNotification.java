/*
 * Builds and posts download notifications with a custom layout that shows a title, a status line
 * and a progress bar from 0 to 100. init must run before a constructor or update call, since both
 * read the static context and the resource table it sets up. update rebuilds the whole view from a
 * DownloadInfo and posts it with the type value as the notification id, so each type shows a
 * single notification that later calls replace. delete cancels the notification of one type.
 */
package com.ralnevan.android.cn.downloadmanager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.utils.MLog;

public class DmNotification {

    private static final String                    TAG          = "DmNotification";

    /**
     * Each type value serves both as the notification id and as the PendingIntent request code.
     */
    public static final int                        TYPE_DOWNLOADING   = 10009001;
    public static final int                        TYPE_FINISHED      = 10009002; 

    public static final String                     NOTIFICATION_RECEIVER_URI     = "com.ralnevan.android.download_nf_receiver";
    public static final String                     PACKAGE_ADD_URI               = "android.intent.action.PACKAGE_ADDED";
    public static final String                     PACKAGE_REMOVED_URI           = "android.intent.action.PACKAGE_REMOVED";

    private Notification           notification;

    private static Context         mContext     = null;
    private static NotificationManager notificationManager;

    public static void init(Context context) {
        mContext = context;
        RalnevanResource.getInstance().initialize(mContext.getApplicationContext());
    }

    /**
     * Cached after the first call, so later context arguments are ignored.
     */
    public static NotificationManager getNfManager(Context context) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }
    
    public DmNotification(int type) {
        notification = new Notification();
        notification.icon = RalnevanResource.getInstance().getDrawableForId("ralnevan_dm_nf_icon");
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.when = System.currentTimeMillis();

        RemoteViews remoteView = null;

                // Starts with an empty progress bar; update replaces this view entirely.
                remoteView = new RemoteViews(mContext.getPackageName(), RalnevanResource.getInstance().getLayoutForId("ralnevan_dm_nf"));
                remoteView.setProgressBar(RalnevanResource.getInstance().getId("notification_progress"), 100, 0, false);
        notification.contentView = remoteView;
    }

    public void update(int type, DownloadInfo downloadInfo, int size) {

        RemoteViews remoteView = new RemoteViews(mContext.getPackageName(), RalnevanResource.getInstance().getLayoutForId("ralnevan_dm_nf"));
        remoteView.setProgressBar(RalnevanResource.getInstance().getId("notification_progress"), 100, downloadInfo.getPercentage(), false);
       String title = getTitle(type, downloadInfo.getAppName(), size);

        String nf_text = "";
        int status = downloadInfo.getStatus();
        // The finished view needs both the finished type and status 8; status 8 under the
        // downloading type falls to the last branch and shows its percentage.
        if (TYPE_FINISHED == type && status == 8) {
            notification.tickerText = downloadInfo.getAppName() + RalnevanResource.getInstance().getString("mbga_DmNotification_complete");
            notification.defaults = Notification.DEFAULT_SOUND;
            nf_text = RalnevanResource.getInstance().getString("mbga_DmNotification_complete");
            remoteView.setViewVisibility(RalnevanResource.getInstance().getId("notification_progress"), View.GONE);
        } else if (status == 7) {
            String failed = RalnevanResource.getInstance().getString("mbga_DmNotification_failed");
            notification.tickerText = downloadInfo.getAppName() + failed;
            nf_text = failed;
        } else if (status == 6) {
            String paused = RalnevanResource.getInstance().getString("mbga_DmNotification_pause");
            nf_text = paused;
            remoteView.setViewVisibility(RalnevanResource.getInstance().getId("notification_progress"), View.GONE);
        } else if (status == 10) {
            MLog.i(TAG, "---canceled notification " + downloadInfo.getAppId());
        } else if (status == 2) {
            String waiting = RalnevanResource.getInstance().getString("mbga_DownloadInfo_waiting");
            nf_text = waiting;
            remoteView.setViewVisibility(RalnevanResource.getInstance().getId("notification_progress"), View.GONE);
        } else {
            nf_text = downloadInfo.getPercentage() + "%";
            remoteView.setViewVisibility(RalnevanResource.getInstance().getId("notification_progress"), View.VISIBLE);
        }
        remoteView.setTextViewText(RalnevanResource.getInstance().getId("notification_app_name"), title);
        remoteView.setTextViewText(RalnevanResource.getInstance().getId("notification_textview"), nf_text);
        notification.contentView = remoteView;

        Intent intent = null;

            intent = new Intent(mContext, DmActivity.class);

        intent.putExtra(DmDataOperator.APP_ID, downloadInfo.getAppId());
        intent.putExtra(DmDataOperator.APP_NAME, downloadInfo.getAppName());
        intent.putExtra(DmDataOperator.URL, downloadInfo.getUrl());
        intent.putExtra(DmDataOperator.STATUS, downloadInfo.getStatus());
        intent.putExtra("notification_type", type);
        // With FLAG_UPDATE_CURRENT and the type as request code, each type keeps one pending
        // intent whose extras are replaced by the latest call.
        notification.contentIntent = PendingIntent.getActivity(mContext, type, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // a canceled task gets no notification
        if (status != 10) {
            getNfManager(mContext).notify(type, notification);
        }
    }

    /**
     * For the downloading type, the title is the app name, followed by the task count, unit and
     * waiting text in brackets when tasks is above 0; an empty name leaves just the count, unit
     * and waiting text. For the finished type, the title is the count and unit, or empty when
     * tasks is 0.
     */
    private String getTitle(int type, String sesString, int tasks) {
        String title = "";
        String unit = RalnevanResource.getInstance().getString("mbga_DmNotification_tasks_unit");
        String waiting = RalnevanResource.getInstance().getString("mbga_DownloadInfo_waiting");
        if (TYPE_DOWNLOADING == type) {
            title = sesString;
            if (tasks > 0) {
                if (title.equals("")) {
                    title = tasks + unit + waiting;
                } else {
                    title += " (" + tasks + unit + waiting + ")";
                }
            }
        } else if (TYPE_FINISHED == type) {
            if (tasks > 0) {
                title = tasks + unit;
            }
        }
        return title;
    }

    /**
     * Cancels by the same type value that update used as the id.
     */
    public void delete(int notification_type) {
        getNfManager(mContext).cancel(notification_type);
    }
}
