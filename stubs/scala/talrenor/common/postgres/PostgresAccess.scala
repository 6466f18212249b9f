// Stand-in for the platform's PostgreSQL access (talrenor.common.postgres.PostgresAccess): a Slick Database from the config at dbConfigKey.
package talrenor.common.postgres

import slick.jdbc.JdbcBackend.Database

trait PostgresAccess {
  /** Path of the Slick database settings in the application config (Database.forConfig format). */
  def dbConfigKey: String

  lazy val readWriteDatabase: Database = Database.forConfig(dbConfigKey)

  private lazy val sharedDb: DatabaseWrapper = new DelegatingDatabaseWrapper(readWriteDatabase)

  def db: DatabaseWrapper = sharedDb
}
