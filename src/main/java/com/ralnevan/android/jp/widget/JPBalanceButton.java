/*
 * Draws a currency balance badge into an offscreen bitmap the size of the given rect and uses that
 * bitmap as the view's background. initialize creates the bitmap, draws a "---" placeholder and
 * requests the balance; a successful reply redraws it with the number. A click opens the bank UI,
 * and the balance is fetched again when that UI closes. The layout scales base styles, defined for
 * a 148-pixel-wide area, by the width of the largest 3:1 rect centred in the bitmap. It then
 * carves that rect into coin, currency-label and amount regions with the slice helpers. Balance
 * requests go out as JSON through JNIProxy, and the callback is held in CallbackRegistry.
 */
package com.ralnevan.android.jp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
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
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import org.json.JSONObject;

/**
 * Displays the user's current balance of a specific currency.
 * Implemented for JP.
 */
public class JPBalanceButton extends BalanceButton {
    private static final String TAG = "JPBalanceButton";
    private static final String NAMESPACE = "Bank.Jp.Balance";
    /**
     * Width the Styles values are written for; the layout scale is the main rect width divided by
     * this.
     */
    private static final int BASE_WIDTH = 148;
    private static final int BASE_HEIGHT = 46;
    private static final int MIN_HEIGHT = 50;
    private static final int MIN_WIDTH = 148;
    private static final int ASPECT_RATIO = 3; // w:h = 3:1
    /**
     * Filled lazily by getCurrencyName.
     */
    String mCurrencyName;

    /**
     * Copy of the rect given to initialize; its size sets both the bitmap size and the layout.
     */
    Rect mRect;
    Bitmap mBitmap;
    /**
     * Decoded on first draw and reused; its full-size source rect is cached alongside it.
     */
    Bitmap mCoinBitmap = null;
    Rect mCoinBitmapRect = null;

    public JPBalanceButton(Context context) {
        super(context);
    }

