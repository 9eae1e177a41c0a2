/*
 * Callbacks for the outcome of a request: success with an action, failure with a string resource
 * ID, validation failure, expiry and loading.
 */
package au.com.eldezo.eldezo.apis

import com.google.gson.JsonObject

import retrofit2.Response

interface RequestListener {

    fun onSuccess(response: Response<JsonObject>?, action: String?)

    fun onFailure(response: Response<JsonObject>?, stringResID: Int)

    fun onValidationFailure(response: Response<JsonObject>?)

    fun onExpired()

    fun onLoading()

}
