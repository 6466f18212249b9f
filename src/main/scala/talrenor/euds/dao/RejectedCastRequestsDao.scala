/*
 * Stores and reads rejected cast requests in the euds.rejected_cast_requests Postgres table
 * through Slick. The DAO runs the actions built by RejectedCastRequestRepo on the wrapped
 * database. RejectedCastRequestDb is the row type, and it can be built from a RejectedCastRequest
 * message before insertion.
 */
package talrenor.euds.dao

import talrenor.casts.message.RejectedCastRequest
import talrenor.common.postgres.DatabaseWrapper
import talrenor.core.message.GuidUtils
import slick.jdbc.PostgresProfile
import slick.jdbc.PostgresProfile.api._
import slick.lifted.ProvenShape

import scala.concurrent.{ExecutionContext, Future}

class RejectedCastRequestsDao(db: DatabaseWrapper)(implicit ec: ExecutionContext) {

  /**
   * Yields Slick's batch insert count, which is None when the driver cannot report how many rows
   * were inserted.
   */
  def putRejectedCastRequests(rs: Seq[RejectedCastRequestDb]): Future[Option[Int]] = {
    db.run(RejectedCastRequestRepo.putRejectedCastRequests(rs))
  }

  def getRejectedCastRequests: Future[Seq[RejectedCastRequestDb]] = {
    db.run(RejectedCastRequestRepo.getRejectedCastRequests)
  }
}

object RejectedCastRequestRepo {

  val rejectedCastRequests = TableQuery[RejectedCastRequestTable]

  /**
   * The id column is filled by the database, so rows to insert carry None there.
   */
  class RejectedCastRequestTable(tag: Tag) extends Table[RejectedCastRequestDb](tag, Some("euds"), "rejected_cast_requests") {
    def id: Rep[Option[Int]] = column[Option[Int]]("id", O.AutoInc, O.PrimaryKey)

    def castId: Rep[Option[String]] = column[Option[String]]("cast_id")

    def previousCastId: Rep[Option[String]] = column[Option[String]]("previous_cast_id")

    def dealerCastId: Rep[Option[String]] = column[Option[String]]("dealer_cast_id")

    def originatorTraderId: Rep[Int] = column[Int]("originator_trader_id")

    def rejectMessage: Rep[String] = column[String]("reject_message")

    def traceId: Rep[String] = column[String]("trace_id")

    def eventId: Rep[String] = column[String]("event_id")

    def source: Rep[Option[Int]] = column[Option[Int]]("source")

    def instrumentVersionId: Rep[Int] = column[Int]("instrument_version_id")

    /**
     * Column order must match the field order of RejectedCastRequestDb, because rows convert
     * through its tupled and unapply.
     */
    override def * : ProvenShape[RejectedCastRequestDb] = (
      id, castId, previousCastId, dealerCastId, originatorTraderId, rejectMessage, traceId, eventId, source, instrumentVersionId
      ) <> (RejectedCastRequestDb.tupled, RejectedCastRequestDb.unapply)
  }

  def putRejectedCastRequests(rs: Seq[RejectedCastRequestDb]) = rejectedCastRequests ++= rs

  /**
   * Reads every row, with no filter and no set order.
   */
  def getRejectedCastRequests: PostgresProfile.StreamingProfileAction[Seq[RejectedCastRequestTable#TableElementType], RejectedCastRequestTable#TableElementType, Effect.Read]
  = rejectedCastRequests.result

}

case class RejectedCastRequestDb(id: Option[Int], castId: Option[String], previousCastId: Option[String], dealerCastId: Option[String], originatorTraderId: Int, rejectMessage: String, traceId: String, eventId: String, source: Option[Int], instrumentVersionId: Int)

/**
 * Declaring the companion by hand would drop Scala's automatic function supertype and with it
 * tupled. Extending the ten-argument function type keeps tupled, which the table projection needs.
 */
object RejectedCastRequestDb extends ((Option[Int], Option[String], Option[String], Option[String], Int, String, String, String, Option[Int], Int) => RejectedCastRequestDb) with GuidUtils {
  /**
   * Leaves id as None for the database to assign, and rewrites the trace and event IDs as UUID
   * strings via GuidUtils.
   */
  def apply(r: RejectedCastRequest): RejectedCastRequestDb =
    RejectedCastRequestDb(
      None,
      r.castId,
      r.previousCastId,
      r.dealerCastId,
      r.getOriginatorTraderId,
      r.getRejectMessage,
      r.getTraceId.toUUID.toString,
      r.getEventId.toUUID.toString,
      r.source.map(_.value),
      r.getInstrumentVersionId
    )
}
