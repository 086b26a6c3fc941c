/*
 * Keeps the logged-in user, the login token, a logout flag and the saved-account store behind one
 * lazily created shared instance. The user is cached in a field and persisted through UserInfo,
 * while the token and the logout flag live in SharePrefUtil storage. Saved-account calls go to the
 * AccountDb passed to setDbAccount, which must be set before they run; only getAccounts copes with
 * it being unset.
 */
package com.milero.sdk.manager;

import android.app.Activity;

import com.milero.sdk.bean.UserInfo;
import com.milero.sdk.db.AccountDb;
import com.milero.sdk.listener.DialogPage;
import com.milero.sdk.user.UserActivity;
import com.milero.sdk.util.SharePrefUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AccountManager {
    public UserInfo user;
    public AccountDb mDBAccount;
    public static AccountManager instance;
    public boolean isLogout = false;
    public String tempAccount; // Temporarily saved current account

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized AccountManager get() {
        if(instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    public void exit(){
        // Clears only the persisted user info. Unlike logout, it leaves the cached user field and
        // the logout flag as they are.
        UserInfo.clearUserInfo();
    }

    /**
     * Save the login user's information to local configuration
     */
    public void setUser(UserInfo u) {
        user = u;
        UserInfo.saveUserInfo(user);
    }

    public void setDbAccount(AccountDb accountDb) {
        mDBAccount = accountDb;
    }

    /**
     * Open the real-name verification page
     */
    public void showVerifyRealName(Activity activity) {
        activity.startActivity(UserActivity.createIntent(activity, DialogPage.RealNameView));
    }
    /**
     * Gets the current login user's information
     */
    public UserInfo getUser() {
        // Returns the cached user. The user is loaded from the persisted UserInfo on the first
        // call, and loaded again after logout has cleared the field.
        if(user != null) {
            return user;
        }
        user = UserInfo.getUserInfo();
        return user;
    }

    /**
     * Get cellphone number
     *
     */
    public String getUserPhone() {
        // Reads the field directly rather than through getUser, so it gives an empty string until
        // setUser or getUser has filled it. getUid and getGuid below work the same way, with 0 as
        // the guid's default.
        return user != null ? user.getUser_phone() : "";
    }

    /** Save token locally */
    public void saveToken(String token) {
        // A new token means a fresh login, so the stored logout flag is reset along with it.
        isLogout = false;
        SharePrefUtil.putBoolean("isLogout", false);
        SharePrefUtil.putString("key_token", token);
    }

    public String getTokenFromSharePreference() {
        String userToken = SharePrefUtil.getString("key_token", "");
        return userToken;
    }

    public String getAccountName() {
        return get().getUser().getUser_name();
    }



    public void saveAccount(String  pID, String company_id,String account, String newPass, String userIcon,int type) {
        // Stamps the record with the current time in whole seconds, narrowed to int.
        mDBAccount.saveAccount(pID, company_id,account, newPass, userIcon,type, (int) (System.currentTimeMillis()/1000));
    }

    public void clearPassword(String account) {
        mDBAccount.clearPassword(account);
    }

    public void clearPassword(String pID, String company_id) {
        mDBAccount.clearPassword(pID, company_id);
    }

    public void resetAccountByUid(String server_id,String pID,String name) {
        mDBAccount.resetAccountByUid(server_id,pID,name);
    }

    public List<String> getAccounts() {
        List<String> result;
        // When no store has been set yet, this returns an empty list instead of failing.
        if(mDBAccount == null) {
            result = new ArrayList<String>();
        } else {
            result = mDBAccount.getAccounts();
        }
        return result;
    }
    public List<Map<String, String>> getAccountsWitTime() {
        return mDBAccount.getAccountsWithTime();
    }
    public String getPassword(String account) {
        return mDBAccount.getPassword(account);
    }
    public Map<String, String> getQuicLoginAccount() {
        return mDBAccount.getQuickLoginAccount();
    }

    public void logout() {
        user = null;
        isLogout = true;
        SharePrefUtil.putBoolean("isLogout", true);
        UserInfo.clearUserInfo();
    }
    public boolean isLogout() {
        // Reads the stored flag rather than the isLogout field, so the result comes from
        // SharePrefUtil storage and not from this instance's memory.
        return SharePrefUtil.getBoolean("isLogout", false);
    }

    public String getUid(){
        return user!=null?user.getUser_id():"";
    }

    public long getGuid(){
        return user!=null?user.getGuid():0;
    }

    public String getTempAccount() {
        return tempAccount;
    }

    public void setTempAccount(String tempAccount) {
        this.tempAccount = tempAccount;
    }
}
