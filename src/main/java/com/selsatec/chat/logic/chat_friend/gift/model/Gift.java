package com.selsatec.chat.logic.chat_friend.gift.model;

/**
 * One gift of the catalogue (assets/gifts.json): its ident, name, price, drawable name and the
 * line shown when someone asks for it.
 */
public class Gift {
    private String gift_ident;
    private String gift_name;
    private int price;
    private String res_drawable_id;
    private String res_dialogue;

    public String getGift_ident() { return gift_ident; }
    public String getGift_name() { return gift_name; }
    public int getPrice() { return price; }
    public String getRes_drawable_id() { return res_drawable_id; }
    public String getRes_dialogue() { return res_dialogue; }
}
