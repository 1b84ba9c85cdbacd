/*
 * Tags each emitted value as not yet loaded (Init), loaded (Success with the value) or failed
 * (Error with an ErrorType).
 */
package org.calbenex.nowhere.browserforchildren.repository

sealed class DataFlowOperation<out T> {

    class Init<T>: DataFlowOperation<T>()
    class Success<T>(val value: T) : DataFlowOperation<T>()
    class Error<T>(val error: ErrorType) : DataFlowOperation<T>()

    enum class ErrorType {
        BAD_DATA,
        TIMEOUT,
        ACCESS,
        UNKNOWN
    }
}
