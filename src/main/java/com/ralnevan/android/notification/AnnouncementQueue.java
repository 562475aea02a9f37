/*
 * Shows queued broadcast messages one at a time as a scrolling text strip in a popup near the top
 * of the current activity, with an optional link button beside it. Callers offer Announcement
 * objects and then call show(). A main-looper handler builds the popup on first use and polls the
 * next item into the scroll view. On each scrollFinished callback it either shows the next item or
 * dismisses the window when the queue is empty. Layout settings are static and set by initParams,
 * which also drops the singleton so the next getInstance recomputes the scroll speed from the new
 * rate.
 */
package com.ralnevan.android.notification;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.cn.LaunchDashBoardItem;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.cn.widget.CNAutoScrollTextView;

import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONObject;

/**
 * Lazily created singleton that registers itself as the scroll-finished listener of the text view
 * it builds; that callback is what keeps the queue moving.
 */
public class AnnouncementQueue implements CNAutoScrollTextView.ScrollFinishedListener {
    private final static String TAG = AnnouncementQueue.class.getSimpleName();

    /**
     * Non-null while a window exists. The dismiss listener and the dismiss message clear it, and
     * show() only posts a show request when it is null.
     */
    private PopupWindow mPopupWindow = null;

    private static AnnouncementQueue queue = null;

    /**
     * FIFO of pending announcements: offer appends at the tail and showAnnouncement polls from the
     * head.
     */
    private Queue<Announcement> notifacationStr;

    /**
     * Fraction of display height used as the popup's offset below the status bar; 0.1 on a 1920 px
     * tall display gives 192 px.
     */
    private static double topMargin = 0.1f;

    /**
     * Fraction of display width given to the text view. The popup's x offset is (1 - width) / 2 of
     * the width, which centers the strip; 0.7 of 1080 px gives a 756 px strip at x = 162.
     */
    private static double width = 0.7f;

    /**
     * Background color in #RRGGBBAA form. RgbaToArgb converts it before Color.parseColor, which
     * expects the alpha first.
     */
    private static String bgColor = "#000000B2";

    private static String fontFamily;

    private static int fontSize = 18;

    /**
     * Base speed. The constructor scales it by 0.024 and converts the result from dp to pixels to
     * get scrollRate.
     */
    private static double rate = 50;

    /**
     * Pixel speed handed to the text view, fixed when the singleton is built, so a new rate only
     * applies after clear().
     */
    private double scrollRate;

    /**
     * Read by GetMessageTask to decide whether broadcast messages are queued at all.
     */
    private static boolean switchStatus = true;

    private CNAutoScrollTextView textView;

    private Button linkButton;

    /**
     * Computed once in initPopupWindow and reused by showAnnouncement for every new text.
     */
    private int textViewWidth;

    /**
     * Top offset in pixels without the status bar height, which is added when the window is shown.
     */
    private int textViewTopMargin;

    private LinearLayout parentLayout;

    private AnnouncementHandler handler = new AnnouncementHandler();

    /**
     * Serializes window work on the main thread. What 1 builds the window if needed and shows the
     * next item; what 2 dismisses it.
     */
    private class AnnouncementHandler extends Handler {
        public static final int showAnnouncement = 1;

        public static final int dissmisAnnouncement = 2;

