/*
 * Settings screen with two toggles that control when the download service may download. On start
 * it reads saved preferences, copies them into static flags on DmService and sets the toggles.
 * Each later toggle change updates the matching flag and saves it back. The Wi-Fi toggle maps
 * directly to its flag, while the mobile-network toggle is inverted.
 */
package com.ralnevan.android.cn.downloadmanager;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.utils.PreferencesUtils;

public class DmSettingActivity extends Activity{
	
	private ImageButton btClose;
	private ToggleButton mBtWifi;
	private ToggleButton mBt3G;
	private Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The layout and view ids are looked up by name at runtime through RalnevanResource.
		setContentView(RalnevanResource.getInstance().getLayoutForId("ralnevan_dm_settings"));
		init();
		initView();
	}
	
	private void init(){
		mContext = this;
	}
	
	private void initView(){
		// The close button is searched only inside the title layout.
		View view= findViewById(RalnevanResource.getInstance().getId("titleLayout"));
		btClose = (ImageButton) view.findViewById(RalnevanResource.getInstance().getId("btClose"));
		btClose.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				finish();
			}
		});
		
		// Declared final so both listeners can share this one preferences helper.
		final PreferencesUtils mPref = new PreferencesUtils(mContext);
		mBtWifi = (ToggleButton) findViewById(RalnevanResource.getInstance().getId("btWifi"));
		// The toggle is set before its listener is attached, so restoring the saved state does not
		// trigger the listener.
		if(mPref.getCommonBoolean("auto_download_under_wifi")){
			DmService.bAutoDownloadUnderWifi = true;
			mBtWifi.setChecked(true);
		}
		mBtWifi.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Log.i("test", "---wifi button checked changed  " +isChecked);
				DmService.bAutoDownloadUnderWifi = isChecked;
				if(isChecked)
					DmActivity.sendDmServiceMsg(DmService.MSG_REFRESH_DOWNLOAD,  "" , 0);
				mPref.setCommonBoolean("auto_download_under_wifi", DmService.bAutoDownloadUnderWifi);
			}
		});
		
		mBt3G = (ToggleButton) findViewById(RalnevanResource.getInstance().getId("bt3G"));
		// A stored false checks the toggle, because checked means mobile downloads are off.
		if(!mPref.getCommonBoolean("download_under_3g")){
			DmService.bDownloadUnder3G = false;
			mBt3G.setChecked(true);
		}
		mBt3G.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Log.i("test", "---3G checked changed  " +isChecked);
				// a checked toggle means mobile downloads are disabled
				DmService.bDownloadUnder3G = !isChecked;
				// The inverted value is saved, so a stored true means mobile downloads are
				// allowed.
				mPref.setCommonBoolean("download_under_3g", DmService.bDownloadUnder3G);
			}
		});
	}

	protected void onDestroy() {
		super.onDestroy();
	}
}
