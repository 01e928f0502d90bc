package app.ext

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import logging.AppLog
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A lifecycle-aware observable that sends only new updates after subscription.
 *
 * An observer is only called after an explicit call to setValue() or clear().
 *
 * Note that only one observer is going to be notified of changes.
 */
class SingleLiveEvent<T> : MutableLiveData<T>() {

  private val pending = AtomicBoolean(false)

  override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {

    if (hasActiveObservers()) {
      AppLog.log("Multiple observers registered but only one will be notified of changes.")
    }

    super.observe(owner) {
      if (pending.compareAndSet(true, false)) {
        observer.onChanged(it)
      }
    }
  }
  override fun setValue(t: T?) {
    pending.set(true)
    super.setValue(t)
  }

  /**
   * Drops a value that no observer has seen yet.
   */
  fun reset() {
    pending.set(false)
  }

  /**
   * Sets a null value, notifying the observer.
   */
  fun clear() {
    value = null
  }
}
