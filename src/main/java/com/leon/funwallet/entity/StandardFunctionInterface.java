package com.leon.funwallet.entity;

/** Receives the taps on a FunctionButtonBar: the button's text and its string resource id. */
public interface StandardFunctionInterface {
    void handleClick(String action, int actionId);
}
