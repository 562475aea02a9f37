/*
 * Scrolls the view's text from right to left across the view, drawing each segment in a color
 * taken from inline tags of the form <#RRGGBBAA>…</#>. init must be called after layout: it parses
 * and strips the tags, measures the text, and sets the start position. startScroll then triggers
 * onDraw, which draws every segment, advances step by speed, and invalidates itself to get the
 * next frame. Once step passes the view width plus twice the text width, the text is fully off the
 * left edge, so isScrollFinished is set and the listener is called. Step, speed and both flags
 * survive state saving through SavedState.
 */
package com.ralnevan.android.cn.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CNAutoScrollTextView extends TextView {
	public final static String TAG = CNAutoScrollTextView.class.getSimpleName();

 /*変数*/
    private float textLength = 0f;//文字列長
    private float viewWidth = 0f;//文字列View
    private float y = 0f;//スクロール開始位置（Y軸）
    private float temp_view_plus_text_length = 0.0f;//枠幅＋文字列幅
    private float temp_view_plus_two_text_length = 0.0f;//枠幅＋文字列幅×2
    private Paint paint = null;//描画オブジェクト
    private String text = "";//文字列
    private float step = 0.0f;//文字列開始位置
    public boolean isStarting = false;//スクロール開始フラグ
    private float speed = 0.5f;
    private boolean isScrollFinished;
    /**
     * Pixel width of the segments drawn before the current one in onDraw. It shifts each segment
     * right so the segments sit end to end.
     */
    private float temp = 0.0f;
    /**
     * Text of the segment being drawn; in the next loop pass it is appended to paintedStr.
     */
    String paintingStr;
    /**
     * Created by init. onDraw draws nothing while this is null.
     */
    private CNAutoScrollTextView.ParserString parserText;
    /**
     * Called from onDraw on every frame in which step is past the finish threshold while
     * isStarting is true.
     */
    private ScrollFinishedListener scrollFinishedListener = null;
    public interface ScrollFinishedListener {
    	void scrollFinished();
    }
    private void initView() {
    	
    }
    public CNAutoScrollTextView(Context context) {
        super(context);
        initView();
    }
     
    public CNAutoScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }
     
    public CNAutoScrollTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }
     
    /*初期化（引数：View幅）*/
    public void init(double d, double speed) {
    	//execute this function in onGlobalLayout( ) to get correct window width
    	

    	parserText = new ParserString(getText().toString());
        // Reuses the TextView's own paint, so text size and typeface follow the view. The white
        // color is replaced per segment in onDraw.
        paint = getPaint(); //描画オブジェクト取得
        paint.setColor(Color.WHITE);
        // The tags are already removed here, so textLength measures only visible characters.
        text = parserText.getParserText().toString();
        textLength = paint.measureText(text); //文字列長測定
        viewWidth = getWidth();//View幅取得
        /*TextView取得値異常時のView幅指定*/
        if (viewWidth == 0) { 
            // getWidth() is 0 before layout, so the caller-supplied width d is used instead.
            viewWidth = (float) d;
        }
        
        // A zero or negative speed keeps the current value: 0.5 by default, or the restored one.
        if (speed > 0) this.speed = (float) speed;
        
        // onDraw places text at x = viewWidth + textLength + offset − step, so with step =
        // textLength the first character starts at the right edge. Example: with a view width of
        // 300 and a text width of 100, x is 300 at the start. At step 500, x is −100, so the text
        // covers −100..0 and the next frame crosses the finish threshold.
        step = textLength;//スクロール幅指定
        temp_view_plus_text_length = viewWidth + textLength;//枠＋文字列幅
        temp_view_plus_two_text_length = viewWidth + (textLength * 2);//枠+文字列幅×2
        // drawText takes the baseline as y, so adding the text size puts the glyphs below the top
        // padding.
        y = getTextSize() + getPaddingTop();//スクロール開始点取得
    }
 
     
    @Override
    public Parcelable onSaveInstanceState() {
        // Only step, speed and the two flags are saved. Text, widths and the parsed segments are
        // rebuilt by init.
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.step = step;
        ss.speed = speed;
        ss.isStarting = isStarting;
        ss.isScrollFinished = isScrollFinished;
        return ss;
    }
     
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // State that isn't a SavedState goes straight to TextView.
        if(!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
     
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
     
        step = ss.step;
        speed = ss.speed;
        isStarting = ss.isStarting;
        isScrollFinished = ss.isScrollFinished;
    }
     
    /**
     * Parcel layout: boolean array {isStarting, isScrollFinished}, then step, then speed. Reading
     * and writing must keep this order.
     */
    public static class SavedState extends View.BaseSavedState {
        public boolean isStarting = false;
        public float step = 0.0f;
        private float speed = 0.5f;
        private boolean isScrollFinished = false;
         
        private SavedState(Parcel in) {
            super(in);
             
            boolean[] b = in.createBooleanArray();
            // A shorter array leaves both flags at their defaults instead of failing.
            if(b != null && b.length > 1) {
                isStarting = b[0]; 
                isScrollFinished = b[1]; 
            }
             
            step = in.readFloat();
            speed = in.readFloat();
        }
 
        SavedState(Parcelable superState) {
            super(superState);
        }
 
        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeBooleanArray(new boolean[]{isStarting, isScrollFinished});
             
            out.writeFloat(step);
            out.writeFloat(speed);
        }
         
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
 
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }
 
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
     
    /*スクロール開始*/
    public void startScroll() {
    	isStarting = true;
    	isScrollFinished = false;
        // invalidate starts the onDraw loop, which keeps calling invalidate while isStarting is
        // true.
        invalidate();
    }
     
    /*スクロール停止*/
    public void stopScroll() {
    	isStarting = false;
    	isScrollFinished = true;
        // With isStarting false, onDraw draws one more frame at the current step and stops
        // requesting redraws.
        invalidate();
    }
     
     
    @Override
    /*描画処理*/
    public void onDraw(Canvas canvas)
    {
  	  	
    	// Both strings are reset on every frame so the offsets are measured from the start of the
    	// text.
    	paintedStr = "";
    	paintingStr = "";
        if (parserText != null) {
        	for (int i = 0; i < parserText.getParserItems().size(); i++) {
        		paint.setColor(parserText.getParserItems().get(i).getColor());
        		// paintedStr holds all earlier segments, so measuring it gives the x offset of
        		// segment i. Example: segments "ab","cd","ef" are drawn at offsets width(""),
        		// width("ab"), width("abcd").
        		paintedStr = paintedStr + paintingStr;
        		temp = paint.measureText(paintedStr);
        		paintingStr = text.subSequence(parserText.getParserItems().get(i).getStart(), 
        				parserText.getParserItems().get(i).getEnd()).toString();
        		// onDraw doesn't call super.onDraw, so these drawText calls are the view's only
        		// text output.
        		canvas.drawText(paintingStr, (temp_view_plus_text_length + temp) - step, y, paint);
        	}
        	
         
            /*スクロールフラグがTRUEの場合処理開始*/
            if(isStarting)
            {
                // step grows by speed pixels per frame, so a full pass takes (viewWidth +
                // 2·textLength − textLength) / speed frames.
                step += speed;//スクロール幅を加算する
                /*スクロール量がViewの幅＋文字列幅×2に達した場合*/
                if (step>temp_view_plus_two_text_length)
                {
                    /*スクロール終了を通知する*/
                    isScrollFinished = true;
                    if (scrollFinishedListener != null) scrollFinishedListener.scrollFinished();
                }
                invalidate();

            }
        }
    }
    
    public void setScrollFinishedListener(final ScrollFinishedListener scrollFinishedListener) {
    	this.scrollFinishedListener = scrollFinishedListener;
    	
    }
    
    /**
     * Splits raw text into tag-free text plus colored ranges over that text.
     */
    private class ParserString {
        private StringBuffer parserText;
        private ArrayList<ParserItem> parserItems;
    	private String rawText;
        
        private final static String TAG = "ParserString";
        
        public ParserString(String text) {
        	rawText = text;
        	parserText = new StringBuffer();
        	parserItems = new ArrayList<ParserItem>();
        	parseText(text);
        	
        }
        
        public StringBuffer getParserText() { return parserText; }
        public ArrayList<ParserItem> getParserItems() { return parserItems;}
        
        /**
         * One colored range. start is inclusive and end is exclusive, both indexes into the
         * stripped text, as used with subSequence in onDraw.
         */
        public class ParserItem {
        	
        	private int start;
        	private int end;
        	public int getStart() {
        		return start;
        	}
        	public void setStart(int start) {
        		this.start = start;
        	}
        	public int getEnd() {
        		return end;
        	}
        	public void setEnd(int end) {
        		this.end = end;
        	}
        	private String color;
        	public int getColor() {
        		// The stored color is converted on each call. Color.parseColor throws
        		// IllegalArgumentException for a string it can't parse.
        		return Color.parseColor(RgbaToArgb(color));
        	}
        	public void setColor(String color) {
        		this.color = color;
        	}
        }
        
        private void parseText(String text) {
        	// Matches opening tags like <#FF0000FF> and closing tags like </#>; both are removed
        	// from the text.
        	String splitString = "</?#\\w*?>";
        	Pattern p = Pattern.compile(splitString);
        	Matcher m = p.matcher(text);
        	ArrayList<Integer> indexList = new ArrayList<Integer>();
        	ArrayList<String> colorStr = new ArrayList<String>();
        	int removeLength = 0;
        	while (m.find()) {
        		// removeLength includes the current tag, so m.end() − removeLength is the tag's
        		// position in the stripped text. Example: for "ab<#FF0000FF>cd</#>ef", the first
        		// tag spans 2..13, and 13 − 11 = 2. The second spans 15..19, and 19 − 15 = 4. That
        		// gives indexList [2, 4] over "abcdef".
        		removeLength = removeLength + (m.end() - m.start());
        		indexList.add(m.end() - removeLength);
        		String color = text.substring(m.start() + 1, m.end() - 1);
        		// Only tag contents as long as "#RRGGBBAA" (9 chars) count as colors, so "/#" from
        		// a closing tag is skipped.
        		if (color.length() == defaultColor.length()) {
        			colorStr.add(color);
        		}
        		// Appends the text before the tag and drops the tag. appendTail then adds whatever
        		// follows the last tag.
        		m.appendReplacement(parserText, "");
        	}
        	m.appendTail(parserText);
        	if (indexList.size() > 0) {
	        	// The text before the first tag is always drawn in the default color.
	        	ParserItem firstitem = new ParserItem();
	        	firstitem.setColor(defaultColor);
	        	firstitem.setStart(0);
	        	firstitem.setEnd(indexList.get(0));
	        	parserItems.add(firstitem);
	        	for (int i = 0; i < indexList.size(); ) {
	        		ParserItem item = new ParserItem();
	        		// Indexes are taken two at a time (open, close), so the n-th pair uses the
	        		// n-th collected color, or the default when fewer colors were collected.
	        		if (i/2 < colorStr.size()) {
		        		item.setColor(colorStr.get(i / 2));
	        		} else {
	        			item.setColor(defaultColor);
	        		}
	        		item.setStart(indexList.get(i));
	        		i++;
	        		if (i < indexList.size()) {
		        		item.setEnd(indexList.get(i));
		        		i++;
	        		} else {
	        			// An odd number of tags leaves the last range open; it runs to the end of
	        			// the text.
	        			item.setEnd(parserText.toString().length());
	        		}
	        		
	        		parserItems.add(item);
	        	}
	        	// Text after the last closing tag gets its own default-colored range. In the
	        	// example above, that is 4..6 ("ef").
	        	if (parserItems.get(parserItems.size() - 1).getEnd() < parserText.toString().length()) {
	        		
	        		ParserItem item = new ParserItem();
	        		item.setColor(defaultColor);
	        		item.setStart(parserItems.get(parserItems.size() - 1).getEnd());
	        		item.setEnd(parserText.toString().length());
	        		parserItems.add(item);
	        	}
        	} else {
        		// Without tags the whole text becomes one default-colored range.
        		ParserItem firstitem = new ParserItem();
	        	firstitem.setColor(defaultColor);
	        	firstitem.setStart(0);
	        	firstitem.setEnd(parserText.toString().length());
	        	parserItems.add(firstitem);
        	}
        	MLog.i(TAG, parserText.toString());
        }
        
        /**
         * Moves the trailing alpha pair to the front: "#FF000080" becomes "#80FF0000", the order
         * Color.parseColor reads. It needs at least 7 characters.
         */
        public String RgbaToArgb(String rgbaString) {
        	int rgbaStrLen = rgbaString.length();
        	return ("#" + rgbaString.substring(rgbaStrLen - 2, rgbaStrLen) + rgbaString.substring(1, 7));
        }
        
        
    }
    /**
     * Opaque white in RRGGBBAA form. Its length also decides which tag contents are accepted as
     * colors.
     */
    private String defaultColor = "#FFFFFFFF";
    String paintedStr = "";
    public boolean isScrollFinished() {
    	return isScrollFinished;
    }
}
