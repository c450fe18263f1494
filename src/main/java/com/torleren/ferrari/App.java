/*
 * Sets the static instance and application context on creation. It then registers lifecycle
 * callbacks that add each created activity to ActivityTracker, remove each destroyed one, and
 * report whether any activity is started. Last it initialises the Facebook SDK, logging a warning
 * rather than crashing when that throws. finishAllActivities closes every activity the tracker
 * holds at that moment.
 */
package com.torleren.ferrari;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

import app.auth.ActivityTracker;
import com.facebook.FacebookSdk;

/** The application: holds the app context and feeds ActivityTracker from the activity lifecycle. */
public class App extends Application {
    public static App instance;
    public static Context appContext;
    /**
     * Count of activities started but not yet stopped; above zero means the app is in the
     * foreground.
     */
    private int startedCount;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { ActivityTracker.INSTANCE.addActivity(activity); }
            // Start and stop each move the count by one. When one activity opens another, the new
            // one starts before the old one stops, so the count stays above zero and the app never
            // reports background in between.
            @Override public void onActivityStarted(Activity activity) { ActivityTracker.INSTANCE.setInForeground(++startedCount > 0); }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { ActivityTracker.INSTANCE.setInForeground(--startedCount > 0); }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            @Override public void onActivityDestroyed(Activity activity) { ActivityTracker.INSTANCE.removeActivity(activity); }
        });
        // The logout paths call LoginManager, which needs the SDK initialised (the AAR's init provider is not merged).
        try {
            FacebookSdk.sdkInitialize(this);
        } catch (RuntimeException e) {
            Log.w("App", "Facebook SDK not initialised", e);
        }
    }

    /** Finishes every live activity (the agreement dialog's "quit"). */
    public void finishAllActivities() {
        // Loops over a copy, so removals made later by onActivityDestroyed cannot disturb the
        // iteration.
        for (Activity activity : new ArrayList<>(ActivityTracker.INSTANCE.getActivityList())) {
            activity.finish();
        }
    }
}