        AnnouncementHandler() {
            // The poll offers announcements on its own thread; the window is built and shown on the main thread.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case showAnnouncement:
                    // The window is built lazily, but not for an activity that is finishing; in
                    // that case the message ends without showing anything.
                    if (mPopupWindow == null) {
                        if (!ActivityStorage.getInstance().getCurrent().isFinishing()) {
                            initPopupWindow();
                        } else {
                            break;
                        }
                    }
                    showAnnouncement();
                    break;
                case dissmisAnnouncement:
                    if (mPopupWindow != null) {
                        // Dismiss errors from a detached or invalid window are swallowed. The
                        // field is cleared here only after a successful dismiss, and the dismiss
                        // listener clears it too.
                        if (!ActivityStorage.getInstance().getCurrent().isFinishing()) {
                            try {
                                mPopupWindow.dismiss();
                                mPopupWindow = null;
                            } catch (IllegalArgumentException e) {
                            } catch (WindowManager.BadTokenException e) {
                            } catch (IllegalStateException e) {
                            }
                        }
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }

    private AnnouncementQueue() {
        notifacationStr = new LinkedList<Announcement>();

        // With the default rate 50 this gives 1.2 dp, which on a density-2 screen becomes 1.2 * 2
        // + 0.5 = 2.9 px.
        scrollRate = (float) (rate * 0.024);
        scrollRate = dip2px(Ralnevan.getCurrentActivity(), scrollRate);
    }

    /**
     * Empties the pending queue and drops the singleton, so the next getInstance builds a fresh
     * instance whose scrollRate reflects the current rate.
     */
    public static void clear() {
        if (queue != null) {
            queue.notifacationStr.clear();
        }
        queue = null;
    }

    public static boolean isSwitchStatus() {
        return switchStatus;
    }

    /**
     * Applies server-provided display settings; a null object changes nothing. Every key is
     * optional, and a missing, non-numeric or non-positive number keeps the previous value. In
     * those cases optDouble yields NaN and optInt yields 0, and both fail the > 0 test.
     */
    public static void initParams(JSONObject initObject) {
        if (initObject != null) {
            // Clearing first discards items queued under the old settings and forces the instance
            // to be rebuilt.
            clear();
            if (initObject.has("TopMargin")) {
                double topMargin_ = initObject.optDouble("TopMargin");
                if (topMargin_ > 0) {
                    topMargin = topMargin_;
                }

            }
            if (initObject.has("Width")) {
                double width_ = initObject.optDouble("Width");
                if (width_ > 0) {
                    width = width_;
                }
            }
            if (initObject.has("Rate")) {
                double rate_ = initObject.optDouble("Rate");
                if (rate_ > 0) {
                    rate = rate_;
                }
            }
            if (initObject.has("bgColor")) {
                String bgColor_ = initObject.optString("bgColor");
                // Only a 9-character '#RRGGBBAA' form is accepted, which matches how RgbaToArgb
                // slices the string apart.
                if (bgColor_.length() == 9 && bgColor_.startsWith("#")) {
                    bgColor = bgColor_;
                }
            }
            if (initObject.has("FontFamily")) {
                String fontFamily_ = initObject.optString("FontFamily");
                if (fontFamily_.length() == 9 && fontFamily_.startsWith("#")) {
                    fontFamily = fontFamily_;
                }
            }

            if (initObject.has("Fontsize")) {
                int fontSize_ = initObject.optInt("Fontsize");
                if (fontSize_ > 0) {
                    fontSize = fontSize_;
                }
            }
            // Unlike the other keys, Switch is reset on every call: a missing key turns
            // announcements back on.
            switchStatus = initObject.optBoolean("Switch", true);

        }
    }

    /**
     * Creates the instance on first use. The constructor reads the current activity's display
     * density, so an activity must be available at that point.
     */
    public static AnnouncementQueue getInstance() {
        if (queue == null) {
            queue = new AnnouncementQueue();
        }
        return queue;
    }

    /**
     * Only enqueues; nothing appears until show() is called or the current item finishes
     * scrolling.
     */
    public void offer(Announcement announcement) {
        notifacationStr.offer(announcement);
    }

    /**
     * Posts a show request only when no window exists. While one is up, scrollFinished advances
     * the queue instead.
     */
    public void show() {
        if (mPopupWindow == null) {
            handler.sendEmptyMessage(AnnouncementHandler.showAnnouncement);
        }
    }

    @SuppressWarnings("deprecation")
    private void initPopupWindow() {
        RalnevanResource R = RalnevanResource.getInstance();
        Activity mActivity = Ralnevan.getCurrentActivity();
        parentLayout = new LinearLayout(mActivity);
        textView = new CNAutoScrollTextView(mActivity);

        WindowManager manage = mActivity.getWindowManager();
        Display display = manage.getDefaultDisplay();

        // Deprecated Display size getters, covered by the suppression along with
        // setBackgroundDrawable; they give pixel sizes.
        textViewWidth = (int) (display.getWidth() * width);

        textViewTopMargin = (int) (display.getHeight() * topMargin);

        textView.setWidth(textViewWidth);

        // 6 dp of bottom padding; dip2px adds 0.5 so the int cast rounds.
        textView.setPadding(0, 0, 0, (int) dip2px(mActivity, 6));
        textView.setGravity(Gravity.CENTER);

        textView.setTextSize(fontSize);
        textView.setScrollFinishedListener(AnnouncementQueue.this);

        // The strip is one line high: getTextSize returns pixels after setTextSize, and padding is
        // added. At density 2 with the default 18 sp this is 36 + 12 = 48 px.
        int height = (int) (textView.getTextSize() + textView.getPaddingBottom() + textView.getPaddingTop());

        RectShape shape = new RectShape();

        ShapeDrawable mDrawable = new ShapeDrawable(shape);
        int bgcolor = Color.parseColor(RgbaToArgb(bgColor));
        Paint paint = mDrawable.getPaint();

        // Horizontal gradient across the strip. Both end colors have zero alpha and the configured
        // color sits at the midpoint, so the background fades out toward the left and right edges.
        paint.setShader(new LinearGradient(0, height / 2, textViewWidth, height / 2,
                new int[] { 0x000000, bgcolor, 0x00000000 }, new float[] { 0, 0.5f, 1 }, Shader.TileMode.REPEAT));

        textView.setBackgroundDrawable(mDrawable);
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height));

