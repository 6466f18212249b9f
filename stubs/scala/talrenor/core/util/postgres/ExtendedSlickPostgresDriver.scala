// Stand-in for the platform's Slick profile (talrenor.core.util.postgres.ExtendedSlickPostgresDriver): slick-pg Postgres profile with array support.
package talrenor.core.util.postgres

import com.github.tminglei.slickpg.{ExPostgresProfile, PgArraySupport}
import slick.jdbc.GetResult

// A trait with an object beside it, so that plainAPI's members keep the profile's erased types (slick-pg's usage).
trait ExtendedSlickPostgresDriver extends ExPostgresProfile with PgArraySupport {

  /** The Slick API plus plain-SQL array bindings (Seq[String], Seq[Int], their Options; List readers). */
  object plainAPI extends ExtPostgresAPI with SimpleArrayPlainImplicits {
    implicit val getStringListOption: GetResult[Option[List[String]]] = GetResult(r => getStringArrayOption(r).map(_.toList))
    implicit val getIntListOption: GetResult[Option[List[Int]]] = GetResult(r => getIntArrayOption(r).map(_.toList))
  }
}

object ExtendedSlickPostgresDriver extends ExtendedSlickPostgresDriver
