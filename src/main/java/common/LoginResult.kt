/*
 * The outcomes of a login: a user, bad credentials, expiry with its date, or a server failure.
 */
package common

import com.welbera.dataprovider.models.User

sealed class LoginResult {
    data class Success(val user: User) : LoginResult()
    object InvalidCredentials : LoginResult()
    data class Expired(val expDate: Long) : LoginResult()
    object ServerError : LoginResult()
}
