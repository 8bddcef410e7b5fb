/*
 * Entry point for adding a mailing task from a collection of messages; it returns the new TaskId
 * or an AddMailingTaskError, and sessionId defaults to null.
 */
package su.obvaza.messaging.scenario

import arrow.core.Either
import su.obvaza.messaging.Message
import su.obvaza.messaging.TaskId
import su.obvaza.messaging.scenario.interactor.AddMailingTaskError

interface AddDelayedMailingTask {
    fun execute(messages: Collection<Message>, sessionId: String? = null): Either<AddMailingTaskError, TaskId>
}
