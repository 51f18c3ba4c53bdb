/*
 * Declares an abstract class with no fields or methods to inherit.
 */
package com.leon.funwallet;

public abstract class EmptyBaseAlpha {}
