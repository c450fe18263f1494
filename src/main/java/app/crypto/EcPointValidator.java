/*
 * Checks whether an affine point satisfies the short Weierstrass equation of a prime-field curve;
 * the public-key variant reads the key's point and passes its coordinates to the point check.
 */
package app.crypto;

import java.math.BigInteger;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

public class EcPointValidator {

    public static boolean isPointOnCurve(BigInteger x, BigInteger y, ECParameterSpec params) {
        EllipticCurve curve = params.getCurve();
        BigInteger a = curve.getA();
        BigInteger b = curve.getB();
        // The cast requires a prime field, so a curve over a binary field throws
        // ClassCastException here.
        BigInteger p = ((ECFieldFp) curve.getField()).getP();

        // y^2 = x^3 + ax + b (mod p)
        BigInteger lhs = y.pow(2).mod(p);
        BigInteger rhs = x.pow(3).add(a.multiply(x)).add(b).mod(p);
        return lhs.equals(rhs);
    }

    public static boolean isPublicKeyOnCurve(ECPublicKey pubKey, ECParameterSpec params) {
        ECPoint w = pubKey.getW();
        return isPointOnCurve(w.getAffineX(), w.getAffineY(), params);
    }
}
