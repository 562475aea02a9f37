package com.bralenix.iap;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlelio.SecureCredential.agent.bean.SDKErrorCode;
import com.renlelio.SecureCredential.agent.sdk.SDKService;
import com.bralenix.analysis.CmdBillingRequest;
import com.bralenix.analysis.CmdBillingRequestResult;
import com.bralenix.analysis.CmdGetCodeResult;
import com.bralenix.analysis.CmdOrderRequest;
import com.bralenix.tools.NativeMethod;
import com.bralenix.tools.Tools;
import com.bralenix.web.HttpConnect;

import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;

public class TypaySdkActivity extends Activity {
	private int mWindowType = 3;	  //显示窗口：0-购买窗口  1-支付结果窗口  3-初始窗口
	private boolean bScreenHorizontal = true;	//true-横屏 false-竖屏
	private HttpConnect mHttpConnect=null;    //网络访问处理类
	private CmdBillingRequestResult mCheckResult=null; //用户信息保存
	private CmdGetCodeResult mGetCodeResult=null; //取验证码结果保存
	private CmdOrderRequest mPayResult=null; //支付结果保存
	private Tools mTools=null;
	private NativeMethod mNativeMethod=null;
	private MyDialog mDialog=null;
	private SDKService mSDKService=null;
	
	private Button mSure_btn;                  //确认按钮
	private ImageButton mback_btn;
	
	private String appid=null;
	private String appcode=null;
	private String packagename=null;
	private boolean testFlag= false;
	private int mtype=1;

	private int mTimes=59;            //时间长度
	private boolean ReGetCode=true;     //是否可以获取验证码
	private Timer heartBeat;
	private String apsecret=null;
	private Timer timerOut;
	private int mCmdtype=-1;
	private SmsBroadcastReceiver mSmsBroadcast;
	
	public int resultCode=-1; //错误码
	public String orderSn=null;
	public String resultDesc=null;
	
