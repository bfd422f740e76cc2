package hx.infrastructure.collection

/**
 * UI state of a running action. [Loading] and [Success] are singletons, so they can be compared
 * with ==.
 */
sealed class ActionState {
    /**
     * Loading is a singleton, so one instance is shared by every action.
     */
    object Loading : ActionState()

    object Success : ActionState()

    class Failure(val throwable: Throwable) : ActionState()
}
