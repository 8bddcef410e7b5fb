/*
 * Scenario contract for running a stored mailing task by id, returning either a command error or
 * the mailing result that was produced.
 */
package su.obvaza.messaging.scenario

import arrow.core.Either
import su.obvaza.messaging.MailingResult
import su.obvaza.messaging.TaskId
import su.obvaza.messaging.scenario.interactor.ExecuteCommandError

interface ExecuteDelayedMailingTask {
    fun execute(taskId: TaskId): Either<ExecuteCommandError, MailingResult>
}
