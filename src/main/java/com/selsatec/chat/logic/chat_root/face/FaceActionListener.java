/*
 * Callbacks for face-list visibility changes and for picking a face or text.
 */
package com.selsatec.chat.logic.chat_root.face;

public interface FaceActionListener {
    void onFaceListHidden();

    void onFaceListShown();

    void onFaceSelected(ChatFace chatFace);

    void onTextSelected(String text);
}
