/*
 * Looks up resources in the host application's own package by name, through
 * Resources.getIdentifier, and reads one market XML resource into string fields. Callers take the
 * shared instance from getInstance() and must call initialize() once before any lookup. Until then
 * mResources is null, so every lookup logs an error and returns null or ErrorCode. initialize()
 * stores the context, resources and inflater, then parses the market file so that the getters
 * further down can return its attributes.
 */
package com.ralnevan.android.cn;

import com.ralnevan.android.utils.MLog;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import java.io.IOException;
import java.lang.reflect.Field;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Title:GetActivityResource
 * Description: Looks up resources of the host application by name.
 */
@SuppressWarnings("rawtypes")
public class RalnevanResource {
	private static final String TAG = "GetActivityResource";
	private static final String VERSION = "version";
	private static final String AFFCODE = "affcode";
	private static final String CHANNELID = "channelid";
	public static final String SDK_VERSION = "sdk_version";
	private static final String SMARTMAD_ID = "smartMadTrackingCode";
	private static final String HIDE_SPLASH = "hideSplash";

	private static final String STRING_CLASS_NAME = "string";
	private static final String LAYOUT_CLASS_NAME = "layout";
	private static final String ID_CLASS_NAME = "id";
	private static final String DRAWABLE_CLASS_NAME = "drawable";
	private static final String STYLE_CLASS_NAME = "style";
	private static final String ANIM_CLASS_NAME = "anim";
	private static final String XML_CLASS_NAME = "xml";
	private static final String COLOR_CLASS_NAME = "color";
	public static final String INIT_XML = "ralnevan_init";
	public static final String MARKET_XML="ralnevan_market";
	
	public static final String MARKET_TAG = "market";
	public static final String ALLIANCE_XML="ralnevan_alliance";
	public static final String ALLIANCE_XML_NGCORE="alliance";	
	public static final String MARKET_XML_NGCORE="market";

	/**
	 * Singleton that getInstance() creates on first use; it holds the context that initialize()
	 * stores.
	 */
	private static RalnevanResource mInstance = null;
	/**
	 * Attributes of the first market tag; each stays null until initialize() parses it or when
	 * that attribute is absent.
	 */
	private String mAffcode,mVersion,mChannelId;
	private String mSdkVersion,mSmartMadTrackingCode,mHideSplash;
	private Class mRClass = null;
	private Context mContext = null;
	private Resources mResources = null;
	private LayoutInflater mInflater = null;
	/**
	 * Value the int lookups return when mResources is null. It is 0, which is also what
	 * getIdentifier returns for an unknown name, so a caller must treat 0 as "not found" in both
	 * cases.
	 */
	private int ErrorCode = 0;
	
	 /**
	  * Reads a public int field of a class by name through reflection, such as a field of a
	  * generated resource class.
	  */
	 public class ResourceClass{
		private Class mResClass; 
		void setClass(Class resclass){
			mResClass = resclass;
		}
		public int get(String property){
			// Stays -1 when the field is missing or cannot be read; those exceptions are only
			// logged.
			int retValue = -1; 
			try {	
				Field f = mResClass.getField(property);
				// The object passed to get is ignored for a static field, so passing the class
				// works for static constants.
				retValue = (Integer) f.get(mResClass);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				MLog.e(TAG, e.toString());
			}
			return retValue;		
		}
	}; 
	private ResourceClass string;
	private ResourceClass layout;
	private ResourceClass id;
	private ResourceClass drawable;
	private ResourceClass style;
	private ResourceClass anim;
	private ResourceClass xml;
	private ResourceClass color;
	
	/**
	 * Makes initialize() run only once, so a later call keeps the first context. It is set even
	 * when parsing fails with an XML or IO exception.
	 */
	private boolean bInit = false;
	private Activity mActivity;
	
	public void initialize(Context activity) {
		if(!bInit)
		{
			mContext = activity;
			// The Resources and LayoutInflater are both taken from this first context; every
			// lookup below depends on them.
			mResources = mContext.getResources();
			mInflater = LayoutInflater.from(mContext);
			try {
				// The parse runs after mResources is set, because getXmlForParser needs it to find
				// the file.
				parseMarketXml();
			} catch (XmlPullParserException e) {
				
				e.printStackTrace();
			} catch (IOException e) {
				
				e.printStackTrace();
			}
			bInit = true;
		}
		else
		{
			MLog.i(TAG, "init resource again");
		}
	}
	
