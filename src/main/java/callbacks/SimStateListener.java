package callbacks;

/** Told when an enabled embedded subscription has loaded after a SIM state change. */
public interface SimStateListener {
    void onSimLoaded(int slotId, int subId, String iccid);
}
