/*
 * Stores the result of running or aborting a mailing task; the execute command calls it only after
 * a task was found.
 */
package su.obvaza.messaging.port

import su.obvaza.messaging.MailingResult

interface SaveResultPort {
    fun save(result: MailingResult)
}
