package security.x500;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import x500.AttributeTypeAndValue;
import x500.RelativeDistinguishedName;
import x500.X500NameMatcher;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1ParsingException;
import org.bouncycastle.asn1.g_2;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.y1;

/**
 * Matches names RDN by RDN without regard to order; subclasses may override createValue and
 * rdnEquals.
 */
public abstract class AbstractX500NameMatcher
    implements X500NameMatcher
{
    private int hashValue(g_2 value)
    {
        return IETFUtils.d(value).hashCode();
    }

    /**
     * Returns a shallow copy of the given Hashtable.
     */
    public static Hashtable copyHashtable(java.util.Hashtable source)
    {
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
     * Sets the matched entry to null so each entry in rdns pairs with at most one searched RDN;
     * the passed array is changed.
     */
    private boolean consumeMatchingRdn(boolean reversed, RelativeDistinguishedName searched, RelativeDistinguishedName[] rdns)
    {
        if (reversed)
        {
            for (int i = rdns.length - 1; i >= 0; --i)
            {
                final RelativeDistinguishedName temp = rdns[i];
                if (temp != null && rdnEquals(searched, temp))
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
                final RelativeDistinguishedName temp = rdns[i];
                if (temp != null && rdnEquals(searched, temp))
                {
                    rdns[i] = null;  // consume
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean equivalent(X500Name left, X500Name right)
    {
        RelativeDistinguishedName[] lefts = left.j();
        RelativeDistinguishedName[] rights = right.j();

        if (lefts.length != rights.length)
        {
            return false;
        }
        // Set only when both first RDNs give a non-null h() and their i() values fail n(); the
        // search then scans from the last entry first.
        boolean reversed = lefts[0].h() != null && rights[0].h() != null 
            && !lefts[0].h().i().n(rights[0].h().i());

        // Because the lengths are equal and each left RDN consumes a different right RDN, success
        // means every right RDN was used exactly once.
        for (int i = 0; i != lefts.length; ++i)
        {
            final RelativeDistinguishedName searched = lefts[i];
            if (!consumeMatchingRdn(reversed, searched, rights))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public int calculateHash(X500Name name)
    {
        RelativeDistinguishedName[] rdns = name.j();

        // XOR is order-free, which matches the order-free equality above; two identical attributes
        // cancel out, as h ^ h = 0.
        int hash = 0;
        for (int i = 0; i != rdns.length; ++i)
        {
            if (rdns[i].k())
            {
                AttributeTypeAndValue[] v = rdns[i].j();

                for (int j = 0; j != v.length; j++)
                {
                    hash ^= v[j].i().hashCode();
                    hash ^= hashValue(v[j].j());
                }
            }
            else
            {
                hash ^= rdns[i].h().i().hashCode();
                hash ^= hashValue(rdns[i].h().j());
            }
        }
        return hash;
    }

    @Override
    public g_2 convertValue(ASN1ObjectIdentifier oid, String value)
    {
        if (value.length() == 0 || value.charAt(0) != '#')
        {
            // A leading backslash is dropped, so "\#ab" is stored as the plain string "#ab".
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
                return IETFUtils.p(value, 1);
            }
            catch (IOException e)
            {
                // The checked IOException is rethrown as an unchecked parsing error that names the
                // OID.
                throw new ASN1ParsingException(
                    "can't recode value for oid " + oid.w());
            }
        }
    }

    /**
     * The default ignores the OID; subclasses can choose a value type per attribute.
     */
    protected g_2 createValue(ASN1ObjectIdentifier oid, String value)
    {
        return new y1(value);
    }

    protected boolean rdnEquals(RelativeDistinguishedName left, RelativeDistinguishedName right)
    {
        return IETFUtils.j(left, right);
    }
}
