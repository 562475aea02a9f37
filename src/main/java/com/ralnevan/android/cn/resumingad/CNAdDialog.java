/*
 * Shows a resume advertisement as a dialog. The constructor measures the screen's shorter side and
 * picks a region-dependent fallback link, then onCreate scales the ad image and a close icon from
 * that size. The image and link passed to setBitmap and setHref are read only in onCreate and in
 * the click handler, so they must be set before the dialog is first shown. The overridden dismiss
 * clears both fields.
 */
package com.ralnevan.android.cn.resumingad;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.LaunchDashBoardItem;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.cn.widget.CNSlideDialog;
import com.ralnevan.android.utils.MLog;

public class CNAdDialog extends Dialog {
    private static final String TAG="CNAdDialog";
    private String defaultPath = "";
    private String defaultHref = null;

    private int screenWidth;

    private Bitmap bitmap;
    private String href;
    
    private Context context;

    public CNAdDialog(Context context) {
        super(context, RalnevanResource.getInstance().getStyle("mbga_cp_dialog"));
        defaultHref = GlobalVAR.API_SERVER+defaultPath;

        // Needs a current activity in ActivityStorage, because the screen size is read from that
        // activity's window manager.
        setWidth();
        this.context = context;
        if(GlobalVAR.REGION == Ralnevan.Region.CN){
        	defaultPath = "/_game_top?_from=resume";
        }
        else if(GlobalVAR.REGION == Ralnevan.Region.TW){
        	defaultPath = "/_u?u="+Platform.getInstance().getUserId();  //back to user profile page
        }
        // Final value of the fallback link, built after the region has chosen defaultPath; for any
        // region other than CN or TW the path stays empty and the link is the bare API server.
        defaultHref = GlobalVAR.API_SERVER+defaultPath;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final RalnevanResource R = RalnevanResource.getInstance();

        setContentView(R.getLayoutForView("ralnevan_resume_ad_layout"));
        
        ImageView resumeAd = (ImageView) this.findViewById(R.getId("mbga_resume_ad"));
        if(bitmap != null) {
            // The ad is four fifths of the shorter side wide, and its height keeps the bitmap's
            // aspect ratio in integer math: with screenWidth 1080 and a 600x300 bitmap, width is
            // 864 and height is 864*300/600 = 432.
            int width = screenWidth*4/5;
            int height = width*bitmap.getHeight()/bitmap.getWidth();
            
            resumeAd.setImageBitmap(CNSlideDialog.zoomAndRotateImageBySize(bitmap, width, height, 0));
            MLog.d(TAG, "retrieve and set remote ad image succesfully");
        }
        resumeAd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// Uses the region fallback link when href is null or empty.
            	LaunchDashBoardItem.launchDashboardURL(href!=null&&href.length()!= 0?href:defaultHref,false);
                dismiss();
            }
        });

        ImageView adClose = (ImageView) this.findViewById(R.getId("mbga_ad_close"));
        Bitmap bitmapClose = R.getBitmap("ralnevan_resume_ad_close");
        // The close icon is a square one tenth of the shorter side, for example 108x108 pixels
        // when screenWidth is 1080.
        int thumbnailWidth = screenWidth/10;
        adClose.setImageBitmap(CNSlideDialog.zoomAndRotateImageBySize(bitmapClose, thumbnailWidth, thumbnailWidth, 0));
        adClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setHref(String href) {
        this.href = href;
    }
    
    @Override
    public void dismiss() {
        // An IllegalArgumentException from the superclass dismiss is swallowed, so the fields
        // below are still cleared.
        try{
            super.dismiss();
        } catch(IllegalArgumentException e) {
            //ignore
        }
        // Drops the references to the image and link once the dialog is closed.
        bitmap = null;
        href = null;
    }
    
    private void setWidth() {
      DisplayMetrics dm = new DisplayMetrics();
      ActivityStorage.getInstance().getCurrent().getWindowManager().getDefaultDisplay().getMetrics(dm);
      screenWidth = dm.widthPixels;
      int screenHeight = dm.heightPixels;
      // Keeps the smaller dimension, so sizes come out the same in portrait and landscape.
      if (screenHeight < screenWidth) {
          screenWidth = screenHeight;
      }
  }
    /**
     * requestWindowFeature only takes effect before content is set, so call this before show
     * triggers onCreate.
     */
    public void setDialogNoTitle() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void onBackPressed() {
    	dismiss();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
      // Touches that the image views do not consume reach here; they close the dialog and are
      // reported as handled.
      dismiss();
      return true;
    }
}
