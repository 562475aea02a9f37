package com.ralnevan.android.social.common;

import org.json.JSONObject;

/**
* This class represents the score of a specific user. It can either 
* be the current user score, a user's friend's score, or just a top N score.
*/
public class LeaderboardTopScore
{
    private String _displayValue = "";
    private String _userId = "";
    private int _rank = 0;
    private double _value = 0;

    public LeaderboardTopScore() {}

    public LeaderboardTopScore(String displayValue, String userId, int rank, double value)
    {
        _displayValue = displayValue;
        _userId = userId;
        _rank = rank;
        _value = value;
    }

    /**
     * A null jsonObject throws NullPointerException.
     */
    public LeaderboardTopScore(JSONObject jsonObject)
    {
        this.fromJsonObject(jsonObject);
    }

    /**
     * The score, per the `scoreFormat` field of the
     * leaderboard, presented for display to users.
     */
    public String getDisplayValue() { return _displayValue; }

    /**
     * The user identifier associated with this score.
     */
    public String getUserId() { return _userId; }

    /**
     * The place of this score in the list of
     * standings.
     */
    public int getRank() { return _rank; }

    /**
     * The underlying score.
     */
    public double getValue() { return _value; }

    public void setDisplayValue(String s)
    {
        _displayValue = s;
    }

    public void setUserId(String s)
    {
        _userId = s;
    }

    public void setRank(int i)
    {
        _rank = i;
    }

    public void setValue(double d)
    {
        _value = d;
    }

    /**
     * Replaces all four fields. A missing key yields "" for the strings and 0 for rank and value.
     */
    public void fromJsonObject(JSONObject jsonObject)
    {
        _displayValue = jsonObject.optString("displayValue");
        _userId = jsonObject.optString("userId");
        _rank = jsonObject.optInt("rank", 0);
        // The explicit 0 fallback keeps a missing value at 0. optDouble alone would give NaN here,
        // as it does for LeaderboardResponse's defaultScore.
        _value = jsonObject.optDouble("value", 0);
    }

    public String toString()
    {
        return "LeaderboardTopScore displayValue[" + _displayValue + "] userId[" + _userId + "] rank[" + _rank + "] value[" + _value + "]";
    }
}
