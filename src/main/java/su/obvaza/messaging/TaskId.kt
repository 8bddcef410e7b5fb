/*
 * Identity of a mailing task, compared by its string ID.
 */
package su.obvaza.messaging

data class TaskId(val id: String)
