/*
 * Wraps a native library that builds encrypted request strings from SIM identifiers, app
 * credentials and payment fields, and that supplies service URLs and names. Each wrapper around a
 * native method makes one call and turns any exception from it into an IllegalArgumentException
 * with a fixed message. The URL and name wrappers also log a tag after the call succeeds. The
 * constructor loads the library, so an instance must exist before any native call, while the
 * remaining getters return fixed constants without native code.
 */
package com.bralenix.tools;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class NativeMethod {

    private static final String mPrepareID = "prepare";
    private static final String mIntFVer = "1.0.0";
    public static final String mWCodeUrl = "http://pay.189store.com/Appstore/getValidCode";
    private static final String mValidpayPass = null;

    /**
     * Loads the library each time an instance is built. A failure reported as an Exception is
     * rethrown as IllegalArgumentException, so callers see one exception type.
     */
    public NativeMethod()
    {
        try {
            System.loadLibrary("ndktools");
        } catch (Exception e) {
            throw new IllegalArgumentException("load ndktools.so error");
        }
    }

    private native String getDesiEncrypt(String imsi);

    /**
     * Returns the native result unchanged. On failure the original exception and its cause are
     * dropped, and only the fixed message survives.
     */
    public String getImsiEncrypt(String imsi) {
        try {
            return getDesiEncrypt(imsi);
        } catch (Exception e) {
            throw new IllegalArgumentException("native getDesiEncrypt error");
        }
    }

    private native String getCheckEncrypt(String paramString1, String paramString2, String paramString3, String paramString4, String paramString5, String paramString6, String paramString7);

    /**
     * The native side receives these seven values only by position, so the argument order here
     * must match the native signature exactly.
     */
    public String getCheckRequestEncrypt(String imsicode, String simcode, String appid, String appkey, String appflag, String prepareId, String iver) {
        try {
            return getCheckEncrypt(imsicode, simcode, appid, appkey, appflag, prepareId, iver);
        } catch (Exception e) {
            throw new IllegalArgumentException("native getCheckRequestEncrypt error");
        }
    }

    private native String getPayEnctypt(String paramString1, String paramString2, String paramString3, String paramString4, String paramString5, String paramString6, String paramString7, String paramString8, String paramString9, String paramString10);

    /**
     * Forwards ten payment fields by position, in this order. getValidpayPass always returns null,
     * so a caller that passes its value sends null as validpayPass.
     */
    public String getPayRequestEncrypt(String appkey, String imsicode, String simcode, String appid, String appFlag, String key, String gameflag, String valid_code, String validpayPass,String IFver) {
        try {
            return getPayEnctypt(appkey, imsicode, simcode, appid, appFlag, key, gameflag, valid_code, validpayPass, IFver);
        } catch (Exception e) {
            throw new IllegalArgumentException("native getPayRequestEncrypt error");
        }
    }

    /**
     * Joins the three values with plus signs and applies no encoding, so ("ab", "cd", 5) gives
     * "ab+cd+5", and a null string appears as the text null.
     */
    public String getCodeRequestEncrypt(String charOne, String charThree, int charFive) {
        String charall = charOne+"+"+charThree+"+"+charFive;
        return charall;
    }

    /**
     * Hashes the string's bytes in the platform default charset with SHA-1 and returns 40
     * lowercase hex characters, because the digest is 20 bytes. The checked exception arises only
     * if SHA-1 is unavailable.
     */
    private static String getSHA(String password) throws NoSuchAlgorithmException
    {
        MessageDigest md5 = MessageDigest.getInstance("SHA-1");
        md5.update(password.getBytes());
        byte[] m = md5.digest();
        return byte2hex(m);
    }

    private static String byte2hex(byte[] b) {
        StringBuilder builder = new StringBuilder();
        String s = "";
        for (int n = 0; n < b.length; n++) {
            // Masking with 0xFF maps a signed byte into 0..255, so -1 becomes ff rather than
            // ffffffff. One-digit results get a leading zero, so 0x0A becomes 0a and each byte
            // yields exactly two characters.
            s = Integer.toHexString(b[n] & 0xFF);
            if (s.length() == 1) {
                builder.append("0").append(s);
            } else {
                builder.append(s);
            }
        }
        return builder.toString();
    }

    private native String getNameSpace();

    public String getOrderNameSpace(){
        String mresult = "";
        try {
            mresult = getNameSpace();
        } catch (Exception e) {
            throw new IllegalArgumentException("native getOrderNameSpace error");
        }
        // Logging happens only after the native call returns, because a native failure throws
        // before reaching this line.
        Tools.MLogV("GCSDK", "getOrderNameSpace");
        return mresult;
    }

    private native String getMethodName();

    public String getOrderMethodName(){
        String mresult = "";
        try {
            mresult =  getMethodName();
        } catch (Exception e) {
            throw new IllegalArgumentException("native getOrderMethodName error");
        }
        Tools.MLogV("GCSDK", "getOrderMethodName");
        return mresult;
    }

    private native String getOderRelationUrl();

    public String getOrderRelationUrl(){
        String mresult = "";
        try {
            mresult =  getOderRelationUrl();
        } catch (Exception e) {
            throw new IllegalArgumentException("native getOrderRelationUrl error");
        }
        Tools.MLogV("GCSDK", "getOrderRelationUrl");
        return mresult;
    }

    private native String getSecurityUrl();

    public String getSecuritySDKURL(){
        String url;
        try {
            url =  getSecurityUrl();
        } catch (Exception e) {
            throw new IllegalArgumentException("native getSecuritySDKURL error");
        }
        Tools.MLogV("GCSDK", "Security init");
        return url;
    }

    private native String getPostUrl();

    public String getAppcheckUrl(){
        String url;
        try {
            url =  getPostUrl();
        } catch (Exception e) {
            throw new IllegalArgumentException("native getAppcheckUrl error");
        }
        Tools.MLogV("GCSDK", "getAppcheckUrl");
        return url;
    }

    public String getCodeUrl(){
        return mWCodeUrl;
    }

    public String getIntFVer(){
        return mIntFVer;
    }

    public String getPrepareID(){
        return mPrepareID;
    }

    /**
     * Always returns the constant, which is null.
     */
    public String getValidpayPass(){
        return mValidpayPass;
    }

    private native String getAesiEncrypt(String imsi);
}
