/*
 * Spring Data CRUD repository for ResultMailingDao entities keyed by Long, with no queries beyond
 * CrudRepository.
 */
package su.obvaza.messaging.persistence.postgres.repository

import org.springframework.data.repository.CrudRepository
import org.springframework.stereotype.Repository

import su.obvaza.messaging.persistence.postgres.entity.ResultMailingDao

@Repository
interface ResultMailingRepository : CrudRepository<ResultMailingDao, Long>
