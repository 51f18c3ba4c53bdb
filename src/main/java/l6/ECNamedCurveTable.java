package l6;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.anssi.ANSSINamedCurves;
import org.bouncycastle.asn1.cryptopro.ECGOST3410NamedCurves;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.nist.NISTNamedCurves;
import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.teletrust.TeleTrusTNamedCurves;
import org.bouncycastle.asn1.x9.X962NamedCurves;
import org.bouncycastle.asn1.cryptlib.CryptlibObjectIdentifiers;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;

/**
 * Curve name/oid table lookup.
 */
public abstract class ECNamedCurveTable {
    /**
     * Looks up the curve parameters for the given object identifier in each
     * curve table in turn; null if no table knows it.
     *
     * @param oid the object identifier of the curve
     */
    public static X9ECParameters getByOID(
        ASN1ObjectIdentifier oid)
    {
        // Tables are tried in a fixed order and the first hit wins. Unlike the name lookups, this
        // one skips NISTNamedCurves.
        X9ECParameters params = X962NamedCurves.getByOID(oid);
        if (null == params)
            params = SECNamedCurves.getByOID(oid);
        if (null == params)
            params = TeleTrusTNamedCurves.getByOID(oid);
        if (null == params)
            params = ANSSINamedCurves.getByOID(oid);
        if (null == params)
            params = ECGOST3410NamedCurves.getByOIDX9(oid);
        if (null == params)
            params = GMNamedCurves.getByOID(oid);
        // Null when no table knows the oid.
        return params;
    }

    /**
     * Looks up the curve parameters for the given name in each curve table
     * in turn; null if no table knows it.
     *
     * @param name the name of the curve requested
     */
    public static X9ECParameters getByName(
        String name)
    {
        X9ECParameters curve = X962NamedCurves.getByName(name);
        if (curve == null)
        {
            curve = SECNamedCurves.getByName(name);
        }
        if (curve == null)
        {
            // NISTNamedCurves is consulted only for name lookups, never in getByOID(oid).
            curve = NISTNamedCurves.getByName(name);
        }
        if (curve == null)
        {
            curve = TeleTrusTNamedCurves.getByName(name);
        }
        if (curve == null)
        {
            curve = ANSSINamedCurves.getByName(name);
        }
        if (curve == null)
        {
            curve = ECGOST3410NamedCurves.getByNameX9(name);
        }
        if (curve == null)
        {
            curve = GMNamedCurves.getByName(name);
        }

        return curve;
    }

    /**
     * return the object identifier signified by the passed in name. Null
     * if there is no object identifier associated with name.
     *
     * @return the object identifier associated with name, if present.
     */
    public static ASN1ObjectIdentifier getOID(
        String name)
    {
        ASN1ObjectIdentifier oid = X962NamedCurves.getOID(name);
        if (oid == null)
        {
            oid = SECNamedCurves.getOID(name);
        }
        if (oid == null)
        {
            oid = NISTNamedCurves.getOID(name);
        }
        if (oid == null)
        {
            oid = TeleTrusTNamedCurves.getOID(name);
        }
        if (oid == null)
        {
            oid = ANSSINamedCurves.getOID(name);
        }
        if (oid == null)
        {
            oid = ECGOST3410NamedCurves.getOID(name);
        }
        if (oid == null)
        {
            oid = GMNamedCurves.getOID(name);
        }
        if (oid == null)
        {
            // The exact, case-sensitive name "curve25519" is mapped only after every table has
            // missed.
            if (name.equals("curve25519"))
            {
                oid = CryptlibObjectIdentifiers.curvey25519;
            }
        }
        return oid;
    }

    /**
     * return the named curve name represented by the given object identifier.
     */
    public static String getName(
        ASN1ObjectIdentifier oid)
    {
        String name = X962NamedCurves.getName(oid);
        if (name == null)
        {
            name = SECNamedCurves.getName(oid);
        }
        if (name == null)
        {
            name = NISTNamedCurves.getName(oid);
        }
        if (name == null)
        {
            name = TeleTrusTNamedCurves.getName(oid);
        }
        if (name == null)
        {
            name = ANSSINamedCurves.getName(oid);
        }
        if (name == null)
        {
            name = ECGOST3410NamedCurves.getName(oid);
        }
        if (name == null)
        {
            name = GMNamedCurves.getName(oid);
        }
        if (name == null)
        {
            // CustomNamedCurves is used only here, so some oids can get a name that getOID() cannot map back to an
            // oid.
            name = CustomNamedCurves.getName(oid);
        }
        return name;
    }
}
