/*
 * Shared ASN.1 object identifier constants, each built from BASE by appending arcs with branch, so
 * every constant descends from BASE and its name mirrors the appended path. Interface fields are
 * implicitly public static final and are initialised in declaration order, so a parent must be
 * declared before any constant that branches from it.
 */
package oid;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface OidRegistry {


    /**
     * Root arc for all constants below; changing it moves every identifier in the interface.
     */
    ASN1ObjectIdentifier BASE = new ASN1ObjectIdentifier("1.3.6.1.4.1.22554");

    ASN1ObjectIdentifier GROUP_1 = BASE.branch("1");
    ASN1ObjectIdentifier GROUP_1_1 = GROUP_1.branch("1");
    /**
     * branch accepts several arcs at once: "2.1" appended to GROUP_1 gives
     * 1.3.6.1.4.1.22554.1.2.1, with no separate constant for the 1.2 level.
     */
    ASN1ObjectIdentifier GROUP_1_2_1 = GROUP_1.branch("2.1");
    ASN1ObjectIdentifier GROUP_1_2_2 = GROUP_1.branch("2.2");
    ASN1ObjectIdentifier GROUP_1_2_3 = GROUP_1.branch("2.3");
    ASN1ObjectIdentifier GROUP_1_2_4 = GROUP_1.branch("2.4");
    ASN1ObjectIdentifier GROUP_1_1_1 = GROUP_1_1.branch("1");
    ASN1ObjectIdentifier GROUP_1_1_2 = GROUP_1_1.branch("2");
    ASN1ObjectIdentifier GROUP_1_2_1_1 = GROUP_1_2_1.branch("1");
    ASN1ObjectIdentifier GROUP_1_2_1_2 = GROUP_1_2_1.branch("2");
    /**
     * Built from GROUP_1_1_2, so this is BASE followed by 1.1.2.1.2; the 1_22 and 1_42 siblings
     * differ only in the last arc.
     */
    ASN1ObjectIdentifier GROUP_1_1_2_1_2 = GROUP_1_1_2.branch("1.2");
    ASN1ObjectIdentifier GROUP_1_1_2_1_22 = GROUP_1_1_2.branch("1.22");
    ASN1ObjectIdentifier GROUP_1_1_2_1_42 = GROUP_1_1_2.branch("1.42");
    /**
     * The same three trailing paths are repeated under GROUP_1_2_1_2, giving BASE followed by
     * 1.2.1.2.1.2 and so on.
     */
    ASN1ObjectIdentifier GROUP_1_2_1_2_1_2 = GROUP_1_2_1_2.branch("1.2");
    ASN1ObjectIdentifier GROUP_1_2_1_2_1_22 = GROUP_1_2_1_2.branch("1.22");
    ASN1ObjectIdentifier GROUP_1_2_1_2_1_42 = GROUP_1_2_1_2.branch("1.42");

    ASN1ObjectIdentifier GROUP_2 = BASE.branch("2");
    ASN1ObjectIdentifier GROUP_2_1 = GROUP_2.branch("1");
    ASN1ObjectIdentifier GROUP_2_1_1 = GROUP_2_1.branch("1");
    ASN1ObjectIdentifier GROUP_2_1_2 = GROUP_2_1.branch("2");
    ASN1ObjectIdentifier GROUP_2_1_3 = GROUP_2_1.branch("3");
    ASN1ObjectIdentifier GROUP_2_2 = GROUP_2.branch("2");
    ASN1ObjectIdentifier GROUP_2_2_1 = GROUP_2_2.branch("1");
    ASN1ObjectIdentifier GROUP_2_2_2 = GROUP_2_2.branch("2");
    ASN1ObjectIdentifier GROUP_2_2_3 = GROUP_2_2.branch("3");
    ASN1ObjectIdentifier GROUP_2_2_4 = GROUP_2_2.branch("4");
    ASN1ObjectIdentifier GROUP_2_2_5 = GROUP_2_2.branch("5");
    ASN1ObjectIdentifier GROUP_2_2_6 = GROUP_2_2.branch("6");
    ASN1ObjectIdentifier GROUP_2_2_7 = GROUP_2_2.branch("7");
    ASN1ObjectIdentifier GROUP_2_2_8 = GROUP_2_2.branch("8");
    ASN1ObjectIdentifier GROUP_2_3 = GROUP_2.branch("3");
    ASN1ObjectIdentifier GROUP_2_3_1 = GROUP_2_3.branch("1");
    ASN1ObjectIdentifier GROUP_2_3_2 = GROUP_2_3.branch("2");
    ASN1ObjectIdentifier GROUP_2_3_3 = GROUP_2_3.branch("3");
    ASN1ObjectIdentifier GROUP_2_3_4 = GROUP_2_3.branch("4");
    ASN1ObjectIdentifier GROUP_2_3_5 = GROUP_2_3.branch("5");
    ASN1ObjectIdentifier GROUP_2_3_6 = GROUP_2_3.branch("6");
    ASN1ObjectIdentifier GROUP_2_3_7 = GROUP_2_3.branch("7");
    ASN1ObjectIdentifier GROUP_2_3_8 = GROUP_2_3.branch("8");
    /**
     * Aliases hold the very same instances as the constants they name, so comparisons by reference
     * or by equals treat them as identical.
     */
    ASN1ObjectIdentifier GROUP_2_2_1_ALIAS = GROUP_2_2_1;
    ASN1ObjectIdentifier GROUP_2_2_2_ALIAS = GROUP_2_2_2;
    ASN1ObjectIdentifier GROUP_2_2_3_ALIAS = GROUP_2_2_3;
    ASN1ObjectIdentifier GROUP_2_2_4_ALIAS = GROUP_2_2_4;
    ASN1ObjectIdentifier GROUP_2_3_1_ALIAS = GROUP_2_3_1;
    ASN1ObjectIdentifier GROUP_2_3_2_ALIAS = GROUP_2_3_2;
    ASN1ObjectIdentifier GROUP_2_3_7_ALIAS = GROUP_2_3_7;
    ASN1ObjectIdentifier GROUP_2_3_8_ALIAS = GROUP_2_3_8;

    /**
     * Depends only on GROUP_2, so its position after the aliases does not affect initialisation.
     */
    ASN1ObjectIdentifier GROUP_2_4 = GROUP_2.branch("4");
    ASN1ObjectIdentifier GROUP_2_4_1 = GROUP_2_4.branch("1");
    ASN1ObjectIdentifier GROUP_2_4_2 = GROUP_2_4.branch("2");
    ASN1ObjectIdentifier GROUP_2_4_3 = GROUP_2_4.branch("3");
    ASN1ObjectIdentifier GROUP_2_4_4 = GROUP_2_4.branch("4");
    ASN1ObjectIdentifier GROUP_2_4_5 = GROUP_2_4.branch("5");
    ASN1ObjectIdentifier GROUP_2_4_11 = GROUP_2_4.branch("11");
    ASN1ObjectIdentifier GROUP_2_4_12 = GROUP_2_4.branch("12");

    /**
     * GROUP_3 and GROUP_4 each have a single child arc 1.
     */
    ASN1ObjectIdentifier GROUP_3 = BASE.branch("3");
    ASN1ObjectIdentifier GROUP_3_1 = GROUP_3.branch("1");
    ASN1ObjectIdentifier GROUP_4 = BASE.branch("4");
    ASN1ObjectIdentifier GROUP_4_1 = GROUP_4.branch("1");

}
