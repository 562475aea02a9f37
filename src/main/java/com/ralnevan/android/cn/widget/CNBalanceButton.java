/*
 * Draws a balance button into an offscreen bitmap that becomes its background: a rounded gradient
 * panel, a coin image, a currency label and the balance number. initialize must run first, because
 * it sets mRect and allocates mBitmap; it draws "---" until the first balance arrives. update asks
 * for the balance by registering an OnGetBalanceComplete in CallbackRegistry and sending a JSON
 * request carrying that id through JNIProxy. On success the bitmap is redrawn with the new number.
 * The balance is refreshed when the window regains focus and when the bank UI opened by a click is
 * dismissed.
 */
package com.ralnevan.android.cn.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.Platform;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import org.json.JSONObject;

public class CNBalanceButton extends BalanceButton {

	private static final String NAMESPACE = "Bank.Cn.Balance";
	private static final String TAG = "CNBalanceButton";
	
	/**
	 * Panel width, in pixels, that the style sizes in drawImage are written for; drawImage scales
	 * them by the actual width divided by this.
	 */
	private static final int BASE_WIDTH = 148;
	private static final int BASE_HEIGHT = 46;
	private static final int MIN_WIDTH = 148;
	private static final int MIN_HEIGHT = 50;
	/**
	 * Width-to-height ratio of the drawn panel inside the view's rectangle.
	 */
	private static final int ASPECT_RATIO = 3;
	
	/**
	 * Receives the result of one getBalance request; the instance is held in CallbackRegistry
	 * under the request id.
	 */
	public static interface OnGetBalanceComplete{
		public abstract void onSuccess(Balance balance);
		public abstract void onError(com.ralnevan.android.Error error);
	}

	public static class Balance { 

		public String state;
		public int limitation;
		public int balance;
		
		public static Balance createFromJson(JSONObject json){
			Balance balance = new Balance();
			balance.setFromJson(json);
			return balance;
		}
		
		/**
		 * optString and optInt give "" and 0 for missing keys, so a partial reply leaves those
		 * fields empty instead of throwing.
		 */
		public void setFromJson(JSONObject json) {
			state = json.optString("state");
			limitation = json.optInt("limitation");
			balance = json.optInt("balance");
		}
	}
	public CNBalanceButton(Context context) {
		super(context);
	}

	public CNBalanceButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CNBalanceButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Sized to mRect by initialize and redrawn in place by each drawButton call.
	 */
	Bitmap mBitmap;
	Rect mRect;
	String mCurrencyName;
	
