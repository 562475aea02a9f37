/*
 * Slides a WebView in from the right or the bottom beneath a title bar, and slides it back out on
 * close or back. The title bar is built from bitmaps scaled to one screen length. The constructor
 * creates a CNUIWebView and its CNSlideDialogWebViewClient. onCreate then runs setupViews, which
 * sizes the views and starts the slide-in, so setGravity has to be called before the dialog is
 * first shown. Closing plays the slide-out animation; when it ends, doDismiss destroys the WebView
 * and the client, and a thread-pool task sends a close-page analytics request. Loading and
 * timeouts are delegated to the client.
 */
package com.ralnevan.android.cn.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.cn.dynamicmenubar.DynamicMenuBarController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Dialog that slides in a WebView below a title bar with a close button. All
 * other logic is handled by CNSlideDialogWebViewClient.
 * 
 */
public class CNSlideDialog extends Dialog {

	private static final String TAG = "CNSlideDialog";
	private WebView mWebView;
	private CNWebViewClient mWebViewClient;
	/**
	 * Passed to URLConnection.setConnectTimeout, which takes milliseconds, so this is a 5 ms
	 * limit.
	 */
	private static int ANALYTICS_TIMEOUT = 5; // millisecond
	/**
	 * Static value shared by every instance and read when the close request is built; RESERVED0
	 * switches the host away from GlobalVAR.API_SERVER.
	 */
	public static Ralnevan.ServerMode serverMode;
	/**
	 * The title-bar layout; it receives the WebView, becomes the content view and carries both the
	 * slide-in and slide-out animations.
	 */
	LinearLayout dialogLayout;

	/**
	 * Read by setupViews, getScreenWidth and doSlideOutAnimation; an animation is chosen only for
	 * BOTTOM and RIGHT.
	 */
	private int gravity = Gravity.RIGHT;
	/**
	 * Set when the slide-out starts and cleared when it ends, so repeated taps or back presses
	 * start only one close.
	 */
	private boolean isAnimDisplaying = false;

	public CNSlideDialog(Activity context) throws SDKException {
		super(context, RalnevanResource.getInstance().getStyle("mbga_cp_dialog"));
		createWebView();
	}

	private void createWebView() throws SDKException {
		// These layout params are replaced in setupViews, where the WebView is added with an
		// explicit width and height.
		mWebView = new CNUIWebView(getContext());
		FrameLayout.LayoutParams WRAP = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		mWebView.setLayoutParams(WRAP);

		mWebViewClient = new CNSlideDialogWebViewClient(mWebView);
		mWebView.setWebViewClient(mWebViewClient);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews();
	}

	/**
	 * Set the gravity for the slide dialog, currently only BOTTOM and RIGHT
	 * are supported
	 * 
	 */
	public void setGravity(int gravity) {
		this.gravity = gravity;
	}

