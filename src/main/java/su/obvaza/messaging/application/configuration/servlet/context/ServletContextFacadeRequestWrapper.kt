/*
 * Wraps a servlet request so its context path and servlet path can be replaced by values set after
 * construction. While an override is null, the wrapped request's own value is returned.
 * WrapRequestFilter fills these values in.
 */
package su.obvaza.messaging.application.configuration.servlet.context

import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletRequestWrapper

class ServletContextFacadeRequestWrapper(request: HttpServletRequest?): HttpServletRequestWrapper(request) {

    /**
     * Null means no override. The filter sets both fields together, and only for matching
     * requests.
     */
    var customContextPath: String? = null
    var customServletPath: String? = null

    override fun getContextPath(): String {
        return customContextPath ?: super.getContextPath()
    }

    override fun getServletPath(): String {
        return customServletPath ?: super.getServletPath()
    }


    // A request aimed exactly at the custom context path gets a trailing slash
    override fun getRequestURI(): String {
        val requestURI = super.getRequestURI()
        // Example: with a custom context path of /app/api, the URI /app/api is returned as
        // /app/api/, consistent with the servlet path / that the filter sets.
        return if (requestURI == customContextPath) requestURI + "/" else requestURI
    }
}
