/*
 * Applies a Liquibase changelog to the given DataSource each time execute is called.
 */
package su.obvaza.messaging.persistence.postgres.migration

import javax.sql.DataSource

import liquibase.integration.spring.SpringLiquibase

class MigrationRunner(private val dataSource: DataSource) {

    fun execute() {
        val springLiquibase = SpringLiquibase().apply {
            changeLog = "db.changelogs/persistance/db.changelog-master.yaml"
            // The qualified reference is needed because inside apply a bare dataSource refers to
            // the SpringLiquibase property.
            dataSource = this@MigrationRunner.dataSource
        }

        // afterPropertiesSet runs the update immediately, so both properties must be set before
        // it.
        springLiquibase.afterPropertiesSet()
    }
}
