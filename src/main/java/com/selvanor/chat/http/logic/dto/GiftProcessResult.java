package com.selvanor.chat.http.logic.dto;

/**
 * The answer to sendGift: code 0 when the gift left the sender's bag, and how many of it remain.
 */
public class GiftProcessResult {
    private int code;
    private int quantity;

    public boolean isSuccess() { return code == 0; }
    public int getQuantity() { return quantity; }
}
