package l6;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Curve name/oid table lookup.
 */
public abstract class a_2 {
    /**
     * Looks up the curve parameters for the given object identifier in each
     * curve table in turn; null if no table knows it.
     *
     * @param oid the object identifier of the curve
     */
    public static e b(
        ASN1ObjectIdentifier oid)
    {
        // Tables are tried in a fixed order and the first hit wins. Unlike the name lookups, this
        // one skips b6.a_2.
        e params = b_2.i(oid);
        if (null == params)
            params = g6.b_2.k(oid);
        if (null == params)
            params = h6.a_2.i(oid);
        if (null == params)
            params = v5.a_2.i(oid);
        if (null == params)
            params = y5.b_2.e(oid);
        if (null == params)
            params = z5.a_2.i(oid);
        // Null when no table knows the oid.
        return params;
    }

    /**
     * Looks up the curve parameters for the given name in each curve table
     * in turn; null if no table knows it.
     *
     * @param name the name of the curve requested
     */
    public static e a(
        String name)
    {
        e curve = b_2.h(name);
        if (curve == null)
        {
            curve = g6.b_2.j(name);
        }
        if (curve == null)
        {
            // b6.a_2 is consulted only for name lookups, never in b(oid).
            curve = b6.a_2.b(name);
        }
        if (curve == null)
        {
            curve = h6.a_2.h(name);
        }
        if (curve == null)
        {
            curve = v5.a_2.h(name);
        }
        if (curve == null)
        {
            curve = y5.b_2.d(name);
        }
        if (curve == null)
        {
            curve = z5.a_2.h(name);
        }

        return curve;
    }

    /**
     * return the object identifier signified by the passed in name. Null
     * if there is no object identifier associated with name.
     *
     * @return the object identifier associated with name, if present.
     */
    public static ASN1ObjectIdentifier d(
        String name)
    {
        ASN1ObjectIdentifier oid = b_2.k(name);
        if (oid == null)
        {
            oid = g6.b_2.m(name);
        }
        if (oid == null)
        {
            oid = b6.a_2.e(name);
        }
        if (oid == null)
        {
            oid = h6.a_2.k(name);
        }
        if (oid == null)
        {
            oid = v5.a_2.k(name);
        }
        if (oid == null)
        {
            oid = y5.b_2.g(name);
        }
        if (oid == null)
        {
            oid = z5.a_2.k(name);
        }
        if (oid == null)
        {
            // The exact, case-sensitive name "curve25519" is mapped only after every table has
            // missed.
            if (name.equals("curve25519"))
            {
                oid = x5.a_2.c;
            }
        }
        return oid;
    }

    /**
     * return the named curve name represented by the given object identifier.
     */
    public static String c(
        ASN1ObjectIdentifier oid)
    {
        String name = b_2.j(oid);
        if (name == null)
        {
            name = g6.b_2.l(oid);
        }
        if (name == null)
        {
            name = b6.a_2.d(oid);
        }
        if (name == null)
        {
            name = h6.a_2.j(oid);
        }
        if (name == null)
        {
            name = v5.a_2.j(oid);
        }
        if (name == null)
        {
            name = y5.b_2.f(oid);
        }
        if (name == null)
        {
            name = z5.a_2.j(oid);
        }
        if (name == null)
        {
            // o6.a_2 is used only here, so some oids can get a name that d() cannot map back to an
            // oid.
            name = o6.a_2.k(oid);
        }
        return name;
    }
}
