// Stand-in for the cash server: answers the SMS property template stored for a key in a JSON file
package stubs

import com.google.gson.JsonParser
import java.io.File
import java.util.Base64

const val CASH_SERVER_PORT = 38051
const val CASH_SERVER_USER = "admin"
const val CASH_SERVER_PASSWORD = "admin"

fun startCashServer(templatesFile: File) {
    val templates = JsonParser.parseString(templatesFile.readText()).asJsonObject
    val credentials = Base64.getEncoder().encodeToString("$CASH_SERVER_USER:$CASH_SERVER_PASSWORD".toByteArray())
    startServer(
        CASH_SERVER_PORT,
        mapOf(
            "/CSrest/rest/v2/properties/find/sms/property/templates/by/key" to { exchange ->
                val key = exchange.query()["key"]
                when {
                    exchange.requestHeaders.getFirst("Authorization") != "Basic $credentials" ->
                        exchange.answer(401, "Unauthorized")
                    key == null || !templates.has(key) -> exchange.answer(404, "No template for key $key")
                    else -> exchange.answer(200, templates.get(key).toString())
                }
            }
        )
    )
}
