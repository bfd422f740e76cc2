/*
 * Declares a single hook that receives a thrown error for handling.
 */
package hx.infrastructure.facility

interface ErrorInterceptor {
    fun interceptError(throwable: Throwable)
}
