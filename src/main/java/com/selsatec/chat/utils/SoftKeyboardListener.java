/*
 * Detects the soft keyboard appearing and disappearing by checking each global layout pass of a
 * root view. It compares the window's visible frame with the root height and notifies every
 * registered callback only when the shown or hidden state flips. The constructor registers itself
 * with the view tree observer at once, so listeners added later get events from the next state
 * change.
 */
package com.selsatec.chat.utils;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.LinkedList;
import java.util.List;

/**
 * 软件键盘（或称为“输入法”）事件监听器.
 */
public class SoftKeyboardListener implements ViewTreeObserver.OnGlobalLayoutListener
{
	/**
	 * 软键键盘监听回调函数.
	 */
    public interface KeyboardVisibilityCallback {

        /**
         * 当键盘隐藏时.
         */
        void onKeyboardHidden();

        /**
         * 当键盘弹出时.
         */
        void onKeyboardShown(int keyboardHeight);
    }
    
    private final View rootView;

 // 软键盘是否显示
    private boolean keyboardVisible;
 // 软键盘高度
    private int keyboardHeight;
    
 // 监听器列表
    private final List<KeyboardVisibilityCallback> listeners = new LinkedList<>();
    
    public SoftKeyboardListener(View rootView) {
        this(rootView, false);
    }

    public SoftKeyboardListener(View rootView, boolean keyboardVisible)
    {
        this.rootView = rootView;
        // Passing true when the keyboard is already up means no "shown" event fires until it hides
        // first.
        this.keyboardVisible = keyboardVisible;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }
    
    /**
     * 添加键盘弹出/隐藏的事件监听.
     * @param listener 事件监听对象
     */
    public void addListener(KeyboardVisibilityCallback listener)
    {
    	// Duplicates and nulls are accepted: a listener added twice is called twice, and a null is
    	// skipped when notifying.
    	listeners.add(listener);
    }
	
    /**
     * 将键盘“隐藏”事件通知给各事件监听者.<br>
     */
    private void notifyKeyboardHidden()
    {
        for(KeyboardVisibilityCallback listener : listeners) 
        {
        	if(listener != null)
        		listener.onKeyboardHidden();
        }
    }

    /**
     * 将键盘“显示”事件通知给各事件监听者.<br>
     */
    private void notifyKeyboardShown(int keyboardHeight)
    {
    	this.keyboardHeight = keyboardHeight;
        for(KeyboardVisibilityCallback listener : listeners) 
        {
        	if(listener != null)
        		listener.onKeyboardShown(keyboardHeight);
        }
    }

	@Override
	public void onGlobalLayout() 
	{
		Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        // The obscured height is the full root height minus the visible frame's bottom, in pixels.
        // For example, root 1920 and bottom 1100 give 820, which is at least 260, so the keyboard
        // counts as shown. A bottom of 1920 gives 0, so it counts as hidden.
        int heightDiff = rootView.getRootView().getHeight() - (r.bottom);
        System.out.println("键盘高度："+heightDiff);
        // 以260为阈值判断软键盘是否弹出
        boolean isShown = heightDiff >= 260;
        // 输入法弹起状态改变了？
        if (isShown == keyboardVisible) 
        {
        	// Only state changes notify; repeated layouts in the same state do nothing.
        	return;
        }

        keyboardVisible = isShown;
        if(keyboardVisible)
        	notifyKeyboardShown(heightDiff);
        else
        	notifyKeyboardHidden();
	}
}
