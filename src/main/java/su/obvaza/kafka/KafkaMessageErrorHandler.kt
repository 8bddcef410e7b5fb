/*
 * Error handler for Spring Kafka listener containers. Every exception, whether from a single
 * record or elsewhere in the consumer, is logged with its stack trace. A record that cannot be
 * deserialized is skipped by seeking one offset past it and committing; other exceptions are only
 * logged.
 */
package su.obvaza.kafka

import org.apache.kafka.clients.consumer.Consumer
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.common.errors.RecordDeserializationException
import org.springframework.kafka.listener.CommonErrorHandler
import org.springframework.kafka.listener.MessageListenerContainer

class KafkaMessageErrorHandler : CommonErrorHandler {

    override fun handleOne(
        thrownException: Exception,
        record: ConsumerRecord<*, *>,
        consumer: Consumer<*, *>,
        container: MessageListenerContainer
    ): Boolean {
        manageException(thrownException, consumer)
        // Returning true tells the container this record's error counts as handled.
        return true
    }

    override fun handleOtherException(
        thrownException: Exception,
        consumer: Consumer<*, *>,
        container: MessageListenerContainer,
        batchListener: Boolean
    ) {
        manageException(thrownException, consumer)
    }

    private fun manageException(ex: Exception, consumer: Consumer<*, *>) {
        logger().error(ex.stackTraceToString())
        if (ex is RecordDeserializationException) {
            // Skip the record that cannot be deserialized
            consumer.seek(ex.topicPartition(), ex.offset() + 1)
            // Committing right after the seek stores the new position, so a record at offset N
            // that failed to deserialize is not read again after a restart or rebalance; reading
            // resumes at N + 1.
            consumer.commitSync()
        } else {
            logger().error("Exception not handled")
        }
    }
}
