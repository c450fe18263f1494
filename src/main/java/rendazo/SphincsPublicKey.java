package rendazo;

import keyinfo.AlgorithmId;
import keyinfo.PublicKeyRecord;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.Key;
import java.security.PublicKey;

import pqc.PqcIdentifiers;
import pqc.SphincsKeyParams;

import keyfactory.PublicKeyDecoder;
import keyfactory.PublicKeyEncoder;

import asn1.EncodableObject;
import asn1.ObjectId;

import params.SphincsPublicParams;
import util.ByteArrays;

/**
 * All state is transient; serialization carries only the encoded key bytes.
 */
public class SphincsPublicKey
    implements PublicKey, Key {
    private static final long serialVersionUID = 1L;
    private transient ObjectId oid;
    private transient SphincsPublicParams keyParams;

    public SphincsPublicKey(PublicKeyRecord keyInfo)
        throws IOException {
        this.populate(keyInfo);
    }
    
    private void populate(PublicKeyRecord keyInfo)
        throws IOException {
        // Only the digest algorithm's identifier is kept; equals, hashCode and the fallback
        // encoding use it.
        this.oid = SphincsKeyParams.getInstance(keyInfo.getAlgorithmId().getParameters()).getDigestAlgorithm().getOid();
        this.keyParams = (SphincsPublicParams)PublicKeyDecoder.decode(keyInfo);
    }
    
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Reads the byte array in the same order writeObject wrote it, after the default fields.
        this.populate(PublicKeyRecord.fromBytes((byte[]) in.readObject()));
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
        // Equality covers the digest identifier and the raw key data only, matching hashCode.
        return this.oid.matches(other.oid) && ByteArrays.areEqual(this.keyParams.getKeyData(), other.keyParams.getKeyData());
    }

    public final String getAlgorithm() {
        return "SPHINCS-256";
    }

    public byte[] getEncoded() {
        try {
            EncodableObject publicKeyInfo;
            if (this.keyParams.getDigest() != null) {
                publicKeyInfo = PublicKeyEncoder.encode(this.keyParams);
            } else {
                // No digest on the parameters: build the encoding from the stored OID
                AlgorithmId algId1 = new AlgorithmId(PqcIdentifiers.sphincs256, new SphincsKeyParams(new AlgorithmId(this.oid)));

                // Unlike the private key, this record carries no attributes.
                publicKeyInfo = new PublicKeyRecord(algId1, this.keyParams.getKeyData());
            }

            return publicKeyInfo.encode();
        } catch (IOException e) {
        }
        // When encoding throws an IOException, the caller gets null.
        return null;
    }
    
    @Override
public String getFormat() {
    // Must agree with the structure getEncoded builds: a public key record.
    return "X.509";
}
    
    public int hashCode() {
        return this.oid.hashCode() + 37 * ByteArrays.hash(this.keyParams.getKeyData());
    }
}
