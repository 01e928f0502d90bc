package app.ext

/** A menu shown over the main screen; while one is shown the backdrop covers the screen. */
class MenuState
