package com.leon.funwallet.entity;

/** Receives the taps on a FunctionButtonBar: the button's text and its string resource id (screens without a bar keep the default). */
public interface StandardFunctionInterface {
    default void handleClick(String action, int actionId) {
    }
}
