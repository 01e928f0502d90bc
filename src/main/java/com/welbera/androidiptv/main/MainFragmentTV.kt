package com.welbera.androidiptv.main

/** The main screen on TV. */
class MainFragmentTV : MainFragment()
