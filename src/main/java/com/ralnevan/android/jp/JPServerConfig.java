package com.ralnevan.android.jp;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.cn.CNServerConfig;

/**
 * JP server configuration. It answers from the native core's host table in the same way as the
 * CN and TW configuration, for the JP region.
 */
public class JPServerConfig extends CNServerConfig {
	/**
	 * All host answers come from CNServerConfig for the given region; this class adds no behaviour
	 * of its own.
	 */
	public JPServerConfig(Ralnevan.Region region) {
		super(region);
	}
}
