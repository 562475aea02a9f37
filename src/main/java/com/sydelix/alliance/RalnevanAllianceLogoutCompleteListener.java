package com.sydelix.alliance;

import java.util.HashMap;

/**
 * The listener is called directly with (true, null) when no channel is set, so data may be null.
 */
public interface RalnevanAllianceLogoutCompleteListener {
	
	/**
	 * 登出操作完成时回调此方法
	 * 
	 * @param success
	 *            登出结果，true 登出成功，false 登出失败<br/>
	 * @param data
	 *            回调数据
	 */
	public void onLogoutComplete(boolean success, HashMap<String, String> data);

}
