/*
 * Holds one gift-record row as plain strings. All ten fields have setters, but only the friend's
 * nickname, get_time2, price and drawable name have getters.
 */
package com.selsatec.chat.logic.chat_friend.gift.model;

/**
 * One row of the gift record (queryGifRecord): who gave which gift when, at what price.
 */
public class GiftHistory {
    /**
     * Every field is a String, including price and both times, so callers must parse or format
     * them themselves.
     */
    private String my_gift_rec_id, user_uid, from_user_uid, get_time, get_time2, src_consume_id,
            gift_ident, friendNickName, price, res_drawable_id;

    public String getFriendNickName() { return friendNickName; }
    public String getGet_time2() { return get_time2; }
    public String getPrice() { return price; }
    public String getRes_drawable_id() { return res_drawable_id; }
    public void setMy_gift_rec_id(String v) { my_gift_rec_id = v; }
    public void setUser_uid(String v) { user_uid = v; }
    public void setFrom_user_uid(String v) { from_user_uid = v; }
    public void setGet_time(String v) { get_time = v; }
    public void setGet_time2(String v) { get_time2 = v; }
    public void setSrc_consume_id(String v) { src_consume_id = v; }
    public void setGift_ident(String v) { gift_ident = v; }
    public void setFriendNickName(String v) { friendNickName = v; }
    public void setPrice(String v) { price = v; }
    public void setRes_drawable_id(String v) { res_drawable_id = v; }
}
