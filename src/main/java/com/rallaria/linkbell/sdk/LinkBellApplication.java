/*
 * Ties the SDK to the application: on creation it hands itself to LinkBellSdk as context and
 * registers one lifecycle helper for all of the app's activities. The helper keeps a
 * creation-ordered list of live activities, guarded by locking on that list, and a count of
 * started activities that drives the foreground flag.
 */
package com.rallaria.linkbell.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Application base of an app that embeds the door-bell SDK. It tracks the activity stack (for
 * SwipeBackHandler) and whether the app is in the foreground (GlobalConfig.isAppForeground).
 */
public class LinkBellApplication extends Application {
    public static boolean isInCallPage = false;
    public static boolean isInVideoPage = false;

    private final ActivityLifecycleHelper activityLifecycleHelper = new ActivityLifecycleHelper();

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any activity exists, so LinkBellSdk has a context even before init runs.
        LinkBellSdk.getInstance().context = this;
        registerActivityLifecycleCallbacks(activityLifecycleHelper);
    }

    public ActivityLifecycleHelper getActivityLifecycleHelper() {
        return activityLifecycleHelper;
    }

    public static class ActivityLifecycleHelper implements ActivityLifecycleCallbacks {
        private final List<Activity> activities = new ArrayList<>();
        private int started;

        /**
         * The activity under the top one, or null when there is none.
         */
        public Activity getPreviousActivity() {
            synchronized (activities) {
                int size = activities.size();
                // The top is the last created activity still alive; e.g. with A, B and C created
                // in that order and none destroyed, size 3 gives index 1, which is B.
                return size > 1 ? activities.get(size - 2) : null;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            synchronized (activities) {
                activities.add(activity);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            started++;
            GlobalConfig.isAppForeground = true;
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            started--;
            // A count is used rather than a flag because moving between two activities starts the
            // new one before stopping the old one: started goes 1, 2, 1 and never reaches 0, so
            // the app stays foreground.
            GlobalConfig.isAppForeground = started > 0;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            synchronized (activities) {
                activities.remove(activity);
            }
        }
    }
}
