package com.selsatec.chat.logic.chat_root.face;

public class CustomFace extends ChatFace {
    public void setAssetPath(String assetPath) {
        faceUrl = "file:///android_asset/" + assetPath;
    }
}
