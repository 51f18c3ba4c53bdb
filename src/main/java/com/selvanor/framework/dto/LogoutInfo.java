package com.selvanor.framework.dto;

/**
 * Logout request data. The os checks reuse the LoginInfo2 constants, so the codes stay the same
 * across login and logout.
 */
public class LogoutInfo
{

	// 登入帳號
	private String uid = null;
	private String user_walletaddress = null;
	// 移動終端 「ios」,「android」,「其他」
	private String deviceInfo = null;
	/**
	 * Compared only through the LoginInfo2 constants, so a null value counts as no platform.
	 */
	private String osType = null;
	/**
	 * <pre>
	 * 為"1"時不清除devicetoken值
	 * </pre>
	 * */
	private String needClearDeviceToken = "";

	/**
	 * getDeviceInfo:(移动终端 「ios」,「android」,「其他」). <br/>
	 *
	 * @return deviceInfo
	 */
	public String getDeviceInfo()
	{
		return deviceInfo;
	}

	public String getNeedClearDeviceToken()
	{
		return needClearDeviceToken;
	}

	public String getOsType()
	{
		return osType;
	}

	/**
	 * getUid:(登入帳號). <br/>
	 *
	 * @return uid
	 */
	public String getUid()
	{
		return uid;
	}

	public String getUser_walletaddress()
	{
		return user_walletaddress;
	}

	/**
	 * isAndroid:(是否android系统). <br/>
	 *
	 * @return
	 */
	public boolean isAndroid()
	{
		return LoginInfo2.OS_TYPE_ANDRIOD.equals(this.osType);
	}

	/**
	 * 
	 * isDontClearDeviceToken:(不清除devicetoken值). <br/>
	 * 
	 * @return
	 */
	public boolean isDontClearDeviceToken()
	{
		// True only for exactly "1". The default "", null and any other value return false.
		return "1".equals(needClearDeviceToken);
	}

	/**
	 * isIos:(是否iOS系统). <br/>
	 *
	 * @return
	 */
	public boolean isIOS()
	{
		return LoginInfo2.OS_TYPE_IOS.equals(this.osType);
	}

	/**
	 * isMac:(是否macos系统). <br/>
	 *
	 * @return
	 */
	public boolean isMAC()
	{
		return LoginInfo2.OS_TYPE_MAC.equals(this.osType);
	}

	/**
	 * isWin:(是否Win系统). <br/>
	 *
	 * @return
	 */
	public boolean isWIN()
	{
		return LoginInfo2.OS_TYPE_WIN.equals(this.osType);
	}

	/**
	 * setDeviceInfo:(移动终端 「ios」,「android」,「其他」). <br/>
	 *
	 * @param deviceInfo
	 *            要设置的 deviceInfo
	 */
	public void setDeviceInfo(String deviceInfo)
	{
		this.deviceInfo = deviceInfo;
	}

	public void setNeedClearDeviceToken(String needClearDeviceToken)
	{
		this.needClearDeviceToken = needClearDeviceToken;
	}

	/**
	 * setOsType. <br/>
	 *
	 * @param osType
	 *            要设置的 osType
	 */
	public void setOsType(String osType)
	{
		this.osType = osType;
	}

	/**
	 * setUid:(登入帳號). <br/>
	 *
	 * @param uid
	 *            要设置的 uid
	 */
	public void setUid(String uid)
	{
		this.uid = uid;
	}

	/**
	 * setUser_walletaddress. <br/>
	 *
	 * @param user_walletaddress
	 *            要设置的 user_walletaddress
	 */
	public void setUser_walletaddress(String user_walletaddress)
	{
		this.user_walletaddress = user_walletaddress;
	}

}
