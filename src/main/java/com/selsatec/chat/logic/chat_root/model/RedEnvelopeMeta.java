/*
 * Body of a red-envelope message, which Message.parseTextObject builds for TYPE_REDENVOLOPE. It
 * holds the token and chain used, the number of shares, the envelope id, its password and a total
 * amount stored as a double. Message.isForwardEnabled bars this type from being forwarded.
 */
package com.selsatec.chat.logic.chat_root.model;

import com.google.gson.Gson;

import java.io.Serializable;

public class RedEnvelopeMeta implements Serializable {

	private String tokenAddress;
	private String chainName;
	private String chainId;
	private int redEnvelopeNum;
	private String redEnvelopeId;
	private String tokenName;
	private String redEnvelopePwd;
	private double redEnvelopeAmount;
	
	

	public RedEnvelopeMeta(String tokenAddress, String chainName, String chainId, int redEnvelopeNum, String redEnvelopeId, String tokenName, String redEnvelopePwd, double redEnvelopeAmount) {
		super();
		this.tokenAddress = tokenAddress;
		this.chainName = chainName;
		this.chainId = chainId;
		this.redEnvelopeNum = redEnvelopeNum;
		this.redEnvelopeId = redEnvelopeId;
		this.tokenName = tokenName;
		this.redEnvelopePwd = redEnvelopePwd;
		this.redEnvelopeAmount = redEnvelopeAmount;
	}

	/**
	 * Gson matches JSON keys directly to these field names because no SerializedName is used, so
	 * renaming a field changes the key it expects. Keys missing from the JSON leave their fields
	 * null or 0.
	 */
	public static RedEnvelopeMeta fromJSON(String json) {
		return new Gson().fromJson(json, RedEnvelopeMeta.class);
	}
	
	public String getChainId() {
		return chainId;
	}
	public String getChainName() {
		return chainName;
	}
	public double getRedEnvelopeAmount() {
		return redEnvelopeAmount;
	}
	public String getRedEnvelopeId() {
		return redEnvelopeId;
	}
	public int getRedEnvelopeNum() {
		return redEnvelopeNum;
	}
	public String getRedEnvelopePwd() {
		return redEnvelopePwd;
	}
	public String getTokenAddress() {
		return tokenAddress;
	}
	public String getTokenName() {
		return tokenName;
	}
	public void setChainId(String chainId) {
		this.chainId = chainId;
	}
	public void setChainName(String chainName) {
		this.chainName = chainName;
	}
	public void setRedEnvelopeAmount(double redEnvelopeAmount) {
		this.redEnvelopeAmount = redEnvelopeAmount;
	}
	public void setRedEnvelopeId(String redEnvelopeId) {
		this.redEnvelopeId = redEnvelopeId;
	}
	public void setRedEnvelopeNum(int redEnvelopeNum) {
		this.redEnvelopeNum = redEnvelopeNum;
	}
	public void setRedEnvelopePwd(String redEnvelopePwd) {
		this.redEnvelopePwd = redEnvelopePwd;
	}
	public void setTokenAddress(String tokenAddress) {
		this.tokenAddress = tokenAddress;
	}
	public void setTokenName(String tokenName) {
		this.tokenName = tokenName;
	}


	
}
