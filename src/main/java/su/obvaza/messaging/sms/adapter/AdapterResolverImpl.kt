/*
 * Picks the converter registered under the template's gateway type and lets it build the adapter.
 * The converter table is built once, when the object is initialized, by reflecting over the sealed
 * subclasses of AdapterConverter.
 */
package su.obvaza.messaging.sms.adapter

import arrow.core.Either
import arrow.core.left
import su.obvaza.messaging.sms.Adapter
import su.obvaza.messaging.sms.adapter.resolver.AdapterConverter

object AdapterResolverImpl : AdapterResolver {
    private val converters: Map<String, AdapterConverter>

    /**
     * Subclasses that are not objects give null and are dropped. If two share a nameAdapter, only
     * the last one is kept.
     */
    init {
        // Object instances of the sealed converter subclasses, keyed by adapter name
        converters = AdapterConverter::class.sealedSubclasses
                .map { it.objectInstance }
                .filterIsInstance<AdapterConverter>()
                .associateBy { it.nameAdapter() }
    }

    override fun resolve(smsPropertyTemplate: SmsPropertyTemplate): Either<AdapterResolver.AdapterResolveError, Adapter> {
        // A null gateway type and an unknown one both give UnsupportedSmsGateway. A null type
        // appears as "Null" in the message.
        return converters[smsPropertyTemplate.smsGateType]?.resolve(smsPropertyTemplate)
                ?: UnsupportedSmsGateway(smsPropertyTemplate.smsGateType ?: "Null").left()
    }

    class UnsupportedSmsGateway(gatewayName: String) : AdapterResolver.AdapterResolveError("Unsupported gateway $gatewayName")
    class NullSettingsSmsGateway : AdapterResolver.AdapterResolveError("Some settings is not blank")
}
