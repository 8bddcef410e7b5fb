/*
 * Errors from executing a stored mailing task; the only variant is a task id with no stored task.
 */
package su.obvaza.messaging.scenario.interactor

@Suppress("Unused")
sealed class ExecuteCommandError {
    data object TaskNotFoundError : ExecuteCommandError()
}
