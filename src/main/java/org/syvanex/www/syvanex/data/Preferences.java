package org.syvanex.www.syvanex.data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Handles shared preferences
 *
 */
public class Preferences {

    private static final String PREFS_FILE_NAME = "syvanex.prefs";
    private static final String PREFS_PLAYER_IDS = "PREFS_PLAYER_IDS";
    private static final String PREFS_BKG_SERV_LRT = "PREFS_BKG_SERV_LRT"; // Background service Last Receive Time
    private static final String PREFS_LOGIN_PWD = "PREFS_LOGIN_PWD";
    private static final String PREFS_LOGIN_UN = "PREFS_LOGIN_UN";

    private SharedPreferences prefs;

    /**
     * Initializer
     *
     * @param context Context
     */
    public Preferences(Context context) {
        prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Sets player IDs
     *
     * @param pids Player IDs
     */
    public void setPlayerIDs(String[] pids) {
        JSONArray pidsJa = new JSONArray();
        for (String pid : pids) {
            pidsJa.put(pid);
        }
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(PREFS_PLAYER_IDS, pidsJa.toString());
        edit.apply();
    }

    /**
     * @return Obtained player IDs from store
     */
    public String[] getPlayerIDs() {
        String pids[] = new String[]{};
        String pidsTxt = prefs.getString(PREFS_PLAYER_IDS, "");
        try {
            JSONArray pidsJa = new JSONArray(pidsTxt);
            pids = new String[pidsJa.length()];
            for (int i = 0; i < pids.length; i++) {
                pids[i] = pidsJa.getString(i);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pids;
    }

    /**
     * Sets Background service Last Receive Time
     *
     * @param tms time in milliseconds
     */
    public void setBkgServLrt(long tms) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(PREFS_BKG_SERV_LRT, tms);
        edit.apply();
    }

    /**
     * @return Background service Last Receive Time, 0 if not set
     */
    public long getBkgServLrt() {
        return prefs.getLong(PREFS_BKG_SERV_LRT, 0);
    }

    /**
     * Sets login credentials
     *
     * @param username String username
     * @param password String password
     */
    public void setLoginCredentials(String username, String password) {
        SharedPreferences.Editor edit = prefs.edit();
        if (username != null && password != null) {
            edit.putString(PREFS_LOGIN_PWD, password);
            edit.putString(PREFS_LOGIN_UN, username);
        } else {
            edit.remove(PREFS_LOGIN_PWD);
            edit.remove(PREFS_LOGIN_UN);
        }
        edit.apply();
    }

    /**
     * @return String username or null
     */
    public String getLoginUsername() {
        return (prefs.contains(PREFS_LOGIN_UN)) ? prefs.getString(PREFS_LOGIN_UN, "") : null;
    }

    /**
     * @return String password or null
     */
    public String getLoginPassword() {
        return (prefs.contains(PREFS_LOGIN_PWD)) ? prefs.getString(PREFS_LOGIN_PWD, "") : null;
    }

    /**
     * Clears all preferences
     */
    public void clear() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(PREFS_BKG_SERV_LRT);
        edit.remove(PREFS_PLAYER_IDS);
        edit.remove(PREFS_LOGIN_PWD);
        edit.remove(PREFS_LOGIN_UN);

        edit.apply();
    }
}
