/*
 * Shows download tasks in two tabs, in progress and finished, each backed by a list of string maps
 * read from DmDataOperator and bound through a NetableSimpleAdapter. onCreate builds both
 * adapters, reads the launch intent to pick the starting tab and a DmService action, looks up the
 * views and fills the current tab's list, then attaches the adapters. Two broadcast receivers, one
 * for status updates and one for progress ticks, feed changeItemState and
 * changeItemDownloadProcess. These resync whichever list mTab names and refresh its views through
 * mHandler. Deleting a row removes its file and list entry, then starts DmService with action 6.
 * The static fields mContext, mTab, finishedDi and mFinishedListPosition are shared by the
 * instance and static methods.
 */
package com.ralnevan.android.cn.downloadmanager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.utils.MLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DmActivity extends Activity {
    private static final String TAG = "DMActivity";
    
    /**
     * Keys are paired by index with the view ids in TO, so "app_name" at index 1 fills the view
     * "name" at index 1. Both arrays hold 10 entries and must keep the same order.
     */
    private static final String[] FROM = { "icon_url", "app_name", "complete_size", "length", "description", "percentage", "percentage_text", "status", "version_name", "trashcan" };
    /**
     * Filled in initAdapter, because ids are resolved by name at runtime through RalnevanResource
     * rather than from constants.
     */
    private static int[] TO;
    /**
     * The finished rows bind 7 keys. They leave out the progress keys complete_size, percentage
     * and percentage_text, which only in-progress rows use.
     */
    private static final String[] finishedFROM = { "icon_url", "app_name", "length", "description", "status", "version_name", "trashcan" };
    private static int[] finishedTO;
    
    /**
     * Only the ordinals are used, compared against the int in mTab.
     */
    protected enum TabEnum {
        TAB_DOWNLOAD,
        TAB_FINISHED;
    }
    
    /**
     * Set to this activity in init. The static startDownloadService reads it, so it must not be
     * called before init has run.
     */
    protected static Context mContext;
    /**
     * Ordinal of the tab on screen. The receivers use it to decide which list and adapter to
     * update.
     */
    protected static int mTab;
    /**
     * True from onStart until onPause.
     */
    protected static boolean mActivityShown = false;
    
    private ImageButton btSetting;
    private ImageButton btClose;
    private TextView tvTitle;
    private Button btDownloading;
    private Button btFinished;
    private ImageView mDownloadSign;
    private LinearLayout mDownloadTabLine;
    private LinearLayout mFinishedTabLine;
    private View mEmptyLayout;
    private TextView mTvEmptyMessage;

    private ListView mDownloadingListView;
    /**
     * Each adapter keeps this same list object, so the refresh methods mutate it in place and then
     * notify, rather than replacing it.
     */
    private List<Map<String, String>> mDownloadingList = new ArrayList<Map<String, String>>();
    private NetableSimpleAdapter<Map<String, String>> mDownloadingAdapter;
    private ListView mFinishedListView;
    private List<Map<String, String>> mFinishedList = new ArrayList<Map<String, String>>();
    private NetableSimpleAdapter<Map<String, String>> mFinishedAdapter;
    
    /**
     * Read and cleared in onRestart. After that check it is always reset to null, and the position
     * to -1.
     */
    protected static DownloadInfo finishedDi = null;
    protected static int mFinishedListPosition = -1;
    
    /**
     * Codes dispatched in initHandler. Only the clickable-button code is public, so it can be sent
     * from outside this class.
     */
    private static final int MSG_REFRESH_DOWNLOAD_LISTVIEW = 90001;
    private static final int MSG_REFRESH_FINISHED_LISTVIEW = 90002;
    private static final int MSG_SHOW_DOWNLOAD_SIGN       = 90003;
    private static final int MSG_HIDE_DOWNLOAD_SIGN       = 90004;
    public static final int MSG_SET_DOWNLOAD_BUTTON_CLIICKABLE       = 90005;
    
    /**
     * Built in init with the no-argument Handler constructor. It binds to the looper of the thread
     * running onCreate, so posted runnables run on the main thread.
     */
    private Handler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Every layout, id, string and drawable below is looked up by name, so the resource helper
        // must be initialized before any lookup.
        RalnevanResource.getInstance().initialize(getApplicationContext());
        setContentView(RalnevanResource.getInstance().getLayoutForId("ralnevan_dm"));
        
        MLog.i(TAG, "Create DM Activity in pkg: " + getPackageName());
        
        // Order matters: the adapters must exist before initView posts a refresh that calls
        // notifyDataSetChanged on them. The views must exist before setListView attaches the
        // adapters.
        initAdapter();
        init();
        initView();
        setListView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mActivityShown = false;
    }
    
    @Override
    protected void onRestart() {
        // Runs when the user returns to this screen with the finished tab showing and finishedDi
        // set. If that app is now installed, the code reads its state, redraws the row's button,
        // stores the new status in memory and in the data store, and sends a statistics call.
        if (TabEnum.TAB_FINISHED.ordinal() == mTab) {
            if (finishedDi != null) {
                MLog.i(TAG, finishedDi.getUrl());
                if (AppManager.getInstance(mContext).isAppInstalled(finishedDi.getPackageName(), finishedDi.getVersionCode())) {
                    int state = AppManager.getInstance(mContext).getApplicationState(finishedDi.getUrl(), finishedDi.getPackageName(), finishedDi.getVersionCode());
                    MLog.i(TAG, "finished state: " + state);
                    // getChildAt indexes the currently attached rows and returns null when out of
                    // range. setFinishedItemView skips a null view.
                    setFinishedItemView(mFinishedListView.getChildAt(mFinishedListPosition), state);
                    // App state 4 is stored as download status 11. changeItemState treats 11 as a
                    // reason to reload the finished list.
                    if (4 == state) {
                        finishedDi.setStatus(11);
                    }
                    // Updates the in-memory row as well as the store, so the adapter sees the new
                    // status without a reload.
                    mFinishedList.get(mFinishedListPosition).put("status", String.valueOf(finishedDi.getStatus()));
                    DmDataOperator.getInstance(mContext).setDownloadItemStatus(finishedDi.getUrl(), finishedDi.getStatus());
                    finishedDi.sendStatisticsInfo("/_downloadmanager_installed?", finishedDi);
                }
                finishedDi = null;
                mFinishedListPosition = -1;
            }
        }
        super.onRestart();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        mActivityShown = true;
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }
    
    /**
     * Reads the launch intent, chooses the starting tab and the service action, registers both
     * receivers, then starts DmService.
     */
    private void init() {
        mContext = this;
        initHandler();
        
        // The in-progress tab is the default. Status 8 below switches to the finished tab.
        mTab = TabEnum.TAB_DOWNLOAD.ordinal();
        MLog.e(TAG, "getIntent(): " + getIntent().toString());
        
        registerUpdateReceiver();
        registerDownloadReceiver();
        
        int status;
        String url = getIntent().getStringExtra("url");
        int appId = getIntent().getIntExtra("app_id", 0);
        String appName = getIntent().getStringExtra("app_name");
        String iconUrl = getIntent().getStringExtra("icon_url");
        
        status = getIntent().getIntExtra("status", 0);
        if (0 == status) {
            //利用url 获取状态更新
            status = DmDataOperator.getInstance(mContext).getState(url);
        }
        int type = getIntent().getIntExtra("notification_type", 0);
        
        MLog.i(TAG, "get extra  id: " + appId + " , status: " + status + " -- type: " + type);
        
        int action = 0;
        // DownloadInfo needs the context initialized before an instance is built.
        DownloadInfo.initialize(mContext);
        DownloadInfo di = new DownloadInfo(appId, appName, iconUrl, url, status);
        
        // Status 0 gives action 0, statuses 2 to 7 give action 5, and 8 gives action 5 and the
        // finished tab. Any other status keeps action 0, so status 3 gives 5 while status 1 gives
        // 0.
        if (0 == status) {
            action = 0;
        } else if (2 <= status && status < 8) {
            action = 5;
        } else if (8 == status) {
            //modify tab type
            mTab = TabEnum.TAB_FINISHED.ordinal();
            MLog.e(TAG, appId + " can be installed now!");
            action = 5;
        }
        // A missing url forces action 5 whatever the status, for example when the screen is opened
        // without a task.
        if (null == url) {
            action = 5;
        }
        
        // The service is started on every create, including when url is null.
        startDownloadService(action, di);
    }
    
    private void initHandler(){
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Each case only starts the matching view update. Those update methods post their
                // own runnables to this same handler.
                switch (msg.what) {
                    case MSG_REFRESH_DOWNLOAD_LISTVIEW:
                        updateDownloadView();
                        break;
                    case MSG_REFRESH_FINISHED_LISTVIEW:
                        updateFinishedView();
                        break;
                    case MSG_SHOW_DOWNLOAD_SIGN:
                        updateDownloadSign(View.VISIBLE);
                        break;
                    case MSG_HIDE_DOWNLOAD_SIGN:
                        updateDownloadSign(View.GONE);
                        break;
                    case MSG_SET_DOWNLOAD_BUTTON_CLIICKABLE:
                        // findViewById returns the first matching view in the whole layout, so
                        // only one row's status button is re-enabled.
                        View btStatus = (View) findViewById(RalnevanResource.getInstance().getId("btStatus"));
                        if(null != btStatus){
                            btStatus.setClickable(true);
                        }
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }
    
    private void initAdapter(){
        // Same order as FROM: icon, name, completed, length, description, progressBar,
        // percentageText, btStatus, versionName, ivTrashcan.
        TO = new int[] { RalnevanResource.getInstance().getId("icon"), RalnevanResource.getInstance().getId("name"), RalnevanResource.getInstance().getId("completed"), RalnevanResource.getInstance().getId("length"),
                RalnevanResource.getInstance().getId("description"), RalnevanResource.getInstance().getId("progressBar"), RalnevanResource.getInstance().getId("percentageText"), RalnevanResource.getInstance().getId("btStatus"),
                RalnevanResource.getInstance().getId("versionName"), RalnevanResource.getInstance().getId("ivTrashcan") };
        
        mDownloadingAdapter = new NetableSimpleAdapter<Map<String, String>>(this, mDownloadingList, RalnevanResource.getInstance().getLayoutForId("ralnevan_dm_download_item"), FROM, TO);
        mDownloadingAdapter.setImageLoader(ImageLoader.getInstance(this));
        mDownloadingAdapter.setLoadingImage(RalnevanResource.getInstance().getDrawableForId("icon"), false);
        
        // The listener fires only for the two view ids passed after it, the status button and the
        // trash can.
        mDownloadingAdapter.setOnClickListener(new NetableSimpleAdapter.ItemOnClickListener() {
            @Override
            public void onClick(View v, int position) {
                if (RalnevanResource.getInstance().getId("btStatus") == v.getId()) {
                    MLog.e(TAG, "download list: " + mDownloadingList.size());
                    if(mDownloadingList.size() == 0){
                    }
                } else if ((RalnevanResource.getInstance().getId("ivTrashcan") == v.getId())) {
                    MLog.e(TAG, "----Clicked trash can!!! delete the task!");
                    // Rows carry keys not bound to views, such as "url" and "file_path". These are
                    // used for deletion.
                    String url = mDownloadingList.get(position).get("url");
                    deleteDownloadTask(position, url);
                    // Clears the adapter's per-position click state and hides the trash can,
                    // because the row view can be reused for another item.
                    mDownloadingAdapter.removeItemClickedStatus(position);
                    v.setVisibility(View.GONE);
                }
            }
        }, RalnevanResource.getInstance().getId("btStatus"), RalnevanResource.getInstance().getId("ivTrashcan"));
        
        mDownloadingAdapter.setItemSettings(new NetableSimpleAdapter.ItemSetters() {
            @Override
            public void setting(View v, int position) {
                ImageButton btn = (ImageButton) v.findViewById(RalnevanResource.getInstance().getId("btStatus"));
                // States 0 and 2 show the download icon and 1 shows the pause icon. Any other
                // state leaves the button's current image.
                int state = mDownloadingAdapter.getAppState(position);
                MLog.d(TAG, "setting  status: " + state);
                switch (state) {
                    case 0:
                        //等待下载
                        btn.setImageResource(RalnevanResource.getInstance().getDrawableForId("ralnevan_dm_download_selector"));
                        break;
                    case 1:
                        //下载中
                        btn.setImageResource(RalnevanResource.getInstance().getDrawableForId("ralnevan_dm_pause_selector"));
                        break;
                    case 2:
                        //下载暂停
                        btn.setImageResource(RalnevanResource.getInstance().getDrawableForId("ralnevan_dm_download_selector"));
                        break;
                }
            }
        });
        
        finishedTO = new int[] { RalnevanResource.getInstance().getId("icon"), RalnevanResource.getInstance().getId("name"), RalnevanResource.getInstance().getId("length"), RalnevanResource.getInstance().getId("description"),
                RalnevanResource.getInstance().getId("btStatus"), RalnevanResource.getInstance().getId("versionName"), RalnevanResource.getInstance().getId("ivTrashcan") };

        mFinishedAdapter = new NetableSimpleAdapter<Map<String, String>>(this, mFinishedList, RalnevanResource.getInstance().getLayoutForId("ralnevan_dm_finished_item"), finishedFROM, finishedTO);
        mFinishedAdapter.setImageLoader(ImageLoader.getInstance(this));
        mFinishedAdapter.setLoadingImage(RalnevanResource.getInstance().getDrawableForId("icon"), false);

        mFinishedAdapter.setOnClickListener(new NetableSimpleAdapter.ItemOnClickListener() {
            @Override
            public void onClick(View v, int position) {
                if (RalnevanResource.getInstance().getId("btStatus") == v.getId()) {
                } else if ((RalnevanResource.getInstance().getId("ivTrashcan") == v.getId())) {
                    MLog.e(TAG, "----Clicked trash can!!! delete the finished task!");
                    String url = mFinishedList.get(position).get("url");
                    deleteFinishedTask(position, url);
                    mFinishedAdapter.removeItemClickedStatus(position);
                    v.setVisibility(View.GONE);
                }
            }
        }, RalnevanResource.getInstance().getId("btStatus"), RalnevanResource.getInstance().getId("ivTrashcan"));

        mFinishedAdapter.setItemSettings(new NetableSimpleAdapter.ItemSetters() {
            @Override
            public void setting(View v, int position) {
                // Shares setFinishedItemView with onRestart so both paths pick the same icon.
                int state = mFinishedAdapter.getAppState(position);
                setFinishedItemView(v, state);
            }
        });
    }
    
    /**
     * Null-safe. State 3 shows the install icon, state 4 the play icon, and any other state leaves
     * the image unchanged.
     */
    private void setFinishedItemView(View v, int state) {
        if (v != null) {
            ImageButton btn = (ImageButton) v.findViewById(RalnevanResource.getInstance().getId("btStatus"));
            switch (state) {
                case 3:
                    btn.setImageResource(RalnevanResource.getInstance().getDrawableForId("ralnevan_dm_install_selector"));
                    break;
                case 4:
                    btn.setImageResource(RalnevanResource.getInstance().getDrawableForId("ralnevan_dm_play_selector"));
                    break;
            }
        }
    }
    
    /**
     * Wires the header and tab buttons, finds the list and empty-state views, fills only the
     * current tab's list from the store, then shows that tab.
     */
    private void initView() {
        RelativeLayout view = (RelativeLayout) findViewById(RalnevanResource.getInstance().getId("titleLayout"));
        tvTitle = (TextView) view.findViewById(RalnevanResource.getInstance().getId("tvHeaderName"));
        btSetting = (ImageButton) view.findViewById(RalnevanResource.getInstance().getId("btSetting"));
        btSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, DmSettingActivity.class);
                startActivity(intent);
            }
        });
        btClose = (ImageButton) view.findViewById(RalnevanResource.getInstance().getId("btClose"));
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btDownloading = (Button) findViewById(RalnevanResource.getInstance().getId("btDownloading"));
        btDownloading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mTab is set before reloading so broadcasts arriving from now on update this
                // tab's list.
                mTab = TabEnum.TAB_DOWNLOAD.ordinal();
                refreshDownloadList();
            }
        });
        btFinished = (Button) findViewById(RalnevanResource.getInstance().getId("btFinished"));
        btFinished.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTab = TabEnum.TAB_FINISHED.ordinal();
                refreshFinishedList();
            }
        });
        mDownloadSign = (ImageView) findViewById(RalnevanResource.getInstance().getId("imageDot"));
        mDownloadTabLine = (LinearLayout) findViewById(RalnevanResource.getInstance().getId("downloadLine"));
        mFinishedTabLine = (LinearLayout) findViewById(RalnevanResource.getInstance().getId("finishedLine"));

        mDownloadingListView = (ListView) findViewById(RalnevanResource.getInstance().getId("downloadingListView"));
        mFinishedListView = (ListView) findViewById(RalnevanResource.getInstance().getId("finishedListView"));
        mEmptyLayout = findViewById(RalnevanResource.getInstance().getId("emptyLayout"));
        mTvEmptyMessage = (TextView) mEmptyLayout.findViewById(RalnevanResource.getInstance().getId("tvEmptyMessage"));

        // Only the current tab is loaded here. The other list fills when its tab button is tapped,
        // or when a receiver finds it empty.
        if (TabEnum.TAB_DOWNLOAD.ordinal() == mTab) {
            tvTitle.setText(RalnevanResource.getInstance().getString("mbga_DmActivity_tabDownloading"));
            List<Map<String, String>> list = DmDataOperator.getInstance(this).getDownloadList();
            if (list.size() > 0) {
                mDownloadingList.addAll(list);
            }
            MLog.i(TAG, "mDownloadingList size: " + mDownloadingList.size());
        } else {
            tvTitle.setText(RalnevanResource.getInstance().getString("mbga_DmActivity_tabFinished"));
            List<Map<String, String>> finishedList = DmDataOperator.getInstance(this).getFinishedList();
            if (finishedList.size() > 0) {
                mFinishedList.addAll(finishedList);
            }
            MLog.i(TAG, "mFinishedList size: " + mFinishedList.size());
        }
        // Styles the tabs through a posted runnable, which runs after onCreate has attached the
        // adapters.
        showDownloadView(mTab);
    }
    
    /**
     * Item clicks and long clicks only log. Long clicks return false, so the event is not
     * consumed.
     */
    private void setListView() {
        mDownloadingListView.setAdapter(mDownloadingAdapter);
        mDownloadingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MLog.e(TAG, "item clicked!  pos: " + position + ", id: " + id);

            }
        });
        mDownloadingListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                MLog.i(TAG, "download listview long click position: " + position);
                return false;
            }
        });
        
        // Forwards scroll state and position to the adapter so it can react to scrolling.
        mDownloadingListView.setOnScrollListener(new AbsListView.OnScrollListener(){
            
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mDownloadingAdapter.onScrollStateChanged(view, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                mDownloadingAdapter.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }});

        mFinishedListView.setAdapter(mFinishedAdapter);
        mFinishedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MLog.e(TAG, " finished pos: " + position + " clicked!");
            }
        });
        mFinishedListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                MLog.i(TAG, "finished long click position: " + position);
                return false;
            }
        });
        
        mFinishedListView.setOnScrollListener(new AbsListView.OnScrollListener(){
            
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mFinishedAdapter.onScrollStateChanged(view, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                mFinishedAdapter.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }});
    }
    
    /**
     * Queries the store on a new thread, so the main thread is not blocked by the query.
     */
    private void checkFinishedStatus() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean showDot = false;
                if (DmDataOperator.getInstance(mContext).hasFinishedNotInstalled()) {
                    showDot = true;
                }
                showDownloadDot(showDot);
            }
        }).start();
    }
    
    /**
     * Calls handleMessage directly on the calling worker thread, not through the queue.
     * updateDownloadSign then posts the visibility change, so the view is touched on the handler's
     * thread.
     */
    private void showDownloadDot(boolean show) {
        Message msg = new Message();
        if (show) {
            msg.what = MSG_SHOW_DOWNLOAD_SIGN;
        } else {
            msg.what = MSG_HIDE_DOWNLOAD_SIGN;
        }
        mHandler.handleMessage(msg);
    }
    
    private void updateDownloadSign(final int visibility){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mDownloadSign.setVisibility(visibility);
            }
        });
    }
    
    /**
     * Highlights the in-progress tab at 16 and bold, with the other tab at 14 and plain. It shows
     * the list, or the empty layout and its message when the list has no rows. It then starts the
     * dot check, which finishes on its own schedule.
     */
    private void updateDownloadView() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                btDownloading.setTextColor(RalnevanResource.getInstance().getColor("mbga_text_black"));
                btDownloading.setTextSize(16);
                btDownloading.getPaint().setFakeBoldText(true);

                btFinished.setTextColor(RalnevanResource.getInstance().getColor("mbga_text_gray_title"));
                btFinished.setTextSize(14);
                btFinished.getPaint().setFakeBoldText(false);

                mDownloadTabLine.setVisibility(View.VISIBLE);
                mFinishedTabLine.setVisibility(View.GONE);
                mFinishedListView.setVisibility(View.GONE);

                if (mDownloadingList.size()> 0) {
                    mEmptyLayout.setVisibility(View.GONE);
                    mDownloadingListView.setVisibility(View.VISIBLE);
                } else {
                    mEmptyLayout.setVisibility(View.VISIBLE);
                    mTvEmptyMessage.setVisibility(View.VISIBLE);
                    mDownloadingListView.setVisibility(View.GONE);
                }
                mDownloadingAdapter.notifyDataSetChanged();
            }
        });
        checkFinishedStatus();
    }
    
    /**
     * Highlights the finished tab and always hides the dot. When the list is empty it shows the
     * empty layout but hides its message text, unlike the in-progress tab.
     */
    private void updateFinishedView(){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                btDownloading.setTextColor(RalnevanResource.getInstance().getColor("mbga_text_gray_title"));
                btDownloading.setTextSize(14);
                btDownloading.getPaint().setFakeBoldText(false);

                btFinished.setTextColor(RalnevanResource.getInstance().getColor("mbga_text_black"));
                btFinished.setTextSize(16);
                btFinished.getPaint().setFakeBoldText(true);

                mDownloadTabLine.setVisibility(View.GONE);
                mFinishedTabLine.setVisibility(View.VISIBLE);
                mDownloadSign.setVisibility(View.GONE);

                mDownloadingListView.setVisibility(View.GONE);

                if (mFinishedList.size()> 0) {
                    mEmptyLayout.setVisibility(View.GONE);
                    mFinishedListView.setVisibility(View.VISIBLE);
                } else {
                    mEmptyLayout.setVisibility(View.VISIBLE);
                    mTvEmptyMessage.setVisibility(View.GONE);
                    mFinishedListView.setVisibility(View.GONE);
                }
                mFinishedAdapter.notifyDataSetChanged();
            }
        });
    }
    
    private void showDownloadView(int tab){
        if (TabEnum.TAB_DOWNLOAD.ordinal() == tab) {
            updateDownloadView();
        } else {
            updateFinishedView();
        }
    }
    
    /**
     * Merges the stored list into mDownloadingList in place, so the adapter's reference stays
     * valid. Rows missing from the store are removed and new ones are appended at the end.
     * contains compares maps by content, so a row with any changed value counts as new: with
     * memory [A, B] and store [B', C], both A and B go and the result is [B', C].
     */
    private void refreshDownloadList(){
        // runOnUiThread runs at once when already on the UI thread. Otherwise it posts the merge
        // there, so the list is only changed on that thread.
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                List<Map<String, String>> list = DmDataOperator.getInstance(mContext).getDownloadList();
                if (list.size() > 0) {
                    if (mDownloadingList.size() > 0) {
                        for (int i = 0; i < mDownloadingList.size(); i++) {
                            if (!list.contains(mDownloadingList.get(i))) {
                                mDownloadingList.remove(i);
                                // Steps back after a removal so the element shifted into index i
                                // is also checked.
                                i--;
                            }
                        }
                        for (int i = 0; i < list.size(); i++) {
                            if (!mDownloadingList.contains(list.get(i))) {
                                mDownloadingList.add(list.get(i));
                            }
                        }
                    } else {
                        // An empty in-memory list takes the stored rows as they are.
                        mDownloadingList.addAll(list);
                    }
                } else {
                    mDownloadingList.clear();
                }
                // After setting the data, a refresh message is sent. Its handler posts
                // updateDownloadView once more, so the visible rows redraw after this runnable
                // ends.
                mDownloadingAdapter.setData(mDownloadingList);
                Message msg = new Message();
                msg.what = MSG_REFRESH_DOWNLOAD_LISTVIEW;
                mHandler.sendMessage(msg);
            }
        });
    }
    
    /**
     * Same in-place merge as refreshDownloadList, applied to mFinishedList and the finished
     * adapter.
     */
    private void refreshFinishedList(){
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                List<Map<String, String>> list = DmDataOperator.getInstance(mContext).getFinishedList();
                if (list.size() > 0) {
                    if (mFinishedList.size() > 0) {
                        for (int i = 0; i < mFinishedList.size(); i++) {
                            if (!list.contains(mFinishedList.get(i))) {
                                mFinishedList.remove(i);
                                i--;
                            }
                        }
                        for (int i = 0; i < list.size(); i++) {
                            if (!mFinishedList.contains(list.get(i))) {
                                mFinishedList.add(list.get(i));
                            }
                        }
                    } else {
                        mFinishedList.addAll(list);
                    }
                } else {
                    mFinishedList.clear();
                }
                mFinishedAdapter.setData(mFinishedList);
                Message msg = new Message();
                msg.what = MSG_REFRESH_FINISHED_LISTVIEW;
                mHandler.sendMessage(msg);
            }
        });
    }
    
    /**
     * Created and registered in registerUpdateReceiver, and unregistered in onDestroy.
     */
    private BroadcastReceiver mUpdateReceiver;
    /**
     * 注册update广播
     */
    public void registerUpdateReceiver(){
        // The action string comes from a string resource, so sender and receiver must use the same
        // resource value.
        IntentFilter filter = new IntentFilter(RalnevanResource.getInstance().getString("mbga_DmActivity_updateReceiverFilter"));
        mUpdateReceiver = new BroadcastReceiver(){

            @Override
            public void onReceive(Context context, Intent intent) {
                String url = intent.getStringExtra("url");
                int status = intent.getIntExtra("status", 0);
                String packageName = intent.getStringExtra("package_name");
                MLog.i(TAG, "receive status: " + status + ", package: " + packageName);
                // With no url the UI is left alone, but the status can still be forwarded below.
                if(null != url){
                    MLog.i(TAG, "broadcase received update url: " + url + ", change status to: " + status);
                    changeItemState(status);
                }
                // forward these statuses to DmService
                if (2 == status || 8 == status || 10 == status || 6 == status) {
                    int what = 1002;
                    sendDmServiceMsg(what, url, status);
                }
            }};
        registerReceiver(mUpdateReceiver, filter);
    }
    
    /**
     * Sends the url and status to DmService's handler.
     */
    public static void sendDmServiceMsg(int what, String url, int status){
        Message msg = new Message();
        msg.what = what;
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putInt("status", status);
        msg.obj = bundle;
        // Sends through the static handler on DmService, so it relies on that field being set.
        DmService.mHandler.sendMessage(msg);
    }
    
    /**
     * Broadcast receiver for download progress updates
     */
    private BroadcastReceiver mDownloadReceiver;
    /**
     * The progress broadcast carries no data that is read here. Each tick only redraws the current
     * tab's list.
     */
    public void registerDownloadReceiver(){
        IntentFilter filter = new IntentFilter("com.ralnevan.android.cn.downloadmanager.download_broadcast");
        mDownloadReceiver = new BroadcastReceiver(){

            @Override
            public void onReceive(Context context, Intent intent) {
                changeItemDownloadProcess();
            }};
        registerReceiver(mDownloadReceiver, filter);
    }
    
    /**
     * 改变item状态,如果item为空,则会刷新整个list
     */
    private void changeItemState(int status){
        // Only the current tab is updated. In progress, the list reloads when it is empty or the
        // status is 2, 7 or 8, and any other status only redraws. Finished reloads on 8, 11 or an
        // empty list.
        if (TabEnum.TAB_DOWNLOAD.ordinal() == mTab) {
            if (mDownloadingList.size() == 0
                    || 2 == status
                    || 7 == status
                    || 8 == status) {
                refreshDownloadList();
            }
            // When the receiver runs on the main thread, runOnUiThread has already finished the
            // reload, so this redraw sees the merged list.
            mDownloadingAdapter.notifyDataSetChanged();
            // Status 8 also shows the dot on the in-progress tab.
            if(status == 8){
                updateDownloadSign(View.VISIBLE);
            }
        } else if (TabEnum.TAB_FINISHED.ordinal() == mTab) {
            if (mFinishedList.size() == 0
                    || 8 == status
                    || 11 == status
                    ) {
                refreshFinishedList();
            }
            mFinishedAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * 改变下载进度等
     */
    private void changeItemDownloadProcess(){
        // Repopulates from the store only when the current tab's list is empty. Otherwise it just
        // asks the adapter to redraw.
        if (TabEnum.TAB_DOWNLOAD.ordinal() == mTab) {
            if (mDownloadingList.size() == 0) {
                MLog.i(TAG, "reset download list!");
                mDownloadingList.addAll(DmDataOperator.getInstance(mContext).getDownloadList());
            }
            mDownloadingAdapter.notifyDataSetChanged();
        } else if (TabEnum.TAB_FINISHED.ordinal() == mTab) {
            if (mFinishedList.size() == 0) {
                MLog.i(TAG, "reset finish list!");
                mFinishedList.addAll(DmDataOperator.getInstance(mContext).getFinishedList());
            }
            mFinishedAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Starts DmService with the given action and download info.
     */
    public static void startDownloadService(int action, DownloadInfo di){
        Intent it = new Intent(mContext, DmService.class);
        it.putExtra("action", action);
        it.putExtra("app_id", di.getAppId());
        it.putExtra("app_name", di.getAppName());
        it.putExtra("icon_url", di.getIconUrl());
        it.putExtra("url", di.getUrl());
        it.putExtra("status", di.getStatus());
        it.putExtra("package_name", di.getPackageName());
        mContext.startService(it);
    }
    
    
    /**
     * Deletes the row's file if it exists, removes the row and redraws, then asks DmService to act
     * with action 6 on the url. The service request is sent even when the row map is null.
     */
    private void deleteDownloadTask(int position, String url){
        Map<String,String> map = mDownloadingList.get(position);
        if(null != map){
            File file = new File(map.get("file_path"));
            if(file.exists()){
                file.delete();
            }
            mDownloadingList.remove(position);
            updateDownloadView();
        }
        
        // Only the url is set on this DownloadInfo, so the service gets the defaults of the
        // no-argument constructor for the other extras.
        DownloadInfo di = new DownloadInfo();
        di.setUrl(url);
        startDownloadService(6, di);
    }
    
    /**
     * Same steps as deleteDownloadTask, applied to the finished list.
     */
    private void deleteFinishedTask(int position, String url){
        Map<String,String> map = mFinishedList.get(position);
        if(null != map){
            File file = new File(map.get("file_path"));
            if(file.exists()){
                file.delete();
            }
            mFinishedList.remove(position);
            updateFinishedView();
        }
        
        DownloadInfo di = new DownloadInfo();
        di.setUrl(url);
        startDownloadService(6, di);
    }
    
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity directly and consumes the key. Other keys go to the default
        // handling.
        if(KeyEvent.KEYCODE_BACK == keyCode){
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        MLog.e(TAG, "DM SERVICE DESTROY");
        super.onDestroy();
        // Unregisters the receivers registered in init. The null checks cover a receiver that was
        // never created.
        if(null != mUpdateReceiver){
            unregisterReceiver(mUpdateReceiver);
        }
        if(null != mDownloadReceiver){
            unregisterReceiver(mDownloadReceiver);
        }
    }
    
}
