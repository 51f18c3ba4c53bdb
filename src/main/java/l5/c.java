package l5;

import k5.a_2;

/**
 * Abstract with no members, so subclasses supply every method of a_2.
 */
public abstract class c implements a_2 {
}
