/*
 * Body of a transfer message, which Message.parseTextObject builds for TYPE_SEND. It holds the
 * sender and receiver uuids, both wallet addresses, the chain, the token, the transaction hash and
 * the amounts. Every field is a String, the amount and transfer check time included, so any
 * numeric handling is up to the reader. Message.isForwardEnabled bars this type from being
 * forwarded.
 */
package com.selsatec.chat.logic.chat_root.model;

import com.google.gson.Gson;

import java.io.Serializable;

public class SendMeta implements Serializable {

	private String fromUuid;
	private String toUuid;

	private String amount;
	private String txHash;
	private String toWalletAddress;
	private String chainId;
	private String chainName;
	private String fromWalletAddress;
	private String checkTransferTime;
	private String tokenName;
	private String tokenAddress;
	private String displayAmount;
	

	/**
	 * Twelve String parameters with nothing to tell them apart, so swapping two, such as
	 * toWalletAddress and fromWalletAddress, compiles and stores the wrong values.
	 */
	public SendMeta(String fromUuid, String toUuid, String amount, String txHash, String toWalletAddress, String chainId, String chainName, String fromWalletAddress, String checkTransferTime, String tokenName, String tokenAddress, String displayAmount) {
		super();
		this.fromUuid = fromUuid;
		this.toUuid = toUuid;
		this.amount = amount;
		this.txHash = txHash;
		this.toWalletAddress = toWalletAddress;
		this.chainId = chainId;
		this.chainName = chainName;
		this.fromWalletAddress = fromWalletAddress;
		this.checkTransferTime = checkTransferTime;
		this.tokenName = tokenName;
		this.tokenAddress = tokenAddress;
		this.displayAmount = displayAmount;
	}


	/**
	 * Keys match the field names exactly, and any field missing from the JSON stays null.
	 */
	public static SendMeta fromJSON(String json) {
		return new Gson().fromJson(json, SendMeta.class);
	}
	
	public String getAmount() {
		return amount;
	}
	public String getChainId() {
		return chainId;
	}
	public String getChainName() {
		return chainName;
	}
	public String getCheckTransferTime() {
		return checkTransferTime;
	}
	public String getDisplayAmount() {
		return displayAmount;
	}
	public String getFromUuid() {
		return fromUuid;
	}
	public String getFromWalletAddress() {
		return fromWalletAddress;
	}

	public String getToUuid() {
		return toUuid;
	}
	public String getToWalletAddress() {
		return toWalletAddress;
	}

	public String getTokenAddress() {
		return tokenAddress;
	}
	public String getTokenName() {
		return tokenName;
	}
	public String getTxHash() {
		return txHash;
	}
	public void setAmount(String amount) {
		this.amount = amount;
	}
	public void setChainId(String chainId) {
		this.chainId = chainId;
	}
	public void setChainName(String chainName) {
		this.chainName = chainName;
	}
	public void setCheckTransferTime(String checkTransferTime) {
		this.checkTransferTime = checkTransferTime;
	}
	public void setDisplayAmount(String displayAmount) {
		this.displayAmount = displayAmount;
	}

	public void setFromUuid(String fromUuid) {
		this.fromUuid = fromUuid;
	}
	public void setFromWalletAddress(String fromWalletAddress) {
		this.fromWalletAddress = fromWalletAddress;
	}
	public void setToUuid(String toUuid) {
		this.toUuid = toUuid;
	}

	public void setToWalletAddress(String toWalletAddress) {
		this.toWalletAddress = toWalletAddress;
	}

	public void setTokenAddress(String tokenAddress) {
		this.tokenAddress = tokenAddress;
	}
	public void setTokenName(String tokenName) {
		this.tokenName = tokenName;
	}
	public void setTxHash(String txHash) {
		this.txHash = txHash;
	}

	
}
