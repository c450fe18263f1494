/*
 * Wraps a SPHINCS-256 private key decoded from a PKCS#8 PrivateKeyInfo, keeping the tree-digest
 * OID, the BouncyCastle key parameters and the optional attribute set. All three fields are
 * transient. Java serialization writes the getEncoded bytes, and readObject rebuilds the fields
 * through populate, the same path the constructor uses. Equality and hash use the OID and raw key
 * bytes only.
 */
package rendazo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.Key;
import java.security.PrivateKey;

import org.bouncycastle.pqc.asn1.PQCObjectIdentifiers;
import org.bouncycastle.pqc.asn1.SPHINCS256KeyParams;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;

import org.bouncycastle.pqc.crypto.util.PrivateKeyFactory;
import org.bouncycastle.pqc.crypto.util.PrivateKeyInfoFactory;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.pqc.crypto.sphincs.SPHINCSPrivateKeyParameters;
import org.bouncycastle.util.Arrays;

public class SphincsPrivateKey
    implements PrivateKey, Key {
    private static final long serialVersionUID = 1L;
    private transient ASN1ObjectIdentifier oid;
    private transient SPHINCSPrivateKeyParameters keyParams;
    private transient ASN1Set attributes;

    public SphincsPrivateKey(PrivateKeyInfo keyInfo)
        throws IOException {
        this.populate(keyInfo);
    }

    private void populate(PrivateKeyInfo keyInfo)
        throws IOException {
        this.attributes = keyInfo.getAttributes();
        // The tree-digest OID is read from the algorithm parameters and kept separately, so
        // getEncoded can rebuild the algorithm identifier when the key parameters carry no digest.
        this.oid = SPHINCS256KeyParams.getInstance(keyInfo.getPrivateKeyAlgorithm().getParameters()).getTreeDigest().getAlgorithm();
        // The cast assumes the factory returns SPHINCS parameters for this key info.
        this.keyParams = (SPHINCSPrivateKeyParameters)PrivateKeyFactory.createKey(keyInfo);
    }

    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Reads the byte array that writeObject writes after the default fields. The two methods
        // must keep the same order.
        this.populate(PrivateKeyInfo.getInstance((byte[]) in.readObject()));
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
        if (!(o instanceof SphincsPrivateKey)) {
            return false;
        }
        SphincsPrivateKey other = (SphincsPrivateKey)o;
        // Attributes are not compared, so keys that differ only in attributes are equal.
        return this.oid.equals(other.oid) && Arrays.areEqual(this.keyParams.getKeyData(), other.keyParams.getKeyData());
    }

    public final String getAlgorithm() {
        return "SPHINCS-256";
    }

    public byte[] getEncoded() {
        try {
            ASN1Object privateKeyInfo;
            // When the key parameters know their tree digest, the library factory builds the
            // PKCS#8 structure. Otherwise it is built by hand from the stored OID.
            if (this.keyParams.getTreeDigest() != null) {
                privateKeyInfo = PrivateKeyInfoFactory.createPrivateKeyInfo(this.keyParams, this.attributes);
            } else {
                // No digest on the parameters: build the encoding from the stored OID
                AlgorithmIdentifier algId = new AlgorithmIdentifier(PQCObjectIdentifiers.sphincs256, new SPHINCS256KeyParams(new AlgorithmIdentifier(this.oid)));

                // The raw key bytes go into an octet string, and the attributes from decoding are
                // carried over unchanged.
                privateKeyInfo = new PrivateKeyInfo(algId, new DEROctetString(this.keyParams.getKeyData()), this.attributes);
            }

            return privateKeyInfo.getEncoded();
        } catch (IOException e) {
        }
        // On an IOException while encoding, null is returned instead of throwing.
        return null;
    }
    
    @Override
public String getFormat() {
    return "PKCS#8";
}
    
    public int hashCode() {
        // Built from the same OID and key bytes that equals compares, so equal keys get equal
        // hashes.
        return this.oid.hashCode() + 37 * Arrays.hashCode(this.keyParams.getKeyData());
    }
}
