/*
 * Starts the SDK's dashboard activity, RalnevanActivity, opened at a chosen page. Each launch
 * method fills a Bundle with an OPEN_URL page code and any page-specific strings. getIntent then
 * attaches that Bundle as a single extra under EXTRA_KEY to an ACTION_VIEW intent aimed at
 * RalnevanActivity. Most methods start it from the given activity; one uses the activity
 * ActivityStorage reports as current, and another starts it from a bare Context in a new task. The
 * receiver must read the page code and values from the nested Bundle, not from the intent's own
 * extras.
 */
package com.ralnevan.android.cn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.RalnevanActivity;
import com.ralnevan.android.utils.MLog;

import java.util.HashMap;

public final class LaunchDashBoardItem {

    /**
     * Page codes stored under OPEN_URL; each toolbar variant repeats the digit of its base page,
     * so 3, 4 and 5 become 33, 44 and 55.
     */
    public static final int SHOW_HOME_PAGE = 1;

    public static final int SHOW_GAME_PAGE = 2;

    public static final int SHOW_GAME_TOP_PAGE = 3;

    public static final int SHOW_GAME_RANKING_PAGE = 4;

    public static final int SHOW_MSG_PAGE = 5;

    public static final int SHOW_USER_PAGE = 6;

    public static final int SHOW_PAGE = 7;

    public static final int SHOW_SAVE_FINISH_DATA_PAGE = 8;

    public static final int SHOW_GAME_TOP_PAGE_TOOLBAR = 33;

    public static final int SHOW_GAME_RANKING_PAGE_TOOLBAR = 44;

    public static final int SHOW_MSG_PAGE_TOOLBAR = 55;

    public static final int SHOW_DASHBOARD = 100;

    /**
     * Sent together with LAUNCH_URL, which carries the address, and in two overloads with
     * LAUNCH_MODE.
     */
    public static final int SHOW_LAUNCH_URL = 1000;

    public static final int SHOW_GROUP = 111;

    /**
     * Bundle keys; OPEN_URL holds the int page code that getIntent requires, LAUNCH_MODE holds a
     * boolean and the others hold strings.
     */
    public static final String OPEN_URL = "OPEN_URL";

    public static final String USER_ID = "USER_ID";

    public static final String GROUNP_ID = "GROUNP_ID";

    public static final String SCORE = "SCORE";

    public static final String SCORE_STR = "SCORE_STR";

    public static final String GAME_ID = "GAME_ID";

    public static final String PAGE = "PAGE";

    public static final String RANKING_ID = "RANKING_ID";

    /**
     * Extra name under which the whole Bundle is attached to the intent.
     */
    public static final String EXTRA_KEY = "RALNEVAN_API_CALL";

    public static final String LAUNCH_MODE = "LAUNCH_MODE";

    public static final String LAUNCH_URL = "launch_url";

    private static final String TAG = "RalnevanAPI";

    /**
     * Launch Dashboard directly to the requested location.
     * 
     * @param activity
     * @param context
     */
    public static void launchDashboard(Activity activity, Context context) {

        Bundle bundle = new Bundle();
        bundle.putInt(OPEN_URL, SHOW_DASHBOARD);

        Intent intent = getIntent(context, bundle);
        activity.startActivity(intent);
    }

    /**
     * To launch Dashboard CN with specified URLs.
     * 
     * @param url
     * @param needStartGame
     */
    public static void launchDashboardURL(String url, boolean needStartGame) {
        // The current activity both starts the intent and supplies the application context used to
        // resolve RalnevanActivity.
        Activity activity = ActivityStorage.getInstance().getCurrent();
        Context context = activity.getApplicationContext();
        Bundle bundle = new Bundle();
        // needStartGame travels as a boolean under LAUNCH_MODE.
        bundle.putBoolean(LAUNCH_MODE, needStartGame);
        bundle.putInt(OPEN_URL, SHOW_LAUNCH_URL);
        bundle.putString(LAUNCH_URL, url);
        Intent intent = getIntent(context, bundle);
        activity.startActivity(intent);
    }

    /**
     * To launch Dashboard CN with specified URLs.
     * 
     * @param activity
     * @param context
     * @param url
     * @param needStartGame
     */
    public static void launchDashboardURL(Activity activity, Context context, String url, boolean needStartGame) {

        Bundle bundle = new Bundle();
        bundle.putBoolean(LAUNCH_MODE, needStartGame);
        bundle.putInt(OPEN_URL, SHOW_LAUNCH_URL);
        bundle.putString(LAUNCH_URL, url);
        Intent intent = getIntent(context, bundle);
        activity.startActivity(intent);
    }

