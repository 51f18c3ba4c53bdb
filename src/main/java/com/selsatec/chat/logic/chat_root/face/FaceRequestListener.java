package com.selsatec.chat.logic.chat_root.face;

/**
 * Abstract with no members; subclasses must supply every method of RequestListener.
 */
abstract class FaceRequestListener implements com.bumptech.glide.request.RequestListener {
}
