package keyparams;

import org.bouncycastle.jce.spec.GOST3410PublicKeyParameterSetSpec;

/**
    * A parameter set made of a parameter specification and three names.
    */
public interface SignatureParameters {
    /**
     * The specification is returned as an object; the three names as strings.
     */
    GOST3410PublicKeyParameterSetSpec getDigestInfo();

    String getTreeName();

    String getHashName();

    String getSeedName();
}
