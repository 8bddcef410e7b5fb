/*
 * Base for sendable messages, where send reports its outcome as a SendingResult.
 */
package su.obvaza.messaging

abstract class Message(val name: String) {

    abstract fun send(): SendingResult

    /**
     * Built through the factories below, and ok carries an empty description.
     */
    data class SendingResult private constructor(val status: Status, val errorDescription: String) {

        companion object {
            fun error(description: String) = SendingResult(Status.ERROR, description)

            fun ok() = SendingResult(Status.OK, "")

            fun aborted(description: String) = SendingResult(Status.ABORTED, description)
        }

    }
}
