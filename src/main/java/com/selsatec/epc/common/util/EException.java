/*
 * Checked exception that carries an optional short message beside the usual long message. toString
 * returns the short message when it is non-empty and otherwise falls back to the standard
 * Throwable form.
 */
package com.selsatec.epc.common.util;

import app.util.StringUtils;

/**
 * 异常
 */
public class EException extends java.lang.Exception
{
	private String shortMessage = null;

	public EException(String pLongMessage)
	{
		// A null short message makes toString use the long message format.
		this(null, pLongMessage);
	}

	public EException(String pShortMessage, String pLongMessage)
	{
		super(pLongMessage);
		this.shortMessage = pShortMessage;
	}

	public EException(String pShortMessage, String pLongMessage, Throwable pCause)
	{
		super(pLongMessage, pCause);
		this.shortMessage = pShortMessage;
	}

	public String getShortMessage()
	{
		return this.shortMessage;
	}

	public void setShortMessage(String pShortMessage) {
		this.shortMessage = pShortMessage;
	}

	public String toString() {
		if (StringUtils.isEmpty(this.shortMessage)) {
			return super.toString();
		}
		return this.shortMessage;
	}

}
