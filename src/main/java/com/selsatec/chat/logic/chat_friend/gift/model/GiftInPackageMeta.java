package com.selsatec.chat.logic.chat_friend.gift.model;

import com.google.gson.Gson;

import common.OrderedMap;

/**
 * The user's bag: gifts by ident, in the order the server lists them.
 */
public class GiftInPackageMeta {
    private final OrderedMap<GiftInPackage> giftsInPackageData = new OrderedMap<>();

    /** The bag from queryGiftsByUser's return value, a JSON array of gifts with quantities. */
    public static GiftInPackageMeta parse(String json) {
        GiftInPackageMeta meta = new GiftInPackageMeta();
        GiftInPackage[] rows = json == null ? null : new Gson().fromJson(json, GiftInPackage[].class);
        if (rows != null) {
            for (GiftInPackage row : rows) {
                if (row.getQuantity() > 0) meta.giftsInPackageData.put(row.getGift_ident(), row);
            }
        }
        return meta;
    }

    public OrderedMap getGiftsInPackageData() {
        return giftsInPackageData;
    }
}
