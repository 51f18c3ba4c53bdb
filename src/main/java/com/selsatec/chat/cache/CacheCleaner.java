/*
 * Exposes a static clear() entry point whose body does nothing.
 */
package com.selsatec.chat.cache;

public abstract class CacheCleaner {

    public static void clear() {
    }
}
