/*
 * Outcome of one message send: sent, failed, or aborted without sending.
 */
package su.obvaza.messaging

enum class Status {
    OK, ERROR, ABORTED
}
