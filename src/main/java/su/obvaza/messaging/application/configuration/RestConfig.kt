/*
 * Exposes AddMailingTaskController as a bean and hands it the add-delayed-mailing command bean
 * defined in CoreConfig.
 */
package su.obvaza.messaging.application.configuration

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

import su.obvaza.mailing.rest.AddMailingTaskController
import su.obvaza.messaging.scenario.interactor.AddDelayedMailingTaskCommand

@Configuration
class RestConfig {

    @Bean
    fun addMailingTaskController(
        addMailingTaskCommand: AddDelayedMailingTaskCommand
    ): AddMailingTaskController {
        return AddMailingTaskController(addMailingTaskCommand)
    }
}
