/*
 * Keeps the current user's name and password in memory and the app settings as JSON in the default
 * MMKV store. The getters fill in missing credentials from the newest stored user row, unless a
 * LOGIN_CLEARED flag set by clear() blocks this. Setting both fields non-empty resets that flag.
 * Settings are read from MMKV on every call, and defaults are written the first time none are
 * found.
 */
package wang.switchy.hin2n.user;

import com.google.gson.Gson;
import com.tencent.mmkv.MMKV;

import wang.switchy.hin2n.Hin2nApplication;
import wang.switchy.hin2n.model.SettingInfo;
import wang.switchy.hin2n.storage.db.base.UserModelDao;
import wang.switchy.hin2n.storage.db.base.model.UserModel;

public class UserSingleton {
    /**
     * Key of the MMKV flag that blocks loading credentials from the database after clear().
     */
    private static final String LOGIN_CLEARED = "LOGIN_CLEARED";
    private static final String SETTING = "SETTING";
    private static UserSingleton instance;
    private String              username;
    private String              password;
    private SettingInfo         settingInfo;

    private UserSingleton() {
    }

    /**
     * Creates the single shared instance on the first call.
     */
    public static UserSingleton getInstance() {
        if (instance == null) {
            instance = new UserSingleton();
        }
        return instance;
    }

    public String getUsername() {
        restoreUserIfNeeded();
        return username;
    }

    /**
     * The flag is reset only once both fields are non-empty, so setting just one after clear()
     * still blocks database loading.
     */
    public void setUsername(String username) {
        this.username = username;
        markLoggedInIfNeeded();
    }

    public String getPassword() {
        restoreUserIfNeeded();
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
        markLoggedInIfNeeded();
    }

    public void setUser(String username, String password) {
        this.username = username;
        this.password = password;
        markLoggedInIfNeeded();
    }

    public SettingInfo getSettingInfo() {
        String content = MMKV.defaultMMKV().getString(SETTING, "");
        Gson gson = new Gson();
        SettingInfo settingInfo;
        // A missing entry yields the empty default, so a new SettingInfo is saved and later reads
        // parse that same JSON.
        if (content.length() > 0) {
            settingInfo = gson.fromJson(content, SettingInfo.class);
        } else {
            settingInfo = new SettingInfo();
            content = gson.toJson(settingInfo);
            MMKV.defaultMMKV().putString(SETTING, content);
        }
        return settingInfo;
    }

    public void setSettingInfo(SettingInfo settingInfo) {
        Gson gson = new Gson();
        String content = gson.toJson(settingInfo);
        MMKV.defaultMMKV().putString(SETTING, content);
    }

    public void clear() {
        username = null;
        password = null;
        settingInfo = null;
        MMKV mmkv = MMKV.defaultMMKV();
        mmkv.removeValueForKey(SETTING);
        // Without this flag, the next getter call would reload the last stored user from the
        // database.
        mmkv.encode(LOGIN_CLEARED, true);
    }

    public boolean isLoginCleared() {
        return MMKV.defaultMMKV().decodeBool(LOGIN_CLEARED, false);
    }

    // Loads the most recently stored user from the database unless the login was explicitly cleared.
    private void restoreUserIfNeeded() {
        // A partial pair falls through, and both fields may be replaced by the database row.
        if (!isEmpty(username) && !isEmpty(password)) {
            return;
        }
        if (isLoginCleared()) {
            return;
        }
        // Any failure while loading is ignored, and the getters return the current fields,
        // possibly null.
        try {
            Hin2nApplication application = Hin2nApplication.getInstance();
            // If the application or its DAO session is not ready yet, nothing is loaded.
            if (application == null || application.getDaoSession() == null) {
                return;
            }
            UserModelDao userModelDao = application.getDaoSession().getUserModelDao();
            // Sorting by descending Id with limit(1) picks the highest-Id row as the most recent
            // user.
            UserModel userModel = userModelDao.queryBuilder()
                    .orderDesc(UserModelDao.Properties.Id)
                    .limit(1)
                    .unique();
            // A row with either field empty is ignored, and the in-memory values stay as they are.
            if (userModel == null || isEmpty(userModel.getUsername()) || isEmpty(userModel.getPassword())) {
                return;
            }
            username = userModel.getUsername();
            password = userModel.getPassword();
            markLoggedInIfNeeded();
        } catch (Exception ignored) {
        }
    }

    private void markLoggedInIfNeeded() {
        if (!isEmpty(username) && !isEmpty(password)) {
            MMKV.defaultMMKV().encode(LOGIN_CLEARED, false);
        }
    }

    /**
     * Both null and "" count as empty.
     */
    private boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
