package rendazo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.Key;
import java.security.PrivateKey;

import pqc.PqcIdentifiers;
import pqc.SphincsKeyParams;

import pkcs.PrivateKeyRecord;

import asn1.ElementSet;
import asn1.EncodableObject;
import asn1.ObjectId;
import asn1.OctetString;

import keyfactory.PrivateKeyDecoder;
import keyfactory.PrivateKeyEncoder;
import keyinfo.AlgorithmId;
import params.SphincsPrivateParams;
import util.ByteArrays;

/**
 * All state is transient; serialization carries only the encoded key bytes.
 */
public class SphincsPrivateKey
    implements PrivateKey, Key {
    private static final long serialVersionUID = 1L;
    private transient ObjectId oid;
    private transient SphincsPrivateParams keyParams;
    private transient ElementSet attributes;

    public SphincsPrivateKey(PrivateKeyRecord keyInfo)
        throws IOException {
        this.populate(keyInfo);
    }

    private void populate(PrivateKeyRecord keyInfo)
        throws IOException {
        this.attributes = keyInfo.getAttributes();
        // Only the digest algorithm's identifier is kept from the algorithm parameters; equals,
        // hashCode and the fallback encoding depend on it.
        this.oid = SphincsKeyParams.getInstance(keyInfo.getAlgorithmId().getParameters()).getDigestAlgorithm().getOid();
        this.keyParams = (SphincsPrivateParams)PrivateKeyDecoder.decode(keyInfo);
    }

    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Reads the byte array in the same order writeObject wrote it, after the default fields.
        this.populate(PrivateKeyRecord.fromBytes((byte[]) in.readObject()));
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
        // Equality covers the digest identifier and the raw key data only, matching hashCode.
        return this.oid.matches(other.oid) && ByteArrays.areEqual(this.keyParams.getKeyData(), other.keyParams.getKeyData());
    }

    public final String getAlgorithm() {
        return "SPHINCS-256";
    }

    public byte[] getEncoded() {
        try {
            EncodableObject privateKeyInfo;
            // With a digest on the parameters the encoder builds the record. Without one the
            // record is rebuilt from the stored identifier, with the same attributes.
            if (this.keyParams.getDigest() != null) {
                privateKeyInfo = PrivateKeyEncoder.encode(this.keyParams, this.attributes);
            } else {
                // No digest on the parameters: build the encoding from the stored OID
                AlgorithmId algId = new AlgorithmId(PqcIdentifiers.sphincs256, new SphincsKeyParams(new AlgorithmId(this.oid)));

                privateKeyInfo = new PrivateKeyRecord(algId, new OctetString(this.keyParams.getKeyData()), this.attributes);
            }

            return privateKeyInfo.encode();
        } catch (IOException e) {
        }
        // When encoding throws an IOException, the caller gets null.
        return null;
    }
    
    @Override
public String getFormat() {
    // Must agree with the structure getEncoded builds: a private key record with attributes.
    return "PKCS#8";
}
    
    public int hashCode() {
        // Combines the same two fields equals compares, so equal keys hash alike.
        return this.oid.hashCode() + 37 * ByteArrays.hash(this.keyParams.getKeyData());
    }
}
