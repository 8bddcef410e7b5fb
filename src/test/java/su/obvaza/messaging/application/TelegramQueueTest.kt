/*
 * Checks the queue that sends Telegram tasks. Success removes the queue row and saves OK, while a
 * failure saves ERROR and reschedules with one attempt more. The last allowed attempt removes the
 * row, a task whose handling throws leaves the workers running, and a task past its live time is
 * saved as ABORTED without being sent. Tasks enter through the REST endpoint, or through
 * SaveTaskPort followed by a hand-published MailingTaskAddedEvent.
 */
package su.obvaza.messaging.application

import java.sql.Timestamp
import java.time.LocalDateTime
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import su.obvaza.mailing.common.event.EventPublisher
import su.obvaza.mailing.common.valueobject.PhoneNumber
import su.obvaza.messaging.MailingTask
import su.obvaza.messaging.MailingTaskAddedEvent
import su.obvaza.messaging.TaskId
import su.obvaza.messaging.port.SaveTaskPort
import su.obvaza.messaging.telegram.TelegramMessage
import su.obvaza.messaging.telegram.valueobject.MessageText
import su.obvaza.mailing.common.time.TimeProvider

class TelegramQueueTest : IntegrationTest() {

    @Autowired
    lateinit var saveTaskPort: SaveTaskPort

    @Autowired
    lateinit var eventPublisher: EventPublisher

    /**
     * The bot receives the message text as the request body, so requests are matched by text.
     */
    private fun botRequests(text: String) = received.filter { it.path == "/bot/pushMessageToUser" && it.body == text }

    /**
     * Posts a Telegram-only task to a failing bot and returns once its queue row is marked RETRY
     * after the first attempt.
     */
    private fun postFailing(text: String): String {
        answers["/bot/pushMessageToUser"] = { 500 to "" }
        val taskId = post(mailing("\"TELEGRAM\"", text = text)).body!!
        waitFor { queueRows(taskId).firstOrNull()?.get("status") == "RETRY" }
        return taskId
    }

    @Test
    fun `a task is sent to the bot, its result saved as OK and its queue row removed`() {
        answers["/bot/pushMessageToUser"] = { 200 to "" }

        val taskId = post(mailing("\"TELEGRAM\"", text = "Telegram job")).body!!

        waitFor { results(taskId).isNotEmpty() && queueRows(taskId).isEmpty() }
        assertEquals(listOf("TELEGRAM" to "OK"), results(taskId).map { it["message_name"] to it["state"] })
        // The phone number reaches the bot as a query parameter without the leading +7.
        assertEquals("9991234567", botRequests("Telegram job").single().query["phoneNumber"])
    }

    @Test
    fun `messages after the first one sent are not sent`() {
        answers["/bot/pushMessageToUser"] = { 200 to "" }

        // Sending the SMS would need a cash server lookup with key first-wins; none happens
        // because Telegram already succeeded.
        val taskId = post(mailing("\"TELEGRAM\",\"SMS\"", text = "First wins", settingsKey = "first-wins")).body!!

        waitFor { queueRows(taskId).isEmpty() }
        assertEquals(listOf("TELEGRAM" to "OK"), results(taskId).map { it["message_name"] to it["state"] })
        assertTrue(received.none { it.query["key"] == "first-wins" })
    }

    @Test
    fun `a failed send is retried later with one attempt more`() {
        val before = LocalDateTime.now(TimeProvider.clock())
        val taskId = postFailing("Failing once")

        val row = queueRows(taskId).single()
        assertEquals(1, row["attempts"])
        val sendTime = (row["send_time"] as Timestamp).toLocalDateTime()
        // The next send time must fall after the start plus 5 minutes and before now plus 11
        // minutes, which pins the retry delay without depending on exact timing.
        assertTrue(sendTime.isAfter(before.plusMinutes(5)) && sendTime.isBefore(LocalDateTime.now(TimeProvider.clock()).plusMinutes(11)))
        assertEquals("ERROR", results(taskId).single()["state"])
    }

    @Test
    fun `the last attempt removes the queue row`() {
        val taskId = postFailing("Failing to the end")

        // The retry is due now, and it is the last of queue.retry.max_attempts = 3
        jdbc.update("UPDATE messaging_queue SET attempts = 2, send_time = now() - interval '1 day' WHERE task_id = ?", taskId)

        // Only one more bot request happens: the first failure plus this last attempt make two
        // requests and two ERROR results.
        waitFor { queueRows(taskId).isEmpty() }
        assertEquals(2, botRequests("Failing to the end").size)
        assertEquals(listOf("ERROR", "ERROR"), results(taskId).map { it["state"] })
    }

    @Test
    fun `a task whose handling throws leaves the workers running`() {
        answers["/bot/pushMessageToUser"] = { 200 to "" }
        // A stored phone number that can't be read back makes the handling throw
        val broken = TaskId(UUID.randomUUID().toString())
        val message = TelegramMessage(MessageText.from("Broken").getOrNull()!!, PhoneNumber.from("+79991234567").getOrNull()!!)
        saveTaskPort.save(MailingTask(broken, listOf(message), LocalDateTime.now(TimeProvider.clock())), null)
        // The phone number is overwritten after saving, because the value object would refuse such
        // a value on creation.
        jdbc.update("UPDATE telegram_messages SET phone_number = 'broken' WHERE id = (SELECT message_telegram_id FROM mailing_tasks WHERE task_id = ?)", broken.id)
        // Publishing the event by hand is what puts the saved task before the workers.
        eventPublisher.publish(MailingTaskAddedEvent(broken))
        try {
            // Time for every worker to take the broken task
            Thread.sleep(1000)
            // A task posted afterwards still gets a result, which shows a worker survived the
            // exception.
            val taskId = post(mailing("\"TELEGRAM\"", text = "After a broken task")).body!!

            waitFor { results(taskId).isNotEmpty() }
        } finally {
            // The broken row is removed even when the test fails, so it is not left in the shared
            // queue for later tests.
            jdbc.update("DELETE FROM messaging_queue WHERE task_id = ?", broken.id)
        }
    }

    @Test
    fun `a task older than mailing task live time is aborted, not sent`() {
        answers["/bot/pushMessageToUser"] = { 200 to "" }
        val taskId = TaskId(UUID.randomUUID().toString())
        val message = TelegramMessage(MessageText.from("Too late").getOrNull()!!, PhoneNumber.from("+79991234567").getOrNull()!!)
        // Created four days back, which the test treats as older than the configured live time.
        saveTaskPort.save(MailingTask(taskId, listOf(message), LocalDateTime.now(TimeProvider.clock()).minusDays(4)), null)

        eventPublisher.publish(MailingTaskAddedEvent(taskId))

        waitFor { results(taskId.id).isNotEmpty() && queueRows(taskId.id).isEmpty() }
        assertEquals("ABORTED", results(taskId.id).single()["state"])
        // No bot request may carry the text.
        assertTrue(botRequests("Too late").isEmpty())
    }
}
