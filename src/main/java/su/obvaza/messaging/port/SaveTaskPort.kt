/*
 * Port for persisting a mailing task together with an optional session id.
 */
package su.obvaza.messaging.port

import su.obvaza.messaging.MailingTask

interface SaveTaskPort {
    fun save(task: MailingTask, sessionId: String?)
}
