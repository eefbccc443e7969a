/*
 * Keeps a static reference to itself, and counts through its own activity lifecycle callbacks how
 * many activities are between onStart and onStop.
 */
package io.prover.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import io.prover.common.provider.ProviderExternalUtil;
import io.prover.common.writeable.ExternalUtil;

/**
 * The application, reachable from code that has no context, and the count of its started
 * activities. Documents open and share through the app's file provider unless the app sets
 * another ExternalUtil.
 */
public class ProverApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Set in onCreate, so getApp returns null before the application is created.
     */
    private static ProverApplication app;

    private int startedActivities;

    public static ProverApplication getApp() {
        return app;
    }

    public static String getAppPackageName() {
        return app.getPackageName();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        registerActivityLifecycleCallbacks(this);
        // A subclass that sets ExternalUtil before calling super.onCreate keeps its own.
        if (ExternalUtil.INSTANCE == null) {
            ExternalUtil.setINSTANCE(new ProviderExternalUtil());
        }
    }

    public int getStartedActivities() {
        return startedActivities;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Goes up on each start and down on each stop, so 0 means no activity is started.
        startedActivities++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
