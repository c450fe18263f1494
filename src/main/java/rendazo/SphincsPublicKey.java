/*
 * Wraps a SPHINCS-256 public key decoded from an X.509 SubjectPublicKeyInfo, keeping the
 * tree-digest OID and the BouncyCastle key parameters. Both fields are transient. Java
 * serialization writes the getEncoded bytes, and readObject rebuilds the fields through populate,
 * as the constructor does. Equality and hash use the OID and raw key bytes.
 */
package rendazo;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.Key;
import java.security.PublicKey;

import org.bouncycastle.pqc.asn1.PQCObjectIdentifiers;
import org.bouncycastle.pqc.asn1.SPHINCS256KeyParams;

import org.bouncycastle.pqc.crypto.util.PublicKeyFactory;
import org.bouncycastle.pqc.crypto.util.SubjectPublicKeyInfoFactory;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;

import org.bouncycastle.pqc.crypto.sphincs.SPHINCSPublicKeyParameters;
import org.bouncycastle.util.Arrays;

public class SphincsPublicKey
    implements PublicKey, Key {
    private static final long serialVersionUID = 1L;
    private transient ASN1ObjectIdentifier oid;
    private transient SPHINCSPublicKeyParameters keyParams;

    public SphincsPublicKey(SubjectPublicKeyInfo keyInfo)
        throws IOException {
        this.populate(keyInfo);
    }
    
    private void populate(SubjectPublicKeyInfo keyInfo)
        throws IOException {
        // The tree-digest OID comes from the algorithm parameters, so getEncoded can still name
        // the digest when the key parameters lack one.
        this.oid = SPHINCS256KeyParams.getInstance(keyInfo.getAlgorithm().getParameters()).getTreeDigest().getAlgorithm();
        // The cast assumes the factory returns SPHINCS parameters for this key info.
        this.keyParams = (SPHINCSPublicKeyParameters)PublicKeyFactory.createKey(keyInfo);
    }
    
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Reads the byte array written by writeObject after the default fields, in the same order.
        this.populate(SubjectPublicKeyInfo.getInstance((byte[]) in.readObject()));
    }
    
    private void writeObject(ObjectOutputStream out)
        throws IOException {
        out.defaultWriteObject();
        out.writeObject(this.getEncoded());
    }
    
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SphincsPublicKey)) {
            return false;
        }
        SphincsPublicKey other = (SphincsPublicKey)o;
        // Two keys are equal only when both the digest OID and every key byte match.
        return this.oid.equals(other.oid) && Arrays.areEqual(this.keyParams.getKeyData(), other.keyParams.getKeyData());
    }

    public final String getAlgorithm() {
        return "SPHINCS-256";
    }

    public byte[] getEncoded() {
        try {
            ASN1Object publicKeyInfo;
            // When the key parameters carry a tree digest, the library factory builds the
            // structure. Otherwise the algorithm identifier is built from the stored OID.
            if (this.keyParams.getTreeDigest() != null) {
                publicKeyInfo = SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(this.keyParams);
            } else {
                // No digest on the parameters: build the encoding from the stored OID
                AlgorithmIdentifier algId = new AlgorithmIdentifier(PQCObjectIdentifiers.sphincs256, new SPHINCS256KeyParams(new AlgorithmIdentifier(this.oid)));

                // The raw key bytes become the bit-string contents of the SubjectPublicKeyInfo.
                publicKeyInfo = new SubjectPublicKeyInfo(algId, this.keyParams.getKeyData());
            }

            return publicKeyInfo.getEncoded();
        } catch (IOException e) {
        }
        // On an IOException while encoding, null is returned instead of throwing.
        return null;
    }
    
    @Override
public String getFormat() {
    return "X.509";
}
    
    public int hashCode() {
        // Uses the same inputs as equals, so equal keys hash alike.
        return this.oid.hashCode() + 37 * Arrays.hashCode(this.keyParams.getKeyData());
    }
}
