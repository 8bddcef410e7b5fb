// Stand-in: starts the stand-ins for the outside servers that the messaging service calls
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

fun main(args: Array<String>) {
    startTelegramBot()
    startCashServer(File(args.firstOrNull() ?: "templates.json"))
    startSmsGateways()
}

fun startServer(port: Int, routes: Map<String, (HttpExchange) -> Unit>) {
    HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        routes.forEach { (path, handler) -> createContext(path) { exchange -> exchange.use(handler) } }
        start()
    }
    println("Listening on 127.0.0.1:$port: ${routes.keys.joinToString()}")
}

fun HttpExchange.query(): Map<String, String> =
    (requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }.associate {
        it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), StandardCharsets.UTF_8)
    }

fun HttpExchange.body(): String = requestBody.readAllBytes().toString(StandardCharsets.UTF_8)

fun HttpExchange.answer(status: Int, body: String) {
    val bytes = body.toByteArray(StandardCharsets.UTF_8)
    sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    responseBody.write(bytes)
}
