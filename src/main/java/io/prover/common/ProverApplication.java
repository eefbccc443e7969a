package io.prover.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The application, reachable from code that has no context, and the count of its started
 * activities.
 */
public class ProverApplication extends Application implements Application.ActivityLifecycleCallbacks {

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
    }

    public int getStartedActivities() {
        return startedActivities;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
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
