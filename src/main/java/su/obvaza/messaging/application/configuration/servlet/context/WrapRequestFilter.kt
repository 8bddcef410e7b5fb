/*
 * A servlet filter that runs once per request and makes a configured path prefix look like part of
 * the context path to everything downstream. It always passes a ServletContextFacadeRequestWrapper
 * down the chain. The wrapper's paths are overridden only when the servlet path starts with the
 * prefix.
 */
package su.obvaza.messaging.application.configuration.servlet.context

import jakarta.servlet.FilterChain
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse

import org.springframework.web.filter.OncePerRequestFilter

class WrapRequestFilter(private val context: String) : OncePerRequestFilter() {

    // Moves the configured prefix from the servlet path into the context path
    override fun doFilterInternal(request: HttpServletRequest, response: HttpServletResponse, filterChain: FilterChain) {
        val wrapper = ServletContextFacadeRequestWrapper(request)
        val servletPath = request.servletPath
        // This is a plain string prefix test. With context /api, servlet path /api/send becomes
        // context path <original>/api and servlet path /send. Requests that do not match keep
        // their original paths.
        if (servletPath.startsWith(context)) {
            wrapper.customContextPath = request.contextPath + context

            var newPath = request.servletPath.substring(context.length)
            // A request for the bare prefix leaves an empty remainder, which is replaced by / so
            // the servlet path is never empty.
            if (newPath.isEmpty()) {
                newPath = "/"
            }

            wrapper.customServletPath = newPath
        }

        filterChain.doFilter(wrapper, response)
    }
}
