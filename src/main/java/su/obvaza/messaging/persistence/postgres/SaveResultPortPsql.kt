/*
 * Stores one result row per message of a MailingResult, all stamped with the result's date, then
 * publishes the events the result has collected.
 */
package su.obvaza.messaging.persistence.postgres

import java.sql.Timestamp

import su.obvaza.mailing.common.event.EventPublisher
import su.obvaza.messaging.MailingResult
import su.obvaza.messaging.persistence.postgres.entity.ResultMailingDao
import su.obvaza.messaging.persistence.postgres.repository.ResultMailingRepository
import su.obvaza.messaging.port.SaveResultPort

class SaveResultPortPsql(
    private val resultMailingRepository: ResultMailingRepository,
    private val eventPublisher: EventPublisher
) : SaveResultPort {

    override fun save(result: MailingResult) {
        // Each (message, sendingResult) pair becomes a row with the message name and the status
        // enum name as text, and id 0 is passed for every row.
        resultMailingRepository.saveAll(
            result.results.map { (message, sendingResult) ->
                ResultMailingDao(
                    id = 0,
                    taskId = result.taskId.id,
                    messageName = message.name,
                    state = sendingResult.status.name,
                    description = sendingResult.errorDescription,
                    executedTime = Timestamp.valueOf(result.date),
                )
            }
        )
        // Events go out only after saveAll returns, so an exception while saving publishes none.
        result.flushEvents().forEach(eventPublisher::publish)
    }
}
