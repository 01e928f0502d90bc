package com.welbera.dataprovider.models

/** What the panel shows on the login and main screens: logo URL, QR code text and a message. */
data class UserConfig(val logo: String?, val qrCode: String?, val message: String?)
