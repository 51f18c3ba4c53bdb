package com.leon.funwallet.tokenSupport;

import java.math.BigDecimal;

/** Amount and EVM address checks, and the red-envelope contract address of each EVM chain. */
public class Utils {
    public static final String redEnvelopeAddress_ETH = "0x5e1d5d1e4c0e5a5d1b6e2f7e6c3a1d2b3c4d5e61";
    public static final String redEnvelopeAddress_BSC = "0x5e1d5d1e4c0e5a5d1b6e2f7e6c3a1d2b3c4d5e62";
    public static final String redEnvelopeAddress_LK = "0x5e1d5d1e4c0e5a5d1b6e2f7e6c3a1d2b3c4d5e63";
    public static final String redEnvelopeAddress_POLYGON = "0x5e1d5d1e4c0e5a5d1b6e2f7e6c3a1d2b3c4d5e64";
    public static final String redEnvelopeAddress_OXT = "0x5e1d5d1e4c0e5a5d1b6e2f7e6c3a1d2b3c4d5e65";
    public static final String redEnvelopeAddress_DFC = "0x5e1d5d1e4c0e5a5d1b6e2f7e6c3a1d2b3c4d5e66";

    /** True for an amount that parses to zero; text that is no number counts as zero too. */
    public static boolean isZero(String amount) {
        try {
            return new BigDecimal(amount.trim()).signum() == 0;
        } catch (Exception e) {
            return true;
        }
    }

    /** An EVM address: 0x and 40 hex digits. */
    public static boolean isAddressValid(String address) {
        return address != null && address.matches("^0x[0-9a-fA-F]{40}$");
    }

    /** Splits the address into the given number of nearly equal parts joined by spaces. */
    public static String splitAddress(String address, int parts) {
        StringBuilder sb = new StringBuilder();
        int size = (address.length() + parts - 1) / parts;
        for (int i = 0; i < address.length(); i += size) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(address, i, Math.min(address.length(), i + size));
        }
        return sb.toString();
    }
}
