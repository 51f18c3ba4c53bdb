/*
 * Abstract class with no members, so it adds no state or behavior.
 */
package com.selsatec.chat.cache;

public abstract class CacheStatsBase {
}
