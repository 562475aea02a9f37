/*
 * Lists the payment methods the SDK can show, each tying a method name to drawable and string
 * resources looked up by name through RR. isEnable loads a comma-separated list of allowed method
 * names from stored SDK config the first time it is needed. That list is parsed from JSON and
 * cached in a static field that every constant shares. When no list is available, every method
 * counts as enabled.
 */
package com.brarofen.paysdk;

import android.text.TextUtils;

import com.brarofen.util.AppConf;
import com.brarofen.util.RR;
import com.brarofen.util.SLog;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付方式
 */
public enum WandoujiaPayment {
  Alipay {
    @Override
    public String payMethodName() {
      return "Alipay";
    }

    @Override
    public int iconId() {
      return RR.drawable("alipay_icon");
    }

    @Override
    public int titleId() {
      return RR.string("alipay_one_key_purchase_title");
    }

    @Override
    public int descriptionId() {
      return RR.string("alipay_one_key_purchase_description");
    }
  },
  Union_Pay {
    @Override
    public String payMethodName() {
      return "AlipayDebit";
    }

    @Override
    public int iconId() {
      return RR.drawable("union_pay_icon");
    }

    @Override
    public int titleId() {
      return RR.string("union_pay_purchase_title");
    }

    @Override
    public int descriptionId() {
      return RR.string("union_pay_purchase_description");
    }

  },
  Credit_Card {
    @Override
    public String payMethodName() {
      return "AlipayCredit";
    }

    @Override
    public int iconId() {
      return RR.drawable("credit_card_icon");
    }

    @Override
    public int titleId() {
      return RR.string("credit_card_purchase_title");
    }

    @Override
    public int descriptionId() {
      return RR.string("credit_card_purchase_description");
    }
  },
  Recharge_Card{
	    @Override
	    public String payMethodName() {
	      return "Shenzhou";
	    }

	    @Override
	    public int iconId() {
	      return RR.drawable("recharge_card_icon");
	    }

	    @Override
	    public int titleId() {
	      return RR.string("recharge_card_purchase_title");
	    }

	    @Override
	    public int descriptionId() {
	      return RR.string("recharge_card_purchase_description");
	    }
	  },
  Game_Card{
	    @Override
	    public String payMethodName() {
	      return "GameCard";
	    }

	    @Override
	    public int iconId() {
	      return RR.drawable("game_card");
	    }

	    @Override
	    public int titleId() {
	      return RR.string("game_card_purchase_title");
	    }

	    @Override
	    public int descriptionId() {
	      return RR.string("game_card_purchase_description");
	    }
	  }	  
  ;

  /**
   * Token matched exactly against entries of the enabled list; split does not trim spaces, so
   * "Alipay, GameCard" would not match GameCard.
   */
  public abstract String payMethodName();

  public abstract int iconId();

  public abstract int titleId();

  public abstract int descriptionId();


  /**
   * Null means not loaded. It stays null when config is absent or unparsable, so each isEnable
   * call retries the load.
   */
  private static String sEnablePaymentList;
  public boolean isEnable(){
	  if(sEnablePaymentList==null){
		  getEnablePaymentList();  
	  }
	  // Example: list "Alipay,GameCard" enables Alipay and Game_Card but not Union_Pay, whose
	  // token is "AlipayDebit".
	  return TextUtils.isEmpty(sEnablePaymentList)?true: Arrays.asList(sEnablePaymentList.split(",")).contains(this.payMethodName());
  }
  
  public static void getEnablePaymentList(){
	  String result=AppConf.get("paysdk.init", "sdk_config");
	  // An empty config leaves any earlier cached list untouched.
	  if(!TextUtils.isEmpty(result)){
		  SLog.w("SDK config init before payment list shows.",result);
		  sEnablePaymentList=getResultFromJson(result);

	  }
	  
  }
  
  /**
   * The outer "result" field holds a JSON string that is parsed again. For example,
   * {"result":"{\"payMethod\":\"Alipay,AlipayCredit\"}"} yields "Alipay,AlipayCredit". Any failure
   * returns null.
   */
  private static String getResultFromJson(final String jsonResponse) {  
		JSONObject rsp = null;  
		String r = null;  
		try {		
			JSONObject response;
			response = new JSONObject(jsonResponse);
			r = response.getString("result");
			rsp = new JSONObject(r);
		} catch (Exception e) {
		}
		if (rsp != null) {
			try {
				r = rsp.getString("payMethod");
				return r;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
