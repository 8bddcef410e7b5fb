/*
 * Turns a delivery message into a delayed mailing task and records which task belongs to which
 * delivery id. It checks the id first, then extracts the messages, then schedules them with
 * AddDelayedMailingTask. Only after scheduling succeeds does it save the link from delivery id to
 * task id through SaveDeliveryIdTasksPort. That link is what the completion producer later looks
 * up.
 */
package su.obvaza.kafka

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import org.slf4j.LoggerFactory
import su.obvaza.kafka.port.SaveDeliveryIdTasksPort
import su.obvaza.messaging.scenario.AddDelayedMailingTask
import su.obvaza.messaging.scenario.interactor.AddMailingTaskError

class MailingTaskServiceImpl(
    private val addDelayedMailingTask: AddDelayedMailingTask,
    private val saveDeliveryIdTasksPort: SaveDeliveryIdTasksPort
) : MailingTaskService {
    override fun executeTask(mailingData: DeliveryMailingData): Either<SaveDeliveryTaskError, Unit> {
        // An empty id is rejected here, before any work starts. The id is passed to the scheduler
        // and is also the key of the saved mapping.
        if (mailingData.id.isEmpty()) {
            return SaveDeliveryTaskError("\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u043d\u0435 \u0431\u044b\u043b\u043e \u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u043e. \u041d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u0434\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u0441 \u043f\u0443\u0441\u0442\u044b\u043c delivery id!").left()
        }

        // Both folds only log failures. Nothing is scheduled or saved if extraction fails, and the
        // mapping is saved only once a task id exists.
        mailingData.extractMessages().fold(
            ifLeft = {
                if (it is ExtractMessageError.GatewaysDoNotExist) {
                    // Only these two extraction errors produce a log line. Any other left value is
                    // dropped silently.
                    LoggerFactory.getLogger(MailingTaskServiceImpl::class.java)
                        .error("\u0428\u043b\u044e\u0437\u044b ${it.gatewaysDescription} \u043d\u0435 \u0441\u0443\u0449\u0435\u0441\u0442\u0432\u0443\u044e\u0442")
                } else if (it is ExtractMessageError.OccurredErrors) {
                    LoggerFactory.getLogger(MailingTaskServiceImpl::class.java)
                        .error("\u041e\u0448\u0438\u0431\u043a\u0438 \u0432\u043e \u0432\u0440\u0435\u043c\u044f \u043e\u0431\u0440\u0430\u0431\u043e\u0442\u043a\u0438 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f: ${it.errors}")
                }
            },
            ifRight = { messages ->
                addDelayedMailingTask.execute(messages, mailingData.id).fold(
                    ifLeft = { err ->
                        if (err is AddMailingTaskError.MessageIsEmptyError) {
                            // Only MessageIsEmptyError is logged. Other scheduling errors pass
                            // without a trace.
                            LoggerFactory.getLogger(MailingTaskServiceImpl::class.java)
                                .error("\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u043d\u0435 \u0431\u044b\u043b\u043e \u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u043e. \u0428\u043b\u044e\u0437 \u0434\u043b\u044f \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0438 \u043d\u0435 \u0443\u043a\u0430\u0437\u0430\u043d.")
                        }
                    },
                    ifRight = { taskId ->
                        saveDeliveryIdTasksPort.save(mailingData.id, taskId)
                        LoggerFactory.getLogger(MailingTaskServiceImpl::class.java).info("Success ${taskId.id} ")
                    }
                )
            }
        )

        // Every path after the id check ends here. Callers therefore see success even when
        // extraction or scheduling failed.
        return Unit.right()
    }
}
