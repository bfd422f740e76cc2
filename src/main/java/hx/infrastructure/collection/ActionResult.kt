package hx.infrastructure.collection

/**
 * Outcome of an action that returns no data.
 */
sealed class ActionResult {
    /**
     * This is a singleton, so it can be compared with == or is.
     */
    object Success : ActionResult()

    /**
     * It carries the cause for the caller to report or rethrow.
     */
    class Failure(val throwable: Throwable) : ActionResult()
}