        linkButton = new Button(mActivity);
        linkButton.setBackgroundDrawable(R.getDrawable("ralnevan_announcement_button"));
        linkButton.setLayoutParams(new ViewGroup.LayoutParams((int) dip2px(mActivity, 30), height));
        // INVISIBLE rather than GONE keeps the button's 30 dp slot, so the strip does not shift
        // when a link appears.
        linkButton.setVisibility(View.INVISIBLE);

        parentLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        parentLayout.setGravity(Gravity.CENTER);

        parentLayout.addView(textView);
        parentLayout.addView(linkButton);

        mPopupWindow = new PopupWindow(parentLayout, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // Clearing the field on any dismissal lets the next show() build and attach a new window.
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mPopupWindow = null;
            }
        });

    }

    @SuppressWarnings("deprecation")
    private void showAnnouncement() {
        Rect frame = new Rect();
        Activity mActivity = Ralnevan.getCurrentActivity();
        mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // The visible frame's top is the status bar height, which is added so the strip sits below
        // it.
        int statusBarHeight = frame.top;

        WindowManager manage = mActivity.getWindowManager();
        android.view.Display display = manage.getDefaultDisplay();

        // Showing can fail if the activity's window token is gone. Those errors are ignored and
        // the text below is still set.
        if (mPopupWindow != null && !mPopupWindow.isShowing()) {
            try {
                mPopupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT,
                        (int) ((1.0f - width) / 2 * display.getWidth()), textViewTopMargin + statusBarHeight); // x,y

                boolean isShow = mPopupWindow.isShowing();

            } catch (IllegalArgumentException e) {
            } catch (WindowManager.BadTokenException e) {
            } catch (IllegalStateException e) {
            }
        }
        // Checked before polling, so a dismiss is posted only when there is nothing to show; the
        // poll below then returns null.
        if (notifacationStr.size() == 0) {
            handler.sendEmptyMessage(AnnouncementHandler.dissmisAnnouncement);
        }

        Announcement announcement = new Announcement();
        announcement = notifacationStr.poll();

        if (announcement != null) {

            final String _href = announcement.getHref();

            // A null href hides the button. Otherwise the listener captures this announcement's
            // href and is replaced for each new item.
            if (_href == null) {
                linkButton.setVisibility(View.INVISIBLE);
            } else {
                linkButton.setVisibility(View.VISIBLE);

                linkButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        LaunchDashBoardItem.launchDashboardURL(_href, false);
                    }
                });
            }

            textView.setText(announcement.getContent());
            // Width and speed must be set through init before startScroll. The text view then
            // calls scrollFinished on this queue, which is its registered listener.
            textView.init(textViewWidth, scrollRate);
            textView.startScroll();
        }
    }

    /**
     * Converts dp to pixels by display density. The added 0.5 makes a later int cast round to
     * nearest: 5 dp at density 1.5 is 7.5 + 0.5 = 8.0, which casts to 8.
     */
    private static double dip2px(Context context, double dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return dipValue * scale + 0.5;
    }

    @Override
    public void scrollFinished() {
        if (notifacationStr != null) {
            if (notifacationStr.size() > 0) {
                handler.sendEmptyMessage(AnnouncementHandler.showAnnouncement);
            } else {
                handler.sendEmptyMessage(AnnouncementHandler.dissmisAnnouncement);
            }
        }
    }

    /**
     * Moves the last two characters, the alpha, to the front: '#11223380' becomes '#80112233'. It
     * expects the 9-character '#'-prefixed form that initParams enforces.
     */
    public String RgbaToArgb(String rgbaString) {
        int rgbaStrLen = rgbaString.length();

        return "#" + rgbaString.substring(rgbaStrLen - 2, rgbaStrLen) + rgbaString.substring(1, 7);
    }

}
