/*
 * Holds the gift catalogue keyed by ident. GiftManager's loader fills it on a background thread
 * while the UI reads it, so every instance method is synchronized. hasLoaded tells the loader
 * whether to read assets again.
 */
package com.selsatec.chat.logic.chat_friend.gift.model;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The gift catalogue by ident; empty until GiftManager has loaded it.
 */
public class GiftsMeta {
    /**
     * Insertion order keeps the order of the JSON file. A repeated ident replaces the earlier gift
     * but keeps its earlier position.
     */
    private final LinkedHashMap<String, Gift> gifts = new LinkedHashMap<>();
    private boolean hasLoaded = false;

    public synchronized void setGifts(Gift[] all) {
        gifts.clear();
        for (Gift gift : all) gifts.put(gift.getGift_ident(), gift);
        // The flag is set only after all gifts are stored, so a reader never sees it true with a
        // half-filled map.
        hasLoaded = true;
    }

    public synchronized void setHasLoaded(boolean hasLoaded) {
        this.hasLoaded = hasLoaded;
    }

    public synchronized boolean isHasLoaded() {
        return hasLoaded;
    }

    public synchronized Gift getGift(String giftIdent) {
        return gifts.get(giftIdent);
    }

    public synchronized ArrayList<Gift> getGifts() {
        // The caller gets a copy, so changing that list does not change the catalogue.
        return new ArrayList<>(gifts.values());
    }

    /**
     * Shows the drawable named resDrawableId; a gift without art shows a plain placeholder.
     */
    public static void showGiftDrawable(Context context, ImageView imageView, String resDrawableId) {
        if (imageView == null) return;
        // getIdentifier returns 0 for an unknown name, and a null name also gives 0. Both cases
        // show the flat colour placeholder.
        int id = resDrawableId == null ? 0
                : context.getResources().getIdentifier(resDrawableId, "drawable", context.getPackageName());
        if (id != 0) imageView.setImageResource(id);
        else imageView.setImageDrawable(new ColorDrawable(0xFFE85A71));
    }
}
