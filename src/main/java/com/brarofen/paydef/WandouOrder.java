/*
 * Holds one payment order: the item name, description and amount passed to the constructor, plus
 * key, sign type, signature, buyer, notify URL, message and external order number fields that
 * callers set directly. Order state is a bit set in order_status, read and changed only through
 * status, addStatus and removeStatus using the five flag constants. toJSONString and
 * fromJSONString copy the fields to and from JSON text, and toString returns the same JSON.
 */
package com.brarofen.paydef;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 这个是订单对象
 */
public class WandouOrder {

    /** 异常单 */
    public static final long EXCEPTION = (long) 0x01;

    /** 处理中 */
    public static final long TRADE_PENDING = (long) 0x02;
    
    /** 成功订单 */
    public static final long TRADE_SUCCESS = (long) 0x04;

    /** 关闭订单 */
    public static final long TRADE_CLOSED = (long) 0x08;
    
    /** 取消订单 */
    public static final long TRADE_CANCELED = (long) 0x10;

    /**
     * 游戏所用的appkey
     */
    public String appkey = null;

    /** 通知URL */
    public String notify_url = null;

    /** 订单状态 **/
    private long order_status = 0x00;
    
    /**
     * 这个是订单号
     */
    public Long order_no = 0L;

    /**
     * 这个是订单对象的商品名称
     */
    public String subject = null;

    /**
     * 商品描述
     */
    public String desc = null;

    /** 总额 */
    public Long money = null;

    /** 充值账户*/
    public String buyer_email = null;
    
    /**
     * 签名类型
     */
    public String sign_type = null;

    /**
     * 这个订单的签名
     */
    public String sign = null;

    /**
     * 游戏附加的信息
     */
    public String message = null;

    public String out_trade_no = null;

    public String getOut_trade_no() {
        return out_trade_no;
    }

    public void setOut_trade_no(String out_trade_no) {
        this.out_trade_no = out_trade_no;
    }

    /**
     * 构造函数
     * 
     * @param title
     * @param desc
     * @param amount
     */
    public WandouOrder(String title, String desc, Long amount) {
        this.subject = title;
        this.desc = desc;
        this.money = amount;
    }

    /**
     * True only when every bit of mask is set. With order_status 0x06, status(TRADE_SUCCESS) is
     * true, but status(TRADE_SUCCESS | TRADE_CLOSED), which is 0x0C, is false; a mask of 0 is
     * always true.
     */
    public boolean status(long mask) {
        return (this.order_status & mask) == mask;
    }

    /**
     * Sets the mask bits and keeps the others, so several flags can be on at once, e.g. 0x02 |
     * 0x04 = 0x06.
     */
    public void addStatus(long mask) {
        this.order_status |= mask;
    }

    /**
     * Clears only the mask bits: 0x06 & ~0x02 leaves 0x04.
     */
    public void removeStatus(long mask) {
        this.order_status &= ~mask;
    }

    @Override
    public String toString() {
        return toJSONString();
    }

    /**
     * Uses the same keys that fromJSONString reads. JSONObject.put with a null value drops the
     * key, so null fields are left out of the text. A JSONException returns the exception text
     * instead of JSON.
     */
    public String toJSONString() {
        JSONObject json = new JSONObject();
        try {
            json.put("appkey", appkey);
            json.put("order_no", order_no);
            json.put("subject", subject);
            json.put("desc", desc);
            json.put("money", money);
            json.put("buyer_email", buyer_email);
            json.put("message", message);
            json.put("sign_type", sign_type);
            json.put("sign", sign);
            json.put("notify_url", notify_url);
            json.put("order_status", order_status);
            json.put("out_trade_no", out_trade_no);
            return json.toString();
        } catch (JSONException e) {
            return e.toString();
        }
    }

    /**
     * Overwrites this order's fields in the order shown. A missing string key becomes "" rather
     * than null, except message, which keeps its current value; a missing order_status becomes 0.
     * order_no and money are required: getLong throws JSONException if either is absent or not
     * numeric, as happens after toJSONString dropped a null money. Fields assigned before the
     * throw stay changed.
     */
    public void fromJSONString(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        appkey = json.optString("appkey");
        order_no = json.getLong("order_no");
        subject = json.optString("subject");
        desc = json.optString("desc");
        money = json.getLong("money");
        buyer_email = json.optString("buyer_email");
        message = json.optString("message", message);
        sign_type = json.optString("sign_type");
        sign = json.optString("sign");
        notify_url = json.optString("notify_url");
        order_status = json.optLong("order_status");
        out_trade_no = json.optString("out_trade_no");
    }
}
