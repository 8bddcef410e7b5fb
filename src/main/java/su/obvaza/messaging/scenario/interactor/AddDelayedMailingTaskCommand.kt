/*
 * Creates a mailing task under a freshly generated random UUID, stores it together with the
 * optional session id, and returns the new id. Errors from task creation in the domain are
 * translated into this scenario's own error type, so callers only see AddMailingTaskError.
 */
package su.obvaza.messaging.scenario.interactor

import arrow.core.Either
import arrow.core.left
import su.obvaza.messaging.CreateMailingTaskError
import su.obvaza.messaging.MailingTask
import su.obvaza.messaging.Message
import su.obvaza.messaging.TaskId
import su.obvaza.messaging.port.SaveTaskPort
import su.obvaza.messaging.scenario.AddDelayedMailingTask
import java.util.UUID

class AddDelayedMailingTaskCommand(private val saveTaskPort: SaveTaskPort) : AddDelayedMailingTask {

    override fun execute(
        messages: Collection<Message>,
        sessionId: String?
    ): Either<AddMailingTaskError, TaskId> {

        val taskIdEither = TaskId(UUID.randomUUID().toString())
            .let { MailingTask.create(it, messages) }
            .onRight { saveTaskPort.save(it, sessionId) }
            .map { it.taskId }

        return when (taskIdEither) {
            is Either.Right -> Either.Right(taskIdEither.value)
            is Either.Left -> when (taskIdEither.value) {
                CreateMailingTaskError.MessagesIsEmptyError
                -> AddMailingTaskError.MessageIsEmptyError.left()
            }
        }
    }
}
