/*
 * Wires the PostgreSQL persistence layer into Spring. It builds a JDBC DataSource from
 * storage.database.* properties, which fall back to local defaults, and runs schema migrations on
 * it through MigrationRunner. It then exposes the task and result ports, backed by JPA
 * repositories scanned from the persistence package. The SpringLiquibase bean is created with
 * running turned off, so schema changes come only from the migration bean.
 */
package su.obvaza.messaging.application.configuration

import javax.sql.DataSource

import liquibase.integration.spring.SpringLiquibase

import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.autoconfigure.domain.EntityScan
import org.springframework.boot.jdbc.DataSourceBuilder
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.data.jpa.repository.config.EnableJpaRepositories
import org.springframework.transaction.annotation.EnableTransactionManagement

import su.obvaza.mailing.common.event.EventPublisher
import su.obvaza.messaging.persistence.postgres.FetchTaskPortPsql
import su.obvaza.messaging.persistence.postgres.SaveResultPortPsql
import su.obvaza.messaging.persistence.postgres.SaveTaskPortPsql
import su.obvaza.messaging.persistence.postgres.migration.MigrationRunner
import su.obvaza.messaging.persistence.postgres.repository.MailingTaskRepository
import su.obvaza.messaging.persistence.postgres.repository.ResultMailingRepository
import su.obvaza.messaging.port.FetchTaskPort
import su.obvaza.messaging.port.SaveResultPort
import su.obvaza.messaging.port.SaveTaskPort

@Configuration
@EnableTransactionManagement
@EntityScan("su.obvaza.messaging.persistence.postgres.entity")
@EnableJpaRepositories(value = ["su.obvaza.messaging.persistence.postgres.repository"])
class StorageConfig {

    @Bean
    fun liquibase() : SpringLiquibase {
        val liquibase = SpringLiquibase()
        // With shouldRun false this bean applies no changelog at startup, leaving schema work to
        // the MigrationRunner bean defined below.
        liquibase.setShouldRun(false)

        return liquibase
    }

    @Bean
    fun dataSource(
        @Value("\${storage.database.host:127.0.0.1}") dataBaseHost: String,
        @Value("\${storage.database.port:5432}") dataBasePort: String,
        @Value("\${storage.database.name:messaging_db}") dataBaseName: String,
        @Value("\${storage.database.user:postgres}") dataBaseUser: String,
        @Value("\${storage.database.password:postgres}") dataBasePassword: String,
    ) : DataSource {
        // The port is taken as a String and put into the URL unchecked, so a malformed value only
        // fails when the driver parses the URL or connects.
        val result = DataSourceBuilder.create()

        result.driverClassName("org.postgresql.Driver")
        result.url("jdbc:postgresql://$dataBaseHost:$dataBasePort/$dataBaseName")
        result.username(dataBaseUser)
        result.password(dataBasePassword)

        return result.build()
    }

    @Bean
    fun migration(dataSource: DataSource): MigrationRunner {
        val runner = MigrationRunner(dataSource)
        // execute() runs while the bean is being created, before the runner is returned, so any
        // exception it throws fails context startup.
        runner.execute()
        return runner
    }

    @Bean
    fun saveTaskPort(mailingTaskRepository: MailingTaskRepository, eventPublisher: EventPublisher): SaveTaskPort {
        // Both save ports receive the shared EventPublisher, while the fetch port below is given
        // only the repository.
        return SaveTaskPortPsql(mailingTaskRepository, eventPublisher)
    }

    @Bean
    fun fetchTaskPort(mailingTaskRepository: MailingTaskRepository): FetchTaskPort {
        return FetchTaskPortPsql(mailingTaskRepository)
    }

    @Bean
    fun saveResultPort(resultMailingRepository: ResultMailingRepository, eventPublisher: EventPublisher): SaveResultPort {
        return SaveResultPortPsql(resultMailingRepository, eventPublisher)
    }

}
