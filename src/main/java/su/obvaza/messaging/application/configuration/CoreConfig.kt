/*
 * Creates the two delayed-mailing command beans from the persistence ports they need and copies
 * the configured phone-number pattern into a static on PhoneNumber. The execute command also
 * receives a relevance period in days, read from mailing.task.live.time.
 */
package su.obvaza.messaging.application.configuration

import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

import su.obvaza.mailing.common.valueobject.PhoneNumber
import su.obvaza.messaging.port.FetchTaskPort
import su.obvaza.messaging.port.SaveResultPort
import su.obvaza.messaging.port.SaveTaskPort
import su.obvaza.messaging.scenario.interactor.AddDelayedMailingTaskCommand
import su.obvaza.messaging.scenario.interactor.ExecuteDelayedMailingTaskCommand

@Configuration
class CoreConfig {

    @Bean
    fun addMailingTaskCommand(saveTaskPort: SaveTaskPort): AddDelayedMailingTaskCommand {
        return AddDelayedMailingTaskCommand(saveTaskPort)
    }

    /**
     * mailing.task.live.time has no default, so the context fails to start when that property is
     * missing.
     */
    @Bean
    fun executeMailingCommand(
        fetchTaskPort: FetchTaskPort,
        saveResultPort: SaveResultPort,
        @Value("\${mailing.task.live.time}") daysRelevant: Int
    ): ExecuteDelayedMailingTaskCommand {
        return ExecuteDelayedMailingTaskCommand(
            fetchTaskPort = fetchTaskPort,
            saveResultPort = saveResultPort,
            daysRelevant = daysRelevant
        )
    }

    /**
     * This bean exists only to assign the static mask when it is created, and the returned true
     * carries no meaning. The default pattern accepts an optional plus, an optional 7 or 8, then
     * exactly ten captured digits.
     */
    @Bean
    fun initSettings(
        @Value("\${messages.phonenumber.mask:^[+]?[78]?([0-9]{10})$}")
        phoneNumberMask: String
    ): Boolean {
        PhoneNumber.phoneNumberMask = phoneNumberMask
        return true
    }
}
