/*
 * Compares and hashes X.500 names so that two names holding the same RDNs match even when the RDNs
 * appear in a different order. areEqual pairs each RDN on the left with an unused equal RDN on the
 * right, and calculateHashCode XORs per-attribute hashes so the result does not depend on order
 * either. Subclasses can override createValue, which stringToValue calls for non-hex text, and
 * rdnEquals, which the pairing uses.
 */
package security.x500;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500NameStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1ParsingException;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;

public abstract class AbstractX500NameMatcher
    implements X500NameStyle
{
    /**
     * Hashing the canonical string rather than the encoding keeps values that IETFUtils
     * canonicalizes to the same text on the same hash.
     */
    private int hashValue(ASN1Encodable value)
    {
        return IETFUtils.canonicalString(value).hashCode();
    }

    /**
     * Returns a shallow copy of the given Hashtable.
     */
    public static Hashtable copyHashtable(java.util.Hashtable source)
    {
        // Keys are enumerated and each value is put under its key, so the copy holds the same
        // value objects as the source.
        Hashtable copy = new Hashtable();

        Enumeration keys = source.keys();
        while (keys.hasMoreElements())
        {
            Object key = keys.nextElement();
            copy.put(key, source.get(key));
        }

        return copy;
    }

    /**
     * Finds the first RDN equal to searched, scanning from the end when reversed, and nulls that
     * slot so it cannot be matched twice; a name with a repeated RDN therefore needs the same
     * repeat on the other side.
     */
    private boolean consumeMatchingRdn(boolean reversed, RDN searched, RDN[] rdns)
    {
        if (reversed)
        {
            for (int i = rdns.length - 1; i >= 0; --i)
            {
                final RDN candidate = rdns[i];
                if (candidate != null && rdnEquals(searched, candidate))
                {
                    rdns[i] = null;  // consume
                    return true;
                }
            }
        }
        else
        {
            for (int i = 0; i != rdns.length; i++)
            {
                final RDN candidate = rdns[i];
                if (candidate != null && rdnEquals(searched, candidate))
                {
                    rdns[i] = null;  // consume
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean areEqual(X500Name left, X500Name right)
    {
        RDN[] lefts = left.getRDNs();
        RDN[] rights = right.getRDNs();

        if (lefts.length != rights.length)
        {
            return false;
        }
        // Set only when both first RDNs give a non-null getFirst() and their types differ; the
        // search then scans from the last entry first.
        boolean reversed = lefts.length != 0 && lefts[0].getFirst() != null && rights[0].getFirst() != null
            && !lefts[0].getFirst().getType().equals(rights[0].getFirst().getType());

        // Equal lengths plus one consumed partner per left RDN means each right RDN is used once.
        // Example: left "CN=a,O=b" and right "O=b,CN=a" have first types CN and O, so reversed is
        // set and CN=a matches the right's last slot on the first check.
        for (int i = 0; i != lefts.length; ++i)
        {
            final RDN searched = lefts[i];
            if (!consumeMatchingRdn(reversed, searched, rights))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public int calculateHashCode(X500Name name)
    {
        RDN[] rdns = name.getRDNs();

        int hash = 0;
        for (int i = 0; i != rdns.length; ++i)
        {
            // A multi-valued RDN mixes in every attribute it holds, while a single-valued one uses
            // only its first attribute.
            if (rdns[i].isMultiValued())
            {
                AttributeTypeAndValue[] v = rdns[i].getTypesAndValues();

                for (int j = 0; j != v.length; j++)
                {
                    // XOR makes the result independent of order, in line with areEqual; identical
                    // pairs cancel, so the same RDN appearing twice adds nothing to the hash.
                    hash ^= v[j].getType().hashCode();
                    hash ^= hashValue(v[j].getValue());
                }
            }
            else
            {
                hash ^= rdns[i].getFirst().getType().hashCode();
                hash ^= hashValue(rdns[i].getFirst().getValue());
            }
        }
        return hash;
    }

    @Override
    public ASN1Encodable stringToValue(ASN1ObjectIdentifier oid, String value)
    {
        // Values not starting with '#', including the empty string, are treated as text; one
        // leading backslash is removed, so "\#x" is stored as the literal "#x".
        if (value.length() == 0 || value.charAt(0) != '#')
        {
            if (value.length() != 0 && value.charAt(0) == '\\')
            {
                value = value.substring(1);
            }
            return createValue(oid, value);
        }
        else
        {
            try
            {
                // A '#' prefix marks a hex-encoded value, decoded from index 1; a decoding
                // IOException is rethrown as an ASN1ParsingException naming the OID.
                return IETFUtils.valueFromHexString(value, 1);
            }
            catch (IOException e)
            {
                throw new ASN1ParsingException(
                    "can't recode value for oid " + oid.getId());
            }
        }
    }

    protected ASN1Encodable createValue(ASN1ObjectIdentifier oid, String value)
    {
        // This default builds a UTF8String for every OID; subclasses override createValue to
        // choose another string type per attribute.
        return new DERUTF8String(value);
    }

    protected boolean rdnEquals(RDN left, RDN right)
    {
        // The pairing in areEqual relies on this test, so overriding it changes which RDNs can be
        // matched up.
        return IETFUtils.rDNAreEqual(left, right);
    }
}
