package keyparams;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
    * A key that carries both a private and a public part.
    */
public interface KeyPairKey
    extends Key {
    /**
        * Returns the private part of this key.
        *
        * @return the PrivateKey object.
        */
    PrivateKey getPrivateKeyPart();

    /**
        * Returns the public part of this key.
        *
        * @return the PublicKey object.
        */
    PublicKey getPublicKeyPart();
}
