/*
 * Starts the Spring application, scanning only the configuration package for components, and
 * prints any startup exception instead of propagating it.
 */
package su.obvaza.messaging.application

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication
import org.springframework.context.annotation.ComponentScan

@SpringBootApplication
@ComponentScan("su.obvaza.messaging.application.configuration")
class Starter

fun main(args: Array<String>) {
    try {
        runApplication<Starter>(*args)
    } catch (ex: Exception) {
        ex.printStackTrace()
    }
}
