package com.ralnevan.android.cn;

/**
 * The "ngcore:" commands that server pages send to the SDK. The handlers test them with
 * startsWith, so no command may begin with another one.
 */
public class NgCommands {

	/**
	 * The prefix has two slashes and every command has three, so every command also starts with
	 * the prefix. A test for the prefix therefore has to come after the tests for specific
	 * commands.
	 */
	public static final String NGCOMMAND_PREFIX = "ngcore://";

	/**
	 * Each value must match the string the server page sends exactly, including case.
	 */
	public static final String NGCOMMAND_SESSION_CALLBACK = "ngcore:///session_callback";
	public static final String NGCOMMAND_OAUTH_CALLBACK = "ngcore:///oauth_callback";
	public static final String NGCOMMAND_LOGIN_SESSION = "ngcore:///login_session";
	public static final String NGCOMMAND_LOGIN_CANCEL = "ngcore:///login_cancel";
	/**
	 * Any command whose name begins with "out" would also match this one.
	 */
	public static final String NGCOMMAND_OUT = "ngcore:///out";
	public static final String NGCOMMAND_CAN_LAUNCH = "ngcore:///can_launch";
	public static final String NGCOMMAND_IAB_PURCHASE = "ngcore:///iab_purchase";
	public static final String NGCOMMAND_OPEN_WITH_NEW_VIEW = "ngcore:///open_with_new_view";

	// Not "out_browser": it would begin with NGCOMMAND_OUT, which the base client tests first.
	public static final String NGCOMMAND_OUT_BROWSER = "ngcore:///open_browser";
	public static final String NGCOMMAND_USERS_PICKED = "ngcore:///users_picked";
	public static final String NGCOMMAND_ADD_SHORTCUT = "ngcore:///add_shortcut";
	public static final String NGCOMMAND_BIND = "ngcore:///bind";
	public static final String NGCOMMAND_CROSS_PROMO = "ngcore:///cross_promo";
	public static final String NGCOMMAND_INVITE_CHANNEL = "ngcore:///invite_channel";
	public static final String NGCOMMAND_GAME_LAUNCH = "ngcore:///game_launch";
	public static final String NGCOMMAND_SWITCHACCOUT = "ngcore:///switch_account";
	public static final String NGCOMMAND_PLACES_SETTINGS_CALLBACK = "ngcore:///places_settings_callback";
	public static final String NGCOMMAND_LAUNCH_ALIYUNPAY = "ngcore:///launch_aliyunpay";
	public static final String NGCOMMAND_DATA_UPLOADER = "ngcore:///data_uploader";
	public static final String NGCOMMAND_DOWNLOAD_MANAGER = "ngcore:///download_manager";
	public static final String NGCOMMAND_PUSH_TOAST = "ngcore:///push_toast";
	public static final String NGCOMMAND_SEND_SCORE = "ngcore:///send_score";

	// Commands of the weak-account page.
	public static final String NGCOMMAND_CLOSEAPP = "ngcore:///close_app";
	/**
	 * The spelling must stay as the page sends it, because matching compares the exact string.
	 */
	public static final String NGCOMMAND_ONLOGINSUCCESSED = "ngcore:///login_successed";
	public static final String NGCOMMAND_HIDEBUTTON = "ngcore:///hide_button";
}
