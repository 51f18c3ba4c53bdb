package com.selsatec.chat.logic.chat_friend.gift.model;

/**
 * A gift in the user's bag and how many of it the user holds (one row of queryGiftsByUser).
 */
public class GiftInPackage {
    private String gift_ident;
    private String gift_name;
    private int price;
    private int quantity;
    private String res_drawable_id;

    public String getGift_ident() { return gift_ident; }
    public String getGift_name() { return gift_name; }
    public int getPrice() { return price; }
    public int getQuantity() { return quantity; }
    public String getRes_drawable_id() { return res_drawable_id; }
}
