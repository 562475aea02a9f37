package com.ralnevan.android.cn.downloadmanager;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetableSimpleAdapter<T extends Map<String, ?>> extends BaseAdapter implements Filterable, OnScrollListener {

    private List<T> mData;

    private int mDropDownResource;

    private final int mResource;

    private final LayoutInflater mInflater;
    private final String[] mFrom;

    private final int[] mTo;

    private NetableSimpleAdapter<T>.SimpleFilter mFilter;

    private ArrayList<Map<String, ?>> mUnfilteredData;

    /**
     * The sd card path
     */
    private final String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * The data internal path
     */
    private final String appDataPath;

    private ViewBinder mViewBinder;

    /**
     * The context where the View associated with this NetableSimpleAdapter is running
     */
    private Context mContext;

    /**
     * the image loader
     */
    private ImageLoaderInterface imageLoader;

    /**
     * the default loading image id
     */
    private int loadingImage;

    Handler handler = new Handler();

    /**
     * Starts one below SCROLL_STATE_IDLE as a "never scrolled" marker. The first onScroll after
     * items exist sees this value, loads network images for the visible rows once, and then sets
     * it to idle so the initial load never repeats.
     */
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE - 1;

    private boolean scrollingBitmap;

    /**
     * first visible item 's position of listView(exclude the headerView).
     */
    private int firstVisibleItem = 0;

    // 界面可见Item数(除了底部的一个加载更多,exclude the headerView).
    private int visibleItemCount = 15;

    /**
     * OnScrollBottomListener
     */
    private OnScrollBottomListener onScrollBottomListener;

    /**
     * @param headerViewCount listView's header view count
     */
    private int headerViewCount;

    /**
     * Item's setter, Action after create view.
     */
    public interface ItemSetters {

        /**
         * @param item current view item.
         * @param position current view item's position.
         */
        void setting(View item, int position);
    }

    private ItemSetters itemSetters;

    /**
     * ListView's listItem.
     * 
     */
    private List<Item> itemList;

    /**
     * @param context The context where the View associated with this NetableSimpleAdapter is running
     * @param data A List of Maps. Each entry in the List corresponds to one row in the list. The Maps
     *        contain the data for each row, and should include all the entries specified in "from"
     * @param resource Resource identifier of a view layout that defines the views for this list item.
     *        The layout file should include at least those named views defined in "to"
     * @param from A list of column names that will be added to the Map associated with each item.
     * @param to The views that should display column in the "from" parameter. These should all be TextViews. The
     *        first N views in this list are given the values of the first N columns in the from parameter.
     */
    public NetableSimpleAdapter(Context context, List<T> data, int resource, String[] from, int[] to) {
        mContext = context;
        mData = data;
        mDropDownResource = resource;
        mResource = resource;
        mFrom = from;
        mTo = to;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        itemList = new ArrayList<Item>();
        imageLoader = ImageLoader.getInstance(context.getApplicationContext());
        appDataPath = context.getFilesDir().getAbsolutePath();
        mItemClickedMap = new HashMap<String, Integer>();
    }

    public void setData(List<T> data) {
        mData = data;
    }

    public void setHeaderViewCount(int count) {
        headerViewCount = count;
    }

    /**
     * @param imageLoader
     */
    public void setImageLoader(ImageLoaderInterface imageLoader) {
        this.imageLoader = imageLoader;
    }

    /**
     * @param resId default loading image id.
     * @param onScrolling should do something on scrolling.(eg: load image)
     */
    public void setLoadingImage(int resId, boolean onScrolling) {
        this.loadingImage = resId;
        this.scrollingBitmap = onScrolling;
    }

    /**
     * 
     * @param <L> The genderic type L extends List<T>
     * @param list
     */
    public <L extends List<T>> void addItems(L list) {
        // Appends to the list given to the constructor or setData. After filtering, this adds to
        // the filtered list, not to the unfiltered snapshot.
        mData.addAll(list);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    public interface ItemOnClickListener {

        public void onClick(View view, int position);
    }

    public interface ItemOnLongClickListener {

        public boolean onClick(View view, int position);
    }

    public interface ItemOnTouchListener {

        public boolean onTouch(View view, MotionEvent fwefe, int position);
    }

    private ItemOnClickListener ocl;

    private int[] oclList;

    private ItemOnLongClickListener olcl;

    private int[] olclList;

    private ItemOnTouchListener otl;

    private int[] otlList;

    /**
     * Set OnClickListener.
     * 
     * @param ocl
     * @param list each item's view id who has same listener
     */
    public void setOnClickListener(ItemOnClickListener ocl, int... list) {
        this.ocl = ocl;
        oclList = list;

    }

    /**
     * see setOnClickListener
     * 
     * @see #setOnClickListener(ItemOnClickListener, int...)
     */
    public void setOnLongClickListener(ItemOnLongClickListener olcl, int... list) {
        this.olcl = olcl;
        olclList = list;
    }

    /**
     * see setOnTouchListener
     * 
     * @see #setOnClickListener(ItemOnClickListener, int...)
     */
    public void setOnTouchListener(ItemOnTouchListener otl, int... list) {
        this.otl = otl;
        otlList = list;
    }

    public void setItemSettings(ItemSetters is) {
        itemSetters = is;
    }

    class Item {

        /**
         * ListView's item.
         */
        View item;

        /**
         * current item's position.
         */
        int position;

        /**
         * current item's data.(WARNING: It is the corrosponding data, not the current data!)
         */
        Map<String, ?> data;

        /**
         * @param itemPosition
         * @param parent
         * @param data
         */
        Item(int itemPosition, ViewGroup parent, Map<String, ?> data) {
            item = mInflater.inflate(mResource, parent, false);
            this.position = itemPosition;
            this.data = data;

            // Each listener type is attached when that listener and its id list are set.
            // findViewById must find every listed id in the layout.
            if (ocl != null || olcl != null || otl != null) {
                // set OnClickListener
                if (ocl != null && oclList != null && oclList.length > 0) {
                    for (int pos : oclList) {
                        View view = item.findViewById(pos);
                        view.setOnClickListener(onClickListener);
                    }
                }
                // set OnLongClickListener
                if (olcl != null && olclList != null && olclList.length > 0) {
                    for (int pos : olclList) {
                        View view = item.findViewById(pos);
                        view.setOnLongClickListener(onLongClickListener);
                    }
                }
                // set OnTouchListener
                if (otl != null && otlList != null && otlList.length > 0) {
                    for (int pos : otlList) {
                        View view = item.findViewById(pos);
                        view.setOnTouchListener(onTouchListener);
                    }
                }
            }
        }

        /**
         * Reads Item.this.position when the event fires, not when the listener is built, so
         * recycled views report the row they currently show.
         */
        OnClickListener onClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                ocl.onClick(v, Item.this.position);
            }

        };

        OnLongClickListener onLongClickListener = new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return olcl.onClick(v, Item.this.position);
            }

        };

        OnTouchListener onTouchListener = new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return otl.onTouch(v, event, Item.this.position);
            }

        };
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public T getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, mResource);
    }

    /**
     * Returns 0 when the position is out of range. Missing keys or a non-numeric version_code
     * throw, because only IndexOutOfBoundsException is caught.
     */
    public int getAppState(int position) {
        int appStatus = 0;
        try {
            Map<String, ?> dataSet = mData.get(position);
            String url = dataSet.get("url").toString();
            String packageName = dataSet.get("package_name").toString();
            int version = Integer.valueOf(dataSet.get("version_code").toString());

            appStatus = AppManager.getInstance(mContext).getApplicationState(url, packageName, version);
        } catch (IndexOutOfBoundsException e) {
            MLog.e(TAG, e.toString());
        }
        return appStatus;
    }

    /**
     * @param item current item.
     * @param position current position.
     */
    private void runSetters(View item, int position) {
        if (itemSetters != null) {
            itemSetters.setting(item, position);
        }
    }

    /**
     * @param position
     * @param convertView
     * @param parent
     * @param resource
     * @return
     */
    private View createViewFromResource(final int position, View convertView, ViewGroup parent, int resource) {
        View v;
        if (convertView == null) {
            // A new Item is created only when the list has no view to recycle. Each Item owns one
            // inflated view, and itemList grows to roughly the number of views the ListView keeps
            // alive.
            Item item = new Item(position, parent, mData.get(position));
            v = item.item;
            itemList.add(item);

        } else {
            v = convertView;
        }
        Item currItem = null;
        // A recycled view is matched back to its Item by identity, and its position is updated so
        // the per-Item click, long-click and touch listeners report the row now shown.
        for (Item item : itemList) {
            if (item.item.equals(v)) {
                item.position = position;
                currItem = item;
                break;
            }
        }

        // 给状态按钮添加点击事件
        ImageButton btStatus = (ImageButton)v.findViewById(RalnevanResource.getInstance().getId("btStatus"));
        // A new listener is attached on every bind. The position is captured as a final value, so
        // the click acts on the row this view was last bound to.
        btStatus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 开始下载或者暂停
                int appId = Integer.parseInt((String)mData.get(position).get("app_id"));
                String appName = (String)mData.get(position).get("app_name");
                String picUrl = (String)mData.get(position).get("icon_url");
                String downloadUrl = (String)mData.get(position).get("url");
                int status = Integer.parseInt((String)mData.get(position).get("status"));
                MLog.e(TAG, "---click status: " + status);
                DownloadInfo di = new DownloadInfo(appId, appName, picUrl, downloadUrl, status);
                String packageName = (String)mData.get(position).get("package_name");
                if (!packageName.equals("")) {
                    di.setPackageName(packageName);
                }
                int versionCode = Integer.valueOf((String)mData.get(position).get("version_code"));
                di.setVersionCode(versionCode);
                // 先判断这个app 是否安装过, 安装过直接改成finish状态
                if (AppManager.getInstance(mContext).isAppInstalled(di.getPackageName(), di.getVersionCode())) {
                    di.setStatus(11);
                    status = 11;
                }
                // Maps the row's stored status to the command code passed to
                // DmActivity.startDownloadService. Statuses not listed send no command.
                if (status == 0 || 7 == status) {
                    DmActivity.startDownloadService(0, di);
                } else if (status == 5) {
                    // to pause
                    MLog.i(TAG, "--to pause");
                    DmActivity.startDownloadService(2, di);
                } else if (2 == status || 6 == status) {
                    DmActivity.startDownloadService(3, di);
                } else if (8 == status) {
                    DmActivity.startDownloadService(7, di);
                } else if (11 == status) {
                    DmActivity.startDownloadService(8, di);
                }

                // On the finished tab the clicked row's DownloadInfo and position are also placed
                // in DmActivity's static fields for later use there.
                if (DmActivity.TabEnum.TAB_FINISHED.ordinal() == DmActivity.mTab) {
                    // finished tab
                    // get file path
                    String path = (String)mData.get(position).get("file_path");
                    if (packageName.equals("")) {
                        // 如果数据库里没有保存package name
                        AppManager.getInstance(mContext).getApkPackageName(path);
                    }
                    di.setFilePath(path);
                    DmActivity.finishedDi = di;
                    DmActivity.mFinishedListPosition = position;
                }
            }
        });

        bindView(position, v);
        runSetters(v, position);
        // Save the data set.
        currItem.data = mData.get(position);

        return v;
    }

    /**
     * <p>Sets the layout resource to create the drop down views.</p>
     * 
     * @param resource the layout resource defining the drop down views
     * @see #getDropDownView(int, android.view.View, android.view.ViewGroup)
     */
    public void setDropDownViewResource(int resource) {
        this.mDropDownResource = resource;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, mDropDownResource);
    }

    /**
     * 给ListView 的Item 添加按钮状态数据赋值
     * 
     * @param position
     * @param view
     */
    private void bindView(final int position, final View view) {
        final Map<String, ?> dataSet;
        try {
            dataSet = mData.get(position);
            if (dataSet == null) {
                return;
            }

        } catch (IndexOutOfBoundsException e) {
            MLog.e(TAG, e.toString());
            return;
        }
        // 对于控件的赋值
        final ViewBinder binder = mViewBinder;
        final String[] from = mFrom;
        final int[] to = mTo;
        final int count = to.length;

        for (int i = 0; i < count; i++) {
            final View v = view.findViewById(to[i]);
            if (v != null) {
                Object data = null;
                // Sizes are stored as decimal strings. A size of 0 or less leaves data null, which
                // shows an empty text. complete_size gets a trailing "/" so it can sit in front of
                // the total length.
                if (from[i].equals("complete_size") && (dataSet.get(from[i]) != null)) {
                    // 添加文件长度
                    int length = Integer.parseInt((String)dataSet.get(from[i]));
                    if (length > 0) {
                        data = new StringBuilder().append(Utils.getLengthString(length)).append("/").toString();
                    }
                } else if (from[i].equals("length") && (dataSet.get(from[i]) != null)) {
                    // 添加完成文件长度
                    int length = Integer.parseInt((String)dataSet.get(from[i]));
                    if (length > 0) {
                        data = Utils.getLengthString(length);
                    }

                } else {
                    data = dataSet.get(from[i]);
                }
                CharSequence text;
                if (data == null) {
                    text = "";
                } else if (data instanceof CharSequence) {
                    text = (CharSequence)data;
                } else {
                    text = data.toString();
                }
                // text cannot be null at this point, because every branch above assigns a non-null
                // value. This is a second guard.
                if (text == null) {
                    text = "";
                }

                boolean bound = false;
                if (binder != null) {
                    bound = binder.setViewValue(v, data, text.toString());
                }

                if (!bound) {
                    // 控件类型判断
                    if (v instanceof Checkable) {
                        if (data instanceof Boolean) {
                            ((Checkable)v).setChecked((Boolean)data);
                        } else if (v instanceof TextView) {
                            setViewText((TextView)v, text);
                        } else {
                            throw new IllegalStateException(v.getClass().getName() + " should be bound to a Boolean, not a "
                                + (data == null ? "<unknown type>" : data.getClass()));
                        }
                    } else if (v instanceof TextView) {
                        setViewText((TextView)v, text);
                    } else if (v instanceof ImageView) {
                        // While scrolling with placeholders enabled, icon_url rows show the
                        // loading image. The real image is filled in when scrolling stops.
                        if (from[i].equals("icon_url")) {
                            if (data instanceof Integer) {
                                setViewImage((ImageView)v, (Integer)data);
                            } else if (scrollingBitmap && loadingImage != 0 && scrollState > OnScrollListener.SCROLL_STATE_IDLE) {
                                // Setting default loading images, when scrolling.
                                setViewImage((ImageView)v, loadingImage);
                            } else {
                                setViewImage((ImageView)v, text.toString(), position);
                            }
                        } else if (from[i].equals("trashcan")) {
                            // Trashcan visibility is kept per url key and not per position, so it
                            // follows the data when rows are recycled or shift. Keys never toggled
                            // stay GONE.
                            if (mItemClickedMap.containsKey(dataSet.get("url"))) {
                                v.setVisibility(mItemClickedMap.get(dataSet.get("url")));
                            } else {
                                v.setVisibility(View.GONE);
                            }
                        }
                    } else if (v instanceof ImageButton) {
                        // 设置状态按钮为状态图标
                        setViewImage((ImageButton)v, (Integer)data);
                    } else if (v instanceof ProgressBar) {
                        // 设置进度条进度
                        if (data instanceof Integer) {
                            ((ProgressBar)v).setProgress((Integer)data);
                        } else {
                            int progress = 0;
                            try {
                                progress = Integer.valueOf(data.toString());
                            } catch (Exception e) {
                                MLog.e(TAG, e.toString());
                            }

                            ((ProgressBar)v).setProgress(progress);
                        }
                    } else if (v instanceof RatingBar) {
                        // 设置进度条进度
                        if (data instanceof Integer) {
                            ((RatingBar)v).setProgress((Integer)data);
                        } else {
                            int progress = 0;
                            try {
                                progress = Integer.valueOf(data.toString());
                            } catch (Exception e) {
                                MLog.e(TAG, e.toString());
                            }

                            ((RatingBar)v).setProgress(progress);
                        }
                    } else {
                        throw new IllegalStateException(v.getClass().getName() + " is not a "
                            + " view that can be bounds by this SimpleAdapter");
                    }
                }
            }
        }
        // 删除按钮事件
        view.findViewById(RalnevanResource.getInstance().getId("listLeftLayout")).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String key = (String)dataSet.get("url");
                MLog.d(TAG, "pos: " + position + "  key: " + key);

                View vTrashcan = view.findViewById(RalnevanResource.getInstance().getId("ivTrashcan"));

                // 点击左侧区域，设置删除按钮ImageView的visibility
                if (mItemClickedMap.containsKey(key) && (mItemClickedMap.get(key) == View.VISIBLE)) {
                    mItemClickedMap.put(key, View.GONE);
                } else {
                    mItemClickedMap.put(key, View.VISIBLE);
                }

                vTrashcan.setVisibility(mItemClickedMap.get(key));

            }
        });

    }

    /**
     * Delete item's clicked status
     * 
     * @param position
     */
    protected void removeItemClickedStatus(int position) {
        // mItemClickedMap is keyed by url strings, so an Integer position never matches and this
        // leaves the map unchanged.
        if (mItemClickedMap.containsKey(position)) {
            mItemClickedMap.remove(Integer.valueOf(position));
        }
    }

    /**
     * Returns the {@link ViewBinder} used to bind data to views.
     * 
     * @return a ViewBinder or null if the binder does not exist
     * @see #setViewBinder(ViewBinder)
     */
    public ViewBinder getViewBinder() {
        return mViewBinder;
    }

    /**
     * Sets the binder used to bind data to views.
     * 
     * @param viewBinder the binder used to bind data to views, can be null to remove the existing binder
     * @see #getViewBinder()
     */
    public void setViewBinder(ViewBinder viewBinder) {
        mViewBinder = viewBinder;
    }

    public interface ViewBinder {

        /**
         * Binds the specified data to the specified view.
         * <p>
         * When binding is handled by this ViewBinder, this method must return true. If this method returns false, SimpleAdapter
         * will attempts to handle the binding on its own.
         * 
         * @param view the view to bind the data to
         * @param data the data to bind to the view
         * @param textRepresentation a safe String representation of the supplied data: it is either the result of data.toString() or an
         *        empty String but it is never null
         * @return true if the data was bound to the view, false otherwise
         */
        boolean setViewValue(View view, Object data, String textRepresentation);
    }

    /**
     * Called by bindview, Should override in subclass to do specialized transformation.
     * 
     * @param v ImageView
     * @param value
     */
    public void setViewImage(ImageView v, int value) {
        v.setImageResource(value);
    }

    public void setViewImage(ImageButton v, int value) {
        v.setImageResource(value);
    }

    /**
     * @param v ImageView
     * @param value
     * @param position Current element's position, = current ListItem's rootView at levelA
     */
    public void setViewImage(ImageView v, String value, int position) {
        // A value that parses as an int is used as a drawable resource id. Any other value falls
        // to the url, file path or asset branches.
        try {
            v.setImageResource(Integer.parseInt(value));
        } catch (Resources.NotFoundException e) {
            MLog.i(TAG, "SetImage: " + e.toString());
        } catch (NumberFormatException nfe) {
            // Only shows an already-cached image or the placeholder. It never starts a download.
            // Network fetches go through setHttpImage.
            if (value.startsWith("http://")) {
                // Use the cached network image, or the default loading icon if it is not cached yet.
                String bmpName = imageLoader.getLocalPath(value);
                if (bmpName == null || !new File(bmpName).exists()) {
                    if (loadingImage != 0) {
                        v.setImageResource(loadingImage);
                    }
                } else {
                    v.setImageURI(Uri.parse(bmpName));
                }
            } else if (value.startsWith(sdcardPath) || value.startsWith(appDataPath)) {
                // Load SDCard Image
                File img = new File(value);
                if (img.exists()) {
                    v.setImageURI(Uri.parse(value));
                } else if (loadingImage != 0) {
                    v.setImageResource(loadingImage);
                }

            } else {
                // Load assets Image.
                try {
                    Bitmap bmp = BitmapFactory.decodeStream(v.getContext().getResources().getAssets().open(value));
                    v.setImageBitmap(bmp);
                } catch (IOException e) {
                     // Set Default image on loading error.
                    if (loadingImage != 0) {
                        v.setImageResource(loadingImage);
                    }
                    MLog.e(TAG, "load image:\"" + value + "\"fail!\n" + e.getMessage());
                }
            }
        }
    }

    /**
     * @param v
     * @param value
     * @param position Current element's position, = current ListItem's rootView at levelA
     */
    private void setHttpImage(final ImageView v, final String value, final int position) {
        // Load network Image,initail distribute default loading icon
        // first.
        String bmpName = imageLoader.getLocalPath(value);
        // Cache miss: the placeholder is shown right away and a fetch is started. A cache hit sets
        // the image at once.
        if (bmpName == null || !new File(bmpName).exists()) {
            if (loadingImage > 0) v.setImageResource(loadingImage);
            imageLoader.getImage(value, new ImageLoaderInterface.DownloadCallback() {
                @Override
                public void onSuccess(final String bmp) {
                    // The result is applied on the main thread through handler. The target view is
                    // found again by position in itemList, because the original view may have been
                    // recycled for another row by then.
                    if (bmp != null && !bmp.equals(getData(v.getId(), position))) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // If no Item holds this position any more, the downloaded image is
                                // dropped. It is still in the loader's cache for the next bind.
                                itemlist: for (Item item : itemList) {
                                    if (item.position == position) {
                                        ImageView iv = (ImageView)item.item.findViewById(v.getId());
                                        iv.setImageURI(Uri.parse(bmp));
                                        break itemlist;
                                    }
                                }
                            }
                        });
                    }
                }

                @Override
                public void onFailed(int code, String value) {
                    MLog.i(TAG, "image load fail : " + "code: " + code + "  " + value);
                }
            });
        } else {
            v.setImageURI(Uri.parse(bmpName));
        }
    }

    /**
     * Called by bindView, Should override in subclass to do specialized transformation.
     * 
     * @param v TextView
     * @param text
     */
    public void setViewText(TextView v, CharSequence text) {
        v.setText(text);
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new SimpleFilter();
        }
        return mFilter;
    }

    /**
     * Change mdata
     * 
     * @param to view id
     * @param position
     * @param value
     */
    @SuppressWarnings("unchecked")
    private void changeData(int to, int position, Object value) {
        String key = null;
        // Turns a view id into its column key through the parallel mTo and mFrom arrays. An
        // unknown id leaves key null.
        for (int i = 0; i < mTo.length; i++) {
            if (mTo[i] == to) {
                key = mFrom[i];
                break;
            }

        }
        ((Map<String, Object>)mData.get(position)).put(key, value);

    }

    /**
     * getData
     * 
     * @param to view id
     * @param position
     */
    private String getData(int to, int position) {
        String key = null;
        for (int i = 0; i < mTo.length; i++) {
            if (mTo[i] == to) {
                key = mFrom[i];
                break;
            }

        }
        String value;
        try {
            value = (String)mData.get(position).get(key);
        } catch (IndexOutOfBoundsException e) {
            MLog.i(TAG, e.toString());
            value = null;
        }
        return value;
    }

    /**
     * <p>
     * An array filter constrains the content of the array adapter with a prefix. Each item that does not start with the supplied prefix
     * is removed from the list.
     * </p>
     */
    private class SimpleFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // The unfiltered snapshot is taken on the first filter and kept. Rows added to mData
            // after that never reach later filter results.
            if (mUnfilteredData == null) {
                mUnfilteredData = new ArrayList<Map<String, ?>>(mData);
            }

            if (prefix == null || prefix.length() == 0) {
                ArrayList<Map<String, ?>> list = mUnfilteredData;
                results.values = list;
                results.count = list.size();
            } else {
                // A row matches when any word of any mapped column starts with the prefix,
                // ignoring case. For example, "dl" matches "Fast DLoader". Every column value must
                // be a String, or the cast throws; a missing value matches nothing.
                String prefixString = prefix.toString().toLowerCase();

                ArrayList<Map<String, ?>> unfilteredValues = mUnfilteredData;
                int count = unfilteredValues.size();

                ArrayList<Map<String, ?>> newValues = new ArrayList<Map<String, ?>>(count);

                for (int i = 0; i < count; i++) {
                    Map<String, ?> h = unfilteredValues.get(i);
                    if (h != null) {

                        int len = mTo.length;

                        // The first matching word adds the row once and ends its columns.
                        columns:
                        for (int j = 0; j < len; j++) {
                            String str = (String)h.get(mFrom[j]);
                            if (str == null) {
                                continue;
                            }

                            String[] words = str.split(" ");
                            int wordCount = words.length;

                            for (int k = 0; k < wordCount; k++) {
                                String word = words[k];

                                if (word.toLowerCase().startsWith(prefixString)) {
                                    newValues.add(h);
                                    break columns;
                                }
                            }
                        }
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // mData is replaced by the result list. On an empty result the list is invalidated
            // instead of just changed.
            mData = (List<T>)results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
        MLog.i(TAG, "scroll state changed to " + scrollState);

        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            // When scrolling stops, loads images for every recycled Item whose position is
            // currently visible. The first null row, null key or null value returns from the whole
            // method, so later rows are not loaded either.
            for (int i = firstVisibleItem; i < (visibleItemCount + firstVisibleItem); i++) {
                for (Item item : itemList) {
                    if (item.position == i) {
                        for (int j = 0; j < mTo.length; j++) {
                            View v = item.item.findViewById(mTo[j]);
                            if (v instanceof ImageView) {
                                try {
                                    // mData.get(i) can throw when the visible range runs past the
                                    // data, for example the trailing load-more row. That is caught
                                    // below and logged.
                                    if (mData.size() == 0 || mData.get(i) == null) {
                                        MLog.e(TAG, "mData is empty or the " + i + " element is null");
                                        return;
                                    }

                                    if (mFrom[j] == null) {
                                        MLog.e(TAG, "From[" + j + "] is null!");
                                        return;
                                    }

                                    if (mData.get(i).get(mFrom[j]) == null) {
                                        MLog.e(TAG, "Item " + i + ": " + mFrom[j] + " is null!");
                                        return;
                                    }
                                    String value = mData.get(i).get(mFrom[j]).toString();
                                    if (value.startsWith("http://")) {
                                        MLog.i(TAG, "setViewImage  " + value);
                                        ImageView iv = (ImageView)v;
                                        setHttpImage(iv, value, i);
                                    } else {
                                        // Non-http images are only reloaded here when
                                        // setLoadingImage asked for placeholders during scrolling.
                                        // Otherwise bindView already set the real image.
                                        if (scrollingBitmap) {
                                            setViewImage((ImageView)v, value, i);
                                        }
                                    }
                                } catch (IndexOutOfBoundsException e1) {
                                    MLog.i(TAG, e1.toString());
                                }
                            }
                        }
                    }
                }

            }

        }
    }

    /**
     * 滚动条滚到底部
     */
    public interface OnScrollBottomListener {

        void onScrolBottom(int firstVisibleItem, int visibleItemCount);
    }

    /**
     * set onScrollBottomListener
     */
    public void setOnScrollBottomListener(OnScrollBottomListener onScrollBottomListener) {
        this.onScrollBottomListener = onScrollBottomListener;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Does nothing until getView has built at least one Item, so the first-load pass below
        // runs only once rows exist to look up.
        if (itemList.size() != 0) {
            // Initial state.

            // Set first visible Item
            if (headerViewCount > 0) {
                // Header views take up ListView positions but are not in mData. Positions are
                // shifted so firstVisibleItem indexes mData. For example, with 2 headers, first=1
                // and visible=5 becomes first=0 and visible=4, since one header row is still on
                // screen.
                if (firstVisibleItem < headerViewCount) {
                    // The first visible item is the header.
                    if (visibleItemCount >= headerViewCount - firstVisibleItem) {
                        visibleItemCount -= headerViewCount - firstVisibleItem;

                    }
                    firstVisibleItem = 0;
                } else {
                    firstVisibleItem -= headerViewCount;
                }
            }

            // load network image on start first
            if (OnScrollListener.SCROLL_STATE_IDLE - 1 == scrollState) {
                scrollState = OnScrollListener.SCROLL_STATE_IDLE;
                for (int i = firstVisibleItem; i < (visibleItemCount + firstVisibleItem); i++) {
                    for (Item item : itemList) {
                        if (item.position == i) {
                            for (int j = 0; j < mTo.length; j++) {
                                View v = item.item.findViewById(mTo[j]);
                                if (v instanceof ImageView) {
                                    try {
                                        Object obj = mData.get(i).get(mFrom[j]);
                                        if (obj != null && obj.toString().startsWith("http://")) {
                                            MLog.i(TAG, "setViewImage " + i + ", url: " + obj.toString());
                                            ImageView iv = (ImageView)v;
                                            setHttpImage(iv, obj.toString(), i);
                                        }
                                    } catch (IndexOutOfBoundsException e1) {
                                        MLog.e(TAG, e1.toString());
                                    }
                                }
                            }
                        }
                    }

                }
            }

            // Stored after the header adjustment, so onScrollStateChanged walks data positions and
            // not ListView positions.
            this.firstVisibleItem = firstVisibleItem;
            this.visibleItemCount = visibleItemCount;
        }

    }

    private static final String TAG = "NetableSimpleAdapter";

    /**
     * save item click status
     * key: same as “url”
     * value: imageview visibility
     */
    private Map<String, Integer> mItemClickedMap;

}
