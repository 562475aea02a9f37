/*
 * Fixed Chinese UI strings for the SDK's screens, grouped by the comments between them. The groups
 * are connection errors and retry, progress messages, input validation, login, registration,
 * password reset, third-party account setup, a menu toast button and the exit prompt. Each one is
 * a compile-time constant, so code that uses it must be recompiled after a change.
 */
package com.ralnevan.android.cn;

public class RalnevanMessage {
	
	public static final String SERVER_CONECTION_ERROR="服务器连接出错";
	public static final String SERVER_ERROR_MESSAGE="连接服务器失败，请检查网络后重试";

	public static final String RETRY="重试";
	/**
	 * CANCEL holds the word for quit, while EXIT_NO below holds the word for cancel.
	 */
	public static final String CANCEL="退出";
	
	/**
	 * Each PROGRESS_ text ends in "...", for display while a request runs.
	 */
	public static final String PROGRESS_SEND="发送中...";	
	public static final String PROGRESS_LOGIN="登录中...";
	public static final String PROGRESS_REGISTER="加入中...";
	public static final String PROGRESS_MODIFY="修改中...";
	
	// 验证消息
	public static final String VALIDATION_NICKNAME_ERROR="昵称设置有误. 不能为空或包含非法字符.";
	public static final String VALIDATION_SEX_ERROR="请至少确认您的性别哦~";
	public static final String VALIDATION_USERNAME_PASSWORD_ERROR="账号或密码设置有误. 不能为空或包含非法字符.";	
	
	//登录界面 - 按钮文字
	public static final String LOGIN_BTN_SIGNIN="登录";
	public static final String LOGIN_BTN_JOIN="现在加入";
	//登录界面 - 登录框提示语
	public static final String LOGIN_LABEL_USERNAME="帐号";
	public static final String LOGIN_LABEL_PASSWORD="密码";
	public static final String LOGIN_PROMPT_USERNAME="请输入邮箱或手机号";
	public static final String LOGIN_NO_ACCOUNT="还没有帐号？";
	//登录界面 - 消息
	public static final String LOGIN_ALERT_USER_EMPTY="用户名或秘密不能为空";	
	
	//注册界面 - 按钮文字
	public static final String REGISTER_BTN_REGISTER="好了，现在开始玩游戏";
	public static final String REGISTER_BTN_LOGIN="登录梦宝谷";
	//注册界面 - 提示语
	public static final String REGISTER_LABEL_NICKNAME="昵称";
	public static final String REGISTER_PROMPT_NICKNAME="例如：包子";
	
	//忘记密码界面 - 按钮文字
	public static final String FORGET_PASSWORD_SEND="发送";
	public static final String FORGET_PASSWORD_GOHELP="前往帮助中心";
	//忘记密码界面 - 提示语
	public static final String FORGET_PASSWORD_PHONE_HINT="手机／邮箱";
	public static final String RESET_PASSWORD_SEND="重置密码已经发送到你的手机或邮箱";
	
	//第三方登录设置密码界面 - 按钮文字
	public static final String SETUP_ACCOUNT_FINISH="完成设置";
	//第三方登录设置密码界面 - 提示语
	public static final String SETUP_ACCOUNT_USERNAME_HINT="手机号或邮箱";
	public static final String CHANGE_ACCOUNT_SSO="使用当前帐号登录";	
	
	//菜单Toast显示信息
	public static final String NICKNAME_BTN_CLOSE="知道了";
	
	//退出界面 - 按钮文字
	public static final String EXIT_TITLE="关闭梦宝谷游戏中心？";
	public static final String EXIT_YES="确定";
	public static final String EXIT_NO="取消";
}
