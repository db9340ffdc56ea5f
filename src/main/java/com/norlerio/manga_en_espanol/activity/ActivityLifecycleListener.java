/*
 * The resume callback writes the resumed activity into the static MangaUtils.currentActivity
 * field. Every other lifecycle and memory callback here is empty, so this listener never clears or
 * changes that field on pause, stop or destroy.
 */
package com.norlerio.manga_en_espanol.activity;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

import com.norlerio.manga_en_espanol.common.MangaUtils;

/**
 * Keeps MangaUtils.currentActivity on the activity in front, for the background code that needs one.
 */
public class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Each resume overwrites the field. If activity A resumes and then B resumes, the field
        // holds B until yet another activity resumes.
        MangaUtils.currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onTrimMemory(int level) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }
}
