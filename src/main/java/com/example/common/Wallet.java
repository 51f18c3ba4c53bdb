package com.example.common;

/** A stored wallet account, known by its ETH address (the key store alias). */
public class Wallet {
    public String address;

    public Wallet(String address) {
        this.address = address;
    }
}
