/*
 * Pairs an animation's display name with its lottieName and converts the pair to and from JSON
 * with Gson.
 */
package com.selsatec.chat.logic.chat_root.model;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * 此类用于保存动画表情名称
 */

public class LottieMeta implements Serializable {
    private String lottieDisplayName;
    private String lottieName;

    /**
     * Both parameters are Strings, display name first; swapping them still compiles and stores the
     * names in each other's fields.
     */
    public LottieMeta(String lottieDisplayName, String lottieName) {
        this.lottieDisplayName = lottieDisplayName;
        this.lottieName = lottieName;
    }

    public static LottieMeta fromJSON(String json){
        return new Gson().fromJson(json, LottieMeta.class);
    }

    public String getLottieDisplayName() {
        return lottieDisplayName;
    }

    public String getLottieName() {
        return lottieName;
    }

    public void setLottieDisplayName(String lottieDisplayName) {
        this.lottieDisplayName = lottieDisplayName;
    }

    public void setLottieName(String lottieName) {
        this.lottieName = lottieName;
    }
}
