/*
 * Drives the Kafka side of the program. Raw strings are produced to DELIVERY_TASK, and the test
 * watches the database and DELIVERY_STATUS for the outcome. A record's delivery id is found again
 * as the task's session_id and in delivery_id_tasks, and the status record is keyed by it.
 * UUID-based ids keep tests apart on the shared topics and tables.
 */
package su.obvaza.messaging.application

import java.time.Duration
import java.util.UUID
import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerConfig
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.kafka.common.serialization.StringSerializer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.kafka.core.DefaultKafkaConsumerFactory
import org.springframework.kafka.core.KafkaTemplate
import org.springframework.kafka.test.EmbeddedKafkaBroker
import org.springframework.kafka.test.utils.KafkaTestUtils
import su.obvaza.kafka.MailingTaskCompleted

class KafkaJobTest : IntegrationTest() {

    @Autowired
    lateinit var broker: EmbeddedKafkaBroker

    @Autowired
    lateinit var kafkaTemplate: KafkaTemplate<String, MailingTaskCompleted>

    /**
     * A plain string producer, so a record need not be valid JSON; closing it through use waits
     * for pending sends before returning.
     */
    private fun send(vararg values: String) =
        KafkaProducer(KafkaTestUtils.producerProps(broker), StringSerializer(), StringSerializer()).use { producer ->
            values.forEach { producer.send(ProducerRecord("DELIVERY_TASK", it)) }
        }

    /**
     * Builds one DELIVERY_TASK JSON with the gateways in the given order and a null settingsKey;
     * values are inserted as given.
     */
    private fun record(id: String, text: String, gateways: String = "\"TELEGRAM\"", phoneNumber: String = "+79991234567") =
        """{"id":"$id","phoneNumber":"$phoneNumber","message":"$text","settingsKey":null,"gatewaysOrder":[$gateways]}"""

    /**
     * The delivery id is expected back as the session id of the task it created.
     */
    private fun tasksOfSession(deliveryId: String) =
        jdbc.queryForList("SELECT task_id FROM mailing_tasks WHERE session_id = ?", String::class.java, deliveryId)

    /**
     * Counting Telegram rows by text checks records that have no usable session id, such as the
     * empty-id one.
     */
    private fun telegramTexts(text: String) =
        jdbc.queryForObject("SELECT count(*) FROM telegram_messages WHERE text = ?", Int::class.java, text)

    @Test
    fun `a delivery task is saved, sent and reported on DELIVERY_STATUS under its delivery id`() {
        answers["/bot/pushMessageToUser"] = { 200 to "" }
        val deliveryId = "delivery-${UUID.randomUUID()}"

        send(record(deliveryId, "Kafka job"))

        waitFor { tasksOfSession(deliveryId).isNotEmpty() }
        val taskId = tasksOfSession(deliveryId).single()
        // The delivery id mapping is polled on its own rather than checked once after the task
        // appears.
        waitFor { jdbc.queryForList("SELECT delivery_id FROM delivery_id_tasks WHERE task_id = ?", String::class.java, taskId) == listOf(deliveryId) }
        // A fresh random group id, so this reader shares no committed offsets with any other
        // consumer.
        DefaultKafkaConsumerFactory(
            KafkaTestUtils.consumerProps("status-reader-${UUID.randomUUID()}", "false", broker),
            StringDeserializer(), StringDeserializer()
        ).createConsumer().use { consumer ->
            broker.consumeFromAnEmbeddedTopic(consumer, "DELIVERY_STATUS")
            var status: ConsumerRecord<String, String>? = null
            // Each poll waits up to 500 ms, and records from other tests are skipped by matching
            // the key to this delivery id.
            waitFor { status = KafkaTestUtils.getRecords(consumer, Duration.ofMillis(500)).find { it.key() == deliveryId }; status != null }
            // The status JSON carries the task id nested as an object, next to the OK status.
            assertTrue(status!!.value().contains(""""taskId":{"id":"$taskId"}"""), status!!.value())
            assertTrue(status!!.value().contains(""""status":"OK""""), status!!.value())
        }
    }

    @Test
    fun `DELIVERY_STATUS is sent with the producer settings, not the consumer ones`() {
        // acks=all comes only from the producer property in the test setup, so finding it shows
        // the template was built from producer settings.
        val configs = kafkaTemplate.producerFactory.configurationProperties
        assertEquals("all", configs[ProducerConfig.ACKS_CONFIG])
        assertFalse(configs.containsKey(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG))
    }

    @Test
    fun `a record that is not JSON is skipped and the next one is taken`() {
        val deliveryId = "after-garbage-${UUID.randomUUID()}"

        // Both records go in one call to one partition, so the valid one follows the garbage, and
        // its task proves the listener moved past it.
        send("this is not JSON", record(deliveryId, "After garbage"))

        waitFor { tasksOfSession(deliveryId).isNotEmpty() }
    }

    @Test
    fun `a record with an empty id, an unknown gateway or a wrong phone number saves nothing`() {
        val marker = "marker-${UUID.randomUUID()}"

        // The valid marker record goes last; with one partition, once its task exists the three
        // bad records before it have already been handled.
        send(
            record("", "Empty id $marker"),
            record("bad-$marker", "Bad gateway $marker", "\"TELEGRAM\",\"PIGEON\""),
            record("phone-$marker", "Bad phone $marker", phoneNumber = "12345"),
            record(marker, "Marker")
        )

        waitFor { tasksOfSession(marker).isNotEmpty() }
        // Texts carry the marker, so the counts ignore rows left by other tests.
        listOf("Empty id", "Bad gateway", "Bad phone").forEach { assertEquals(0, telegramTexts("$it $marker"), it) }
        assertTrue(tasksOfSession("bad-$marker").isEmpty() && tasksOfSession("phone-$marker").isEmpty())
    }
}
