/*
 * Estimates bits of security for finite-field and elliptic-curve sizes and decides whether a
 * crypto service is quantum-vulnerable. Finite-field bit lengths map through a step table, while
 * curve sizes use half the field size capped at 256. isQuantumVulnerable first checks the type of
 * the parameter object and only then falls back to a case-insensitive lookup of the service name
 * in a fixed set that is built once when the class loads.
 */
package org.bouncycastle.crypto.constraints;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.crypto.CryptoServiceProperties;
import org.bouncycastle.crypto.params.CramerShoupKeyParameters;
import org.bouncycastle.crypto.params.CramerShoupParameters;
import org.bouncycastle.crypto.params.DHKeyParameters;
import org.bouncycastle.crypto.params.DHParameters;
import org.bouncycastle.crypto.params.DSAKeyParameters;
import org.bouncycastle.crypto.params.DSAParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.params.Ed448PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed448PublicKeyParameters;
import org.bouncycastle.crypto.params.ElGamalKeyParameters;
import org.bouncycastle.crypto.params.ElGamalParameters;
import org.bouncycastle.crypto.params.GOST3410KeyParameters;
import org.bouncycastle.crypto.params.GOST3410Parameters;
import org.bouncycastle.crypto.params.NaccacheSternKeyParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PublicKeyParameters;
import org.bouncycastle.crypto.params.X448PrivateKeyParameters;
import org.bouncycastle.crypto.params.X448PublicKeyParameters;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.util.Strings;

public class ConstraintUtils
{
    /**
     * Names are stored upper-cased so that a lookup matches a service name in any letter case.
     */
    private static final Set<String> QUANTUM_VULNERABLE_SERVICES = new HashSet<String>();

    static
    {
        String[] services = new String[]{"RSA", "RSAKem", "RSAKeyGen",
                "DSA", "DSAKeyGen",
                "DH", "DHU", "DHB", "DHKeyGen", "DHBasicKeyGen", "MQV",
                "ECDH", "ECCDH", "ECCDHU", "ECMQV", "ECDSA", "ECNR", "ECGOST3410", "ECIESKem", "ECVKO", "ECCSI",  "ECKeyGen",
                "GOST3410", "GOST3410KeyGen", "SM2", "SM2KE", "SM2KeyGen",
                "X25519", "X25519KeyGen", "X448", "X448KeyGen", "Ed25519", "Ed25519KeyGen", "Ed448", "Ed448KeyGen",
                "ElGamalKeyGen", "CramerShoup", "CramerShoupKeyGen", "NaccacheStern", "NaccacheStern KeyGen",
                "DSTU4145", "BIP340"};

        for (int i = 0; i != services.length; i++)
        {
            // For example, "Ed25519" is stored as "ED25519".
            QUANTUM_VULNERABLE_SERVICES.add(Strings.toUpperCase(services[i]));
        }
    }

    public static int bitsOfSecurityFor(
        BigInteger p)
    {
        // Uses the bit length of p, so a 2048-bit modulus gives 112.
        return bitsOfSecurityForFF(p.bitLength());
    }

    public static int bitsOfSecurityFor(
        ECCurve curve)
    {
        // Half the field size, rounded up: 255 gives 128, while 521 gives 261, which is then
        // capped at 256.
        int fSize = (curve.getFieldSize() + 1) / 2;

        return fSize > 256 ? 256 : fSize;
    }

    public static int bitsOfSecurityForFF(
        int fSize)
    {
        // Step table: below 1024 gives 20, 1024 to 2047 gives 80, 2048 to 3071 gives 112, 3072 to
        // 7679 gives 128, 7680 to 15359 gives 192, and 15360 or more gives 256; for example, 4096
        // gives 128.
        if (fSize >= 2048)
        {
            return (fSize >= 3072) ? (fSize >= 7680 ? (fSize >= 15360 ? 256 : 192) : 128) : 112;
        }
        else
        {
            return (fSize >= 1024) ? 80 : 20;
        }
    }

    public static boolean isQuantumVulnerable(CryptoServiceProperties properties)
    {
        Object params = properties.getParams();
        // True when the parameter object is any of the listed RSA, DSA, DH, EC, ElGamal, GOST3410,
        // Cramer-Shoup, Naccache-Stern, X25519, X448, Ed25519 or Ed448 key or parameter types;
        // null params match none of them.
        boolean isFF = params instanceof RSAKeyParameters || params instanceof DSAKeyParameters || params instanceof DSAParameters ||
            params instanceof DHKeyParameters || params instanceof DHParameters ||
            params instanceof ECKeyParameters || params instanceof ECDomainParameters ||
            params instanceof ElGamalKeyParameters || params instanceof ElGamalParameters ||
            params instanceof GOST3410KeyParameters || params instanceof GOST3410Parameters ||
            params instanceof CramerShoupKeyParameters ||  params instanceof CramerShoupParameters ||
            params instanceof NaccacheSternKeyParameters || params instanceof X25519PrivateKeyParameters ||
            params instanceof X25519PublicKeyParameters || params instanceof X448PrivateKeyParameters ||
            params instanceof X448PublicKeyParameters || params instanceof Ed25519PrivateKeyParameters ||
            params instanceof Ed25519PublicKeyParameters || params instanceof Ed448PrivateKeyParameters ||
            params instanceof Ed448PublicKeyParameters;

        // The name lookup runs only when the type check failed; if the service name is null, the
        // result is false.
        if (!isFF)
        {
            String serviceName = properties.getServiceName();
            if (serviceName != null)
            {
                if (QUANTUM_VULNERABLE_SERVICES.contains(Strings.toUpperCase(serviceName)))
                {
                    return true;
                }
            }
        }
        // At this point the result is true exactly when the type check matched, and false
        // otherwise.
        return isFF;
    }
}
