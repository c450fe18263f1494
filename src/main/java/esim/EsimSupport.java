package esim;

import android.content.Context;

/** The app's entry to the eSIM engine: one EuiccController for the application. */
public final class EsimSupport extends EuiccController {
    private static EsimSupport instance;

    private final Context application;

    private EsimSupport(Context context) {
        super(context);
        application = context.getApplicationContext();
    }

    /** One instance per application (a test run starts a new application for each test). */
    public static synchronized EsimSupport getInstance(Context context) {
        if (instance == null || instance.application != context.getApplicationContext()) {
            instance = new EsimSupport(context);
        }
        return instance;
    }
}
