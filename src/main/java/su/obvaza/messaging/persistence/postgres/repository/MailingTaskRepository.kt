/*
 * Spring Data CRUD repository for MailingTaskDao entities keyed by String, with only inherited
 * operations.
 */
package su.obvaza.messaging.persistence.postgres.repository

import org.springframework.data.repository.CrudRepository
import org.springframework.stereotype.Repository

import su.obvaza.messaging.persistence.postgres.entity.MailingTaskDao

@Repository
interface MailingTaskRepository : CrudRepository<MailingTaskDao, String>
