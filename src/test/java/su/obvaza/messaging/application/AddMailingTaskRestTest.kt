/*
 * Posts mailing requests to the running program's REST endpoint and checks what gets stored or
 * refused. The first test joins the task row to both message tables to confirm that one call
 * stores everything. The second sends several bad bodies and expects each 400 reply to contain a
 * fragment of its error.
 */
package su.obvaza.messaging.application

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.http.HttpStatus

class AddMailingTaskRestTest : IntegrationTest() {

    @Test
    fun `a valid call returns the task id and leaves the task, its messages and a queue row`() {
        // A failing bot keeps the task from completing, so its queue row is still there when it is
        // counted at the end.
        answers["/bot/pushMessageToUser"] = { 500 to "" }

        val response = post(mailing("\"TELEGRAM\",\"SMS\"", settingsKey = "some-key"))

        assertEquals(HttpStatus.OK, response.statusCode)
        val taskId = response.body!!
        val task = jdbc.queryForMap(
            """SELECT t.messages_order, tm.text AS telegram_text, tm.phone_number, sm.text AS sms_text, sm.settings_key
               FROM mailing_tasks t JOIN telegram_messages tm ON tm.id = t.message_telegram_id
               JOIN sms_messages sm ON sm.id = t.message_sms_id WHERE t.task_id = ?""",
            taskId
        )
        assertEquals("TELEGRAM,SMS", task["messages_order"])
        assertEquals("Hello", task["telegram_text"])
        // Stored without the leading +7 of the posted "+79991234567".
        assertEquals("9991234567", task["phone_number"])
        assertEquals("Hello", task["sms_text"])
        assertEquals("some-key", task["settings_key"])
        assertEquals(1, queueRows(taskId).size)
    }

    @Test
    fun `the controller answers 400 to what it cannot take`() {
        // Keys are request bodies and values are text the reply must contain: an unknown gateway,
        // a five-digit phone, a 201-character text and an empty gateway list.
        val cases = mapOf(
            mailing("\"FAX\"") to "[FAX]",
            mailing("\"SMS\"", phoneNumber = "12345") to "Некорректный номер телефона",
            mailing("\"SMS\"", text = "a".repeat(201)) to "Слишком длинное сообщение",
            mailing("") to "Шлюз для отправки не указан",
        )
        cases.forEach { (body, expected) ->
            val response = post(body)
            // The body is passed as the message so a failure shows which case broke.
            assertEquals(HttpStatus.BAD_REQUEST, response.statusCode, body)
            assertTrue(response.body!!.contains(expected), response.body)
        }
    }
}
