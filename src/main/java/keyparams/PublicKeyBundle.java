package keyparams;

import java.security.PublicKey;

/**
    * A public key made of two public keys.
    */
public interface PublicKeyBundle
    extends PublicKey {
    /**
        * Returns the first public key of this bundle.
        *
        * @return the PublicKey object.
        */
    PublicKey getPublicKeyFirst();

    /**
        * Returns the second public key of this bundle.
        *
        * @return the PublicKey object.
        */
    PublicKey getPublicKeySecond();
}
