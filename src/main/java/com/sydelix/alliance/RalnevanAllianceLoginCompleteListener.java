package com.sydelix.alliance;

import java.util.HashMap;

/**
 * This is the callback passed reflectively to each channel module's login entry point, so its
 * signature must match theirs.
 */
public interface RalnevanAllianceLoginCompleteListener {
	
	/**
	 * 登录操作完成时回调此方法
	 * 
	 * @param success
	 *            登录结果，true 登录成功，false 登录失败<br/>
	 * @param data
	 *            回调数据
	 */
	public void onLoginComplete(boolean success, HashMap<String, String> data);

}
