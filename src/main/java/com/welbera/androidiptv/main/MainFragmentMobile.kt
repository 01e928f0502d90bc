/*
 * Adds sidebar control to the shared main screen on mobile. onCreate builds a GestureDetector.
 * onViewCreated then registers this fragment as the touch listener on the root, content and menu
 * layouts, and forwards every touch to that detector. A horizontal fling expands the sidebar on a
 * right swipe and collapses it on a left swipe, while a vertical fling is only logged. The
 * optional toggle button also collapses the sidebar when checked and expands it when unchecked.
 */
package com.welbera.androidiptv.main

import android.os.Bundle
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

class MainFragmentMobile : MainFragment(), View.OnTouchListener {

    /**
     * This is set in onCreate, which runs before onViewCreated attaches the touch listeners that
     * use it.
     */
    private lateinit var gestureDetector: GestureDetector
    /**
     * Distance is in pixels and velocity in pixels per second. Both must exceed 30 for a fling to
     * count.
     */
    private val swipeThreshold = 30
    private val swipeVelocityThreshold = 30

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.apply {

            root.setOnTouchListener(this@MainFragmentMobile)
            contentLayout.setOnTouchListener(this@MainFragmentMobile)
            menuLayout.setOnTouchListener(this@MainFragmentMobile)
            // toggleButton is nullable, so layouts without it simply get no toggle behaviour.
            toggleButton?.setOnCheckedChangeListener { _, isChecked ->
                if(isChecked){
                    collapseSidebar()
                } else {
                    expandSidebar()
                }
            }
        }
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // A null event returns false without reaching the detector.
        return gestureDetector.onTouchEvent(event ?: return false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        gestureDetector = GestureDetector(context, SwipeGestureListener())
    }

    private inner class SwipeGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            // Returning true here claims the gesture, so the detector keeps tracking it and can
            // later call onFling.
            return true
        }

        override fun onFling(
            event1: MotionEvent?,
            event2: MotionEvent,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            if (event1 == null) return false
            var result = false
            try {
                val diffY = event2.y - event1.y
                val diffX = event2.x - event1.x
                // The larger axis wins, and a tie goes to the vertical branch. For example, diffX
                // 80 and diffY -20 is horizontal, and with velocityX 500 it passes both thresholds
                // and, being positive, expands the sidebar.
                if (abs(diffX) > abs(diffY)) {
                    if (abs(diffX) > swipeThreshold && abs(velocityX) > swipeVelocityThreshold) {
                        Log.d("Swipe", "swipe left or right")
                        if (diffX > 0) {
                            // Swipe right
                            expandSidebar()
                        } else {
                            // Swipe left
                            collapseSidebar()
                        }
                        result = true
                    }
                } else {
                    // Vertical flings change nothing on screen but still report the fling as
                    // handled.
                    if (abs(diffY) > swipeThreshold && abs(velocityY) > swipeVelocityThreshold) {
                        if (diffY > 0) {
                            // Swipe bottom
                            Log.d("Swipe", "onSwipeBottom()")
                        } else {
                            // Swipe top
                            Log.d("Swipe", "onSwipeTop()")
                        }
                        result = true
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // This is false when the fling falls under either threshold or an exception was
            // caught.
            return result
        }
    }

}