	public static RalnevanResource getInstance() {
		
		RalnevanResource resource = null;
		if (mInstance == null) {
			mInstance = new RalnevanResource();
			resource = mInstance;
		} else {
			resource = mInstance;
		}
		
		return resource;
	}
	
	public String getAffcode(){
		return mAffcode;
	}
	public String getVersion(){
		return mVersion;
	}
	public String getChannelId(){
		return mChannelId;
	}
	public String getSdkVersion(){
		return mSdkVersion;
	}
	public String getSmartMadId(){
		return mSmartMadTrackingCode;
	}
	public String getHideSplash(){
		return mHideSplash;
	}
	
	/**
	 * Tries the "ralnevan_market" xml resource first and falls back to "market". If neither exists,
	 * xrp stays null and the loop throws a NullPointerException, which initialize() does not
	 * catch.
	 */
	private void parseMarketXml() throws XmlPullParserException, IOException{
		// The prefixed name is tried first; if getXmlForParser finds nothing it returns null, and
		// the unprefixed name is tried next.
		XmlResourceParser xrp = getXmlForParser(MARKET_XML);
		if(xrp==null){
			xrp = getXmlForParser(MARKET_XML_NGCORE);
		}
		// The scan stops at the first market start tag, so any later market tags in the file are
		// ignored.
		while(xrp.getEventType()!=XmlResourceParser.END_DOCUMENT){
			if(xrp.getEventType()==XmlResourceParser.START_TAG){
				if(xrp.getName().equals(MARKET_TAG)) {
					// The null namespace matches plain, unprefixed attribute names.
					mAffcode = xrp.getAttributeValue(null, AFFCODE); 
					mVersion = xrp.getAttributeValue(null, VERSION);
					mChannelId= xrp.getAttributeValue(null, CHANNELID);
					mSdkVersion = xrp.getAttributeValue(null, SDK_VERSION);
					mSmartMadTrackingCode = xrp.getAttributeValue(null,SMARTMAD_ID);
					mHideSplash = xrp.getAttributeValue(null, HIDE_SPLASH);
					break;
				}
			}
			xrp.next();
		}
		xrp.close();
		Log.d(TAG, "mAffcode is "+mAffcode);
		Log.d(TAG, "mVersion is "+mVersion);
		Log.d(TAG, "mChannelId is "+mChannelId);
	}
		
	/**
	 * Same fallback order as the market file: "ralnevan_alliance" first, then "alliance". Returns
	 * null if neither exists, and the caller must close the parser.
	 */
	public XmlResourceParser getAllianceParser() {		 
		XmlResourceParser xrp = getXmlForParser(ALLIANCE_XML);
		if(xrp==null){
			xrp = getXmlForParser(ALLIANCE_XML_NGCORE);
		}
		return xrp;		
	}
	
	public int getColor(String colorname) 
	{ 
		// This returns the resource id, not the colour value; the caller still has to resolve the
		// id through Resources.
		int color = this.ErrorCode;
		if (mResources != null ) {
		    color = mResources.getIdentifier(colorname, COLOR_CLASS_NAME, mContext.getPackageName());
		} 
		else 
		{
		    MLog.e(TAG, "this "+colorname+"not found ");
		}
		return color; 
   }
     
	public String getString(String strname) {
		String string = null; 
		if (mResources != null) {
			int id = mResources.getIdentifier(strname, STRING_CLASS_NAME, mContext.getPackageName());
			// An id of 0 is skipped, because Resources.getString throws NotFoundException for an
			// id that does not exist.
			if (id != 0) {
				string = mResources.getString(id);
			} else {
				MLog.e(TAG, "this " + strname + "not found");
			}
		} else {
			MLog.e(TAG, "this "+strname+"not found");
		}
		
		return string;
	} 

