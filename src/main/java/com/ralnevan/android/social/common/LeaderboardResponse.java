package com.ralnevan.android.social.common;

import org.json.JSONObject;

/**
* This class represents the metadata of a leaderboard object.
*/
public class LeaderboardResponse
{
    /**
     * Every field starts empty, zero or false. The no-argument constructor leaves these values in
     * place.
     */
    private String  _id = "";
    private String  _appId = "";
    private String  _title = "";
    private String  _scoreFormat = "";
    private int     _scorePrecision = 0;
    private String  _iconUrl = "";
    private boolean _allowLowerScore = false;
    private boolean _reverse = false;
    private boolean _archived = false;
    private double  _defaultScore = 0.0;
    private String  _published = "";
    private String  _updated = "";

    public LeaderboardResponse() {}

    /**
     * Arguments are stored as given, so null strings stay null. fromJsonObject, by contrast, never
     * produces a null string.
     */
    public LeaderboardResponse(String id, String appId, String title, String scoreFormat, int scorePrecision, String iconUrl, boolean allowLowerScore, boolean reverse, boolean archived, double defaultScore, String published, String updated)
    {
        _id = id;
        _appId = appId;
        _title = title;
        _scoreFormat = scoreFormat;
        _scorePrecision = scorePrecision;
        _iconUrl = iconUrl;
        _allowLowerScore = allowLowerScore;
        _reverse = reverse;
        _archived = archived;
        _defaultScore = defaultScore;
        _published = published;
        _updated = updated;
    }

    /**
     * A null data throws NullPointerException inside fromJsonObject.
     */
    public LeaderboardResponse(JSONObject data)
    {
        this.fromJsonObject(data);
    }

    /**
     * The identifier of the leaderboard.
     */
    public String getId() { return _id; }

    /**
     * The game identifier of the leaderboard.
     */
    public String getAppId() { return _appId; }

    /**
     * The title of the leaderboard.
     */
    public String getTitle() { return _title; }

    /**
     * The score format (suggested presentation) of the leaderboard.
     */
    public String getScoreFormat() { return _scoreFormat; }

    /**
     * The score precision of the leaderboard.
     */
    public int getScorePrecision() { return _scorePrecision; }

    /**
     * The icon url of the leaderboard (optional)
     */
    public String getIconUrl() { return _iconUrl; }

    /**
     * Whether a lower score may replace the current one.
     */
    public boolean getAllowLowerScore() { return _allowLowerScore; }

    /**
     * Whether the leaderboard is in reverse order.
     */
    public boolean getReverse() { return _reverse; }

    /**
     * Whether this leaderboard has been archived.
     */
    public boolean getArchived() { return _archived; }

    /**
     * The default score of the leaderboard.
     */
    public double getDefaultScore() { return _defaultScore; }

    /**
     * When the leaderboard was published.
     */
    public String getPublished() { return _published; }

    /**
     * When the leaderboard was last updated.
     */
    public String getUpdated() { return _updated; }

    /**
     * setter functions
     */

    public void setId(String s) { this._id = s; }

    public void setAppId(String s) { this._appId = s; }

    public void setTitle(String s) { this._title = s; }

    public void setScoreFormat(String s) { this._scoreFormat = s; }

    public void setScorePrecision(int i) { this._scorePrecision = i; }

    public void setIconUrl(String s) { this._iconUrl = s; }

    public void setAllowLowerScore(boolean b) { this._allowLowerScore = b; }

    public void setReverse(boolean b) { this._reverse = b; }

    public void setArchived(boolean b) { this._archived = b; }

    public void setDefaultScore(double d) { this._defaultScore = d; }

    public void setPublished(String s) { this._published = s; }

    public void setUpdated(String s) { this._updated = s; }

    /**
     * Transforms the LeaderboardResponse object to a string representation.
     * @return A string representation of the leaderboard response
     */
    public String toString()
    {
        return "LeaderboardResponse id[" + _id + "] appId[" + _appId + "] title[" + _title
                    + "] scoreFormat[" + _scoreFormat + "] scorePrecision[" + _scorePrecision + "] iconUrl["
                    + _iconUrl + "] allowLowerScore[" + _allowLowerScore + "] reverse["
                    + _reverse +"] archived[" + _archived + "] defaultScore[" + _defaultScore + "] published["
                    + _published + "] updated[" + _updated + "]";
    }

    /**
     * Overwrites every field, so a key absent from jsonObject resets the value instead of keeping
     * it. A missing string becomes "", a missing scorePrecision becomes 0, and a missing boolean
     * becomes false.
     */
    public void fromJsonObject(JSONObject jsonObject)
    {
        this._id =  jsonObject.optString("id");
        this._appId =  jsonObject.optString("appId");
        this._title =  jsonObject.optString("title");
        this._scoreFormat =  jsonObject.optString("scoreFormat");
        this._scorePrecision =  jsonObject.optInt("scorePrecision");
        this._iconUrl =  jsonObject.optString("iconUrl");
        this._allowLowerScore =  jsonObject.optBoolean("allowLowerScore");
        this._reverse =  jsonObject.optBoolean("reverse");
        this._archived =  jsonObject.optBoolean("archived");
        // optDouble without a fallback gives NaN when "defaultScore" is missing or not numeric.
        // That differs from the 0.0 this field starts with.
        this._defaultScore =  jsonObject.optDouble("defaultScore");
        // The timestamps are kept as the raw JSON strings; nothing here parses them.
        this._published =  jsonObject.optString("published");
        this._updated =  jsonObject.optString("updated");
    }
}
