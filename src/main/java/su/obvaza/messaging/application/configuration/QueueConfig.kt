/*
 * Builds the database-backed task queue from queue.* properties. Connection settings are assembled
 * first. A migration runner then runs while its bean is created, and the Queue is created only
 * after it, with a handler thread count and retry settings. AddTaskWhenDelayedMailingCreated,
 * built on the same connection data, is registered as a listener on the in-memory publisher.
 */
package su.obvaza.messaging.application.configuration

import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.DependsOn

import su.obvaza.messaging.application.event.EventPublisherInMemory
import su.obvaza.messaging.queue.ConnectionDbData
import su.obvaza.messaging.queue.Queue
import su.obvaza.messaging.queue.QueueHandler
import su.obvaza.messaging.queue.migration.MigrationRunner
import su.obvaza.messaging.queue.rule.AddTaskWhenDelayedMailingCreated
import su.obvaza.messaging.queue.valueobject.ThreadCount
import su.obvaza.messaging.scenario.ExecuteDelayedMailingTask

@Configuration
class QueueConfig {

    /**
     * The port stays a String. Each value falls back to its default when the property is absent.
     */
    @Bean
    fun connectionData(
        @Value("\${queue.database.name:messaging_db}") dataBaseName: String,
        @Value("\${queue.database.host:localhost}") dataBaseHost: String,
        @Value("\${queue.database.user:postgres}") dataBaseUser: String,
        @Value("\${queue.database.password:postgres}") dataBasePassword: String,
        @Value("\${queue.database.port:5432}") dataBasePort: String
    ): ConnectionDbData {
        return ConnectionDbData(
            dataBaseName = dataBaseName,
            dataBaseHost = dataBaseHost,
            dataBasePort = dataBasePort,
            dataBaseUser = dataBaseUser,
            dataBasePassword = dataBasePassword
        )
    }

    /**
     * run is called inside the bean method, so migrations happen during context startup. If run
     * throws, bean creation fails and startup stops.
     */
    @Bean("migration_runner")
    fun migrationQueue(connectionData: ConnectionDbData): MigrationRunner {
        return MigrationRunner(connectionData).also { it.run() }
    }

    /**
     * DependsOn names the migration bean, so the queue is created only after migrations have run.
     * The name must match the one at the migration bean.
     */
    @Bean
    @DependsOn("migration_runner")
    fun queue(
        @Value("\${queue.handler.count:5}") handlerCount: Int,
        @Value("\${queue.retry.max_attempts:5}") maxAttempts: Int,
        @Value("\${queue.retry.random_delay.start_range.minutes:5}") from: Int,
        @Value("\${queue.retry.random_delay.end_range.minutes:10}") to: Int,
        connectionData: ConnectionDbData,
        executeDelayedMailingTask: ExecuteDelayedMailingTask
    ): Queue {
        // An invalid count is logged and replaced by ThreadCount.default(). For example, with
        // handlerCount = 0, if from rejects it, the left branch runs. The log text says 5, but the
        // actual value is whatever default() returns.
        val threadCount = ThreadCount.from(handlerCount).fold(
            ifLeft = { error ->
                LoggerFactory.getLogger(QueueConfig::class.java).error(
                    "Count of handlers = $handlerCount is not valid: ${error.messageAboutError}. Use default value 5"
                )
                ThreadCount.default()
            },
            ifRight = { it }
        )

        // Retry attempts and the delay range in minutes (defaults 5 to 10) are passed through
        // unchecked here.
        return Queue(
            threadCount = threadCount,
            connectionDbData = connectionData,
            executeDelayedMailingTask = executeDelayedMailingTask,
            retrySettings = QueueHandler.RetrySettings(
                maxAttempts = maxAttempts,
                retryDelayFrom = from,
                retryDelayTo = to
            )
        )
    }

    /**
     * Registered on creation like completeTaskRule, so only events published after this bean
     * exists reach it.
     */
    @Bean
    fun addTaskRule(connectionData: ConnectionDbData, publisher: EventPublisherInMemory) : AddTaskWhenDelayedMailingCreated {
        val listener = AddTaskWhenDelayedMailingCreated(connectionData)
        publisher.registerListener(listener)
        return listener
    }
}
