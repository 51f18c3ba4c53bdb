/*
 * Stores login details as a mutable bean: name, password, four wallet address fields and an
 * auto-login flag. Gson turns it into JSON and back. fromJSON logs any parse failure and returns
 * null, so callers must handle null. toJSON writes every non-static field, including the password
 * as it is stored.
 */
package com.selsatec.chat.logic.main.loginimpl;

import android.util.Log;

import com.google.gson.Gson;

import java.io.Serializable;

public class LoginInfoToSave implements Serializable {
    private String loginName;
    private String loginPsw;
    private String user_walletaddress;
    private  String user_walletaddress_tron;
    private String user_walletaddress_ton;
    private String user_walletaddress_solana;
    /**
     * Static, so Gson leaves it out of the JSON by default.
     */
    public static final String TAG = "LoginInfoToSave";
    /**
     * True for objects made by the constructor, but a JSON without this key parses to false,
     * because Gson creates the object without running field initializers when no no-argument
     * constructor exists.
     */
    private boolean autoLogin = true;

    /**
     * autoLogin is not a parameter; it stays true until setAutoLogin is called.
     */
    public LoginInfoToSave(String loginName, String loginPsw, String user_walletaddress, String user_walletaddress_tron,String user_walletaddress_ton,String user_walletaddress_solana) {
        this.loginName = loginName;
        this.loginPsw = loginPsw;
        this.user_walletaddress = user_walletaddress;
        this.user_walletaddress_tron = user_walletaddress_tron;
        this.user_walletaddress_ton = user_walletaddress_ton;
        this.user_walletaddress_solana = user_walletaddress_solana;
    }

    public static LoginInfoToSave fromJSON(String jsonString) {
        try {
            // Null or empty input makes Gson return null here instead of throwing.
            return new Gson().fromJson(jsonString, LoginInfoToSave.class);
        } catch (Exception e) {
            // Malformed JSON and type mismatches land here, and the caller receives null.
            Log.w(TAG, e);
            return null;
        }
    }

    public static String toJSON(LoginInfoToSave loginInfo) {
        // A null argument produces the four-character string null.
        return new Gson().toJson(loginInfo);
    }

    public String getLoginName() {
        return loginName;
    }

    public String getLoginPsw() {
        return loginPsw;
    }

    public String getUser_walletaddress(){return user_walletaddress;}

    public String getUser_walletaddress_solana() {
        return user_walletaddress_solana;
    }

    public String getUser_walletaddress_ton() {
        return user_walletaddress_ton;
    }

    public String getUser_walletaddress_tron() {
        return user_walletaddress_tron;
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public void setLoginPsw(String loginPsw) {
        this.loginPsw = loginPsw;
    }

    public void setUser_walletaddress(String user_walletaddress) {
        this.user_walletaddress = user_walletaddress;
    }

    public void setUser_walletaddress_solana(String user_walletaddress_solana) {
        this.user_walletaddress_solana = user_walletaddress_solana;
    }

    public void setUser_walletaddress_ton(String user_walletaddress_ton) {
        this.user_walletaddress_ton = user_walletaddress_ton;
    }

    public void setUser_walletaddress_tron(String user_walletaddress_tron) {
        this.user_walletaddress_tron = user_walletaddress_tron;
    }
}