	private int payResultFace=0;//支付结果图标
	private String payResultCode;
	private String payResultDec;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		resultCode=1001;
		//android sdk 版本过低
		if(7>Tools.getSDKVersionNumber())
		{
			Tools.MLogV("GCSDK", "android sdk 版本过低");
			resultCode=1002;
			sendHander(handler,getStringByresid("err_init"),1001);
		}
		else
		{
			Intent intent = getIntent();
			Bundle bundle=intent.getExtras();
			if(null==bundle)
			{
				bundle=new Bundle();
			}
			apsecret=bundle.getString("apsecret");
			if(null==apsecret)
			{
				Tools.MLogV("GCSDK", "计费密钥为空");
				sendHander(handler,getStringByresid("err_init"),1001);
			}
			else
			{
				appcode=bundle.getString("appcode");
				if(null==appcode)
				{
					Tools.MLogV("GCSDK", "计费代码为空");
					sendHander(handler,getStringByresid("err_init"),1001);
				}
				else
				{
					appid=bundle.getString("appid");
					if(null==appid)
					{
						Tools.MLogV("GCSDK", "应用ID为空");
						sendHander(handler,getStringByresid("err_init"),1001);
					}
					else
					{
						packagename=getPackageName();
						Tools.MLogV("GCSDK",packagename);
						testFlag = bundle.getBoolean("testFlag");
						Tools.MLogV("GCSDK","TESTFLAG:"+testFlag);
						if (true==testFlag)
						{
							mtype=1;
						}
						else
						{
							mtype=99;
						}
						
						bScreenHorizontal = bundle.getBoolean("ScreenHorizontal");
						viewInit();
						if(Tools.isWifiEnAbled(this)||Tools.isNetWorkEnAbled(this))
						{
							InitStart();	
						}
						else
				        {
				           resultCode=1003;
				           sendHander(handler,getStringByresid("err_no_net"),1001);
				        }
					}
				}
			}
		}
	}
	
	private void init()
	{
		if(-1 != paySdkInit())
		{
			new Thread()
			{
				public void run() 
				{
					safetySdkInit();
					
				}
			}.start();
		}
		
	}
	private int paySdkInit()
	{
		try
		{
			mSDKService = new SDKService(this);
			mHttpConnect=new HttpConnect(this,handler);
			mTools=new Tools(this);
			mNativeMethod=new  NativeMethod();
		}
		catch(Exception e)
		{
			Tools.MLogV("GCSDK", e.getMessage());
			sendHander(handler,getStringByresid("err_init"),1001);
			return -1;
		}
		return 0;
		
	}
	//sdk 环境初始化
	private int safetySdkInit()
	{
		try
		{
			int result=mSDKService.InitSDK(appid, mNativeMethod.getSecuritySDKURL(), 20000, testFlag);  //安全sdk初始化
	        if(SDKErrorCode.SECSDK_SUCCESS==result)  //安全sdk初始化成功
	        {	
	        	Tools.MLogV("GCSDK", "sdk init success");
	        	sendHander(handler,"",13);
	        	return 0;
	        }
	        else
	        {
	        	Tools.MLogV("GCSDK", getErrSecuritySDK(result)); 
		        sendHander(handler,getStringByresid("err_init"),1001);  
	        }
		}
		catch(Exception e)
		{
			Tools.MLogV("GCSDK",e.getMessage());
			sendHander(handler,getStringByresid("err_init"),1001);  
		}
		return -1;
	}
	//发送计费参数检查请求
	private void sendCheckRequest(String appid,String code)
	{
	try
	{
       
		String imsi=mTools.getImsi();
		String aesData=getCheckShaEncrypt(appid,code,imsi);
		if(null!=aesData)
		{
		String ssd=CmdBillingRequest.analysisRequest(mNativeMethod.getImsiEncrypt(imsi),mTools.getImei(),appid,code,mtype,mNativeMethod.getPrepareID(),mNativeMethod.getIntFVer(),aesData);
		List<NameValuePair> sendData=CmdBillingRequest.checkRequest(SDKService.Encrypt(ssd));
		Tools.MLogV("GCSDK", "sendCheckRequest start");  
		mCmdtype=0;	
		mHttpConnect.sendPOSTRequestHttpClient(mNativeMethod.getAppcheckUrl(),sendData,0);
		}

	}
	catch(Exception e)
	{
		Tools.MLogV("GCSDK", e.getMessage());
		resultCode=1001;
		sendHander(handler,getStringByresid("err_init"),1001);  
	}
	}

	//验证码获取
	private void sendGetCodeRequest()
	{
		try
		{
			mGetCodeResult=null;
			String aesData=getCodeShaEncrypt(mCheckResult.chargeMobile,mCheckResult.transactionID,1);
			if(null!=aesData)
			{
				String ssd=CmdBillingRequest.analysisGetCodeRequest(mCheckResult.chargeMobile,mCheckResult.transactionID,1,aesData);
				List<NameValuePair> sendData=CmdBillingRequest.checkRequest(SDKService.Encrypt(ssd));
				Tools.MLogV("GCSDK", "sendGetCodeRequest  start"); 
				mCmdtype=8;
				mHttpConnect.sendPOSTRequestHttpClient(mNativeMethod.getCodeUrl(),sendData,8);
			}
		}
		catch(Exception e)
		{
			Tools.MLogV("GCSDK", e.getMessage());
			resultCode=1001;
			sendHander(handler,"",2);
		}
	}
	
	private String getCodeShaEncrypt(String phoneNum,String transactionID,int clientType)
	{
		int i=0;
		String aesData=null;
		for(i=0;i<5;i++)
		{
			try
			{
				aesData=Tools.getSHA(mNativeMethod.getCodeRequestEncrypt(phoneNum,transactionID,clientType));
				if(null!=aesData)
				{
					return aesData;
				}
			}
			catch(NoSuchAlgorithmException err)
			{
				if(i>=5)
				{
					throw new IllegalArgumentException(" getCheckShaEncrypt error");
				}
			}
		}
		return aesData;
	}
	private String getCheckShaEncrypt(String appid,String code,String imsi)
	{
		int i=0;
		String aesData=null;
		for(i=0;i<5;i++)
		{
			try
			{
				aesData=Tools.getSHA(mNativeMethod.getCheckRequestEncrypt(mNativeMethod.getImsiEncrypt(imsi),mTools.getImei(),appid,code,String.valueOf(mtype),mNativeMethod.getPrepareID(),mNativeMethod.getIntFVer()));
				if(null!=aesData)
				{
					return aesData;
				}
			}
			catch(NoSuchAlgorithmException err)
			{
				if(i>=5)
				{
					throw new IllegalArgumentException(" getCheckShaEncrypt error");
				}
			}
		}
		return aesData;
	}
	private String getSendPayShaEncrypt(String appid,String code,String imsi)
	{
		int i=0;
		String aesData=null;
		for(i=0;i<5;i++)
		{
			try
			{
				aesData=Tools.getSHA(mNativeMethod.getPayRequestEncrypt(apsecret, mNativeMethod.getImsiEncrypt(imsi),mTools.getImei(),appid,packagename,code,mCheckResult.transactionID,mCheckResult.validCode,mNativeMethod.getValidpayPass(),mNativeMethod.getIntFVer()));
				if(null!=aesData)
				{
					return aesData;
				}
			}
			catch(NoSuchAlgorithmException err)
			{
				if(i>=5)
				{
					throw new IllegalArgumentException(" getCheckShaEncrypt error");
				}
			}
		}
		return aesData;
	}
	private void sendPayRequest(String appid,String code)
	{
		try
		{
			String imsi=mTools.getImsi();
			String aesData=getSendPayShaEncrypt(appid,code,imsi);

			String ssd=CmdBillingRequest.analysispayRequest(apsecret, mNativeMethod.getImsiEncrypt(imsi),mTools.getImei(),appid,packagename, code,mCheckResult.transactionID,mCheckResult.validCode,mNativeMethod.getValidpayPass(),mNativeMethod.getIntFVer(),aesData);
			List<NameValuePair> sendData=CmdBillingRequest.payRequest(SDKService.Encrypt(ssd));
			Tools.MLogV("GCSDK", "sendPayRequest  start");  
			mCmdtype=1;
			mHttpConnect.sendPOSTRequestHttpClient(mCheckResult.chargeUrlPrefix,sendData,1);
		}
		catch(Exception e)
		{
			Tools.MLogE("GCSDK", e.getMessage());
			resultCode=1019;
			sendHander(handler,getStringByresid("err_pay"),1001);  
		}
	}
	
	
	
	public Handler handler = new Handler(){
        public void handleMessage(Message msg) { 
        	if(!Thread.currentThread().isInterrupted())
            {
        		//以下消息不关闭等待框
        		if(9!=msg.what&&8!=msg.what&&14!=msg.what&&(5!=msg.what||0!=mWindowType)&&3!=msg.what&&13!=msg.what)
                {
        			stopDialog();
                }
           	     switch((int)msg.what){
        		case 0: //计费参数检查结果
        			mCheckResult=new CmdBillingRequestResult((String)msg.obj);
        			if(null!=mCheckResult)
        			{
        				if(0==mCheckResult.error)//检查成功，显示购买窗口
        				{
        					mWindowType=0;
        					viewInit();
        				}
        				else
        				{
        					Tools.MLogV("GCSDK", mCheckResult.errorDesc);
        					resultCode=1004;	
        					if(1009==mCheckResult.error)
        					{
        						resultCode=1013;
        						myToast(getStringByresid("err_phonenum"));
        						break;
        					}
        					else if (1006==mCheckResult.error)
        					{
        						resultCode=1012;
        					}
        					myToast(getStringByresid("err_check"));
        				}
        			}
        			break;
        		case 1: //计费结果
					mPayResult=new CmdOrderRequest((String)msg.obj);
	                	
					if(mPayResult != null && mPayResult.Result != null && mPayResult.Result.length()>0)
        			{
						resultCode=Integer.parseInt(mPayResult.Result);
        				if(0==resultCode)
        				{
        					orderSn = new String(mPayResult.orderSn);
        					
        					Tools.MLogV("GCSDK",orderSn);

        					payResultFace = getDrawableIdByresid("success");
        					payResultCode = new String(getStringByresid("ts_paysuccess"));
        					payResultDec =new String(getStringByresid("ts_paysuccess_dec"));
        				}
        				else
        				{
        					Tools.MLogV("GCSDK",mPayResult.Result+":"+mPayResult.resultDesc);
        					payResultFace = getDrawableIdByresid("failed");
        					if(1004==resultCode)
        					{
        						resultCode=1014;
        						myToastR(getStringByresid("err_pay_timeout"));
        						break;
        					}
        					else if(1005==resultCode)
        					{
        						resultCode=1015;
        						payResultCode = new String(getStringByresid("ts_payfaild"));
        						payResultDec =new String(getStringByresid("ts_repayfaild_dec"));
        					}
        					else if(1009==resultCode)
        					{
        						resultCode=1013;
        						payResultCode = new String(getStringByresid("ts_payfaild"));
        						payResultDec =new String(getStringByresid("err_pay_phonenum"));
        					}
        					else if(1011==resultCode)
        					{
        						resultCode=1;
        						payResultFace = getDrawableIdByresid("success");
        						payResultCode = new String(getStringByresid("ts_repaysuccess"));
        						payResultDec =new String(getStringByresid("ts_repaysuccess_dec"));
        					}
        					else if(1014==resultCode)
        					{
        						resultCode=1006;
        						myToastB(getStringByresid("err_vcode"));
        						break;
        					}
        					else
        					{
        						resultCode=1005;
        						payResultCode = new String(getStringByresid("ts_payfaild"));
        						payResultDec =new String(getStringByresid("ts_payfaild_dec"));
        					}
        				}
        				mWindowType = 1 ;
        				viewInit();
        			}
        			break;
        		case 2: //验证码获取失败
        			resultCode=1011;
    				heartBeatStop();
    				changeButton();
    				myToastB(getStringByresid("err_no_vcode"));
        			break;
        		case 3:  //初始化
        			init();
        			break;
        		case 5: //确认按钮
        			if(0==mWindowType)
    				{   
    					registerBroadcast();
    					startDialog(getStringByresid("code_loading"),60000);
    	    			new Thread()
    	    			{
    	    				public void run() 
    	    				{
    	    					if(null!=mCheckResult)
    	    					{
    	    						sendGetCodeRequest();
    	    					}
    	    				}
    	    			}.start();
    				}
    				else 
    				{
						replyCalculation();
					}
        			break;
        		case 6: //取消返回
        			replyCalculation();
        			return;
        		case 7: //重新获取验证码
        			ReGetCode=false;
        			mTimes=59;
        			heartTimerStart();
        			new Thread()
        			{
        				public void run() 
        				{
        					if(null!=mCheckResult)
        					{
        						sendGetCodeRequest();
        					}
        				}
        			}.start();
        			break;
        		case 8: //验证码获取结果
        			mGetCodeResult=new CmdGetCodeResult((String)msg.obj);
        			if(null!=mGetCodeResult)
        			{
        				if(null!=mGetCodeResult.Result&&0==Integer.parseInt(mGetCodeResult.Result))
        				{
        					Tools.MLogV("GCSDK", "code  sended~~~"); 	
        				}
        				else
        				{
        					if(null!=mGetCodeResult.Result&&1004==Integer.parseInt(mGetCodeResult.Result))
        					{
        						resultCode=1014;
        						myToastR(getStringByresid("err_getcode_timeout"));
        						break;
        					}
        					else
        					{
        						resultCode=1011;
        						myToastB(getStringByresid("err_no_vcode"));
        					}
        				}
        			}
        			break;
        		case 9: //计时更新
        			changeButton();
        			break;
        		case 10: //计时结束
        			heartBeatStop();
        			changeButton();
        			break;
        		case 11:
    				mGetCodeResult=null;
    				heartBeatStop();
    				changeButton();
        			break;
        		case 12:
        			mGetCodeResult=null;
    				heartBeatStop();
    				changeButton();
    				sendCheckRequest(appid,appcode);
        			break;
        		case 13:  //sdk初始化成功  发送计费参数检查请求
        			new Thread()
        			{
        				public void run() 
        				{
        					sendCheckRequest(appid,appcode);
        				}
        			}.start();
        			break;
        		case 14:  //短信回调
        			String tCode = null;
        			if(mSmsBroadcast != null)
        			{
        				unregisterReceiver(mSmsBroadcast);
        				mSmsBroadcast = null;
        			}
        			if(0==mWindowType)
                    {
        				String bodyMsg=(String)msg.obj;
        				tCode = praseSms(bodyMsg,"验证码为：","。");
        				Tools.MLogV("GCSDK", null!=tCode?"code received":"code not found");
                    }
        			if(null!=mCheckResult&&null!=tCode)
        			{
        				mCheckResult.validCode=new String(tCode);
        				if(null!=mDialog)
        				{
        	        		mDialog.setProgressText(getStringByresid("surepay_loading"));
        				}
        				else
        				{
        					startDialog(getStringByresid("surepay_loading"),30000);
        				}
        				new Thread()
            			{
            				public void run() 
            				{
            					if(null!=mCheckResult)
                				sendPayRequest(appid,appcode);
            				}
            			}.start();
        			}
        			break;
        		case 1001: //提示信息
        			myToast((String)msg.obj);
					break;
        		case 1002: //计费参数检查请求超时
        			resultCode=1003;
        			myToast(getStringByresid("err_net_timeout"));
        			break;
        		case 1003: //验证码或支付请求超时
        			resultCode=1003;
        			if(8==mCmdtype)
        			{
            			myToastB(getStringByresid("ts_wxts"));
        			}
        			else
        			{
        				myToastB(getStringByresid("ts_timeout"));
        			}
					break;
        		default:
        			myToast((String)msg.obj);
					break;
        		}
            }
        	
            super.handleMessage(msg);
        } 
    }; 	
    
    private   MyDialog  mShowDialog=null;
    private void myToast(String msg)
    {
		if(null!=mShowDialog)
			mShowDialog.stopShowDialog();
		mShowDialog=new MyDialog(this,handler,msg,getDrawableIdByresid("tstitle"),1);
    }
    private void myToastV(String msg)
    {
		if(null!=mShowDialog)
			mShowDialog.stopShowDialog();
		mShowDialog=new MyDialog(this,handler,msg,getDrawableIdByresid("tstitle"),0);
    }
    private void myToastB(String msg)
    {
		if(null!=mShowDialog)
			mShowDialog.stopShowDialog();
		mShowDialog=new MyDialog(this,handler,msg,getDrawableIdByresid("tstitle"),2);
    }
    private void myToastR(String msg)
    {
		if(null!=mShowDialog)
			mShowDialog.stopShowDialog();
		mShowDialog=new MyDialog(this,handler, msg,getDrawableIdByresid("tstitle"),3);
    }

	private void myToastC(String msg1,String msg2)
	{
		if(null!=mShowDialog)
			mShowDialog.stopShowDialog();
		mShowDialog=new MyDialog(this,handler, msg1,msg2,getDrawableIdByresid("tstitle"));
	}

	private void startDialog(String msg,int t)
	{
		stopDialog();
		timerOutStart(t);
		mDialog=new MyDialog(this,msg);
	}
	private void stopDialog()                       
	{
		timerOutStop();
		if(null!=mDialog)
		{
			mDialog.stopMyDialog();
			mDialog=null;
		}
	}
    private void sendHander(Handler h,String sData,int flag) 
    {
        Message toMain = new Message();
        if (null!=sData)
        {
            toMain.obj = sData;
        }
        toMain.what = flag;
        h.sendMessage(toMain);	
    }
    
    //向应用端返回计费结果
    public void replyCalculation() 
    {
    	 Intent i = new Intent();                                                                                  
	     Bundle b = new Bundle();
	     b.putInt("resultCode", resultCode);
	     b.putString("orderSn", orderSn);
	     b.putString("resultDesc", resultDesc);
	     i.putExtras(b);
	     
	     setResult(RESULT_OK, i);
	     
	     if(null!=mShowDialog)
				mShowDialog.stopShowDialog();
	     TypaySdkActivity.this.finish();
    }
	
	
  //安全SDK错误码
    private String getErrSecuritySDK(int flag)
    {
    	resultCode=1001;
    	String err;
    	if(SDKErrorCode.SECSDK_PARAM_ERR==flag)
    	{
    		err=flag+":"+"SDK输入参数错误";
    	}
    	else if(SDKErrorCode.SECSDK_NO_INIT_ERR==flag)
    	{
    		err=flag+":"+"SDK初始化失败";
    	}
    	else if(SDKErrorCode.SECSDK_USERKEY_INVALID_ERR==flag)
    	{
    		resultCode=1007;
    		err=flag+":"+"用户密钥不可用或者已经失效";
    	}
    	else if(SDKErrorCode.SECSDK_NETWORK_FAIL_ERR==flag)
    	{
    		resultCode=1003;
    		err=flag+":"+"网络连接失败";
    	}
    	else if(SDKErrorCode.SECSDK_SELF_VERIFY_FAIL_ERR==flag)
    	{
    		resultCode=1008;
    		err=flag+":"+"客户端代码签名自验证失败";
    	}
    	else if(SDKErrorCode.SECSDK_CERT_ERR==flag)
    	{
    		resultCode=1009;
    		err=flag+":"+"用户身份证书无效或者密钥不可用";
    	}
    	else if(SDKErrorCode.SECSDK_IMEI_ERR==flag)
    	{
    		err=flag+":"+"设备IMEI获取失败";
    	}
    	else if(SDKErrorCode.SECSDK_IMSI_ERR==flag)
    	{
    		err=flag+":"+"设备IMSI获取失败";
    	}
    	else if(SDKErrorCode.SECSDK_PKI_ERR==flag)
    	{
    		err=flag+":"+"SDK用户PKI密钥对获取失败";
    	}
    	else if(SDKErrorCode.SECSDK_PUBKEY_ERR==flag)
    	{
    		err=flag+":"+"SDK用户身份密钥公钥获取失败";
    	}
    	else if(SDKErrorCode.SECSDK_SERVER_PARAMETER_ERR==flag)
    	{
    		err=flag+":"+"后台请求参数有误";
    	}
    	else if(SDKErrorCode.SECSDK_SERVER_BUSY_ERR==flag)
    	{
    		err=flag+":"+"后台忙";
    	}
    	else if(SDKErrorCode.SECSDK_SERVER_DECRYPTION_ERR==flag)
    	{
    		err=flag+":"+"后台业务数据密文解密失败";
    	}
    	else if(SDKErrorCode.SECSDK_SERVER_MESSAGENAME_ERR==flag)
    	{
    		err=flag+":"+"后台请求消息名称错误";
    	}
    	else if(SDKErrorCode.SECSDK_SERVER_HEAD_PARAMETER_ERR==flag)
    	{
    		err=flag+":"+"后台请求头信息错误";
    	}
    	else if(SDKErrorCode.SECSDK_SERVER_SYSTEM_ERR==flag)
    	{
    		err=flag+":"+"后台系统失败";
    	}
    	else if(SDKErrorCode.SECSDK_SERVER_TRANSACTIONID_ERR==flag)
    	{
    		err=flag+":"+"后台交易ID错误失败";
    	}
    	else
    	{
    		err=flag+":"+"未知错误";
    	}
    	return err;
    }
  //发送计费请求超时器启动
  	private void timerOutStart(int t)
  	{
  		timerOut=new Timer(); 
  		timerOut.schedule (new TimerTask() {            
              public void run() 
              {
            	if(0==mCmdtype)
            	sendHander(handler,"",1002);
            	else
            	sendHander(handler,"",1003);
              }   
          },t);
  	}
  	//初始化请求启动
  	private void InitStart()
  	{
  		mCmdtype=0;
  		startDialog(getStringByresid("loading"),60000);
        Timer ttimer = new Timer();	
        ttimer.schedule(new TimerTask(){

			@Override
			public void run() {
				sendHander(handler,"",3);	
			}
	       },100);
  	}
  	//发送计费请求超时器停止
  	private void timerOutStop()
  	{
  		if(null!=timerOut)
  		{
  			timerOut.cancel();
  		}
  		
  	}
  	@Override  
  	public boolean onKeyDown(int keyCode, KeyEvent event) 
  	{  
  	
  		boolean flag=true;
  	    if (keyCode == KeyEvent.KEYCODE_BACK)
  	    {  
  	    	resultCode=1010;
  	    	sendHander(handler,"",6);
  	    } 
  	    else
  	    {
  	    	flag=super.onKeyDown(keyCode, event);
  	    }
  	    return flag;  
  	}  
  	@Override
  	public void onConfigurationChanged(Configuration newConfig) {
  		super.onConfigurationChanged(newConfig);
  		if(this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
  		{
  			Tools.MLogV("GCSDK", "横屏切换");    
  			if(0==mWindowType || 3 == mWindowType)
  			{
	  			bScreenHorizontal = true;
	  			viewInit();
  			}
  		}
  		else if (this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)
  		{
  			Tools.MLogV("GCSDK", "竖屏切换"); 
  			if(0==mWindowType || 3 == mWindowType)
  			{
	  			bScreenHorizontal = false;
	  			viewInit();
  			}
  		}
  		
  		if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO){
  			Tools.MLogV("GCSDK", "实体键盘处于推出状态");
  		}else if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES){
  			Tools.MLogV("GCSDK", "实体键盘处于合上状态");
  		}
  	}
  	private void viewInit()
  	{
  		try
  		{
  		if(3==mWindowType)
  		{
  			if(bScreenHorizontal)
  			{
  				setContentView(getlayoutIdByresid("products_introduce_view"));
  			}
  			else
  			{
  				setContentView(getlayoutIdByresid("products_introduce_v"));
  			}				
  			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, getlayoutIdByresid("ctestore_title"));
  		}
  		if(1==mWindowType)
  		{
  			setContentView(getlayoutIdByresid("result_view"));
  			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, getlayoutIdByresid("ctestore_title2"));
  		}
  		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
  		if (0==mWindowType||1==mWindowType)
  		{
  			//扩展页面内容部分
  			initButton();
  			initMsg();
  		}
  		}
  		catch(Exception e)
  		{
  			sendHander(handler,"未知错误",1001); 
  		}
  	}
  	private void initButton()
  	{
  		if(0==mWindowType) //购买界面button
  		{
  			//提交button
  			mSure_btn= (Button) super.findViewById(getIdByresid("sendBtn"));
  			//返回button
  			mback_btn= (ImageButton) super.findViewById(getIdByresid("ExitBtn"));
  			mback_btn.setOnClickListener(new View.OnClickListener() {
  				
  				public void onClick(View v) {
  					if(0 == mWindowType)
                    {
  						resultCode=1010;
  						sendHander(handler,"",6);
                    }
  
  				}
  			});
  			changeButton();
  	}
  	else 
  	{
  		mSure_btn = (Button) super.findViewById(getIdByresid("resultsure"));
  		mback_btn = null;
 	}
  		mSure_btn.setOnClickListener(new View.OnClickListener() {
  			
  			public void onClick(View v){
  				sendHander(handler,"",5);
  			}
  		});	
  	}
  	
  	private void changeButton()
  	{ 		
  	}
  	//必要信息提示
  	private void initMsg()
  	{
  		if(0==mWindowType)
  		{
  		TextView appName=(TextView) findViewById(getIdByresid("appname"));
  		TextView apName=(TextView) findViewById(getIdByresid("apname"));
  		TextView goods=(TextView) findViewById(getIdByresid("goods"));
  		TextView unitPrice=(TextView) findViewById(getIdByresid("per_price"));
  		TextView describe=(TextView) findViewById(getIdByresid("intrduce"));  //简介
  		TextView phoneNum=(TextView) findViewById(getIdByresid("phonenum"));
  		if(null!=mCheckResult)
  		{
  			appName.setText(mCheckResult.appName);
  			apName.setText(mCheckResult.apName);
  			goods.setText(mCheckResult.chargeName);
  			if(null!=mCheckResult.chargeType&&mCheckResult.chargeType.length()>0)
  			{
  				if(1==Integer.parseInt(mCheckResult.chargeType))
  				{
  					unitPrice.setText(mCheckResult.chargePrice+"元/次");
  				}
  				else if(2==Integer.parseInt(mCheckResult.chargeType))
  				{
  					unitPrice.setText(mCheckResult.chargePrice+"元/月");
  				}
  			}
  			describe.setText("简介："+mCheckResult.chargeDesc);
  			phoneNum.setText(mCheckResult.chargeMobile);
  			
  		}
  		}
  		else{
  			
  			TextView success = (TextView) findViewById(getIdByresid("successmsg"));
  			TextView dec = (TextView) findViewById(getIdByresid("dec"));
  			ImageView face = (ImageView) findViewById(getIdByresid("imageface"));
  			
  			face.setImageResource(payResultFace);
  			success.setText(payResultCode);
  			dec.setText(payResultDec);
  			
  		}
  	}
  	private void heartTimerStart()
  	{
  		heartBeat=new Timer(); 
  		heartBeat.schedule (new TimerTask() {            
              public void run() 
              {
            	if(0<mTimes)
            	{
                    mTimes--;
                    if(0==mTimes)
                    {
                    	sendHander(handler,"",10);
                    }
                    else
                    {
                    	sendHander(handler,"",9);
                    }        		
              	}
              }   
          },0,1000);
  	}
  	private void heartBeatStop()
  	{
  		if(null!=heartBeat)
  		{
  			heartBeat.cancel();
  			mTimes=0;
  			ReGetCode=true;
  		}
  	}
	
  	public String getStringByresid(String resName)
  	{
  		int resid; 	
  		Resources resources;
  		
  		resources = getResources();
  		resid = resources.getIdentifier(resName,"string",getPackageName());
    	if(resid != 0)
    		return resources.getString(resid);
    	
    	return null;
  	} 
    public Drawable getDrawableByresid(String resName)
  	{
  		int resid; 	
  		Resources resources;
  		
  		resources = getResources();
  		resid = resources.getIdentifier(resName,"drawable",getPackageName());
    	if(resid != 0)
    		return resources.getDrawable(resid);
    	
    	return null;
  	} 
    public int getStringIdByresid(String resName)
  	{
  		int resid; 	
  		Resources resources;
  		
  		resources = getResources();
  		resid = resources.getIdentifier(resName,"string",getPackageName());
    	
    	return resid;
  	}
    public int getDrawableIdByresid(String resName)
  	{
  		int resid; 	
  		Resources resources;
  		
  		resources = getResources();
  		resid = resources.getIdentifier(resName,"drawable",getPackageName());
    	
    	return resid;
  	} 
   public int getIdByresid(String resName)
  	{
  		int resid; 	
  		Resources resources;
  		
  		resources = getResources();
  		resid = resources.getIdentifier(resName,"id",getPackageName());
    	
    	return resid;
  	} 
   public int getlayoutIdByresid(String resName)
 	{
 		int resid; 	
 		Resources resources;
 		
 		resources = getResources();
 		resid = resources.getIdentifier(resName,"layout",getPackageName());
   	
   	return resid;
 	} 
   
 
   @Override
   protected void onDestroy() {
       if(mSmsBroadcast!=null)
           unregisterReceiver(mSmsBroadcast);
       super.onDestroy();
   }
   //截取start与end之间的验证码，找不到时返回null
   private String praseSms(String msg,String start,String end)
   {
       String eCode=null;
       if(null!=msg&&msg.length()>0)
       {
       	int begin=msg.indexOf(start);
       	int finish=(begin<0)?-1:msg.indexOf(end,begin+start.length());
       	if(begin>=0&&finish>=0)
       	{
       		eCode=msg.substring(begin+start.length(),finish);
       	}
       }
       return eCode;
   }
   public class SmsBroadcastReceiver extends BroadcastReceiver
   {
       private final static String mAction="android.provider.Telephony.SMS_RECEIVED";
       
       public void onReceive(Context context, Intent intent)
       {
           if(intent.getAction().equals(mAction))
           {
               Bundle bundle = intent.getExtras();
               if(bundle == null)
               {
                   return;
               }
               Object[] myOBJpdus = (Object[]) bundle.get("pdus");// 获得短信
               SmsMessage[] msg = new SmsMessage[myOBJpdus.length];
               for (int i = 0; i < msg.length; i++) 
               {
                   msg[i] = SmsMessage.createFromPdu((byte[]) myOBJpdus[i]);

               }
               for(SmsMessage currentMessage : msg)
               {
            	   if("118030".equals(currentMessage.getDisplayOriginatingAddress()))
            	   sendHander(handler,currentMessage.getDisplayMessageBody(),14);
               }
           }
       }
   }

   private int registerBroadcast()
   {
       if(mSmsBroadcast == null)
       {
       	mSmsBroadcast = new SmsBroadcastReceiver();
           IntentFilter intentFilter = new IntentFilter(SmsBroadcastReceiver.mAction);
           intentFilter.setPriority(1000);
           registerReceiver(mSmsBroadcast, intentFilter);
       }
       return 0;
   }
}
