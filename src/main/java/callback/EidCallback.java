package callback;

/** Receives the result code and the EID ("" when it cannot be read). */
public interface EidCallback {
    void onResult(int code, String eid);
}
