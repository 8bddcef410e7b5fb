package su.obvaza.mailing.common.logger

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Возвращает содержащий полное имя класса Logger
 */
inline fun <reified T> T.logger(): Logger = LoggerFactory.getLogger(T::class.java)