	public void setupViews() {
		// Android requires requestWindowFeature to be called before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setWindowAnimations(0);
		getWindow().setGravity(gravity);
		setCanceledOnTouchOutside(true);

		RalnevanResource R = RalnevanResource.getInstance();

		setContentView(R.getLayoutForView("ralnevan_cp_dialog_title"));

		// Every size comes from one length. For example, 1080 gives a title height of 108, a logo
		// width of 360, a background width of 720 and a WebView height of 972, so the dialog is a
		// 1080 square.
		int screenWidth = getScreenWidth();
		int padding = 0;
		int title_height = screenWidth / 10;
		int title_logo_w = screenWidth / 3;
		int webview_height = screenWidth - title_height;

		// Title Logo - START
		Bitmap bmp = R.getBitmap("ralnevan_title_logo");
		// Returns null when a bitmap is missing or a target size is 0, for example when the length
		// is below 10 px; setImageBitmap then receives null.
		Bitmap newBmp = zoomAndRotateImageBySize(bmp, title_logo_w,
				title_height, 0);
		ImageView logo = (ImageView) findViewById(R.getId("mbga_cp_title_logo"));
		logo.setPadding(padding, padding, padding, padding);
		logo.setImageBitmap(newBmp);

		// Title bg - START
		Bitmap bmp2 = R.getBitmap("ralnevan_title_bg");
		Bitmap newBmp2 = zoomAndRotateImageBySize(bmp2, screenWidth
				- title_logo_w, title_height, 0);
		ImageView bg = (ImageView) findViewById(R.getId("mbga_cp_title_bg"));
		bg.setPadding(padding, padding, padding, padding);
		bg.setImageBitmap(newBmp2);

		// Title close
		Bitmap bmp3 = R.getBitmap("ralnevan_title_close");
		Bitmap newBmp3 = zoomAndRotateImageBySize(bmp3, title_height,
				title_height, 0);
		ImageButton close = (ImageButton) findViewById(R.getId("mbga_cp_title_close"));
		close.setPadding(padding, padding, padding, padding);
		close.setImageBitmap(newBmp3);
		close.setBackgroundColor(Color.TRANSPARENT);
		close.setBackgroundDrawable(null);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSlideOutAnimation();
			}
		});
		// On ACTION_DOWN the pressed bitmap is swapped in at the same title-height size. Returning
		// false lets the click listener still run.
		close.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Bitmap pressedBmp = RalnevanResource.getInstance()
							.getBitmap("ralnevan_title_close_pressed");
					int screenWidth = getScreenWidth();
					int title_height = screenWidth / 10;
					Bitmap newBmp3 = zoomAndRotateImageBySize(pressedBmp,
							title_height, title_height, 0);
					ImageButton close = (ImageButton) findViewById(RalnevanResource
							.getInstance().getId("mbga_cp_title_close"));
					close.setPadding(0, 0, 0, 0);
					close.setImageBitmap(newBmp3);
					close.setBackgroundColor(Color.TRANSPARENT);
					close.setBackgroundDrawable(null);
				}
				return false;

			}
		});

		dialogLayout = (LinearLayout)// 标题栏的Layout
		findViewById(R.getId("mbga_cp_title"));
		LinearLayout.LayoutParams webLayoutParam = new LinearLayout.LayoutParams(
				screenWidth, webview_height);

		// Places the WebView under the title row with the explicit width and height computed
		// above.
		dialogLayout.addView(mWebView, webLayoutParam);

		setContentView(dialogLayout);

		// slide in from bottom or right
		Animation anim = null;
		// The slide-in matches the gravity; any other gravity shows the dialog without an
		// animation.
		if (gravity == Gravity.BOTTOM) {
			anim = AnimationUtils.loadAnimation(ActivityStorage.getInstance()
					.getCurrent(), R.getAnim("ralnevan_slip_bottom_up"));
			dialogLayout.startAnimation(anim);
		} else if (gravity == Gravity.RIGHT) {
			anim = AnimationUtils.loadAnimation(ActivityStorage.getInstance()
					.getCurrent(), R.getAnim("ralnevan_slip_right_in"));
			dialogLayout.startAnimation(anim);
		}
	}

	/**
	 * 将图片缩放/旋转指定的尺寸
	 * 
	 * @param bitmap
	 *            Bitmap
	 * @param newWidth
	 *            int
	 * @param newHeight
	 *            int
	 * @param rotateAngle
	 *            int
	 * @return Bitmap
	 */
	public static Bitmap zoomAndRotateImageBySize(Bitmap bitmap, int newWidth,
			int newHeight, int rotateAngle) {
		// Scale factors are target size divided by source size: a 200x50 bitmap scaled to 360x108
		// gives x = 1.8 and y = 2.16. Any rotation is applied after scaling, so the output bounds
		// grow beyond newWidth x newHeight.
		if (bitmap == null || newHeight == 0 || newWidth == 0) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		float x = (float) newWidth / width;
		float y = (float) newHeight / height;

		MLog.d(TAG, "zoom image@@@@@@@width:[" + width + "],height:[" + height
				+ "],scaleW:[" + newWidth + "],scaleH:[" + newHeight);

		Matrix matrix = new Matrix();
		// 缩放
		matrix.postScale(x, y);
		// 旋转
		if (rotateAngle != 0) {
			matrix.postRotate(rotateAngle);
		}
		// Passing true turns on filtering for smoother scaling.
		Bitmap newDrawable = Bitmap.createBitmap(bitmap, 0, 0, width, height,
				matrix, true);

		return newDrawable;
	}

	/**
	 * doDismiss sets the client to null, so this must not be called after the dialog has been
	 * dismissed.
	 */
	public void loadUrl(String url) {
		MLog.d(TAG, "load url: " + url);
		mWebViewClient.loadUrl(url);
	}

	public void showDialog() {

		this.show();
	}

	protected void setWaitingForNgCommand(boolean status) {
		if (mWebViewClient != null)
			mWebViewClient.setWaitingForNgCommand(status);
	}

	protected boolean isWaitingForNgCommand() {
		if (mWebViewClient != null)
			return mWebViewClient.isWaitingForNgCommand();
		else
			return false;
	}

	/**
	 * Passes the limit to the client and registers a handler that only logs the current URL.
	 */
	public void setTimeout(int milliseconds) {
		if (mWebViewClient != null) {
			mWebViewClient.setTimeout(milliseconds);
			mWebViewClient
					.setTimeoutHandler(new CNWebViewClient.TimeoutHandler() {
						@Override
						public void onTimeout() {
							String str = "";
							if (mWebView != null)
								str = mWebView.getUrl();
							MLog.d(TAG, "WebView is timeout!:" + str);
						}
					});
		}
	}

	/**
	 * Teardown order is dismiss, reflective onPause, remove child views, destroy, and then release
	 * the client. Because mWebView becomes null, a second call does nothing.
	 */
	public void doDismiss() {
		dismiss();

		if (mWebView != null) {
			try {
				mWebView.getClass().getMethod("onPause").invoke(mWebView);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
			mWebView.removeAllViews();
			mWebView.destroy();
			mWebView = null;
			mWebViewClient.onDestroy();
			mWebViewClient = null;
		}
	}

	public void onPause() {
		if (mWebViewClient != null)
			mWebViewClient.onPause();
	}

	@Override
	public void onBackPressed() {
		doSlideOutAnimation();
	}

	private void doSlideOutAnimation() {
		// 加上isAnimDisplaying判断是为了防止多次快速点击后关闭窗口
		if (!isAnimDisplaying) {
			// The flag is cleared only in onAnimationEnd, after teardown has run.
			isAnimDisplaying = true;
			Animation anim = null;

			if (gravity == Gravity.BOTTOM) {
				anim = AnimationUtils.loadAnimation(ActivityStorage
						.getInstance().getCurrent(), RalnevanResource
						.getInstance().getAnim("ralnevan_slip_bottom_down"));
			} else if (gravity == Gravity.RIGHT) {
				anim = AnimationUtils.loadAnimation(ActivityStorage
						.getInstance().getCurrent(), RalnevanResource
						.getInstance().getAnim("ralnevan_slip_right_out"));
			}

			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation arg0) {
					// Teardown waits until the slide-out has finished, so the animation stays
					// visible.
					doDismiss();
					// The request runs on a pool thread, because Android does not allow network
					// I/O on the main thread.
					DynamicMenuBarController.getThreadPoolInstance().execute(
							new Runnable() {
								@Override
								public void run() {
									// The query carries the app id, affcode, a fixed from value,
									// the user id, the current time in ms and close_type=1. The
									// values are concatenated without URL encoding.
									String path = "/_cross_api_close_page"
											+ "?game_id="
											+ Platform.getInstance().getAppId()
											+ "&affcode="
											+ RalnevanResource.getInstance()
													.getAffcode()
											+ "&from=crossPromoExit"
											+ "&user_id="
											+ Platform.getInstance()
													.getUserId() + "&restime="
											+ System.currentTimeMillis()
											+ "&close_type=1";

									String ANALYTICS_CLOSE_URL = GlobalVAR.API_SERVER
											+ path;
									if (serverMode
											.equals(Ralnevan.ServerMode.RESERVED0)) {
										ANALYTICS_CLOSE_URL = "http://dev-api.example"
												+ path;
									}
									sendAnalyticsRequest(ANALYTICS_CLOSE_URL);
								}
							});
					isAnimDisplaying = false;
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
				}

				@Override
				public void onAnimationStart(Animation arg0) {
				}
			});

			dialogLayout.startAnimation(anim);
		}
	}

	/**
	 * Returns the length all views are sized from: the display width for BOTTOM and the display
	 * height for RIGHT. For a 1920x1080 landscape display, RIGHT gives 1080. barHeight is 0, so
	 * nothing is subtracted.
	 */
	private int getScreenWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		ActivityStorage.getInstance().getCurrent().getWindowManager()
				.getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		int barHeight = 0;
		int screenWidth = width - barHeight;

		if (gravity == Gravity.RIGHT) {
			screenWidth = height - barHeight;
		}
		return screenWidth;

	}

	/**
	 * Sends a GET request and discards the response body. A malformed URL or an I/O failure is
	 * printed and never reaches the caller.
	 */
	public static void sendAnalyticsRequest(String url) {
		try {
			URL analyticsUrl = new URL(url);
			URLConnection conn = analyticsUrl.openConnection();
			conn.connect();
			conn.setConnectTimeout(ANALYTICS_TIMEOUT);
			// the request goes out when its answer is read
			conn.getInputStream().close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

}
