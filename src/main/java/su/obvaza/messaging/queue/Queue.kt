/*
 * On construction, starts a fixed thread pool with one QueueHandler per thread, each with its own
 * connection. The handler loops never return, so every pool thread stays occupied.
 */
package su.obvaza.messaging.queue

import java.util.concurrent.Executors

import su.obvaza.messaging.queue.valueobject.ThreadCount
import su.obvaza.messaging.scenario.ExecuteDelayedMailingTask

class Queue(
    threadCount: ThreadCount,
    connectionDbData: ConnectionDbData,
    executeDelayedMailingTask: ExecuteDelayedMailingTask,
    retrySettings: QueueHandler.RetrySettings
) {
    init {
        val executor = Executors.newFixedThreadPool(threadCount.count)
        for (it in 0 until threadCount.count) {
            executor.execute {
                QueueHandler(connectionDbData, executeDelayedMailingTask, retrySettings).run()
            }
        }
    }
}
