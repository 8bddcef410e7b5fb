/*
 * Reasons MailingTask.create can refuse a task; the only one is an empty message collection.
 */
package su.obvaza.messaging

sealed class CreateMailingTaskError {
    object MessagesIsEmptyError : CreateMailingTaskError()
}
