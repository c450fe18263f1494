package keyparams;

import paramspec.ParameterSetSpec;

/**
    * A parameter set made of a parameter specification and three names.
    */
public interface SignatureParameters {
    /**
     * The specification is returned as an object; the three names as strings.
     */
    ParameterSetSpec getDigestInfo();

    String getTreeName();

    String getHashName();

    String getSeedName();
}
