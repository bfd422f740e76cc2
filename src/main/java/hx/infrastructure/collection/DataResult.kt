package hx.infrastructure.collection

/**
 * Outcome of a call that returns data. Covariant, so a [Failure] is a DataResult of any type.
 */
sealed class DataResult<out T> {
    /**
     * The data is returned by getOrThrow.
     */
    class Success<out T>(val data: T) : DataResult<T>()

    /**
     * The Nothing type argument lets a failure fit any DataResult.
     */
    class Failure(val throwable: Throwable) : DataResult<Nothing>()

    /**
     * The data of a [Success]; a [Failure] rethrows its throwable.
     */
    fun getOrThrow(): T = when (this) {
        is Success -> data
        is Failure -> throw throwable
    }
}