    /**
     * Unlike the other overloads, this one starts from a plain Context and sends no LAUNCH_MODE.
     */
    public static void launchDashboardURL(Context context, String url) {

        Bundle bundle = new Bundle();
        bundle.putInt(OPEN_URL, SHOW_LAUNCH_URL);
        bundle.putString(LAUNCH_URL, url);
        Intent intent = getIntent(context, bundle);
        // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not an
        // activity; setFlags replaces any flags already set.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Launch Dashboard with Home Page.
     * 
     * @param activity
     * @param context
     */
    public static void launchDashboardWithHomePage(Activity activity, Context context) {

        Bundle bundle = new Bundle();
        bundle.putInt(OPEN_URL, SHOW_HOME_PAGE);

        Intent intent = getIntent(context, bundle);
        activity.startActivity(intent);
    }
    
    /**
     * Launch Dashboard with Group Page.
     * 
     * @param activity
     * @param context
     * @param grounpid
     */
    public static void launchDashboardWithGroupToolbar(Activity activity, Context context, String grounpid) {

        Bundle bundle = new Bundle();
        bundle.putInt(OPEN_URL, SHOW_GROUP);
        // The group id goes under GROUNP_ID as given, null included.
        bundle.putString(GROUNP_ID, grounpid);
        Intent intent = getIntent(context, bundle);
        activity.startActivity(intent);
    }

    /**
     * Launch Dashboard with Game Top Page.
     * 
     * @param activity
     * @param context
     */

    public static void launchDashboardWithGameTopPage(Activity activity, Context context) {

        Bundle bundle = new Bundle();
        bundle.putInt(OPEN_URL, SHOW_GAME_TOP_PAGE);


        Intent intent = getIntent(context, bundle);
        // The only launch method that logs the intent before starting it.
        MLog.i(TAG, "launchDashboardWithGameTopPage  intent: " + intent.toString());
        activity.startActivity(intent);
    }
    
    public static void launchDashboardWithGameTopPageToolbar(Activity activity, Context context) {

        Bundle bundle = new Bundle();
        bundle.putInt(OPEN_URL, SHOW_GAME_TOP_PAGE_TOOLBAR);


        Intent intent = getIntent(context, bundle);
        activity.startActivity(intent);
    }

    /**
     * Launch Dashboard with Message Page.
     * 
     * @param activity
     * @param context
     */

    public static void launchMessagePage(Activity activity, Context context) {

        Bundle bundle = new Bundle();
        bundle.putInt(OPEN_URL, SHOW_MSG_PAGE);

        Intent intent = getIntent(context, bundle);
        activity.startActivity(intent);
    }
    
    public static void launchMessagePageToolbar(Activity activity, Context context) {
        Bundle bundle = new Bundle();
        bundle.putInt(OPEN_URL, SHOW_MSG_PAGE_TOOLBAR);

        Intent intent = getIntent(context, bundle);
        activity.startActivity(intent);
    }

    /**
     * Launch Dashboard with Game Ranking Page.
     * 
     * @param activity
     * @param context
     * @param rankingId
     */
    public static void launchDashboardWithGameRankingPage(Activity activity, Context context, String rankingId) {

        Bundle bundle = new Bundle();
        bundle.putInt(OPEN_URL, SHOW_GAME_RANKING_PAGE);

        // The ranking id goes under RANKING_ID; the toolbar variant below does the same with code
        // 44.
        bundle.putString(RANKING_ID, rankingId);
        Intent intent = getIntent(context, bundle);
        activity.startActivity(intent);
    }
    
    public static void launchDashboardWithGameRankingPageToolbar(Activity activity, Context context, String rankingId) {

        Bundle bundle = new Bundle();
        bundle.putInt(OPEN_URL, SHOW_GAME_RANKING_PAGE_TOOLBAR);

        bundle.putString(RANKING_ID, rankingId);
        Intent intent = getIntent(context, bundle);
        activity.startActivity(intent);
    }

    /**
     * Launch Dashboard with the specified user page.
     * 
     * @param activity
     * @param context
     * @param userId
     */
    public static void launchDashboardWithUserPage(Activity activity, Context context, String userId) {

        Bundle bundle = new Bundle();
        bundle.putInt(OPEN_URL, SHOW_USER_PAGE);
        // The user id goes under USER_ID as given, null included.
        bundle.putString(USER_ID, userId);
        Intent intent = getIntent(context, bundle);
        activity.startActivity(intent);
    }

    /**
     * This launches Dashboard directly to the save finish data page for the game.
     * 
     * @param activity
     * @param context
     * @param finishData
     */
    public static void launchDashboardWithSaveFinishDataPage(Activity activity, Context context, HashMap<String, String> finishData) {
        // Reads the "score" and "score_str" entries; missing entries are stored as null, while a
        // null map throws before anything starts.
        String score = finishData.get("score");
        String score_str = finishData.get("score_str");
        Bundle bundle = new Bundle();
        bundle.putInt(OPEN_URL, SHOW_SAVE_FINISH_DATA_PAGE);
        bundle.putString(SCORE, score);
        bundle.putString(SCORE_STR, score_str);
        Intent intent = getIntent(context, bundle);
        activity.startActivity(intent);
    }

    static Intent getIntent(Context context, Bundle bundle) {
        // Every launch method builds its intent here, so a Bundle without OPEN_URL fails with
        // IllegalStateException and no intent leaves without a page code.
        if (!bundle.containsKey(OPEN_URL)) {
            throw new IllegalStateException("Bundle not contained OPEN_URL.");
        }
        // The intent names RalnevanActivity by class through the given context, and ACTION_VIEW is
        // set on top of that explicit target.
        Intent intent = new Intent(context, RalnevanActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(EXTRA_KEY, bundle);
        return intent;
    }

}
