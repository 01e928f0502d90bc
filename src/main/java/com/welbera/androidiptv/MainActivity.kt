/*
 * An activity shell that registers FragmentBreadcrumbs on its fragments and closes the push client
 * on final exit.
 */
package com.welbera.androidiptv

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import app.ext.FragmentBreadcrumbs
import app.ext.appComponent
import com.phqdeluxe.qd.R

/** Hosts the navigation graph, which starts at the login screen. */
class MainActivity : FragmentActivity(R.layout.activity_main) {

    override fun onCreate(savedInstanceState: Bundle?) {
        // It is registered before super.onCreate so that fragments restored there are covered too,
        // and true extends it to child fragments.
        supportFragmentManager.registerFragmentLifecycleCallbacks(FragmentBreadcrumbs(), true)
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // isFinishing is false on a configuration change, so the push client is closed only when
        // the activity really ends.
        if (isFinishing) appComponent.closePushClient()
    }
}
