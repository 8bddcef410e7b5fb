/*
 * Brings the queue database schema up to date. It opens a fresh JDBC connection, lets Liquibase
 * pick the matching database implementation, and then applies the master changelog's pending
 * changesets.
 */
package su.obvaza.messaging.queue.migration

import liquibase.Contexts
import liquibase.Liquibase
import liquibase.Scope
import liquibase.database.DatabaseFactory
import liquibase.database.jvm.JdbcConnection
import liquibase.resource.ClassLoaderResourceAccessor
import su.obvaza.messaging.queue.ConnectionDbData

class MigrationRunner(private val connectionDbData: ConnectionDbData) {

    fun run() {
        // Runs within a child Liquibase scope given no extra scope values.
        Scope.child(mutableMapOf<String, Any>()) {
            JdbcConnection(connectionDbData.openNewConnection()).let {
                DatabaseFactory
                    .getInstance()
                    .findCorrectDatabaseImplementation(it)
            }.also {
                // The changelog path is resolved on the classpath, and empty Contexts applies
                // changesets without context filtering.
                Liquibase(
                    "db.changelogs/queue/db.changelog-master.yaml",
                    ClassLoaderResourceAccessor(),
                    it
                ).update(Contexts())
            }
        }
    }
}
