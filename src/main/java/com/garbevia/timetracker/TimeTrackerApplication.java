package com.garbevia.timetracker;

import android.app.Application;

import com.garbevia.timetracker.webservices.VolleyHelper;
import com.garbevia.tools.devices.FCSDeviceManager;

/**
 * Sets up the request queue and the readers before MainActivity's first request and onResume.
 */
public class TimeTrackerApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        VolleyHelper.init(this);
        FCSDeviceManager.init(this);
    }
}
