/*
 * Holds one chat user's profile, login data, RSA key pair, wallet addresses, friend-only notes and
 * online state as a serializable value object. Two static observer lists are shared by every
 * instance and receive String arrays as the update argument, with a null Observable.
 * setLiveStatus, which online and offline both call, stores the status and then sends {nickname,
 * status, uid}. notifyTypingStatus sends {uid, "true"/"false"} without any instance. clone makes a
 * new instance and hands it to doClone, which copies a fixed set of fields through the setters;
 * many setters return this so calls can be chained.
 */
package com.selvanor.chat.http.logic.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import app.util.StringUtils;

/**
 * Serialization covers the instance fields only, so the static observer lists are never written
 * out or restored with a user.
 */
public class UserEntity implements Serializable
{
	
	/** 用户男性：值字符串“1” */
	public final static String SEX_MAN = "1";
	
	/** 用户女性：值字符串“0” */
	public final static String SEX_WOMAN = "0";
	
	public final static String DEFAULT_INVALID_UID_VALUE = "-1";
	
	/** 用户的在线状态：整型“值0” */
	public final static int LIVE_STATUS_OFFLINE = 0;
	
	/** 用户的在线状态：整型“值1” */
	public final static int LIVE_STATUS_ONLINE = 1;
	
	/** 用户在线状态改变时的观察者列表 */
	protected static transient List<Observer> liveStatusChangeObss = new ArrayList<Observer>();
	
	/** “正在输入中...”状态改变观察者列表 */
	protected static transient List<Observer> typingStatusChangeObss = new ArrayList<Observer>();
	
	/** 用户uid */
	protected String user_uid;
	/** 用户昵称 */
	protected String nickname;
	/** 用户性别 */
	protected String user_sex;
	/** 用户注册时间 */
	protected String register_time;
	/** 用户最后一次登录时间 */
	protected String latest_login_time;
	/** 用户最后一次登录的ip地址 */
	protected String latest_login_ip;
	/** 用户在线状态：在线/离线 */
	protected int liveStatus = LIVE_STATUS_OFFLINE;
	/** 是否需要二次密码检查 */
	protected boolean needSecondPwdCheck = false;
	/** 用户的RSA公钥 */
	protected String public_key;
	
	/** 用户的RSA私钥 */
	protected String private_key;
	
	/** 用户邮箱 */
	protected String user_mail;
	
	/** 当前用户绑定的钱包的地址 */
	protected String user_walletaddress;
	/** 当前用户绑定的tron钱包的地址 */
	protected String user_walletaddress_tron;
	/** 当前用户绑定的ton钱包的地址 */
	protected String user_walletaddress_ton;
	/** 当前用户绑定的solana钱包的地址 */
	protected String user_walletaddress_solana;
	
	/** 登录token */
	protected String token = null;

	/** 当前用户的腾讯IM的usersig */
	protected String wx_usersig = null;

	/** 自动删除聊天记录频率（此字段不参与对象的克隆过程） */
	protected Integer autoClearMessageTime = null;

	/** 是否已被自己加为好友（默认0表示否，1为是） */
	protected int is_friend = 0;
	
	/** 是否已被加入黑名单（默认0表示否） */
	protected int block = 0;

	/**
	 * 朋友备注名.
	 * 
	 * 此字段仅对【好友】才有意义
	 */
	protected String friendRemark;
	/** 好友电话。此字段仅对【好友】才有意义 */
	protected String friendMobileNum;
	/** 好友更多备注描述。此字段仅对【好友】才有意义 */
	protected String friendMoreDesc;
	/** 好友图片fn。此字段仅对【好友】才有意义 */
	protected String friendPicFileName;

	/** 扩展字段 */
	protected String ex1;
	/** 扩展字段 */
	protected String ex10;

	/** 用户：强制版本号 */
	protected String mustVersion4A;

	/** 用户：强制版本号显示文字 */
	protected String mustVersionDesc4A;

	/** 用户：推送开关，默认1 */
	protected int originalePushMessage = 1;

