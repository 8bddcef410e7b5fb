// Stand-in for the Telegram bot: takes a phone number and a text and delivers the message
// by writing it to the output
package stubs

const val TELEGRAM_BOT_PORT = 3300

fun startTelegramBot() = startServer(
    TELEGRAM_BOT_PORT,
    mapOf(
        "/bot/pushMessageToUser" to { exchange ->
            val phoneNumber = exchange.query()["phoneNumber"]
            val text = exchange.body()
            if (exchange.requestMethod != "POST" || phoneNumber.isNullOrEmpty() || text.isEmpty()) {
                exchange.answer(400, "phoneNumber and a text are required")
            } else {
                println("$phoneNumber: $text")
                exchange.answer(200, "")
            }
        }
    )
)
