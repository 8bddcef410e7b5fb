/*
 * Builds a PostgreSQL JDBC URL from the stored host, port and database name and opens a new
 * connection with the stored credentials on every call.
 */
package su.obvaza.messaging.queue

import java.sql.Connection
import java.sql.DriverManager

class ConnectionDbData(
    private val dataBaseName: String,
    private val dataBaseHost: String,
    private val dataBasePort: String,
    private val dataBaseUser: String,
    private val dataBasePassword: String
) {
    fun openNewConnection(): Connection {
        val dbPrefix = "jdbc:postgresql://"
        val url = "$dbPrefix$dataBaseHost:$dataBasePort/$dataBaseName"
        return DriverManager.getConnection(url, dataBaseUser, dataBasePassword)
    }
}