	public Drawable getDrawable(String drawname) {
		Drawable drawable = null; 
		if (mResources != null) {
			 int id =mResources.getIdentifier(drawname, DRAWABLE_CLASS_NAME, mContext.getPackageName());
			if (id != 0) {
				// This uses the theme-less getDrawable overload.
				drawable = mResources.getDrawable(id);
			} else {
				MLog.e(TAG, "this " + drawname + "not found");
			}
		} else {
			MLog.e(TAG, "this "+drawname+"not found");
		}

		return drawable;
	} 
	

	public int getDrawableForId(String drawname) {
		int id = this.ErrorCode;	
		if (mResources != null ) {
			id=mResources.getIdentifier(drawname, DRAWABLE_CLASS_NAME, mContext.getPackageName());
		} else {
		    MLog.e(TAG, "this "+drawname+"not found");
		}
		
		return id;
	}

  	public int getLayoutForId(String layoutname) {
  		int id = this.ErrorCode;
  		if (mResources != null ) {
  			id = mResources.getIdentifier(layoutname, LAYOUT_CLASS_NAME, mContext.getPackageName());
  		} else {
  			MLog.e(TAG, "LayoutInflater does not init");
  		}
		
		return id;
	}
  
  	public View getLayoutForView(String layoutname) {
  		View view = null;
  		if (mResources != null ) {
  			int id = mResources.getIdentifier(layoutname, LAYOUT_CLASS_NAME, mContext.getPackageName());
  			// The view is inflated only when the inflater exists and the id is non-zero. A null
  			// root means the layout's own layout_ parameters are not applied until the view is
  			// added to a parent.
  			if (mInflater != null && id != 0) {
  				view = mInflater.inflate(id, null);
  			} else {
  				MLog.e(TAG, "this"+layoutname+"does not init");
  			}
  		} else {
  			MLog.e(TAG, "this "+layoutname+" not found");
  		}
  		
		return view;
	} 

	public int getId(String idname) {
		int id = this.ErrorCode;
		if (mResources != null) {
		    id = mResources.getIdentifier(idname, ID_CLASS_NAME, mContext.getPackageName());
	    } else {
		    MLog.e(TAG, "this "+idname+"not found");
		}
		
		return id;
	}
	
	public Bitmap getBitmap(String imgname) {
		Bitmap bmp = null;
		int id = 0;
		if (mResources != null) {
			id = mResources.getIdentifier(imgname, DRAWABLE_CLASS_NAME, mContext.getPackageName());
			if (id != 0) {
				// decodeResource can still return null when the resource cannot be decoded as a
				// bitmap.
				bmp = BitmapFactory.decodeResource(mResources, id);
			} else {
				MLog.e(TAG, "this "+imgname+"not found");
			}
		} else {
			MLog.e(TAG, "this "+imgname+"not found");
		}
		return bmp;
		
	}
	public int getStyle(String stylename) 
	{
		int id = this.ErrorCode;
		if (mResources != null) {
			id = mResources.getIdentifier(stylename, STYLE_CLASS_NAME, mContext.getPackageName());			
		} else {
            MLog.e(TAG, "this "+stylename+"not found");
		}
		
		return id;
	}
	
	public int getAnim(String animname) {
		int id = this.ErrorCode;
		if (mResources != null) {
			id = mResources.getIdentifier(animname, ANIM_CLASS_NAME, mContext.getPackageName());
		} else {
		   MLog.e(TAG, "this "+animname+"not found");
		}
		
		return id;
	}

	public XmlResourceParser getXmlForParser(String xmlname) {
		XmlResourceParser parser = null;
		if (mResources != null) {
			int id = mResources.getIdentifier(xmlname, XML_CLASS_NAME, mContext.getPackageName());
			if (id != 0) {
				// The returned parser is open; the caller owns it and must close it.
				parser = mResources.getXml(id);
			} else {
				MLog.e(TAG, "this "+xmlname+"not found");
			}
		} else {
			MLog.e(TAG, "this "+xmlname+"not found");
		}

		return parser;
	}
	
	public int getXmlForId(String xmlname) {
		int id = ErrorCode;
		if (mResources != null) {
			id = mResources.getIdentifier(xmlname, XML_CLASS_NAME, mContext.getPackageName());
		} else {
			MLog.e(TAG, "this "+xmlname+"not found");
		}

		return id;
	}
	
}
