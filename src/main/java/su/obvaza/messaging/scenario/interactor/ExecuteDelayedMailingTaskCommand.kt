/*
 * Runs a stored mailing task by id: fetches it, turns a missing task into TaskNotFoundError, then
 * executes or aborts it depending on its age, and saves the resulting MailingResult. The age limit
 * in days is injected at construction, and a lookup that finds nothing stores nothing.
 */
package su.obvaza.messaging.scenario.interactor

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import su.obvaza.messaging.MailingResult
import su.obvaza.messaging.TaskId
import su.obvaza.messaging.port.FetchTaskPort
import su.obvaza.messaging.port.SaveResultPort
import su.obvaza.messaging.scenario.ExecuteDelayedMailingTask

class ExecuteDelayedMailingTaskCommand(
    private val fetchTaskPort: FetchTaskPort,
    private val saveResultPort: SaveResultPort,
    private val daysRelevant: Int
) : ExecuteDelayedMailingTask {
    override fun execute(taskId: TaskId): Either<ExecuteCommandError, MailingResult> {
        return fetchTaskPort.getTaskById(taskId)
            .let { task ->
                task?.right() ?: ExecuteCommandError.TaskNotFoundError.left()
            }
            .map {
                // Tasks older than daysRelevant days are aborted instead of executed
                if (ChronoUnit.DAYS.between(it.createdAt, LocalDateTime.now()) > daysRelevant) {
                    it.abort()
                } else {
                    it.execute()
                }
            }
            .onRight(saveResultPort::save)
    }
}
