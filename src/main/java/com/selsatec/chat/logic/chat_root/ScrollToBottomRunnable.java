/*
 * Scrolls the chat list adapter to its bottom and logs a debug line under the adapter's tag.
 */
package com.selsatec.chat.logic.chat_root;

import android.util.Log;

class ScrollToBottomRunnable implements Runnable {
    final BaseChattingListAdapter adapter;

    @Override
    public void run() {
        adapter.scrollToBottom();
        Log.d(BaseChattingListAdapter.TAG, "[表情回复预加载] 重新滚动到底部（之前已在底部）");
    }

    ScrollToBottomRunnable(BaseChattingListAdapter chattingAdapter) {
        this.adapter = chattingAdapter;
    }
}
