/*
 * Left value of executeTask, carrying only a text description.
 */
package su.obvaza.kafka

class SaveDeliveryTaskError(val description: String) {
}
