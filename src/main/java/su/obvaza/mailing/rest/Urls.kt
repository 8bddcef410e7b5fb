package su.obvaza.mailing.rest

/**
 * URLs mailing service.
 */

const val API_ADD_MAILING = "/v1/mailing/add"
