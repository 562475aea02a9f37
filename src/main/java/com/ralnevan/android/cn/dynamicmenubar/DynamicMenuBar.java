/*
 * Shows a small icon overlay that expands into a slide-in toolbar of menu buttons, and keeps the
 * two views in step on rotation, focus and notice changes. The constructor inflates both views
 * from RalnevanResource, publishes its handler weakly through DynamicMenuBarController.handlerRef
 * and reads visibility and gravity attributes. initView then adds fixed buttons chosen by
 * GlobalVAR.nakedFlag. When DynamicMenuBarController.menuList is present, they are replaced by
 * buttons built from that map, padded with invisible placeholders to 8 slots in landscape or 5 in
 * portrait. Public setters and controller requests become messages for MenuBarHandler, so view
 * changes run on that handler's looper. Showing and hiding the toolbar swaps its visibility with
 * the icon's and tracks the result in showFlag.
 */
package com.ralnevan.android.cn.dynamicmenubar;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.Platform;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.LaunchDashBoardItem;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.cn.widget.CNSlideDialog;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.notification.OnClickMsgTask;
import com.ralnevan.android.utils.MLog;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map.Entry;

public class DynamicMenuBar extends FrameLayout {
    /**
     * Message codes for MenuBarHandler's switch. The handler is also published through
     * DynamicMenuBarController.handlerRef, so these values are the codes other code posts to it,
     * and each must stay distinct.
     */
    public final static int rankingButtonViewVisibility = 6655;
    public final static int menuVisibility = 320;
    public final static int changeGravity = 321;
    public final static int changeDynamicMenu = 18;
    public final static int setMessageButton = 19;
    public final static int hideMenu = 20;
    public final static int showMenu = 21;
    public final static int splashMenu = 22;
    public final static int hideAndUpdateNotice = 23;
    /** account button's reference */
    private ImageButton accoutBtn;
    /** message button's reference */
    private ImageButton btnMessage;
    private ImageButton btnRank;
    private ImageButton btnMoreGame;// more game button reference
    private ImageButton btnCS;// CS button reference
    /** dialog opened by cross promotion buttons */
    private CNSlideDialog slideDialog;
    /**
     * True once the dynamic buttons have been built from menuList. It blocks a second build in
     * initDynamicMenu and the changeDynamicMenu case, and it lets updateBtn run.
     */
    private boolean dFlag = false;
    /**
     * True while the toolbar is shown in place of the icon. It is set when the slide-in starts (or
     * at once below API 14) and cleared when the slide-out ends, and the menuVisibility case uses
     * it to pick which view to change.
     */
    private boolean showFlag = false;
    /**
     * Set at the end of initView. It keeps onAttachedToWindow from adding the views a second time,
     * and it makes the visibility and gravity setters post messages only once the views exist in
     * this layout.
     */
    private boolean initFlag = false;

    /** view's inflate service */
    private LayoutInflater inflater = null;
    /** menu bar status visible, invisible or gone */
    private int visibility = View.VISIBLE;
    /**
     * Gravity used for the icon container's layout params until an XML attribute or
     * setMenuIconGravity replaces it.
     */
    private int gravity = Gravity.LEFT | Gravity.TOP;

    /** top menu bar */
    private View menu;
    /** inner layout(LinearLayout) hold all menus */
    private LinearLayout innerLinearLayout;
    /** context the view was created with */
    private Context mContext;
    /** ralnevan icon layout container */
    private RelativeLayout ralnevanIconRl;
    /** top menu bar */
    private LinearLayout toolbar;
    /** back button */
    private ImageButton btnback;
    /** ralnevan icon */
    private ImageButton btn_mobageicon;
    /** if there are any new notice of ralnevan icon, a light will be displayed */
    private ImageView newNotice;

    /** slide animation resource ids */
    private int mAniSlideLeftOutId;
    /**
     * Both ids are resolved once in the constructor and reused by every show and hide animation
     * below.
     */
    private int mAniSlideLeftInId;

    /**
     * Created on the constructing thread, so messages posted to it run on that thread's looper,
     * normally the UI thread where views may be touched.
     */
    public Handler menuBarMsgHandler;

    /**
     * Passes null attributes, so the default visibility and gravity stay in place.
     */
    public DynamicMenuBar(Context context) {
        this(context, null);
    }