	/** 用户：头像文件名 */
	protected String userAvatarFileName;
	/** 用户：个人描述（个性签名） */
	protected String whatsUp;
	/** 用户：最大好友数 */
	protected String maxFriend;
	/** 用户：用户描述 */
	protected String userDesc;

	/** 用户：用户类型 */
	protected String userType;

	/** 扩展字段 */
	protected String ex11;
	/** 扩展字段 */
	protected String ex12;
	/** 扩展字段 */
	protected String ex13;

	/** 扩展字段 */
	protected String ex14;

	/** 扩展字段 */
	protected String ex15;
	
	@Override
	public Object clone()
	{
		// The no-arg constructor is used instead of super.clone(), so any field doClone skips
		// keeps its declared default on the copy, for example liveStatus 0 (offline) and
		// originalePushMessage 1.
		UserEntity copy = new UserEntity();
		// doClone returns the same object it was given, so this reassignment does not swap in a
		// different instance.
		copy = doClone(copy);
		return copy;
	}
	
	/**
	 * Copies fields onto copy and returns it; a null copy is returned unchanged. Only the fields
	 * set here reach the copy, so a new field must be added here to be cloned. String values are
	 * shared, not duplicated.
	 */
	protected UserEntity doClone(UserEntity copy)
	{
		if(copy != null)
		{
			copy.setEx1(this.ex1);
			copy.setEx10(this.ex10);
			copy.setEx11(this.ex11);
			copy.setEx12(this.ex12);
			copy.setEx13(this.ex13);
			copy.setEx14(this.ex14);
			copy.setEx15(this.ex15);


			copy.setMustVersion4A(this.mustVersion4A);
			copy.setMustVersionDesc4A(this.mustVersionDesc4A);
			copy.setUserAvatarFileName(this.userAvatarFileName);
			copy.setWhatsUp(this.whatsUp);
			copy.setMaxFriend(this.maxFriend);

			copy.setUserDesc(this.userDesc);
			copy.setUserType(this.userType);
			// uid is set here and nickname a little later, both before setLiveStatus; the
			// live-status notification fired during cloning therefore carries the copy's own
			// nickname and uid rather than nulls.
			copy.setUser_uid(this.user_uid);
			copy.setUser_walletaddress(this.user_walletaddress);

			copy.setUser_walletaddress_tron(this.user_walletaddress_tron);
			copy.setUser_walletaddress_ton(this.user_walletaddress_ton);
			copy.setUser_walletaddress_solana(this.user_walletaddress_solana);

			// Both key strings are carried over, so hasRSAKeys gives the same answer on the copy
			// as on the source.
			copy.setPrivateKey(this.private_key);
			copy.setPublicKey(this.public_key);
			copy.setUser_mail(this.user_mail);
			
			copy.setNickname(this.nickname);
			copy.setUser_sex(this.user_sex);
			copy.setRegister_time(this.register_time);
			
			copy.setLatest_login_time(this.latest_login_time);
			copy.setLatest_login_ip(this.latest_login_ip);
			// Going through setLiveStatus means every registered live-status observer is notified
			// once per clone with {nickname, status, uid}, even though the status value did not
			// change.
			copy.setLiveStatus(this.liveStatus);
			copy.setToken(this.token);
			
			copy.setFriendRemark(this.friendRemark);
			copy.setFriendMobileNum(this.friendMobileNum);
			copy.setFriendMoreDesc(this.friendMoreDesc);
			copy.setFriendPicFileName(this.friendPicFileName);
			
			copy.setIs_friend(this.is_friend);
			copy.setBlock(this.block);
			
			// Fields not set in this block (autoClearMessageTime, needSecondPwdCheck, wx_usersig)
			// keep whatever the target already holds; for clone() that is null, false and null.
			copy.setOriginalePushMessage(this.originalePushMessage);
		}
		return copy;
	}
	
