package keyparams;

/**
    * An object that exposes a parameter set.
    */
public interface Parameterized {
    /**
     * Implementers return their parameter set through this single accessor.
     */
    SignatureParameters getParameters();
}
