/*
 * Credentials that are put into stream URLs, plus the account's expDate.
 */
package com.welbera.dataprovider.models

data class User(val username: String, val password: String, val expDate: Long)
