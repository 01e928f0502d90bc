package app.ext

import androidx.lifecycle.f0_2
import androidx.lifecycle.g0_2
import androidx.lifecycle.v_2
import logging.AppLog
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A lifecycle-aware observable that sends only new updates after subscription.
 *
 * An observer is only called after an explicit call to p() or clear().
 *
 * Note that only one observer is going to be notified of changes.
 */
class SingleLiveEvent<T> : f0_2<T>() {

  private val pending = AtomicBoolean(false)

  override fun i(owner: v_2, observer: g0_2<in T>) {

    if (g()) {
      AppLog.log("Multiple observers registered but only one will be notified of changes.")
    }

    super.i(owner) {
      if (pending.compareAndSet(true, false)) {
        observer.i(it)
      }
    }
  }
  override fun p(t: T?) {
    pending.set(true)
    super.p(t)
  }

  /**
   * Sets a null value, notifying the observer.
   */
  fun clear() {
    p(null)
  }

  companion object
}
