/*
 * Holds string constants used as parameter and field names for requests and results, such as app
 * code, order number, result code, description and test flag.
 */
package com.bralenix.tools;

public class ApiParameter {

    public static final String APPCODE = "appcode";
    public static final String ORDERSN = "orderSn";
    public static final String RESULTCODE = "resultCode";
    public static final String RESULTDESC = "resultDesc";
    public static final String SCREENHORIZONTAL = "ScreenHorizontal";
    public static final String TESTFLAG = "testFlag";
    public static final String APSECRET = "apsecret";
    public static final String APPID = "appid";
    public ApiParameter() {}

}
