package keyparams;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
    * A private key made of two private keys and one public key.
    */
public interface PrivateKeyBundle
    extends PrivateKey {
    /**
        * Returns the first private key of this bundle.
        *
        * @return the PrivateKey object.
        */
    PrivateKey getPrivateKeyFirst();

    /**
        * Returns the second private key of this bundle.
        *
        * @return the PrivateKey object.
        */
    PrivateKey getPrivateKeySecond();

    /**
        * Returns the public key of this bundle.
        *
        * @return the PublicKey object.
        */
    PublicKey getPublicKeyPart();
}