	/**
	 * 添加用户在线状态观察者。
	 */
	public static void addLiveStatusChangeObs(Observer obs)
	{
		// Null is ignored, but duplicates are not checked here, so adding one observer twice makes
		// it receive two updates for each status change.
		if(obs != null)
			liveStatusChangeObss.add(obs);
	}

	/**
	 * 添加“正在输入中...”状态观察者（不重复添加）。
	 */
	public static void addTypingStatusChangeObs(Observer obs)
	{
		// contains compares with equals, so an observer equal to one already registered is not
		// added again; null is ignored.
		if(obs != null &&!typingStatusChangeObss.contains(obs))
		{
			typingStatusChangeObss.add(obs);
		}
	}
	
	/**
	 * Returns the list field itself, not a copy, so a caller that adds to or removes from it
	 * changes who setLiveStatus notifies.
	 */
	public static List<Observer> getLiveStatusChangeObss()
	{
		return liveStatusChangeObss;
	}

	/**
	 * 通知所有“正在输入中...”状态观察者，数据为{uid, isTyping}。
	 *
	 * @param isTyping true表示输入中的状态，否则未输入的状态
	 */
	public static void notifyTypingStatus(String uid, boolean isTyping)
	{
		if(typingStatusChangeObss.size() > 0)
		{
			// A single array is built and the same instance is passed to each observer in turn;
			// e.g. notifyTypingStatus("42", true) gives every observer {"42", "true"}.
			String data[] = new String[]{uid, String.valueOf(isTyping)};
			for(Observer obs : typingStatusChangeObss)
			{
				obs.update(null, data);
			}
		}
	}
	
	/**
	 * 移除用户在线状态观察者。
	 */
	public static void removeLiveStatusChangeObs(Observer obs)
	{
		// List.remove drops only the first matching entry, so an observer added twice is still
		// notified once after one removal.
		if(obs != null)
			liveStatusChangeObss.remove(obs);
	}

	/**
	 * 移除“正在输入中...”状态观察者。
	 */
	public static void removeTypingStatusChangeObs(Observer obs)
	{
		if(obs != null)
			typingStatusChangeObss.remove(obs);
	}
	
	public Integer getAutoClearMessageTime()
	{
		return autoClearMessageTime;
	}

	public int getBlock()
	{
		return block;
	}

	public String getEx1()
	{
		return ex1;
	}

	public String getEx10()
	{
		return ex10;
	}

	public Object getEx11()
	{
		return ex11;
	}

	public String getEx12() {
		return ex12;
	}

	public String getEx13() {
		return ex13;
	}

	public String getEx14() {
		return ex14;
	}

	public String getEx15()
	{
		return ex15;
	}

	public String getFriendMobileNum()
	{
		return friendMobileNum;
	}

	public String getFriendMoreDesc()
	{
		return friendMoreDesc;
	}
	
	public String getFriendPicFileName()
	{
		return friendPicFileName;
	}

	public String getFriendRemark()
	{
		return friendRemark;
	}

	public int getIs_friend()
	{
		return is_friend;
	}

	public String getLatest_login_ip()
	{
		return latest_login_ip;
	}

	public String getLatest_login_time()
	{
		return latest_login_time;
	}

	public int getLiveStatus()
	{
		return liveStatus;
	}

	public String getMaxFriend()
	{
		return maxFriend;
	}

	public String getMustVersion4A() {
		return mustVersion4A;
	}

	public String getMustVersionDesc4A() {
		return mustVersionDesc4A;
	}
	
	/**
	 * 获取显示名称：好友备注为空时返回nickname，否则返回好友备注名。
	 */
	public String getNickNameWithRemark() 
	{
		// A remark that StringUtils.isEmpty reports as empty falls back to nickname, which may
		// itself be null.
		if(StringUtils.isEmpty(this.friendRemark, true))
			return nickname;
		else
			return friendRemark;
	}
	
	public String getNickname()
	{
		return nickname;
	}

	public int getOriginalePushMessage()
	{
		return originalePushMessage;
	}

	public String getPrivateKey()
	{
		return private_key;
	}

	public String getPublicKey()
	{
		return public_key;
	}

