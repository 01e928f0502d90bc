/*
 * Records each fragment lifecycle event as a Bugsnag navigation breadcrumb, so crash reports show
 * recent fragment history. Once registered with a FragmentManager, every overridden callback
 * passes the fragment and a fixed label naming that callback to recordBreadcrumb, which does all
 * the work. The class keeps no state, so one instance can serve any number of managers.
 * Breadcrumbs appear in whatever order the FragmentManager fires the callbacks.
 */
package app.ext

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.bugsnag.android.BreadcrumbType
import com.bugsnag.android.Bugsnag

class FragmentBreadcrumbs : FragmentManager.FragmentLifecycleCallbacks() {

    /**
     * Uses the fragment's runtime class rather than the declared type, so a subclass is logged
     * under its own simple name. The callback label goes into the breadcrumb metadata under the
     * FragmentLifecycleCallback key.
     */
    private fun recordBreadcrumb(fragment: Fragment, callbackName: String) {
        val fragmentClass = fragment::class.java
        Bugsnag.leaveBreadcrumb(fragmentClass.simpleName, hashMapOf<String, Any>("FragmentLifecycleCallback" to callbackName), BreadcrumbType.NAVIGATION)
    }


    override fun onFragmentAttached(fm: FragmentManager, f: Fragment, context: Context) {
        this.recordBreadcrumb(f, "onFragmentAttached()")
    }

    override fun onFragmentCreated(fm: FragmentManager, f: Fragment, savedInstanceState: Bundle?) {
        this.recordBreadcrumb(f, "onFragmentCreated()")
    }

    override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
        this.recordBreadcrumb(f, "onFragmentDestroyed()")
    }

    override fun onFragmentDetached(fm: FragmentManager, f: Fragment) {
        this.recordBreadcrumb(f, "onFragmentDetached()")
    }

    override fun onFragmentPaused(fm: FragmentManager, f: Fragment) {
        this.recordBreadcrumb(f, "onFragmentPaused()")
    }

    /**
     * Fires before onFragmentAttached, so each attach produces two breadcrumbs.
     */
    override fun onFragmentPreAttached(fm: FragmentManager, f: Fragment, context: Context) {
        this.recordBreadcrumb(f, "onFragmentPreAttached()")
    }

    /**
     * Fires before the fragment's onCreate, so it is followed by a separate onFragmentCreated
     * breadcrumb.
     */
    override fun onFragmentPreCreated(fm: FragmentManager, f: Fragment, savedInstanceState: Bundle?) {
        this.recordBreadcrumb(f, "onFragmentPreCreated()")
    }

    override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
        this.recordBreadcrumb(f, "onFragmentResumed()")
    }

    override fun onFragmentSaveInstanceState(fm: FragmentManager, f: Fragment, outState: Bundle) {
        this.recordBreadcrumb(f, "onFragmentSaveInstanceState()")
    }

    override fun onFragmentStarted(fm: FragmentManager, f: Fragment) {
        this.recordBreadcrumb(f, "onFragmentStarted()")
    }

    override fun onFragmentStopped(fm: FragmentManager, f: Fragment) {
        this.recordBreadcrumb(f, "onFragmentStopped()")
    }

    override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
        this.recordBreadcrumb(f, "onFragmentViewCreated()")
    }

    override fun onFragmentViewDestroyed(fm: FragmentManager, f: Fragment) {
        this.recordBreadcrumb(f, "onFragmentViewDestroyed()")
    }
}
