/*
 * Gives each instance its own db. It replaces the trait's shared object handle with a lazily
 * created delegating wrapper around readWriteDatabase.
 */
package talrenor.euds.dao

import talrenor.common.postgres.{DatabaseWrapper, DelegatingDatabaseWrapper, PostgresAccess}

class EudsPostgresAccessInstance extends PostgresAccess with EudsPostgresAccess {
  def dbConfigKey = "euds"

  private lazy val dbInstance = new DelegatingDatabaseWrapper(readWriteDatabase)
  override def db: DatabaseWrapper = dbInstance
}