	@Override
	public void initialize(Rect rect) {
		// A copy is kept so later changes to the caller's Rect don't move the button.
		mRect = new Rect(rect);
		setFrame(mRect.left, mRect.top, mRect.right, mRect.bottom);
		this.setAlpha(229);
		mBitmap = Bitmap.createBitmap(mRect.width(), mRect.height(), Bitmap.Config.ARGB_8888);
		// Placeholder shown until the asynchronous balance reply redraws the bitmap.
		drawButton("---");
		update();
		
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		setLayoutParams(params);
		
		this.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The balance is fetched again after the bank UI closes, since it may have changed
				// there.
				Service.showBankUi(new Service.OnDialogComplete() {
					@Override
					public void onDismiss() {
						update();
					}
				});
			}
		});
	}
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		if(hasWindowFocus){
			MLog.v(TAG, "update in onWindowFocusChanged");
			update();
		}
	}
	
	@Override
	public void update() {
		// Asynchronous: the callback runs when the reply comes back, not before update returns.
		this.getBalance(new OnGetBalanceComplete() {
			@Override
			public void onSuccess(Balance balance) {
				MLog.d(TAG, "getBalance is successed! balance=" + balance.balance + ", limitation=" + balance.limitation + ", state=" + balance.state);
				drawButton(Integer.toString(balance.balance));
			}
			
			@Override
			public void onError(com.ralnevan.android.Error error) {
				// On error the button keeps its previous image, either "---" or the last balance.
				MLog.e(TAG, "getBalance error:" + error.toString());
			}
		});
	}

	@Override
	public Bitmap getImage() {
		return mBitmap;
	}

	private void drawButton(String balance) {
		// A new Canvas over the same bitmap each time; the whole image, background included, is
		// drawn again.
		Canvas canvas = new Canvas(mBitmap);
		drawImage(canvas, balance);
		this.setBackgroundDrawable(new BitmapDrawable(ActivityStorage.getInstance().getCurrent().getResources(), mBitmap));
	}
	
	/**
	 * Layout sizes for one panel, set in BASE_WIDTH units and scaled to the real width.
	 */
	class Styles {
		public class Area{
			public float fontSize = 0;
			public float width = 0;
			public float height = 0;
			public RectF margin = new RectF();
			
			public void scale(float scaleRatio){
				fontSize *= scaleRatio;
				width *= scaleRatio;
				height *= scaleRatio;
				margin.top *= scaleRatio;
				margin.left *= scaleRatio;
				margin.bottom *= scaleRatio;
				margin.right *= scaleRatio;
			}
		}
		public Area textArea = new Area();
		public Area imageArea = new Area();
		public Area currencyArea = new Area();
		public Area balanceArea = new Area();
		public float cornerRadius;
		public int outlineWidth;
		
		public void scale(float scaleRatio){
			textArea.scale(scaleRatio);
			imageArea.scale(scaleRatio);
			currencyArea.scale(scaleRatio);
			balanceArea.scale(scaleRatio);
			cornerRadius *= scaleRatio;
			// outlineWidth is an int, so the compound multiply truncates. For example, 2 × 1.3
			// gives 2.
			outlineWidth *= scaleRatio;
		}
	}
	
	private void drawImage(Canvas canvas, String balance) {
		Styles styles = new Styles();
		styles.textArea.width = 85;
		styles.textArea.height = 40;
		styles.textArea.margin.left = 5;
		styles.textArea.margin.bottom = 2;
		styles.textArea.margin.right = 3;
		styles.textArea.margin.top = 3;
		
		styles.imageArea.width = 42;
		styles.imageArea.height = 42;
		styles.imageArea.margin.top = 3;
		styles.imageArea.margin.right = 5;
		styles.imageArea.margin.bottom = 1;
		
		styles.currencyArea.height = 15;
		styles.currencyArea.margin.bottom = 3;
		
		styles.currencyArea.fontSize = 8;
		styles.balanceArea.fontSize = 11;
		
		styles.cornerRadius = 6;
		styles.outlineWidth = 2;
		
		Rect main = getMainRect(mRect);
		
		// Example: a main width of 296 gives a scale of 2, so the text column becomes 170 wide and
		// the font sizes become 16 and 22.
		float scale = main.width() / (float)BASE_WIDTH;
		styles.scale(scale);
		
		Rect _rArea;
		Rect _rText;
		Rect _rImage;
		Rect _rCurrencyName;
		Rect _rCurrencyAmount;
		Rect[] _rs;

		_rArea = main;
		// The left column takes the text width plus both side margins; the remainder holds the
		// coin image.
		_rs = sliceHorizontal(_rArea,
			(int)Math.floor(styles.textArea.margin.left + styles.textArea.width + styles.textArea.margin.right));
		_rText = _rs[0]; // Text area
		_rArea = _rs[1]; // Right side of text
		
		// The next four cuts trim the far margins, then the near margins, leaving only the inner
		// text box.
		_rText = sliceHorizontal(_rText,
			(int)Math.floor(styles.textArea.margin.left + styles.textArea.width))[0];
		_rText = sliceVertical(_rText,
			(int)Math.floor(styles.textArea.margin.top + styles.textArea.height))[0];
		_rText = sliceHorizontal(_rText,
			(int)Math.floor(styles.textArea.margin.left))[1];
		_rText = sliceVertical(_rText,
			(int)Math.floor(styles.textArea.margin.top))[1];
		
		_rs = sliceHorizontal(_rArea,
			(int)Math.floor(styles.imageArea.width));
		_rImage = _rs[0]; // Image area
		// The image's width is also used as its height, so the coin area is square.
		_rs = sliceVertical(_rImage,
			(int)Math.floor(styles.imageArea.margin.top + styles.imageArea.width));
		_rImage = _rs[0];
		_rImage = sliceVertical(_rImage,
			(int)Math.floor(styles.imageArea.margin.top))[1];
		
		// The text box's top part holds the currency name plus its bottom margin, and everything
		// below it holds the amount.
		_rs = sliceVertical(_rText,
			(int)Math.floor(styles.currencyArea.height + styles.currencyArea.margin.bottom));
		_rArea = _rs[1];
		
		_rs = sliceVertical(_rs[0],
			(int)Math.floor(styles.currencyArea.height));
		
		_rCurrencyName = _rs[0];
		_rCurrencyAmount = _rArea;
		
		dFillRect(canvas, main, 0xff000000);
		dFillRect(canvas, _rText, 0xffff0000);
		dFillRect(canvas, _rImage, 0xff0000ff);
		dFillRect(canvas, _rCurrencyName, 0xffff6600);
		dFillRect(canvas, _rCurrencyAmount, 0xffffcc00);
		
		// The background is drawn first so that the coin, name and amount are painted over it.
		drawBackground(canvas, mRect, styles.cornerRadius, styles.outlineWidth);
		drawCoinImage(canvas, _rImage);
		drawCurrencyName(canvas, _rCurrencyName, (int)styles.currencyArea.fontSize);
		drawCurrencyAmount(canvas, _rCurrencyAmount, (int)styles.balanceArea.fontSize, balance);
	}

	/**
	 * Returns the largest centered 3:1 rectangle, in coordinates relative to r's own origin, which
	 * matches the bitmap. Example: 300×120 gives 300×100 at top 10. Example: 300×80 gives 240×80
	 * at left 30.
	 */
	private Rect getMainRect(Rect r) {
		int H = r.height();
		int W = r.width();
		int h, w;
		if(H * ASPECT_RATIO > W){
			// Width fixed
			w = W;
			h = w / ASPECT_RATIO;
		}else{
			// Height fixed
			h = H;
			w = h * ASPECT_RATIO;
		}
		Rect main = new Rect();
		main.top = (H - h) / 2;
		main.left = (W - w) / 2;
		main.bottom = main.top + h;
		main.right = main.left + w;
		return main;
	}

	private void setWidth(Rect r, int w) {
		r.right = r.left + w;
	}

	private void addWidth(Rect r, int w) {
		r.right += w;
	}

	private void setHeight(Rect r, int h) {
		r.bottom = r.top + h;
	}

	private void addHeight(Rect r, int h) {
		r.bottom += h;
	}

	/**
	 * Returns {sliced, rest}. A positive width cuts from the left and a negative width cuts from
	 * the right. Example: 0..100 with 30 gives 0..30 and 30..100; with −30 it gives 70..100 and
	 * 0..70.
	 */
	private Rect[] sliceHorizontal(Rect src, int width) {
		Rect rest = new Rect(src);
		Rect sliced = new Rect(src);

		if (width < 0) {
			setWidth(sliced, -width);
			addWidth(rest, width);
			sliced.offset(rest.width(), 0);
		} else {
			setWidth(sliced, width);
			rest.offset(width, 0);
			addWidth(rest, -width);
		}
		Rect[] ret = { sliced, rest };
		return ret;
	}

	private Rect[] sliceVertical(Rect src, int height) {
		Rect rest = new Rect(src);
		Rect sliced = new Rect(src);

		if (height < 0) {
			setHeight(sliced, -height);
			addHeight(rest, height);
			sliced.offset(0, rest.height());
		} else {
			setHeight(sliced, height);
			rest.offset(0, height);
			addHeight(rest, -height);
		}
		Rect[] ret = { sliced, rest };
		return ret;
	}
	
	Bitmap mCoinBitmap = null;
	Rect mCoinBitmapRect = null;
	private void drawCoinImage(Canvas canvas, Rect rect) {
		// The coin image is decoded once and reused, then stretched to fill whatever rect it is
		// given.
		if(mCoinBitmap == null){
			BitmapFactory.Options options = new BitmapFactory.Options();
			mCoinBitmap = BitmapFactory.decodeResource(ActivityStorage.getInstance().getCurrent().getResources(), Platform.getInstance().getCoinWhiteId(), options);
			mCoinBitmapRect = new Rect(0, 0, mCoinBitmap.getWidth(), mCoinBitmap.getHeight());
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		canvas.drawBitmap(mCoinBitmap, mCoinBitmapRect, rect, paint);
	}
	private void drawCurrencyName(Canvas canvas, Rect rect, int fontSize) {
		String name = this.getCurrencyName();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextSize(fontSize);
		paint.setTypeface(Typeface.create("DroidSansJapanese", Typeface.NORMAL));
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		int x = rect.left;
		// The baseline is lifted by the descent so descenders stay inside the rect.
		int y = rect.bottom - fm.bottom;
		canvas.drawText(name, x, y, paint);
	}
	private String getCurrencyName() {
		if(mCurrencyName != null)
			return mCurrencyName;
		else{
			// Loaded on first use and cached for later redraws.
			mCurrencyName = RalnevanResource.getInstance().getString("mbga_CNBalanceButton_MCoin");
			return mCurrencyName;
		}
	}
	private void drawCurrencyAmount(Canvas canvas, Rect rect, int fontSize, String amount) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		paint.setColor(0xfff7da10);
	    paint.setTextSize(fontSize);
	    paint.setTypeface(Typeface.create("DroidSans-Bold", Typeface.BOLD));
	    Paint.FontMetricsInt fm = paint.getFontMetricsInt();
	    int x = rect.left;
	   // fm.top is negative, so this baseline puts the tallest glyphs at the rect's top edge.
	   int y = rect.top - fm.top;
	   canvas.drawText(amount, x, y, paint);
	}

	private void dFillRect(Canvas canvas, Rect rect, int argb) {
		Paint paint = new Paint();
		paint.setColor(argb);
		paint.setAlpha(51);
	}
	
	private void drawBackground(Canvas canvas, Rect rect, float cornerRadius, int outlineWidth) {
		canvas.drawARGB(0, 0, 0, 0);
		GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xff2359af, 0xff1d3760});
		drawable.setCornerRadius(cornerRadius);
		drawable.setStroke(outlineWidth, 0xff000a15);
		Rect rc = new Rect(0, 0, rect.width(), rect.height());
		drawable.setBounds(rc);
		drawable.setAlpha(229);
		drawable.draw(canvas);
	}

	private void getBalance(final OnGetBalanceComplete onComplete) {
		// The request id ties the asynchronous reply to this callback; it is sent as a string.
		int requestId = CallbackRegistry.getInstance().push(onComplete);
		try {
		JSONObject json = new JSONObject();
		json.put("request_id", Integer.toString(requestId));
		json.put("namespace", NAMESPACE);
		// The method is sent as the enum's ordinal number, not its name.
		json.put("method", JNIProxy.SocialAPIs.BANK_CN_BALANCE_GET_BALANCE.ordinal());
		
		MLog.v(TAG, "sending social api request:" + json.toString());
		JNIProxy.sendSocialAPIRequest(json.toString());
		}catch (Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}
	}

}
