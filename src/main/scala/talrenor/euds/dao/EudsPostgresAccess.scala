/*
 * Exposes the singleton database handle, keyed "euds", to every class mixing in the trait.
 */
package talrenor.euds.dao

import talrenor.common.postgres.{DatabaseWrapper, PostgresAccess}

object EudsPostgresAccess extends PostgresAccess {
  def dbConfigKey = "euds"
}

trait EudsPostgresAccess {
  def db: DatabaseWrapper = EudsPostgresAccess.db
}