	public String getRegister_time()
	{
		return register_time;
	}

	public String getToken() {
		return token;
	}

	public String getUserAvatarFileName()
	{
		return userAvatarFileName;
	}

	public String getUserDesc()
	{
		return userDesc;
	}

	public String getUserType() {
		return userType;
	}

	public String getUser_mail()
	{
		return user_mail;
	}

	public String getUser_sex()
	{
		return user_sex;
	}

	public String getUser_uid()
	{
		return user_uid;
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

	public String getWhatsUp()
	{
		return whatsUp;
	}

	public String getWxUsersig()
	{
		return wx_usersig;
	}

	/**
	 * 本类的实例中是否同时包含RSA私钥和公钥。true表示包含，否则不包含。
	 */
	public boolean hasRSAKeys()
	{
		// Both keys must be non-empty; one present key alone still gives false.
		if(StringUtils.isEmpty(this.private_key, true)
				|| StringUtils.isEmpty(this.public_key, true))
			return false;
		return true;
	}

	public boolean isMan()
	{
		// Comparing from the constant side means a null user_sex gives false instead of throwing.
		// Any value other than "1", including "0" and unknown strings, gives false.
		return SEX_MAN.equals(this.user_sex);
	}
	
	public boolean isNeedSecondPwdCheck()
	{
		return needSecondPwdCheck;
	}

	/**
	 * 判断当前用户是否处于在线状态。
	 */
	public boolean isOnline()
	{
		// Only the exact value 1 counts as online; any other stored int reads as offline.
		return this.liveStatus == UserEntity.LIVE_STATUS_ONLINE;
	}

	/**
	 * 设置当前用户为离线状态，并通知在线状态观察者。
	 */
	public void offline()
	{
		// No comparison with the previous status is made, so calling offline on an already offline
		// user still notifies every observer.
		this.setLiveStatus(UserEntity.LIVE_STATUS_OFFLINE);
	}
	
	/**
	 * 设置当前用户为在线状态，并通知在线状态观察者。
	 */
	public void online()
	{
		this.setLiveStatus(UserEntity.LIVE_STATUS_ONLINE);
	}

	/**
	 * The value is an Integer and may be null. clone never copies it, so a copy always starts with
	 * null here.
	 */
	public void setAutoClearMessageTime(Integer autoClearMessageTime)
	{
		this.autoClearMessageTime = autoClearMessageTime;
	}

	/**
	 * Any int is stored as given and this is returned for chaining; the field comment treats 0 as
	 * not blocked.
	 */
	public UserEntity setBlock(int block)
	{
		this.block = block;
		return this;
	}

	public void setEx1(String ex1)
	{
		this.ex1 = ex1;
	}

	public void setEx10(String ex10)
	{
		this.ex10 = ex10;
	}

	public void setEx11(String ex11)
	{
		this.ex11 = ex11;
	}

	public void setEx12(String ex12) {
		this.ex12 = ex12;
	}

	public void setEx13(String ex13) {
		this.ex13 = ex13;
	}

	public void setEx14(String ex14) {
		this.ex14 = ex14;
	}

	public void setEx15(String ex15)
	{
		this.ex15 = ex15;
	}

	public void setFriendMobileNum(String friendMobileNum)
	{
		this.friendMobileNum = friendMobileNum;
	}

	public void setFriendMoreDesc(String friendMoreDesc)
	{
		this.friendMoreDesc = friendMoreDesc;
	}

	public void setFriendPicFileName(String friendPicFileName)
	{
		this.friendPicFileName = friendPicFileName;
	}

	public void setFriendRemark(String friendRemark)
	{
		this.friendRemark = friendRemark;
	}

	/**
	 * Stored as given and this is returned for chaining; the field comment reads 0 as not a friend
	 * and 1 as a friend.
	 */
	public UserEntity setIs_friend(int is_friend)
	{
		this.is_friend = is_friend;
		return this;
	}
	
	public void setLatest_login_ip(String latest_login_ip)
	{
		this.latest_login_ip = latest_login_ip;
	}

	public void setLatest_login_time(String latest_login_time)
	{
		this.latest_login_time = latest_login_time;
	}
	
	/**
	 * 设置在线状态，并以{nickname, liveStatus, user_uid}通知所有在线状态观察者。
	 */
	public UserEntity setLiveStatus(int liveStatus)
	{
		// The status is stored before the loop runs, so the value in each notification matches the
		// field.
		this.liveStatus = liveStatus;
		
		if(getLiveStatusChangeObss().size() > 0)
		{
			for(Observer o : getLiveStatusChangeObss())
			{
				// Each observer gets its own new array; e.g. online() on a user with nickname n
				// and uid u sends {n, "1", u}. The status is converted to text, so observers must
				// parse it back.
				o.update(null, new String[]{this.nickname, ""+liveStatus, this.user_uid});
			}
		}
		
		return this;
	}

	public void setMaxFriend(String maxFriend)
	{
		this.maxFriend = maxFriend;
	}

	public void setMustVersion4A(String mustVersion4A)
	{
		this.mustVersion4A = mustVersion4A;
	}

	public void setMustVersionDesc4A(String mustVersionDesc4A)
	{
		this.mustVersionDesc4A = mustVersionDesc4A;
	}

	/**
	 * This flag defaults to false and is not copied by clone.
	 */
	public UserEntity setNeedSecondPwdCheck(boolean needSecondPwdCheck)
	{
		this.needSecondPwdCheck = needSecondPwdCheck;
		return this;
	}
	
	public UserEntity setNickname(String nickname)
	{
		this.nickname = nickname;
		return this;
	}

	public UserEntity setOriginalePushMessage(int originalePushMessage)
	{
		this.originalePushMessage = originalePushMessage;
		return this;
	}

	public void setPrivateKey(String private_key)
	{
		this.private_key = private_key;
	}

	public void setPublicKey(String public_key)
	{
		this.public_key = public_key;
	}

	public void setRegister_time(String register_time)
	{
		this.register_time = register_time;
	}

	public void setToken(String token)
	{
		this.token = token;
	}

	public void setUserAvatarFileName(String userAvatarFileName)
	{
		this.userAvatarFileName = userAvatarFileName;
	}

	public void setUserDesc(String userDesc)
	{
		this.userDesc = userDesc;
	}

	public void setUserType(String userType)
	{
		this.userType = userType;
	}

	public UserEntity setUser_mail(String user_mail)
	{
		this.user_mail = user_mail;
		return this;
	}

	public UserEntity setUser_sex(String user_sex)
	{
		this.user_sex = user_sex;
		return this;
	}

	public UserEntity setUser_uid(String user_uid)
	{
		this.user_uid = user_uid;
		return this;
	}

	public UserEntity setUser_walletaddress(String user_walletaddress)
	{
		this.user_walletaddress = user_walletaddress;
		return this;
	}

	public UserEntity setUser_walletaddress_solana(String user_walletaddress_solana)
	{
		this.user_walletaddress_solana = user_walletaddress_solana;
		return this;
	}

	public UserEntity setUser_walletaddress_ton(String user_walletaddress_ton)
	{
		this.user_walletaddress_ton = user_walletaddress_ton;
		return this;
	}

	public UserEntity setUser_walletaddress_tron(String user_walletaddress_tron)
	{
		this.user_walletaddress_tron = user_walletaddress_tron;
		return this;
	}

	public void setWhatsUp(String whatsUp)
	{
		this.whatsUp = whatsUp;
	}

	/**
	 * This value is not copied by clone, so a cloned user starts with null here.
	 */
	public void setWxUsersig(String wx_usersig)
	{
		this.wx_usersig = wx_usersig;
	}

	/**
	 * 返回用户昵称。
	 * 
	 * @see UserEntity#getNickNameWithRemark()
	 */
	@Override
	public String toString()
	{
		// Returns nickname alone, ignoring any friend remark, and returns null when no nickname is
		// set.
		return this.nickname;
	}
}
