package com.ralnevan.android.cn.dynamicmenubar;

import android.graphics.Bitmap;

/**
 * The <code>MenuResource</code> is used to store the display information of the Ralnevan Menubar.
 *
 */
public class MenuResource {
    
    /**
     * One of the menubar button status.
     */
    public static final int BTN_STATUS_STATIC = 0;
    /**
     * One of the menubar button status.
     */
    public static final int BTN_STATUS_NORMAL = 1;
    /**
     * One of the menubar button status, showing the notice image.
     */
    public static final int BTN_STATUS_NOTICE = 2;

    /**
     * One of the button opening types: open in the dashboard.
     */
    public static final int BTN_OPEN_TYPE_DASHBOARD = 0;
    /**
     * One of the button opening types: open as cross promotion.
     */
    public static final int BTN_OPEN_TYPE_CROSSPROMOTION = 1;

    /**
     * May be null. releaseMenuList recycles this bitmap when the resource is in menuList, so it
     * must not be drawn after that.
     */
    private Bitmap normalImage;

    /**
     * May be null, and is recycled along with normalImage by releaseMenuList.
     */
    private Bitmap noticeImage;

    private String noticeImgName;

    private String id; 

    private String url; 

    /**
     * Expected to hold one of the BTN_STATUS_* values; the setter does not check the range.
     */
    private int btnStatus;

    /**
     * Expected to hold a BTN_OPEN_TYPE_* value. These use the same numbers, 0 and 1, as
     * DynamicMenuBarController.BUTTON_OPEN_TYPE_DASH and BUTTON_OPEN_TYPE_CP.
     */
    private int openType; 

    /**
     * Get the opening url of the current menu button.
     * 
     * @return Return the menu's opening url.
     */
    public String getUrl() {
        return url;
    }

    /**
     * Set the opening url of the current menu button.
     * 
     * @param url
     *            The opening url.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Get the icon bitmap of the current menu button.
     * 
     * @return Return the menu's icon bitmap.
     */
    public Bitmap getNormalImage() {
        return normalImage;
    }

    /**
     * Set the icon bitmap of the current menu button.
     * 
     * @param normalImage
     *            The icon bitmap.
     */
    public void setNormalImage(Bitmap normalImage) {
        // The reference is stored as given. If this resource sits in menuList, the same bitmap
        // object is later recycled.
        this.normalImage = normalImage;
    }

    /**
     *  Get the id of the current menu button.
     * 
     * @return Return the menu's id.
     */
    public String getId() {
        return id;
    }

    /**
     * Set the id of the current menu button.
     * 
     * @param id
     *            The menu's id.
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Get the opening way of the current menu button.
     * 
     * @return Return the menu's opening type.
     */
    public int getOpenType() {
        return openType;
    }
    /**
     * Set the opening way of the current menu button.
     * 
     * @param openType
     *            The menu's opening type.
     */
    public void setOpenType(int openType) {
        this.openType = openType;
    }

    /**
     * Get the notice image of the current menu button.
     * 
     * @return Return the menu's notice image bitmap.
     */
    public Bitmap getNoticeImage() {
        return noticeImage;
    }
    /**
     * Set the notice image of the current menu button.
     * 
     * @param noticeImage
     *            The menu's notice image bitmap.
     */
    public void setNoticeImage(Bitmap noticeImage) {
        // The reference is stored as given and is recycled with the menu list.
        this.noticeImage = noticeImage;
    }

    /**
     * The status of the menu button.
     * 
     * @return Return the menu button's status.
     */
    public int getBtnStatus() {
        return btnStatus;
    }

    /**
     * The status of the menu button.
     * 
     * @param btnStatus
     *            The menu button's status.
     */
    public void setBtnStatus(int btnStatus) {
        this.btnStatus = btnStatus;
    }


    /**
     *  Get the name of the notice image.
     * 
     * @return Return the notice image name.
     */
    public String getNoticeImgName() {
        return noticeImgName;
    }

    /**
     * Set the name of the notice image.
     * 
     * @param noticeImgName The notice image name. 
     */
    public void setNoticeImgName(String noticeImgName) {
        this.noticeImgName = noticeImgName;
    }
}
