package me.leolin.shortcutbadger.impl;

import me.leolin.shortcutbadger.Badger;

/**
 * Abstract with no members, so subclasses supply every method of Badger.
 */
public abstract class e implements Badger {
}
