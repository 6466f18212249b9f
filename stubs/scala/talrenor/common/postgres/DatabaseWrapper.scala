// Stand-in for the platform's database handle (talrenor.common.postgres.DatabaseWrapper and DelegatingDatabaseWrapper) over a Slick Database.
package talrenor.common.postgres

import scala.concurrent.Future

import slick.basic.DatabasePublisher
import slick.dbio.{DBIOAction, NoStream, Streaming}
import slick.jdbc.JdbcBackend.Database

trait DatabaseWrapper {
  def run[R](a: DBIOAction[R, NoStream, Nothing]): Future[R]

  /** The action runs when the publisher is subscribed. */
  def stream[T](a: DBIOAction[_, Streaming[T], Nothing]): DatabasePublisher[T]
}

class DelegatingDatabaseWrapper(db: Database) extends DatabaseWrapper {
  def run[R](a: DBIOAction[R, NoStream, Nothing]): Future[R] = db.run(a)

  def stream[T](a: DBIOAction[_, Streaming[T], Nothing]): DatabasePublisher[T] = db.stream(a)
}
