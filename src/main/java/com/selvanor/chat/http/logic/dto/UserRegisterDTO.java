/*
 * Carries the fields a registration request supplies (uid, nickname, sex, mail, a wallet address
 * with its signature string, and the app password) as a serializable bean with plain getters and
 * setters and no validation or derived values.
 */
package com.selvanor.chat.http.logic.dto;

import java.io.Serializable;

/**
 * Every accessor reads or writes its field directly, so null or empty values pass through
 * unchanged.
 */
public class UserRegisterDTO implements Serializable
{
	
	/** 用户uid */
	protected String user_uid;
	/** 用户昵称 */
	protected String nickname;
	/** 用户性别 */
	protected String user_sex;
	/** 用户邮箱 */
	protected String user_mail;

	/** 用户签名字符串. */
	protected String walletSign;
	/** 用户绑定钱包地址. */
	protected String user_walletaddress;

	/** App登录密码 */
	protected String user_psw;

	public String getNickname() {
		return nickname;
	}

	public String getUser_mail() {
		return user_mail;
	}

	public String getUser_psw() {
		return user_psw;
	}

	public String getUser_sex() {
		return user_sex;
	}

	public String getUser_uid() {
		return user_uid;
	}

	public String getUser_walletaddress() {
		return user_walletaddress;
	}

	public String getWalletSign() {
		return walletSign;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setUser_mail(String user_mail) {
		this.user_mail = user_mail;
	}

	public void setUser_psw(String user_psw) {
		this.user_psw = user_psw;
	}

	public void setUser_sex(String user_sex) {
		this.user_sex = user_sex;
	}

	public void setUser_uid(String user_uid) {
		this.user_uid = user_uid;
	}

	public void setUser_walletaddress(String user_walletaddress) {
		this.user_walletaddress = user_walletaddress;
	}

	/**
	 * The signature and the wallet address are separate fields set independently; nothing here
	 * ties one to the other.
	 */
	public void setWalletSign(String walletSign) {
		this.walletSign = walletSign;
	}
}
