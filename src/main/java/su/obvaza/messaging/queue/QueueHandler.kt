/*
 * Runs one worker's endless polling loop over messaging_queue on its own transactional connection.
 * Each pass reserves the oldest eligible row under a row lock and runs the mailing task. It then
 * either schedules a retry or deletes the row, and commits to release the lock. Known
 * connection-loss messages reopen the connection in place. Any other failure rolls back, and run
 * logs it before the next pass.
 */
package su.obvaza.messaging.queue

import java.sql.Connection
import java.util.Random

import org.postgresql.util.PSQLException
import org.slf4j.LoggerFactory

import su.obvaza.messaging.scenario.ExecuteDelayedMailingTask
import su.obvaza.messaging.scenario.interactor.ExecuteCommandError

class QueueHandler(
    private val connectionDbData: ConnectionDbData,
    private val executeDelayedMailingTask: ExecuteDelayedMailingTask,
    private val retrySettings: RetrySettings
) {
    /**
     * reconnection replaces this connection in place. autoCommit stays off, so every pass ends in
     * commit or rollback.
     */
    var connection: Connection

    init {
        connection = reconnection()
    }

    fun run() {
        while (true) {
            try {
                handle()
            } catch (e: Exception) {
                // The failed task stays in the queue; the worker goes on
                LoggerFactory.getLogger(QueueHandler::class.java).error("Failed to handle a task", e)
            }

            // A random pause of 0 to 99 ms between passes, including after an empty queue, keeps
            // workers from polling in step.
            val delay = Random().nextInt(THREAD_RANDOM_FACTOR)
            Thread.sleep(delay.toLong())
        }
    }

    private fun handle() {
        try {
            connection.prepareReserveNextTask().use { reserveStatement ->
                val resultSet = reserveStatement.executeQuery()
                if (resultSet.next()) {
                    val taskInfo = TaskInfo.from(resultSet)
                    LoggerFactory.getLogger(QueueHandler::class.java).info(
                        "Executing task ${taskInfo.taskId}. It is ${taskInfo.attempts + 1} try"
                    )

                    // Retry only a failed, non-aborted result that has attempts left. With
                    // maxAttempts 5, a row at attempts 3 is retried (4 < 5), and one at attempts 4
                    // is deleted.
                    executeDelayedMailingTask.execute(taskInfo.taskId).onRight { result ->
                        if (
                            !result.isHaveSuccessResult() &&
                            taskInfo.attempts + 1 < retrySettings.maxAttempts &&
                            !result.isAborted()
                        ) {
                            connection.prepareTransferToRetry(
                                taskInfo.id,
                                retrySettings.retryDelayFrom,
                                retrySettings.retryDelayTo
                            ).use { it.execute() }
                        } else {
                            connection.prepareRemoveTask(taskInfo.id).use { it.execute() }
                        }
                    }.mapLeft {
                        // Only TaskNotFoundError deletes the row. Other errors leave it unchanged,
                        // so after commit it can be reserved again.
                        when (it) {
                            is ExecuteCommandError.TaskNotFoundError -> {
                                connection.prepareRemoveTask(taskInfo.id).use { it.execute() }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Lost connections are reopened; any other failure rolls back and propagates
            when (e) {
                is PSQLException -> {
                    // Matched by exact message text. On a match, the old transaction is abandoned
                    // and the commit below runs on the new connection.
                    when (e.message) {
                        "This connection has been closed",
                        "The connection attempt failed",
                        "FATAL: terminating connection due to administrator command" -> connection = reconnection()
                        else -> {
                            connection.rollback()
                            throw e
                        }
                    }
                }
                else -> {
                    connection.rollback()
                    throw e
                }
            }
        }

        // Commits the retry update or delete and releases the FOR UPDATE lock taken by the reserve
        // query.
        connection.commit()
    }

    private fun reconnection(): Connection {
        var connection: Connection
        do {
            try {
                connection = connectionDbData.openNewConnection()
                // Manual commit keeps the reserved row locked until handle commits or rolls back.
                connection.autoCommit = false
                return connection
            } catch (sqlEx: PSQLException) {
                val message = "Failed to connect to the database. " +
                        "Retry will be in $RECONNECTION_TIME mils. ${sqlEx.stackTraceToString()}"
                LoggerFactory.getLogger(QueueHandler::class.java).error(message)
                Thread.sleep(RECONNECTION_TIME)
            }
        } while (true)
    }

    /**
     * The defaults allow up to five runs per task, with retries 10 to 30 minutes apart.
     */
    data class RetrySettings(
        val maxAttempts: Int = 5,
        val retryDelayFrom: Int = 10,
        val retryDelayTo: Int = 30
    )

    companion object {
        private const val THREAD_RANDOM_FACTOR = 100
        private const val RECONNECTION_TIME = 500L
    }
}
