/*
 * The two ways extraction fails: unknown gateway names, or a set of validation error descriptions.
 */
package su.obvaza.mailing.rest

sealed class ExtractMessageError {

    data class GatewaysDoNotExist(val gatewaysDescription: List<String>) : ExtractMessageError()

    data class OccurredErrors(val errors: Set<String>) : ExtractMessageError()
}
