/*
 * Keeps per-user settings in one private SharedPreferences file named "User", reached through a
 * single shared instance made by get. String setters follow one pattern: they open an editor,
 * remove the key when the value is null or put it otherwise, then commit synchronously. Getters
 * read with fixed defaults: null for strings, 0 for ints and longs (-1 for the closeli code) and
 * false for booleans. Named accessors use the key constants declared at the top, while the
 * voicesn, verify-code and link-bell entries are keyed by the caller's username or udid.
 * setString, setInt, setLong and the other generic methods let callers store any other key in the
 * same file.
 */
package com.dortevex.life.user;

import android.content.Context;
import android.content.SharedPreferences;

public class User {
    /**
     * Single instance for the process, created on the first get call; later calls reuse it
     * whatever context they pass.
     */
    private static User mUser;
    /**
     * Every value lives in this one file, so the fixed keys, username keys and udid keys share a
     * single namespace.
     */
    private SharedPreferences mPreferences;
    public static final String ACCOUNT_TYPE = "account_type";
    public static final String COUNTRY_CODE = "country_code";
    public static final String COUNTRY_NUMBER = "country_number";

    public static final String SERVER_HOST = "server_host";
    public static final String SERVER_PORT = "server_port";
    public static final String SHOW_MAP = "show_map";

    public static final String CLOSELI_CODE = "closeli_code";

    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";

    public static final String SERVER_SERVICE = "server_service";

    public  static final String TYPE_PHONE_NUMBER = "phoneNumber";
    public static final String TYPE_EMAIL = "email";

    public static final String GROUP = "group";
    public static final String TYPE = "TYPE";
    public static final String MODEL = "model";
    public static final String TITLE = "title";
    public static final String USERTYPE = "usertype";

    private User(Context context) {
        mPreferences = context.getSharedPreferences("User",
                Context.MODE_PRIVATE);
    }

    /**
     * The preferences are looked up only with the first caller's context; contexts passed
     * afterwards are ignored.
     */
    public static User get(Context context) {
        if(mUser == null) {
            mUser = new User(context);
        }
        return mUser;
    }

    /**
     * Stores the value under the username string itself, not under a fixed key. A null username
     * does nothing, not even a commit, and a null voicesn deletes that user's entry.
     */
    public void setVoicesn(String username, String voicesn) {
        SharedPreferences.Editor editor = mPreferences.edit();
        if(username != null) {
            if(voicesn == null) {
                editor.remove(username);
            } else {
                editor.putString(username, voicesn);
            }
            editor.commit();
        }
    }
    /**
     * A null username yields null without reading the preferences.
     */
    public String getVoicesn(String username) {
        return username != null ? mPreferences.getString(username, null) : null;
    }

