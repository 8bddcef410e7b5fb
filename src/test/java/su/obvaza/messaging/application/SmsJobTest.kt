/*
 * Runs one SMS through the whole program and checks the saved result and the parameters the
 * gateway received. The cash server hands out a template only for the key sms-job, and that
 * template names a gateway type whose URL points back at the in-process server.
 */
package su.obvaza.messaging.application

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SmsJobTest : IntegrationTest() {

    @Test
    fun `an SMS is sent through the gateway that the key's template names`() {
        answers["/CSrest/rest/v2/properties/find/sms/property/templates/by/key"] = { exchange ->
            if (exchange.requestURI.query == "key=sms-job") {
                200 to """{"smsGateType": "SMS_RU", "smsUrl": "$serverUrl/sms-ru", "regexpTransformPhoneForSms": "7\\1",
                          "fromSms": "Obvaza", "smsAuthorizationKey": "api-1"}"""
            } else {
                404 to ""
            }
        }
        answers["/sms-ru"] = { 200 to """{"status": "OK"}""" }

        val taskId = post(mailing("\"SMS\"", text = "SMS job", settingsKey = "sms-job")).body!!

        waitFor { results(taskId).isNotEmpty() }
        assertEquals(listOf("SMS" to "OK"), results(taskId).map { it["message_name"] to it["state"] })
        val sms = received.single { it.path == "/sms-ru" && it.query["msg"] == "SMS job" }
        // The gateway receives 79991234567, the posted +7 number after the template's phone
        // transformation.
        assertEquals("79991234567", sms.query["to"])
        assertEquals("api-1", sms.query["api_id"])
    }
}
