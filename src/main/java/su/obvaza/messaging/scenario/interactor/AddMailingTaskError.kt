/*
 * Errors that adding a delayed mailing task can report; the only variant is an empty message
 * collection.
 */
package su.obvaza.messaging.scenario.interactor

@Suppress("Unused")
sealed class AddMailingTaskError {
    object MessageIsEmptyError : AddMailingTaskError()
}