    /**
     * Unlike the string setters there is no null case; false is written explicitly, and getShowMap
     * also gives false when nothing was ever stored.
     */
    public void setShowMap(boolean isshow) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(SHOW_MAP, isshow);
        editor.commit();
    }

    public boolean getShowMap() {
        return mPreferences.getBoolean(SHOW_MAP,false);
    }

    public void setGroup(String groupName) {
        SharedPreferences.Editor editor = mPreferences.edit();
        if(groupName == null) {
            editor.remove(GROUP);
        } else {
            editor.putString(GROUP, groupName);
        }
        editor.commit();
    }
    public String getGroup() {
        return mPreferences.getString(GROUP, null);
    }

    public void setType(String type) {
        SharedPreferences.Editor editor = mPreferences.edit();
        if(type == null) {
            editor.remove(TYPE);
        } else {
            editor.putString(TYPE, type);
        }
        editor.commit();
    }
    public String getType() {
        return mPreferences.getString(TYPE, null);
    }

    public void setModel(String model) {
        SharedPreferences.Editor editor = mPreferences.edit();
        if(model == null) {
            editor.remove(MODEL);
        } else {
            editor.putString(MODEL, model);
        }
        editor.commit();
    }
    public String getModel() {
        return mPreferences.getString(MODEL, null);
    }

    public void setTitle(String title) {
        SharedPreferences.Editor editor = mPreferences.edit();
        if(title == null) {
            editor.remove(TITLE);
        } else {
            editor.putString(TITLE, title);
        }
        editor.commit();
    }
    public String getTitle() {
        return mPreferences.getString(TITLE, null);
    }
    /**
     * Passing null removes the key, after which getUsername and getAccount both return null.
     */
    public void setUsername(String username) {
        SharedPreferences.Editor editor = mPreferences.edit();
        if(username == null) {
            editor.remove(USERNAME);
        } else {
            editor.putString(USERNAME, username);
        }
        editor.commit();
    }
    public String getUsername() {
        return mPreferences.getString(USERNAME, null);
    }

    public void setUserType(String usertype) {
        SharedPreferences.Editor editor = mPreferences.edit();
        if(usertype == null) {
            editor.remove(USERTYPE);
        } else {
            editor.putString(USERTYPE, usertype);
        }
        editor.commit();
    }

    public String getUsertype() {
        return mPreferences.getString(USERTYPE, null);
    }


    /**
     * A username starting with "+" and longer than 11 characters is cut to its last 11, so "+4412345678901" becomes
     * "12345678901". Any other username is returned as stored.
     */
    public String getAccount() {
        String username = getUsername();
        if(username != null && username.startsWith("+") && username.length() > 11) {
            username = username.substring(username.length()-11);
        }
        return username;
    }

    /**
     * Null removes the entry entirely; ResetPasswordActivity relies on this to drop the password
     * after a successful change.
     */
    public void setPassword(String password) {
        SharedPreferences.Editor editor = mPreferences.edit();
        if(password == null) {
            editor.remove(PASSWORD);
        } else {
            editor.putString(PASSWORD, password);
        }
        editor.commit();
    }
    public String getPassword() {
        return mPreferences.getString(PASSWORD, null);
    }

    /**
     * Keyed by the udid itself, the same key setLinkBellPassword writes, so for one udid the two
     * values replace each other. A null udid skips both branches but still commits an empty edit.
     */
    public void setVideogoVerifyCode(String udid, String verifyCode) {
        SharedPreferences.Editor editor = mPreferences.edit();
        if(udid != null && verifyCode ==null) {
            editor.remove(udid);
        } else if(udid != null && verifyCode != null){
            editor.putString(udid, verifyCode);
        }
        editor.commit();
    }

    /**
     * Reads through getString, so a udid with no entry gives null.
     */
    public String getVideogoVerifyCode(String udid) {
        return  getString(udid);
    }


    /**
     * Same storage rule as setVideogoVerifyCode: null password removes the udid entry, a null udid
     * changes nothing.
     */
    public void setLinkBellPassword(String udid, String password) {
        SharedPreferences.Editor editor = mPreferences.edit();
        if(udid != null && password ==null) {
            editor.remove(udid);
        } else if(udid != null && password != null){
            editor.putString(udid, password);
        }
        editor.commit();
    }

    public String getLinkBellPassword(String udid) {
        return  getString(udid);
    }

    public void setCloseliCode(int closeliCode) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(CLOSELI_CODE, closeliCode);
        editor.commit();
    }

    /**
     * -1 is returned when no code has been stored.
     */
    public int getCloseliCode() {
        return  mPreferences.getInt(CLOSELI_CODE, -1);
    }

    public void setAccountType(String type) {
        setString(ACCOUNT_TYPE, type);
    }

    public String getAccountType() {
        return getString(ACCOUNT_TYPE);
    }

    public void setCountryCode(String countryCode) {
        setString(COUNTRY_CODE, countryCode);
    }

    public String getCountryCode() {
        return getString(COUNTRY_CODE);
    }

    public String getCountryNumber() {
        return getString(COUNTRY_NUMBER);
    }
    public void setCountryNumber(String number) {
        setString(COUNTRY_NUMBER, number);
    }
    public void setServerHost(String host) {
        setString(SERVER_HOST, host);
    }

    public String getServerHost() {
        return getString(SERVER_HOST);
    }

    public void setServerPort(int port) {
        setInt(SERVER_PORT, port);
    }

    /**
     * Goes through getInt, so an unset port reads as 0.
     */
    public int getServerPort() {
        return getInt(SERVER_PORT);
    }

    public String getServerService() {
        return getString(SERVER_SERVICE);
    }

    public void setServerService(String serverService) {
        setString(SERVER_SERVICE, serverService);
    }

    /**
     * Generic form of the string setters: a null value removes the key, any other value is
     * written, and commit finishes synchronously before returning.
     */
    public void setString(String key, String value) {
        SharedPreferences.Editor editor = mPreferences.edit();
        if(value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.commit();
    }
    /**
     * Removes one key whatever type was stored under it.
     */
    public void removeValue(String key) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.remove(key);
        editor.commit();
    }
    public String getString(String key) {
        return mPreferences.getString(key, null);
    }

    /**
     * With these defaults a missing key and a stored 0 read the same, as do a missing boolean and
     * a stored false.
     */
    public int getInt(String key) {
        return mPreferences.getInt(key, 0);
    }
    public void setInt(String key, int value) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void setLong(String key, long value) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public long getLong(String key) {
        return mPreferences.getLong(key, 0);
    }

    public void setBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }
    public boolean getBoolean(String key) {
        return mPreferences.getBoolean(key, false);
    }

    /**
     * Wipes every key in the file, including username, password, server settings and all udid- and
     * username-keyed entries.
     */
    public void clear() {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * The listener sees writes from every setter here, since they all share one file;
     * SharedPreferences keeps only a weak reference to it, so the caller must hold its own
     * reference.
     */
    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mPreferences.registerOnSharedPreferenceChangeListener(listener);
    }


    public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mPreferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

}
