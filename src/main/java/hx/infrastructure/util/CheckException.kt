/*
 * Exception type thrown by checkUIThread, carrying only a message.
 */
package hx.infrastructure.util

class CheckException(msg: String) : Exception(msg)
