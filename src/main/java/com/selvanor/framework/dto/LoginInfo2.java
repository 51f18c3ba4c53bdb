/*
 * Serializable bean carrying the fields of a login request: name, password, time, client version,
 * device and OS details, device ID, wallet signature, language, app key, and one wallet address
 * for each of four chains. There is no logic beyond getters and setters, except the is* methods.
 * Each of these compares osType with one of the OS_TYPE constants, which is what setOsType expects
 * to receive.
 */
package com.selvanor.framework.dto;

import java.io.Serializable;

public class LoginInfo2 implements Serializable
{

	/**
	 * Some values are words and some are digit strings. The checks use exact, case-sensitive
	 * equality, so any other spelling matches none of them.
	 */
	public static final String OS_TYPE_ANDRIOD = "android";
	/**
	 * No is* method compares against this value.
	 */
	public static final String OS_TYPE_GOOGLE = "google";
	public static final String OS_TYPE_IOS = "1";
	public static final String OS_TYPE_MAC = "3";
	public static final String OS_TYPE_WIN = "2";
	private String loginName;
	private String loginPsw;
	private String loginTime;
	// 登錄帳號的版本號
	private String clientVersion = "";
	// 登錄帳號的版本號
	private String clientVersionName = "";
	// 移動終端 「ios」,「android」,「其他」
	private String deviceInfo = null;
	/**
	 * Null until set, so every is* method returns false for a fresh instance.
	 */
	private String osType = null;

	/**
	 * deviceID, clientVersion and clientVersionName default to empty strings, whereas deviceInfo,
	 * language and the wallet addresses default to null.
	 */
	private String deviceID = "";

	public String getDeviceID()
	{
		return deviceID;
	}

	public void setDeviceID(String deviceID)
	{
		this.deviceID = deviceID;
	}

	// 登錄時的簽名
	private String walletSign = "";
	// 語言
	private String language = null;

	/**
	 * Each address field is independent and null until its setter is called.
	 */
	private String user_walletaddress;

	private String user_walletaddress_solana;

	private String user_walletaddress_ton;

	private String user_walletaddress_tron;

	private String appKey;

	public String getAppKey()
	{
		return appKey;
	}

	public void setAppKey(String appKey)
	{
		this.appKey = appKey;
	}

	public String getClientVersion()
	{
		return clientVersion;
	}

	public String getClientVersionName()
	{
		return clientVersionName;
	}

	public String getDeviceInfo()
	{
		return deviceInfo;
	}

	/**
	 * getLanguage:(语言). <br/>
	 *
	 * @return language
	 */
	public String getLanguage()
	{
		return language;
	}

	public String getLoginName()
	{
		return loginName;
	}

	public String getLoginPsw()
	{
		return loginPsw;
	}

	public String getLoginTime()
	{
		return loginTime;
	}

	public String getOsType()
	{
		return osType;
	}

	public String getUser_walletaddress()
	{
		return user_walletaddress;
	}

	public String getUser_walletaddress_solana()
	{
		return user_walletaddress_solana;
	}

	public String getUser_walletaddress_ton()
	{
		return user_walletaddress_ton;
	}

	public String getUser_walletaddress_tron()
	{
		return user_walletaddress_tron;
	}

	public String getWalletSign()
	{
		return walletSign;
	}

	/**
	 * Calling equals on the constant keeps the check null-safe when osType has not been set.
	 */
	public boolean isAndroid()
	{
		return OS_TYPE_ANDRIOD.equals(this.osType);
	}

	/**
	 * isIos:(是否iOS系统). <br/>
	 *
	 * @return
	 */
	public boolean isIOS()
	{
		// True only when osType is exactly OS_TYPE_IOS; isMAC and isWIN follow the same pattern
		// with their constants.
		return OS_TYPE_IOS.equals(this.osType);
	}

	/**
	 * isMac:(是否macos系统). <br/>
	 *
	 * @return
	 */
	public boolean isMAC()
	{
		return OS_TYPE_MAC.equals(osType);
	}

	/**
	 * isWin:(是否Win系统). <br/>
	 *
	 * @return
	 */
	public boolean isWIN()
	{
		return OS_TYPE_WIN.equals(this.osType);
	}

	public void setClientVersion(String clientVersion)
	{
		this.clientVersion = clientVersion;
	}

	public void setClientVersionName(String clientVersionName)
	{
		this.clientVersionName = clientVersionName;
	}

	public void setDeviceInfo(String deviceInfo)
	{
		this.deviceInfo = deviceInfo;
	}

	/**
	 * setLanguage:(语言). <br/>
	 *
	 * @param language
	 */
	public void setLanguage(String language)
	{
		this.language = language;
	}

	public void setLoginName(String loginName)
	{
		this.loginName = loginName;
	}

	public void setLoginPsw(String loginPsw)
	{
		this.loginPsw = loginPsw;
	}

	public void setLoginTime(String loginTime)
	{
		this.loginTime = loginTime;
	}

	/**
	 * setOsType:(OsType). <br/>
	 *
	 * @param osType OS_TYPE_ANDRIOD OS_TYPE_IOS OS_TYPE_MAC OS_TYPE_WIN
	 */
	public void setOsType(String osType)
	{
		this.osType = osType;
	}

	public void setUser_walletaddress(String user_walletaddress)
	{
		this.user_walletaddress = user_walletaddress;
	}

	public void setUser_walletaddress_solana(String user_walletaddress_solana)
	{
		this.user_walletaddress_solana = user_walletaddress_solana;
	}

	public void setUser_walletaddress_ton(String user_walletaddress_ton)
	{
		this.user_walletaddress_ton = user_walletaddress_ton;
	}

	public void setUser_walletaddress_tron(String user_walletaddress_tron)
	{
		this.user_walletaddress_tron = user_walletaddress_tron;
	}

	public void setWalletSign(String walletSign)
	{
		this.walletSign = walletSign;
	}

}