    public JPBalanceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JPBalanceButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initialize(final Rect rect) {
        // The rect is copied so later changes by the caller do not move the badge. initialize must
        // run before update or drawButton, because both use mRect and mBitmap.
        mRect = new Rect(rect);
        setFrame(mRect.left, mRect.top, mRect.right, mRect.bottom);
        setAlpha(0xe5); /* 90% opaque */

        mBitmap = Bitmap.createBitmap(mRect.width(), mRect.height(), Bitmap.Config.ARGB_8888);
        drawButton("---");

        // initial layout param should be wrap content
        update();
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Closing the bank UI triggers update(), so a balance changed there is redrawn.
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Service.showBankUi(new Service.OnDialogComplete() {
                    @Override
                    public void onDismiss() {
                        update();
                    }
                });
            }
        });
    }

    /**
     * Fetches the current balance and updates the view accordingly.
     */
    @Override
    public void update() {
        // The request is asynchronous. On success the integer balance replaces the current text;
        // on error only a log is written and the last drawn image stays.
        getBalance(new OnGetBalanceComplete() {
            @Override
            public void onSuccess(Balance result) {
                MLog.d(TAG, "getBalance is successed! balance=" + result.balance
                        + ", limitation=" + result.limitation
                        + ", state=" + result.state);
                drawButton(Integer.toString(result.balance));
            }

            @Override
            public void onError(com.ralnevan.android.Error error) {
                //handle error.
                MLog.e(TAG, "getBalance error:" + error.toString());
            }
        });
    }

    @Override
    public Bitmap getImage() {
        return mBitmap;
    }

    /**
     * Update the UI to display the balance
     */
    private void drawButton(String balance) {
        // Drawing goes into mBitmap itself, so the bitmap returned by getImage shows the new
        // pixels as well. A new BitmapDrawable wraps that same bitmap, using the current
        // activity's resources.
        Canvas tmpCanvas = new Canvas(mBitmap);

        drawImage(tmpCanvas, balance);
        BitmapDrawable background = new BitmapDrawable(ActivityStorage.getInstance().getCurrent().getResources(), mBitmap);
        setBackgroundDrawable(background);
    }

    private void drawImage(Canvas canvas, String balance) {
        // Values are in pixels for a 148-wide main area and are multiplied by the scale below.
        Styles mn = new Styles();
        // styles defined here
        mn.textArea.width = 85;
        mn.textArea.height = 40;
        mn.textArea.margin.left = 5;
        mn.textArea.margin.bottom = 2;
        mn.textArea.margin.right = 3;
        mn.textArea.margin.top = 3;

        mn.imageArea.width = 42;
        mn.imageArea.height = 42;
        mn.imageArea.margin.top = 3;
        mn.imageArea.margin.right = 5;
        mn.imageArea.margin.bottom = 1;

        mn.currencyArea.height = 15;
        mn.currencyArea.margin.bottom = 3;
        mn.currencyArea.fontSize = 8;

        mn.balanceArea.fontSize = 11;
        mn.cornerRadius = 6;
        mn.outlineWidth = 2;

        // calc main area, which aspect ratio is 3:1
        final Rect main = getMainRect(mRect);

        // get scale factor
        final float scale = main.width() / (float) BASE_WIDTH;
        // Example: a 300x100 rect gives a 300x100 main area and scale 300/148 ≈ 2.03, so the
        // 85-pixel text width becomes about 172.
        mn.scale(scale);

        // count layouts, which sizes are decided only by width

        Rect rest = main;

        // At scale 1, for a 148x50 rect (main area 148x49 at 0,0): the first slice splits x at 93,
        // leaving textAndImage as x 93..148. The next cuts trim to the 90x43 text block and drop
        // the left and top margins, giving text at x 5..90, y 3..43.
        Rect[] res = sliceHorizontal(rest,
                (int) Math.floor(mn.textArea.margin.left + mn.textArea.width + mn.textArea.margin.right));
        final Rect textAndImage = res[1];
        rest = res[0];

        res = sliceHorizontal(rest, (int) Math.floor(mn.textArea.margin.left + mn.textArea.width));
        rest = res[0];

        res = sliceVertical(rest, (int) Math.floor(mn.textArea.margin.top + mn.textArea.height));
        rest = res[0];

        res = sliceHorizontal(rest, (int) Math.floor(mn.textArea.margin.left));
        final Rect imgTextSpace = res[1];

        res = sliceVertical(imgTextSpace, (int) Math.floor(mn.textArea.margin.top));
        final Rect text = res[1];

        // Takes 42 pixels from the left of textAndImage. imageArea.width is reused as the height,
        // so the coin area is square: x 93..135, y 3..45 at scale 1.
        res = sliceHorizontal(textAndImage, (int) Math.floor(mn.imageArea.width));
        rest = res[0];

        res = sliceVertical(rest, (int) Math.floor(mn.imageArea.margin.top + mn.imageArea.width));
        rest = res[0];

        res = sliceVertical(rest, (int) Math.floor(mn.imageArea.margin.top));
        final Rect image = res[1];

        // At scale 1, text y 3..43 splits into 18 pixels of label plus margin (y 3..21) and
        // balanceClip (y 21..43). The label then keeps its top 15 pixels, y 3..18.
        res = sliceVertical(text, (int) Math.floor(mn.currencyArea.height + mn.currencyArea.margin.bottom));
        final Rect balanceClip = res[1];
        rest = res[0];

        res = sliceVertical(rest, (int) Math.floor(mn.currencyArea.height));
        final Rect currency = res[0];

        dFillRect(canvas, main, 0xFF000000);
        dFillRect(canvas, text, 0xFFFF0000);
        dFillRect(canvas, image, 0xFF0000FF);
        dFillRect(canvas, currency, 0xFFFF6600);
        dFillRect(canvas, balanceClip, 0xFFFFCC00);

        // from here, real implementation

        drawBackground(canvas, mRect, mn.cornerRadius, mn.outlineWidth);

        // Font sizes are truncated to int here, so a scaled 8 × 2.03 = 16.2 is drawn at 16.
        drawCoinImage(canvas, image);
        drawCurrencyName(canvas, currency, (int) mn.currencyArea.fontSize);
        drawCurrencyAmount(canvas, balanceClip, (int) mn.balanceArea.fontSize, balance);
    }

    // help functions

    private Rect getMainRect(Rect rect) {
        // aspect ratio 3:1

        int hh = rect.height(); // rect's height
        int ww = rect.width(); // rect's width

        // The height is tried first with width = 3 × height, and the rect falls back to full width
        // if that is too wide. Example: 150x100 gives w 300 > 150, so w=150, h=50, top=25, left=0.
        // Coordinates are relative to 0,0, matching the bitmap.
        int h = hh;
        int w = h * ASPECT_RATIO;
        if (w > ww) {
            // ww is the smaller one, it should be main rect's width
            w = ww;
            h = w / ASPECT_RATIO;
        }
        final Rect ret = new Rect();
        ret.top = (hh - h) / 2;
        ret.left = (ww - w) / 2;
        ret.bottom = ret.top + h;
        ret.right = ret.left + w;
        return ret;
    }

    /**
     * The set helpers fix a size measured from the left or top edge; the add helpers move the
     * right or bottom edge, and a negative amount shrinks the rect.
     */
    private void setWidth(Rect r, int w) {
        r.right = r.left + w;
    }

    private void addWidth(Rect r, int w) {
        r.right = r.right + w;
    }

    private void setHeight(Rect r, int h) {
        r.bottom = r.top + h;
    }

    private void addHeight(Rect r, int h) {
        r.bottom = r.bottom + h;
    }

    /**
     * Returns {taken, remaining}. Example on x 0..100: width 30 gives {0..30, 30..100}, and width
     * -30 gives {70..100, 0..70}.
     */
    private Rect[] sliceHorizontal(Rect rect, int width) {
        // if width < 0, slice from right
        final Rect r1 = new Rect(rect); // remain
        final Rect r2 = new Rect(rect); // get
        if (width < 0) {
            setWidth(r2, -width);
            addWidth(r1, width);
            r2.offset(r1.width(), 0);
        } else {
            setWidth(r2, width);
            r1.offset(width, 0);
            addWidth(r1, -width);
        }
        final Rect[] ret = { r2, r1 };
        return ret;
    }

    /**
     * Same as sliceHorizontal along y: a positive height is taken from the top, and a negative one
     * from the bottom.
     */
    private Rect[] sliceVertical(Rect rect, int height) {
        // if height < 0, slice from bottom
        final Rect r1 = new Rect(rect); // remain
        final Rect r2 = new Rect(rect); // get

        if (height < 0) {
            setHeight(r2, -height);
            addHeight(r1, height);
            r2.offset(0, r1.height());
        } else {
            setHeight(r2, height);
            r1.offset(0, height);
            addHeight(r1, -height);
        }

        final Rect[] ret = { r2, r1 };
        return ret;
    }

    private void drawCoinImage(Canvas canvas, Rect image) {
        // The whole coin bitmap is stretched into the image rect, so its drawn shape follows that
        // rect; the filter flag smooths the scaling.
        if(mCoinBitmap == null) {
            final BitmapFactory.Options action = new BitmapFactory.Options();
            mCoinBitmap = BitmapFactory.decodeResource(ActivityStorage.getInstance().getCurrent().getResources(), Platform.getInstance().getCoinWhiteId(), action);
            mCoinBitmapRect = new Rect(0, 0, mCoinBitmap.getWidth(), mCoinBitmap.getHeight());
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        canvas.drawBitmap(mCoinBitmap, mCoinBitmapRect, image, paint);
    }

    private void drawCurrencyName(Canvas canvas, Rect currency, int fontSize) {
        final String currencyName = getCurrencyName();
        final Paint paint = new Paint(Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFFFFFFF); // white
        paint.setTextSize(fontSize);
        Typeface currencyNameTypefaceBold = Typeface.create("DroidSansJapanese", Typeface.NORMAL);
        paint.setTypeface(currencyNameTypefaceBold);
        Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
        int x = currency.left;
        // fmi.bottom is the maximum descent below the baseline, so subtracting it puts the lowest
        // glyph parts on the rect's bottom edge.
        int y = currency.bottom - fmi.bottom;
        canvas.drawText(currencyName, x, y, paint);
    }

    private void drawCurrencyAmount(Canvas canvas, Rect balance, int fontSize, String currencyAmount){
        final Paint paint = new Paint(Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFF7DA10); // yellow
        paint.setTextSize(fontSize);
        Typeface currencyNameTypefaceBold = Typeface.create("DroidSans-Bold", Typeface.BOLD);
        paint.setTypeface(currencyNameTypefaceBold);
        Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
        int x = balance.left;
        // fmi.top is negative, so this moves the baseline down far enough for the tallest glyphs
        // to touch the rect's top edge. Example: top 21 and fmi.top -12 give baseline 33.
        int y = balance.top - fmi.top;
        canvas.drawText(currencyAmount, x, y, paint);
    }

    private void dFillRect(Canvas canvas, Rect src, int color){
            Paint paint = new Paint();
            paint.setColor(color);
            paint.setAlpha(0x33); //20% opaque
    }

    private void drawBackground(Canvas canvas, Rect mRect, float cornerRadiusScaled, int outlineWidthScaled){
        // - draw transparent rect to fill transparent part of mBitmap
        canvas.drawARGB(0, 0, 0, 0);
        // The rounded gradient covers the whole bitmap (0,0 to the rect's size), not just the 3:1
        // main area.
        GradientDrawable mainBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {
                    0xff2359AF, /* opaque top */
                    0xff1D3760  /* opaque bottom */
            });
        mainBackground.setCornerRadius(cornerRadiusScaled); /* corner radius */
        mainBackground.setStroke(outlineWidthScaled, 0xff000A15); /* border */
        mainBackground.setBounds(0, 0, mRect.width(), mRect.height());
        mainBackground.setAlpha(0xe5); /* 90% opaque */
        mainBackground.draw(canvas);
    }

    private void getBalance(final OnGetBalanceComplete callback) {
        // The callback is registered first so its id can be sent as request_id; method is sent as
        // the enum ordinal. If building or sending the request throws, only a log is written and
        // the callback is not invoked here.
        int requestId = CallbackRegistry.getInstance().push(callback);
        try {
            JSONObject jRequest = new JSONObject();
            jRequest.put("request_id", Integer.toString(requestId));
            jRequest.put("namespace", NAMESPACE);
            jRequest.put("method", JNIProxy.SocialAPIs.BANK_JP_BALANCE_GET_BALANCE.ordinal());
            MLog.v(TAG, "sending social api request:" + jRequest.toString());
            JNIProxy.sendSocialAPIRequest(jRequest.toString());
        } catch (Exception e) {
            MLog.e(TAG, "json serialize error:", e);
        }
    }

    private String getCurrencyName() {
        // Set to a fixed label on the first call and returned from the cache afterwards.
        if( mCurrencyName != null ) {
            return mCurrencyName;
        }
        mCurrencyName = "コイン";
        return mCurrencyName;
    }

    /**
     * Base layout values for the 148-wide main area; scale multiplies every size, margin and font
     * size in place.
     */
    class Styles {
        public Area textArea = new Area();
        public Area imageArea = new Area();
        public Area currencyArea = new Area();
        public Area balanceArea = new Area();

        public float cornerRadius;
        public int outlineWidth;

        public class Area {
            public float fontSize = 0;
            public float width = 0;
            public float height = 0;

            // margin (left, top, right, bottom)
            public RectF margin = new RectF();

            public void scale(final float n) {
                fontSize *= n;
                width *= n;
                height *= n;
                margin.top *= n;
                margin.left *= n;
                margin.bottom *= n;
                margin.right *= n;
            }
        }

        /**
         * outlineWidth is an int, so the compound assignment truncates: 2 × 2.03 gives 4.
         */
        public void scale(final float n) {
            textArea.scale(n);
            imageArea.scale(n);
            currencyArea.scale(n);
            balanceArea.scale(n);
            cornerRadius *= n;
            outlineWidth *= n;
        }
    }

    public static class Balance {
        public String state;
        public int limitation;
        public int balance;
        /**
         * Uses the org.json opt* getters, so missing fields become "" for state and 0 for
         * limitation and balance.
         */
        public static Balance createFromJson(JSONObject json) {
            Balance balance = new Balance();
            balance.setFromJson(json);
            return balance;
        }
        public void setFromJson(final JSONObject json) {
            this.state = json.optString("state");
            this.limitation = json.optInt("limitation");
            this.balance = json.optInt("balance");
        }
    }

    /**
     * getBalance pushes instances of this interface into CallbackRegistry.
     */
    public interface OnGetBalanceComplete {
        /**
         * Called when the operation completed successfully.
         */
        public void onSuccess(Balance balance);
        /**
         * Called when the operation failed.
         * @param error description of any error that occurred.
         */
        public void onError(com.ralnevan.android.Error error);
    }
}
