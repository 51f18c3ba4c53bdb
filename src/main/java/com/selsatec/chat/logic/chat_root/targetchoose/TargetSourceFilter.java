package com.selsatec.chat.logic.chat_root.targetchoose;

import java.io.Serializable;

/**
 * Filter of the targets that TargetChooseActivity lists; handed over in the launching Intent, so it
 * is Serializable.
 */
public abstract class TargetSourceFilter<T> implements Serializable
{
	/** True when the given item may be listed. */
	public abstract boolean allow(T originalData);
}
