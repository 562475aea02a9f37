package com.ralnevan.android.cn.dynamicmenubar;

import android.content.Context;
import android.os.Handler;

import com.ralnevan.android.LoginController;
import com.ralnevan.android.cn.CNLoginController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.notification.GetMenuListTask;
import com.ralnevan.android.notification.NotifyHandler;
import com.ralnevan.android.utils.MLog;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The <code>DynamicMenuBarController</code> is used to manage the resources used by the Ralnevan Menubar.
 */
public class DynamicMenuBarController {

    public static final int MAX_PORTRAIT_ICON_NUM = 5;
    public static final int MAX_LANDSCAPE_ICON_NUM = 8;
    public static final String DEFAULT_MESSAGE_URL = "/_mm_list?frm=game&";
    public static final String DEFAULT_RECHARGE_URL = "/_coin_hist?";
    public static final String DEFAULT_MORE_GAME_URL = "/_game_top?frm=game&";
    public static final String DEFAULT_CS_URL = "/_cs_index?";
    public static final int BUTTON_OPEN_TYPE_DASH = 0;
    public static final int BUTTON_OPEN_TYPE_CP = 1;
    /**
     * Weak, so this static field does not keep the handler or its owner alive after the menubar is
     * gone.
     */
    public static WeakReference<Handler> handlerRef = null;

    /**
     * Hide menu item's delay time.
     */
    public static final int HIDE_MENU_DELAY_TIME = 5000;

    /**
     * The menuList stored the menubar resource including the icon bitmap and the 
     * opening url etc, which is used to update the ralnevan menubar display and support
     * menu button request. 
     */
    public static LinkedHashMap<String, MenuResource> menuList = null;

    /**
     * Whether there is a new message to light up the message button.
     */
    public static boolean isMsgUpdate = false;

    /**
     * Default blank menu display
     */
    public static boolean showFlag = false;

    /**
     * Counts registered users of the shared static state. recycleRes releases everything only once
     * this drops to zero or below.
     */
    private static int referenceCount = 0;

    public static void unRegRef() {
        referenceCount--;
    }

    public static void regRef() {
        referenceCount++;
    }

    /**
     * To release the resources when no registered reference remains.
     * 
     */
    public static void recycleRes() {
        // Using <= 0 lets release still happen after extra unRegRef calls.
        if (referenceCount <= 0) {
            NotifyHandler.getInstance().stopGetMessage();
            releaseDynamicMenuBarResource();
            try {
                // Only a CN login controller has resources released here. An SDKException is
                // printed after the menubar resources are already released.
                LoginController ref = LoginController.getInstance();
                if (ref instanceof CNLoginController) {
                    ((CNLoginController) ref).releaseResource();
                }
            } catch (SDKException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * To release the thread resource and the resource may not be used such as the notice image
     * in the menu bar. 
     * 
     */
    public static void releaseDynamicMenuBarResource() {
        shutdownThreadPool();
        releaseMenuList();
        if (handlerRef != null) {
            handlerRef.clear();
            handlerRef = null;
        }
    }

    /**
     * Constructor of DynamicMenuBarController.
     * 
     * @param context
     * @param menuBarMsgHandler
     */
    public DynamicMenuBarController(Context context, Handler menuBarMsgHandler) {
        // Only the static handler is replaced, so the most recently constructed controller's
        // handler receives all menubar messages.
        handlerRef = new WeakReference<Handler>(menuBarMsgHandler);
    }

    /**
     * To fetch the menu list in the background.
     * 
     */
    public static void getDynamicList(String userId, String appId, String devId, String version,
            String affcode) {
        
        getThreadPoolInstance().submit(
                new GetMenuListTask(userId, appId, devId, version, affcode));
    }

    private static ExecutorService executorService = null;

    /**
     * Built on first use with three threads. After shutdownThreadPool clears the field, the next
     * call builds a fresh pool.
     */
    public static ExecutorService getThreadPoolInstance() {
        if (executorService == null) {
            executorService = Executors.newFixedThreadPool(3);
        }
        return executorService;
    }

    public static void shutdownThreadPool() {
        // When no pool exists yet, this call creates one only to shut it down.
        getThreadPoolInstance().shutdown(); // Disable new tasks from being submitted
        try {
            // Wait a while for existing tasks to terminate
            if (!getThreadPoolInstance().awaitTermination(10, TimeUnit.SECONDS)) {
                getThreadPoolInstance().shutdownNow(); // Cancel currently executing tasks
                // Wait a while for tasks to respond to being cancelled
                if (!getThreadPoolInstance().awaitTermination(10, TimeUnit.SECONDS))
                    MLog.e("ThreadPool", "ThreadPool did not terminate");
            }
        } catch (InterruptedException ie) {
            // (Re-)Cancel if current thread also interrupted
            getThreadPoolInstance().shutdownNow();
            // Preserve interrupt status
            Thread.currentThread().interrupt();
        }
        // A shut-down executor rejects new tasks, so the field is cleared to let later submissions
        // get a new pool.
        executorService = null;
        MLog.e("ThreadPool", "ThreadPool shutdown");
    }

    /**
     * To recycle the images of the menuList and clear it.
     * 
     */
    public static synchronized void releaseMenuList() {
        // Bitmaps are recycled before the map is dropped; nothing may draw them afterwards. The
        // field ends up null, so readers must check for null.
        if (menuList != null) {
            Set<Map.Entry<String, MenuResource>> entrySet = menuList.entrySet();
            Iterator<Map.Entry<String, MenuResource>> iterator = entrySet.iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, MenuResource> entry = iterator.next();
                MenuResource mr = entry.getValue();
                if (mr.getNormalImage() != null) {
                    mr.getNormalImage().recycle();
                }
                if (mr.getNoticeImage() != null) {
                    mr.getNoticeImage().recycle();
                }
            }
            menuList.clear(); 
            menuList = null;
        } 

    }

    public static void setMsgButton() {
        Handler menubarHandler;
        // Does nothing when no handler was registered or the handler has been collected.
        if (handlerRef != null) {
            menubarHandler = handlerRef.get();
            if (menubarHandler != null) {
                menubarHandler.sendEmptyMessage(0x13);
            }
        }
    }

    public static void splashMenu() {
        Handler menubarHandler;
        if (handlerRef != null) {
            menubarHandler = handlerRef.get();
            if (menubarHandler != null) {
                menubarHandler.sendEmptyMessage(0x16);
            }
        }
    }

}
