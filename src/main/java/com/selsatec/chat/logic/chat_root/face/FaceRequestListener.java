package com.selsatec.chat.logic.chat_root.face;

/**
 * Abstract with no members; subclasses must supply every method of f_2.
 */
abstract class FaceRequestListener implements com.bumptech.glide.request.f_2 {
}