    /**
     * Builds the views but does not add them; they are added to this FrameLayout only in initView,
     * so nothing shows until inflation finishes or the view is first attached.
     */
    public DynamicMenuBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        menuBarMsgHandler = new MenuBarHandler();
        // Weak, so the controller's reference does not keep this view and its context alive once
        // nothing else holds them.
        DynamicMenuBarController.handlerRef = new WeakReference<Handler>(
                menuBarMsgHandler);

        RalnevanResource resource = RalnevanResource.getInstance();
        // The casts require the root of these layouts to be a LinearLayout and a RelativeLayout;
        // any other root type throws ClassCastException here.
        menu = (LinearLayout) resource.getLayoutForView("mobagemenu");
        ralnevanIconRl = (RelativeLayout) resource.getLayoutForView("ralnevan_icon");

        toolbar = (LinearLayout) menu.findViewById(resource.getId("includemenu"));
        // Starts collapsed: only the icon is meant to show until showMenu runs.
        toolbar.setVisibility(View.INVISIBLE);

        btnback = (ImageButton) toolbar.findViewById(resource.getId("btn_bar_back"));
        // One listener class serves both buttons and tells them apart by view id.
        btnback.setOnClickListener(new RalnevanOnCliskListener());

        btn_mobageicon = (ImageButton) ralnevanIconRl.findViewById(resource.getId("btn_mobageicon"));
        btn_mobageicon.setOnClickListener(new RalnevanOnCliskListener());

        newNotice = (ImageView) ralnevanIconRl.findViewById(resource.getId("img_new"));

        mAniSlideLeftOutId = resource.getAnim("ralnevan_slide_left_out");
        mAniSlideLeftInId = resource.getAnim("ralnevan_slide_left_in");
        // resolve visible/invisible/gone of menu bar and its location

