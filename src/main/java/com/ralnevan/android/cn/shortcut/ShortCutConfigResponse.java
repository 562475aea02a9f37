package com.ralnevan.android.cn.shortcut;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data structure of Shortcut Config Response
 *
 */

/**
 * Shortcut Response params: 
 *    success: Int, 1: request success, otherwise false
 *    open_flag: Int, 1: function is available, otherwise false
 *    confirm_flag: Int, 1: show confirm dialog, otherwise false
 *    confirm_text: String, text of confirm dialog
 *
 */
public class ShortCutConfigResponse {
	
	private boolean isSuccess;
	
	private boolean openFlag;
	
	private boolean confirmFlag;
	
	private String confirmText;

	public boolean isSuccess() {
		return isSuccess;
	}

	public void setSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public boolean isOpenFlag() {
		return openFlag;
	}

	public void setOpenFlag(boolean openFlag) {
		this.openFlag = openFlag;
	}

	public boolean isConfirmFlag() {
		return confirmFlag;
	}

	public void setConfirmFlag(boolean confirmFlag) {
		this.confirmFlag = confirmFlag;
	}

	public String getConfirmText() {
		return confirmText;
	}

	public void setConfirmText(String confirmText) {
		this.confirmText = confirmText;
	}
	
	/**
	 * Absent keys leave the current value, which is false or null on a new object. Any value other
	 * than 1 gives false. A value that can't be read as an int throws JSONException.
	 */
	public void parser(JSONObject jsonObject) throws JSONException{
		
		if(jsonObject.has("success")){
			int successNum=jsonObject.getInt("success");
			if(successNum==1)
				this.setSuccess(true);
			else
				this.setSuccess(false);
		}
		
		if(jsonObject.has("open_flag")){
			int open=jsonObject.getInt("open_flag");
			if(open==1)
				this.setOpenFlag(true);
			else this.setOpenFlag(false);
		}
		
		if(jsonObject.has("confirm_flag")){
			int confirm=jsonObject.getInt("confirm_flag");
			if(confirm==1)
				this.setConfirmFlag(true);
			else this.setConfirmFlag(false);
		}
		
		if(jsonObject.has("confirm_text")){
			this.setConfirmText(jsonObject.getString("confirm_text"));
		}
	}
}
