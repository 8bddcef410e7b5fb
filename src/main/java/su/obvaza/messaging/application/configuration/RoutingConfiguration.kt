/*
 * Forces the embedded server's context path to empty. The configured server.servlet.context-path
 * (default /messaging) goes to WrapRequestFilter instead, which is registered near the front of
 * the servlet filter chain. Handling the prefix is therefore left to that filter rather than the
 * servlet container.
 */
package su.obvaza.messaging.application.configuration

import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.web.server.WebServerFactoryCustomizer
import org.springframework.boot.web.servlet.FilterRegistrationBean
import org.springframework.boot.web.servlet.server.ConfigurableServletWebServerFactory
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.web.filter.OncePerRequestFilter

import su.obvaza.messaging.application.configuration.servlet.context.WrapRequestFilter

@Configuration
class RoutingConfiguration {

    companion object {
        /**
         * Lower filter order values run earlier, so this places the wrap filter ahead of every
         * filter with a higher order.
         */
        private const val ROUTING_FILTER_ORDER = -1000001

    }

    // Clears the servlet context path of the embedded web server
    @Bean
    fun webServerFactoryCustomizer(): WebServerFactoryCustomizer<ConfigurableServletWebServerFactory> {
        // This customizer replaces whatever context path the property set, which is why
        // wrapRequestFilter reads the same property itself.
        return WebServerFactoryCustomizer { factory: ConfigurableServletWebServerFactory ->
            factory.setContextPath("")
        }
    }

    @Bean
    fun wrapRequestFilter(
        @Value("\${server.servlet.context-path:/messaging}")
        springContextPath: String
    ): WrapRequestFilter {
        return WrapRequestFilter(springContextPath)
    }

    @Bean
    fun wrapRequestFilterRegistrationBean(filter: WrapRequestFilter): FilterRegistrationBean<OncePerRequestFilter> {
        // Registering through this bean fixes the filter's name and its position in the chain.
        return FilterRegistrationBean<OncePerRequestFilter>().also {
            it.filter = filter
            it.setName("wrapRequestFilter")
            it.order = ROUTING_FILTER_ORDER
        }
    }
}
