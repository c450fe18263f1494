package config;

/** The eSIM engine's client credentials, shared by every controller instance. */
public final class AppCredentials {
    public static volatile String appId;
    public static volatile String clientId;

    private AppCredentials() {
    }
}
