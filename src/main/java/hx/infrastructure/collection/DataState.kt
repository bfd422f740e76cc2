package hx.infrastructure.collection

/**
 * UI state of loaded data; a failure carries only the message to show. Covariant, so a
 * [Failure] fits a DataState of any type.
 */
sealed class DataState<out T> {
    /**
     * The data is exposed to the UI as it is.
     */
    class Success<out T>(val data: T) : DataState<T>()

    /**
     * It holds only text to show; the cause is not kept.
     */
    class Failure(val message: String) : DataState<Nothing>()
}
