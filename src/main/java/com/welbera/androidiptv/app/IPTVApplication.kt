package com.welbera.androidiptv.app

import android.app.Application
import androidx.work.Configuration
import app.component.AppComponent
import com.bugsnag.android.Bugsnag
import com.bugsnag.android.EndpointConfiguration
import com.phqdeluxe.qd.R

class IPTVApplication : Application(), Configuration.Provider {

    lateinit var component: AppComponent
        private set

    override fun onCreate() {
        super.onCreate()
        // Crash reports and sessions go to the endpoints of the settings, which point at this machine.
        Bugsnag.start(this, com.bugsnag.android.Configuration(getString(R.string.bugsnag_api_key)).apply {
            endpoints = EndpointConfiguration(getString(R.string.bugsnag_notify_url), getString(R.string.bugsnag_sessions_url))
        })
        component = AppComponent(this)
    }

    /** WorkManager starts on demand with this configuration, as no library manifest is merged. */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
