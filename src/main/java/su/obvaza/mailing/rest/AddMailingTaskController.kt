/*
 * Accepts a POST body with mailing data, builds messages from it and passes them to the delayed
 * mailing task. Extraction runs first, so no task is added if any gateway name is unknown or any
 * message fails validation. Each failure becomes a 400 response with a Russian text. Success
 * returns the new task's id.
 */
package su.obvaza.mailing.rest

import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController
import su.obvaza.messaging.scenario.AddDelayedMailingTask
import su.obvaza.messaging.scenario.interactor.AddMailingTaskError

@RestController
@RequestMapping(API_ADD_MAILING)
class AddMailingTaskController(
    private val addDelayedMailingTask: AddDelayedMailingTask
) {

    @PostMapping
    fun execute(@RequestBody mailingData: MailingData): ResponseEntity<*> =
        mailingData.extractMessages().fold(
            { error ->
                when(error) {
                    is ExtractMessageError.GatewaysDoNotExist -> {
                        val gatewaysDescription = error.gatewaysDescription
                        // The list is put into the text through its toString, so gateways ["FAX"]
                        // show as "[FAX]".
                        ResponseEntity.badRequest().body("Шлюзы $gatewaysDescription не существуют")
                    }
                    is ExtractMessageError.OccurredErrors -> {
                        // The error set is printed the same way, with one entry for each distinct
                        // description.
                        ResponseEntity.badRequest().body("Ошибки во время обработки сообщения: ${error.errors}")
                    }
                }
            },
            { messages ->
                addDelayedMailingTask.execute(messages).fold(
                    { addError ->
                        when (addError) {
                            is AddMailingTaskError.MessageIsEmptyError -> {
                                // This is the only interactor error handled here. It maps the
                                // empty-message rejection to a 400 response.
                                ResponseEntity.badRequest().body("Сообщение не было добавлено. Шлюз для отправки не указан.")
                            }
                        }
                    },
                    { taskId ->
                        ResponseEntity.ok(taskId.id)
                    }
                )
            }
        )
}