        if (attrs != null) {
            // Attributes are read with a null namespace, so only un-prefixed attributes match. A
            // missing or unrecognised value leaves the field default unchanged.
            String visibilityString = attrs.getAttributeValue(null, "visibility");
            if ("visible".equals(visibilityString)) {
                visibility = View.VISIBLE;
            } else if ("invisible".equals(visibilityString)) {
                visibility = View.INVISIBLE;
            } else if ("gone".equals(visibilityString)) {
                visibility = View.GONE;
            }

            String gravityString = attrs.getAttributeValue(null, "gravity");
            // Only these four exact strings are recognised; for example "left|top" is not matched
            // and keeps the default LEFT|TOP.
            if ("top|left".equals(gravityString)) {
                gravity = Gravity.LEFT | Gravity.TOP;
            } else if ("top|right".equals(gravityString)) {
                gravity = Gravity.RIGHT | Gravity.TOP;
            } else if ("bottom|left".equals(gravityString)) {
                gravity = Gravity.LEFT | Gravity.BOTTOM;
            } else if ("bottom|right".equals(gravityString)) {
                gravity = Gravity.RIGHT | Gravity.BOTTOM;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onAttachedToWindow() {
        // onFinishInflate already runs initView for XML-inflated instances. For instances built in
        // code, init happens on the first attach instead. The flag stops the same child views from
        // being added twice, which addView rejects for a view that already has a parent.
        if (!initFlag) {
            initView();
        }
        // Every attach resets to the collapsed state: toolbar hidden, icon shown, showFlag
        // cleared.
        toolbar.setVisibility(View.INVISIBLE);
        btn_mobageicon.setVisibility(View.VISIBLE);
        
        // No animation on attach; the light is only shown or hidden.
        updateNewNotice(false);
        showFlag = false;
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // On regaining focus, button images and the notice light are refreshed, so status changes
        // made while the window lacked focus appear.
        if (hasWindowFocus) {
            updateBtn();
            updateNewNotice(false);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }

    /**
     * Order matters: the menu view is added first, the dynamic buttons then replace the default
     * ones inside it, and the icon container is added last so it draws above the menu in this
     * FrameLayout. The icon area is a square of side screenWidth / 8; for example, a 720 px wide
     * screen gives 90 x 90 px.
     */
    private void initView() {
        initDefaultMenu();
        initDynamicMenu(getResources().getConfiguration().orientation);
        FrameLayout.LayoutParams mLayoutParams = new FrameLayout.LayoutParams(
                GlobalVAR.screenWidth / 8, GlobalVAR.screenWidth / 8, gravity);
        ralnevanIconRl.setVisibility(visibility);
        ralnevanIconRl.setGravity(gravity);
        addView(ralnevanIconRl, mLayoutParams);
        initFlag = true;
    }

    private void initDefaultMenu() {
        RalnevanResource resource = RalnevanResource.getInstance();
        // Found again by id because initDynamicMenu also reassigns this field to the same view.
        innerLinearLayout = (LinearLayout) toolbar.findViewById(resource.getId("linearLayout2"));
        // initialize the default menu button.
        if (GlobalVAR.nakedFlag.equals("0")) {
            LinearLayout morgamegameitem = (LinearLayout) resource.
                    getLayoutForView("ralnevan_menu_item");
            btnMoreGame = (ImageButton) morgamegameitem.findViewById
                    (resource.getId("menu_item_btn"));
            // Each tag holds a path plus the start of a query. The click handler appends u, gid
            // and user_id, giving API_SERVER +
            // "/_game_top?frm=game&u=<userId>&gid=<appId>&user_id=<userId>".
            btnMoreGame.setTag("/_game_top?frm=game&");
            btnMoreGame.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    LaunchDashBoardItem.launchDashboardURL(mContext, GlobalVAR.API_SERVER + v.getTag().toString() + "u="
                            + Platform.getInstance().getUserId() + "&gid=" + Platform.getInstance().getAppId() + "&user_id=" + Platform.getInstance().getUserId());
                }
            });
            btnMoreGame.setImageDrawable(resource.getDrawable("ralnevan_bar_game"));
            innerLinearLayout.addView(morgamegameitem);

            LinearLayout messageitem = (LinearLayout) resource.getLayoutForView("ralnevan_menu_item");
            btnMessage = (ImageButton) messageitem.findViewById(resource.getId("menu_item_btn"));
            btnMessage.setTag("/_mm_list?frm=game&");
            btnMessage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    LaunchDashBoardItem.launchDashboardURL(mContext, GlobalVAR.API_SERVER + v.getTag().toString() + "u="
                            + Platform.getInstance().getUserId() + "&gid=" + Platform.getInstance().getAppId() + "&user_id=" + Platform.getInstance().getUserId());
                    // After the list opens, the icon is set back to the plain message drawable.
                    btnMessage.setImageDrawable(RalnevanResource.getInstance().getDrawable("ralnevan_bar_message"));
                }
            });
            btnMessage.setImageDrawable(resource.getDrawable("ralnevan_bar_message"));
            innerLinearLayout.addView(messageitem);
        } else if (GlobalVAR.nakedFlag.equals("1")) {
            LinearLayout csitem = (LinearLayout) resource.getLayoutForView("ralnevan_menu_item");
            btnCS = (ImageButton) csitem.findViewById(resource.getId("menu_item_btn"));
            btnCS.setTag("/_cs_index?");
            btnCS.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // This URL carries app_id from GlobalVAR.gameId and no user fields; the same
                    // string is built again for the launch call.
                    String launchurl = GlobalVAR.API_SERVER + v.getTag().toString()
                            + "app_id=" + GlobalVAR.gameId;
                    MLog.e("dynamic", "launch url : " + launchurl);
                    LaunchDashBoardItem.launchDashboardURL(mContext, GlobalVAR.API_SERVER + v.getTag().toString()
                            + "app_id=" + GlobalVAR.gameId);
                }
            });
            btnCS.setImageDrawable(resource.getDrawable("ralnevan_bar_cs"));
            innerLinearLayout.addView(csitem);
        }

        LinearLayout accountitem = (LinearLayout) resource.getLayoutForView("ralnevan_menu_item");
        accoutBtn = (ImageButton) accountitem.findViewById(resource.getId("menu_item_btn"));
        accoutBtn.setOnClickListener(new CommonMenuOnCliskListener());
        accoutBtn.setImageDrawable(resource.getDrawable("ralnevan_bar_recharge"));
        // The tag ends in "?", so the appended "u=" starts the query string.
        accoutBtn.setTag("/_coin_hist?");

        accoutBtn.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                LaunchDashBoardItem.launchDashboardURL(mContext, GlobalVAR.API_SERVER + v.getTag().toString() + "u="
                        + Platform.getInstance().getUserId() + "&gid=" + Platform.getInstance().getAppId() + "&user_id=" + Platform.getInstance().getUserId());
            }
        });
        innerLinearLayout.addView(accountitem);

        // The bar is full width and screenWidth / 8 tall, the same size as the icon's side.
        android.widget.FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            GlobalVAR.screenWidth / 8);
        menu.setVisibility(visibility);
        addView(menu, layoutParam);
    }

    /**
     * Runs at most once per dFlag value and only when menuList exists. It clears the row,
     * including the default buttons, and refills it. Landscape holds 8 slots and portrait 5. For
     * example, 3 entries in portrait give 3 buttons plus 2 placeholders = 5 children, and 10
     * entries in landscape keep only the first 8 the map's iterator yields.
     */
    private void initDynamicMenu(int orientation) {

        if (DynamicMenuBarController.menuList != null && !isdFlag()) {
            // add dynamic button
            RalnevanResource resource = RalnevanResource.getInstance();
            innerLinearLayout = (LinearLayout) toolbar.findViewById(resource.getId("linearLayout2"));
            if (DynamicMenuBarController.menuList != null) {
                innerLinearLayout.removeAllViews();
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // Which entries survive the cut depends on the iteration order of menuList.
                    if (DynamicMenuBarController.menuList.size() >= 8) {
                        Iterator<Entry<String, MenuResource>> it = DynamicMenuBarController.menuList.entrySet().iterator();
                        int i = 0;
                        AddLimitedBtn(it, i, 8);
                    } else {
                        createMenuFromList();
                        for (int i = 0; i < (8 - DynamicMenuBarController.menuList.size()); i++) {
                            addEmptyBtn();
                        }
                    }
                } else {
                    if (DynamicMenuBarController.menuList.size() >= 5) {
                        Iterator<Entry<String, MenuResource>> it = DynamicMenuBarController.menuList.entrySet().iterator();
                        int i = 0;
                        AddLimitedBtn(it, i, 5);
                    } else {
                        createMenuFromList();
                        for (int i = 0; i < (5 - DynamicMenuBarController.menuList.size()); i++) {
                            addEmptyBtn();
                        }
                    }
                }
            }
            // Marks the row as built. Later changeDynamicMenu messages do nothing, and updateBtn
            // starts refreshing images.
            dFlag = true;
        }
    }

    /**
     * Adds a button for every entry with no limit; callers use it only when the size is below the
     * slot count.
     */
    private void createMenuFromList() {
        RalnevanResource resource = RalnevanResource.getInstance();
        Iterator<Entry<String, MenuResource>> it = DynamicMenuBarController.menuList.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, MenuResource> entry = it.next();
            MenuResource menuResource = entry.getValue();
            LinearLayout item = (LinearLayout) resource.getLayoutForView("ralnevan_menu_item");
            ImageButton imgbtn = (ImageButton) item.findViewById(resource.getId("menu_item_btn"));
            initBtnSp(imgbtn, menuResource);
            // Weight 1 gives each item, real or placeholder, an equal share of the row's spare
            // space.
            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            item.setLayoutParams(layoutParam);
            innerLinearLayout.addView(item);

        }
    }

    /**
     * Adds buttons from the iterator's current position until it runs out or i reaches j. i is the
     * number of children already present, so onConfigurationChanged can resume part way; for
     * example, i = 5 and j = 8 adds at most 3.
     */
    private void AddLimitedBtn(Iterator<Entry<String, MenuResource>> it, int i, int j) {
        RalnevanResource resource = RalnevanResource.getInstance();
        while (it.hasNext() && i < j) {
            Entry<String, MenuResource> entry = it.next();
            MenuResource menuResource = entry.getValue();
            LinearLayout item = (LinearLayout) resource.getLayoutForView("ralnevan_menu_item");
            ImageButton imgbtn = (ImageButton) item.findViewById(resource.getId("menu_item_btn"));
            initBtnSp(imgbtn, menuResource);
            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            item.setLayoutParams(layoutParam);
            innerLinearLayout.addView(item);
            i++;
        }
    } 

    /**
     * INVISIBLE keeps the placeholder's space, unlike GONE, so real buttons keep the width they
     * would have in a full row. It has no listener and no tag.
     */
    private void addEmptyBtn() {
        RalnevanResource resource = RalnevanResource.getInstance();
        LinearLayout item = (LinearLayout) resource.getLayoutForView("ralnevan_menu_item");

        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        item.setLayoutParams(layoutParam);
        item.setVisibility(View.INVISIBLE);
        innerLinearLayout.addView(item);
    }

    /**
     * The tag is the resource's id, while updateBtn and the Sp listeners look buttons up by the
     * map key. Those lookups therefore need each key to equal its resource's id.
     */
    private void initBtnSp(ImageButton imgbtn, MenuResource menuResource) {
        imgbtn.setTag(menuResource.getId());
        // the button's url is kept in its content description
        imgbtn.setContentDescription(menuResource.getUrl());
        // openType 0 opens the URL through LaunchDashBoardItem and 1 opens it in a slide dialog;
        // other values get no click listener. A non-zero btnStatus picks the Sp listener, which
        // sets status 1 after the click.
        if (menuResource.getOpenType() == 0) {
            if (menuResource.getBtnStatus() == 0)
                imgbtn.setOnClickListener(new CommonMenuOnCliskListener());
            else
                imgbtn.setOnClickListener(new CommonMenuOnCliskListenerSp());
        } else if (menuResource.getOpenType() == 1) {
            if (menuResource.getBtnStatus() == 0)
                imgbtn.setOnClickListener(new CrossPromotionOnClickListener());
            else
                imgbtn.setOnClickListener(new CrossPromotionOnClickListenerSp());
        }
        setBtnImg(imgbtn, menuResource);
    }

    /**
     * Runs only after the row is built. Entries with status 0 are skipped. findViewWithTag returns
     * null for entries not in the row, such as those cut by the slot limit, and setBtnImg ignores
     * null.
     */
    private void updateBtn() {
        if (DynamicMenuBarController.menuList != null && isdFlag()) {
            Iterator<Entry<String, MenuResource>> it = DynamicMenuBarController.menuList.entrySet().iterator();
            while (it.hasNext()) {
                Entry<String, MenuResource> entry = it.next();
                String tag = entry.getKey();
                MenuResource menuResource = entry.getValue();
                if (menuResource.getBtnStatus() != 0) {
                    ImageButton btn = (ImageButton) innerLinearLayout.findViewWithTag(tag);
                    setBtnImg(btn, menuResource);
                }
            }
        }
    }
    
    /**
     * The light shows only when the controller's isMsgUpdate is set, the icon button is VISIBLE
     * and it is actually on screen (isShown also checks its ancestors). Otherwise a visible light
     * is set to GONE. needAnim adds the fade only when the light is being shown.
     */
    private void updateNewNotice( boolean needAnim) {
        RalnevanResource resource = RalnevanResource.getInstance();
        if (DynamicMenuBarController.isMsgUpdate 
                && btn_mobageicon.getVisibility() == View.VISIBLE 
                && btn_mobageicon.isShown()) {
            newNotice.setVisibility(View.VISIBLE);
            if (needAnim) {
                Animation anim = AnimationUtils.loadAnimation(mContext, resource.getAnim("ralnevan_fade_in_out"));
                newNotice.startAnimation(anim);
            }
        } else {
            if (newNotice.getVisibility() == View.VISIBLE) {
                newNotice.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Status 2 shows the notice image and every other status shows the normal one, so setting
     * status 1 after a click clears the notice look.
     */
    private void setBtnImg(ImageButton imgbtn, MenuResource menuResource) {
        if (imgbtn != null && menuResource != null) {
            if (menuResource.getBtnStatus() == 2) {
                imgbtn.setImageBitmap(menuResource.getNoticeImage());
            } else {
                imgbtn.setImageBitmap(menuResource.getNormalImage());
            }
        }
    }

    /**
     * @return btnRank
     */
    public ImageButton getBtnRank() {
        return btnRank;
    }

    /**
     * Returns this view itself, which is the root FrameLayout.
     */
    public FrameLayout getRootview() {
        return this;
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    public View getMenu() {
        return menu;
    }

    public boolean isdFlag() {
        return dFlag;
    }

    public void setdFlag(boolean dFlag) {
        this.dFlag = dFlag;
    }

    /**
     * The click task runs on the controller's thread pool, not on the calling thread.
     */
    private void sendClickMsg() {
        DynamicMenuBarController.getThreadPoolInstance().submit(new OnClickMsgTask());
    }

    /**
     * The content description holds the URL, and "u=...&user_id=..." is appended directly. The
     * stored URL must therefore already end in "?" or "&" to form a valid query.
     */
    private class CommonMenuOnCliskListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            LaunchDashBoardItem.launchDashboardURL(GlobalVAR.gameActivity.getApplicationContext(), v.getContentDescription() + "u="
                    + Platform.getInstance().getUserId() + "&user_id=" + Platform.getInstance().getUserId());
        }
    }

    /**
     * Opens the URL, then sets the entry's status to 1 and redraws the button. This needs menuList
     * to contain the button's tag as a key.
     */
    private class CommonMenuOnCliskListenerSp implements OnClickListener {
        @Override
        public void onClick(View v) {
            LaunchDashBoardItem.launchDashboardURL(GlobalVAR.gameActivity.getApplicationContext(),
                    v.getContentDescription() + "u=" + Platform.getInstance().getUserId() + "&user_id=" + Platform.getInstance().getUserId());
            String btnId = (String) v.getTag();
            MenuResource mr = DynamicMenuBarController.menuList.get(btnId);
            mr.setBtnStatus(1);
            setBtnImg((ImageButton) v, mr);
        }
    }

    /**
     * The ids are resolved when the listener is created. An icon tap clears the controller's
     * message flag, hides the light, shows the toolbar and submits the click task; a back tap
     * hides the toolbar.
     */
    private class RalnevanOnCliskListener implements OnClickListener {
        private RalnevanResource resource = RalnevanResource.getInstance();
        private int mRalnevanIconId = resource.getId("btn_mobageicon"), mBarBackId = resource.getId("btn_bar_back");

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == mRalnevanIconId) {
                DynamicMenuBarController.isMsgUpdate = false;
                updateNewNotice(false);
                showMenu();
                sendClickMsg();
            } else if (id == mBarBackId) {
                hideMenu();
            }
        }

    }

    private class CrossPromotionOnClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                // A new dialog is made on every click and kept in slideDialog, so
                // onConfigurationChanged moves the most recent one.
                slideDialog = new CNSlideDialog(ActivityStorage.getInstance().getCurrent());

                Configuration config = mContext.getResources().getConfiguration();
                // The dialog slides from the right in landscape and from the bottom otherwise;
                // onConfigurationChanged applies the same rule on rotation.
                if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    slideDialog.setGravity(Gravity.RIGHT);
                } else {
                    slideDialog.setGravity(Gravity.BOTTOM);
                }
                slideDialog.setTimeout(30000);
                slideDialog.loadUrl(v.getContentDescription().toString());
                slideDialog.showDialog();
            } catch (SDKException e) {
                e.printStackTrace();
            }
        }
    }

    private class CrossPromotionOnClickListenerSp implements OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                slideDialog = new CNSlideDialog(ActivityStorage.getInstance().getCurrent());
                Configuration config = mContext.getResources().getConfiguration();
                if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    slideDialog.setGravity(Gravity.RIGHT);
                } else {
                    slideDialog.setGravity(Gravity.BOTTOM);
                }
                slideDialog.setTimeout(30000);
                slideDialog.loadUrl(v.getContentDescription().toString());
                slideDialog.showDialog();
                // The status update comes after showDialog, so if setup throws, the entry keeps
                // its notice status.
                String btnId = (String) v.getTag();
                MenuResource mr = DynamicMenuBarController.menuList.get(btnId);
                mr.setBtnStatus(1);
                setBtnImg((ImageButton) v, mr);
            } catch (SDKException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applied on the handler's thread; the handler skips the change while btnRank is null.
     */
    public void setRankButtonVisibility(int visibility) {
        Message msg = new Message();
        msg.what = DynamicMenuBar.rankingButtonViewVisibility;
        MLog.i("TAG", "::::::FROM:::" + visibility);
        msg.arg1 = visibility;
        menuBarMsgHandler.sendMessage(msg);
    }

    /**
     * The value is always stored so that initView applies it if init has not run yet. A message is
     * posted only after init, because the handler changes views that initView adds.
     */
    public void setMenubarVisibility(int paramVisibility) {
        visibility = paramVisibility;
        if (initFlag) {
            Message menuMsg = new Message();
            menuMsg.what = menuVisibility;
            menuMsg.arg1 = paramVisibility;
            menuBarMsgHandler.sendMessage(menuMsg);
        }
    }

    /**
     * Stored for initView before init, and posted as a message after it.
     */
    public void setMenuIconGravity(int paramGravity) {
        gravity = paramGravity;
        if (initFlag) {
            Message menuIconMsg = new Message();
            menuIconMsg.what = changeGravity;
            menuIconMsg.arg1 = paramGravity;
            menuBarMsgHandler.sendMessage(menuIconMsg);
        }
    }

    public void hideMenuBar() {
        // The toolbar starts sliding out one second after the call.
        menuBarMsgHandler.sendEmptyMessageDelayed(hideMenu, 1000);
    }

    public void showMenuBar() {
        menuBarMsgHandler.sendEmptyMessage(showMenu);
    }

    /**
     * Runs every view change requested through the public methods or by the controller on this
     * handler's looper.
     */
    class MenuBarHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case rankingButtonViewVisibility:
                if (getBtnRank() != null) {
                    getBtnRank().setVisibility(msg.arg1);
                    MLog.i("TAG", "::::::TO:::" + msg.arg1);
                }
                break;
            // VISIBLE targets the toolbar if showFlag is set and the icon container otherwise; any
            // other value targets the toolbar if it is on screen and the icon container otherwise.
            // For example, GONE while the toolbar is open hides only the toolbar, and showFlag
            // stays true, so a later VISIBLE brings the toolbar back.
            case menuVisibility:
                if (msg.arg1 == View.VISIBLE) {
                    if (showFlag) {
                        toolbar.setVisibility(msg.arg1);
                        toolbar.invalidate();
                        toolbar.requestLayout();
                    } else {
                        ralnevanIconRl.setVisibility(msg.arg1);
                        ralnevanIconRl.invalidate();
                        ralnevanIconRl.requestLayout();
                    }
                } else {
                    if (toolbar.isShown()) {
                        toolbar.setVisibility(msg.arg1);
                        toolbar.invalidate();
                        toolbar.requestLayout();
                    } else {
                        ralnevanIconRl.setVisibility(msg.arg1);
                        ralnevanIconRl.invalidate();
                        ralnevanIconRl.requestLayout();
                    }
                }
                break;
            // Replaces the icon container's params with MATCH_PARENT by WRAP_CONTENT at the new
            // gravity, so the screenWidth / 8 square size set in initView no longer applies.
            case changeGravity:
                ralnevanIconRl.setGravity(msg.arg1);
                FrameLayout.LayoutParams mLayoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, msg.arg1);
                ralnevanIconRl.setLayoutParams(mLayoutParams);
                ralnevanIconRl.invalidate();
                ralnevanIconRl.requestLayout();
                break;
            case changeDynamicMenu:
                // Builds the dynamic row only if it has not been built yet.
                if (!isdFlag())
                    initDynamicMenu(mContext.getResources().getConfiguration().orientation);
                break;
            case setMessageButton:
                // Refreshes the button images and, when the light is to be shown, fades it in.
                updateBtn();
                updateNewNotice(true);
                break;
            case hideMenu:
                hideMenu();
                break;
            case showMenu:
                showMenu();
                break;
            case hideAndUpdateNotice:
                hideAndUpdateNotice();
                break;
            case splashMenu:
                splashMenuBar();
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Does nothing if the toolbar is not on screen. The toolbar is hidden and the icon restored
     * only when the slide-out animation ends, so the animation plays on a visible toolbar.
     */
    public void hideMenu() {
        if (toolbar.isShown()) {
            Animation toolAnim = AnimationUtils.loadAnimation(GlobalVAR.gameActivity.getApplicationContext(), mAniSlideLeftOutId);
            toolAnim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    toolbar.setVisibility(View.INVISIBLE);
                    btn_mobageicon.setVisibility(View.VISIBLE);
                    showFlag = false;
                }
            });
            toolbar.startAnimation(toolAnim);
        }
    }

    /**
     * On API 14 and above, the views are swapped when the slide-in starts; below that, they are
     * swapped before the animation starts. If the animation resource is missing, loadAnimation
     * throws before any visibility change, so the bar stays collapsed and the error is logged.
     */
    public void showMenu() {
        try {
            Animation a = AnimationUtils.loadAnimation(
                    GlobalVAR.gameActivity.getApplicationContext(), mAniSlideLeftInId);
            if(Integer.parseInt(Build.VERSION.SDK) >= 14){
                a.setAnimationListener(new Animation.AnimationListener() {
                    
                    @Override
                    public void onAnimationStart(Animation animation) {
                        btn_mobageicon.setVisibility(View.GONE);
                        toolbar.setVisibility(View.VISIBLE);
                        showFlag = true;
                    }
                    
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                    
                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                });
            } else {
                btn_mobageicon.setVisibility(View.GONE);
                toolbar.setVisibility(View.VISIBLE);
                showFlag = true;
            }

            toolbar.startAnimation(a);
        } catch (Resources.NotFoundException e1) {
            MLog.e("DynamicMenuBar", e1.toString());
        }
    }

    /**
     * Runs only while the menu is visible. The toolbar slides in with the light hidden, and 5
     * seconds after the slide-in ends, hideAndUpdateNotice is posted. The controller's showFlag is
     * cleared as soon as the animation starts.
     */
    public void splashMenuBar() {
        if (menu.getVisibility() == View.VISIBLE) {
            Animation toolAnim = AnimationUtils.loadAnimation(GlobalVAR.gameActivity.getApplicationContext(), mAniSlideLeftInId);
            toolAnim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    if (newNotice.getVisibility() == View.VISIBLE) {
                        newNotice.setVisibility(View.GONE);
                    }
                    btn_mobageicon.setVisibility(View.GONE);
                    toolbar.setVisibility(View.VISIBLE);
                    showFlag = true;
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    menuBarMsgHandler.sendEmptyMessageDelayed(hideAndUpdateNotice, 5000);
                }
            });
            toolbar.startAnimation(toolAnim);
            DynamicMenuBarController.showFlag = false;
        }
    }
    
    /**
     * Works like hideMenu, but after the slide-out it also re-checks the notice light with
     * animation.
     */
    public void hideAndUpdateNotice() {
        if (toolbar.isShown()) {
            Animation toolAnim = AnimationUtils.loadAnimation(GlobalVAR.gameActivity.getApplicationContext(), mAniSlideLeftOutId);
            toolAnim.setAnimationListener(new Animation.AnimationListener() {
                
                @Override
                public void onAnimationStart(Animation animation) {
                }
                
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                
                @Override
                public void onAnimationEnd(Animation animation) {
                    toolbar.setVisibility(View.INVISIBLE);
                    // The icon must be VISIBLE before updateNewNotice runs, because that method
                    // shows the light only while the icon is visible and on screen.
                    btn_mobageicon.setVisibility(View.VISIBLE);
                    updateNewNotice(true);
                    showFlag = false;
                }
            });
            toolbar.startAnimation(toolAnim);
        }
    }

    /**
     * Portrait trims the row to 5 children. Landscape skips as many map entries as there are
     * children, appends up to 8 buttons, then pads to 8 with placeholders. For example, 7 entries
     * with a 5-child portrait row give 5 + 2 buttons + 1 placeholder = 8. This relies on the row's
     * order matching the map's iteration order.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (innerLinearLayout.getChildCount() > 5) {
                // Children are removed from the last index down, so the indices still to remove
                // stay valid.
                for (int i = innerLinearLayout.getChildCount() - 1; i > 4; i--) {
                    innerLinearLayout.removeViewAt(i);
                }
            }
        }

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            RalnevanResource.getInstance();
            if (DynamicMenuBarController.menuList != null && DynamicMenuBarController.menuList.size() > 5 && innerLinearLayout.getChildCount() <= 5) {
                Iterator<Entry<String, MenuResource>> it = DynamicMenuBarController.menuList.entrySet().iterator();
                int i = 0;
                while (i < innerLinearLayout.getChildCount()) {
                    it.next();
                    i++;
                }
                AddLimitedBtn(it, i, 8);
            }
            if (innerLinearLayout.getChildCount() < 8) {
                for (int i = innerLinearLayout.getChildCount(); i < 8; i++) {
                    addEmptyBtn();
                }
            }
        }
        // Only the most recently opened dialog is moved to match the new orientation.
        if (slideDialog != null) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                slideDialog.setGravity(Gravity.RIGHT);
            } else {
                slideDialog.setGravity(Gravity.BOTTOM);
            }
        }
    }

}
