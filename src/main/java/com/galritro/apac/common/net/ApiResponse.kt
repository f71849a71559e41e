/*
 * Carries an API call's result code, untyped payload, optional HTTP status and attempt counters
 * defaulting to zero.
 */
package com.galritro.apac.common.net

data class ApiResponse(var responseCode: CommsConstants.ApiResponseCodes?,
                       var responseObject: Any?,
                       var httpResponseCode: Int? = null,
                       var maxAttempts: Int = 0,
                       var failedAttempts: Int = 0)
