/*
 * Returns a random Long from from to to, both inclusive. For example, 10 and 30 yields 10 to 30.
 */
package su.obvaza.messaging.queue

import java.util.Random

fun Random.generateFromTo(from: Int, to: Int): Long {
    val difference = to - from + 1
    return (nextInt(difference) + from).toLong()
}
