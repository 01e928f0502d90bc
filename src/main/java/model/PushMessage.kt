package model

/** A push message; topic is the username it was sent to. */
data class PushMessage(val topic: String, val title: String, val message: String)
