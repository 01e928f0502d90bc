package com.welbera.dataprovider.models

/** The panel that serves the user; url is its base address, streams included. */
data class Server(val url: String, val name: String)
