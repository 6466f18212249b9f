package talrenor.euds

import java.sql.DriverManager

import scala.io.Source

import talrenor.common.postgres.DatabaseWrapper
import talrenor.euds.dao.EudsPostgresAccess

/**
 * The tests' database: once per JVM, drops and recreates the database that euds.url names
 * (euds_test unless set), loads schema.sql into it, and gives the service's own handle on it.
 */
object TestDb {
  val url: String = sys.props.getOrElseUpdate("euds.url", "jdbc:postgresql://localhost:5432/euds_test")

  lazy val db: DatabaseWrapper = {
    val (server, name) = url.splitAt(url.lastIndexOf('/') + 1)
    val admin = DriverManager.getConnection(server + "postgres", "postgres", "postgres")
    try {
      admin.createStatement.execute(s"DROP DATABASE IF EXISTS $name WITH (FORCE)")
      admin.createStatement.execute(s"CREATE DATABASE $name")
    } finally admin.close()
    val c = DriverManager.getConnection(url, "postgres", "postgres")
    try c.createStatement.execute(Source.fromResource("schema.sql").mkString) finally c.close()
    EudsPostgresAccess.db
  }
}
