/*
 * Stores a trade event's ordered best-ex entries in the euds.best_ex_snapshots table and reads
 * them back. Each entry's position in the list becomes its rank, and (trade_id, rank) is the row
 * key. Reads filter by trade id and sort by rank, so entries come back in their original order.
 * Stored records turn back into BestExInfo messages through toProto.
 */
package talrenor.euds.dao

import talrenor.core.message.BestExInfo
import talrenor.core.util.number.RationalUtils
import talrenor.spok.message.TradeEvent
import slick.lifted.{ProvenShape, PrimaryKey}
import talrenor.core.entity.Rational
import talrenor.core.util.postgres.ExtendedSlickPostgresDriver.plainAPI._

/**
  * Snapshot of best ex data
  */
trait BestExSnapshotDAO extends RationalUtils {

  class BestExSnapshots(tag: Tag) extends Table[BestExInfoDbRecord](tag, Some("euds"), "best_ex_snapshots") {

    def tradeId: Rep[String] = column[String]("trade_id")
    def price: Rep[Rational] = column[Rational]("price")
    def quantity: Rep[Option[Long]] = column[Option[Long]]("quantity")
    def originatorTraderId: Rep[Option[Int]] = column[Option[Int]]("originator_trader_id")
    def originatorAccountId: Rep[Int] = column[Int]("originator_account_id")
    def isManual: Rep[Boolean] = column[Boolean]("is_manual")
    def rank: Rep[Int] = column[Int]("rank")

    /**
     * One row per snapshot position; insertOrUpdate matches on this key, so a repeated write
     * replaces the row at the same rank.
     */
    def pk: PrimaryKey = primaryKey("pk_best_ex", (tradeId, rank))

    override def * : ProvenShape[BestExInfoDbRecord] =
      (tradeId, price, quantity, originatorTraderId, originatorAccountId, isManual, rank) <>
        (BestExInfoDbRecord.tupled, BestExInfoDbRecord.unapply)
  }

  val bestExTableQuery = TableQuery[BestExSnapshots]

  protected def insertBestExAction(trade: TradeEvent) = {
    // zipWithIndex gives zero-based ranks: three entries get ranks 0, 1 and 2 in list order.
    val rows = trade.bestExSnapshot.zipWithIndex.map {
      case (bestExInfo, rank) =>
        BestExInfoDbRecord(trade.tradeId, bestExInfo.getPrice.toRational, bestExInfo.quantity,
          bestExInfo.originatorTraderId, bestExInfo.getOriginatorAccountId, bestExInfo.getIsManual, rank)
    }

    val inserts = rows.map(bestExTableQuery.insertOrUpdate)
    // The upserts run one after another, and nothing is written until the caller runs this action.
    // An empty snapshot writes nothing.
    DBIO.sequence(inserts)
  }

  protected def getBestExSnapshotAction(trade: TradeEvent) = {
    bestExTableQuery
      .filter(_.tradeId === trade.tradeId)
      .sortBy(_.rank.asc)
      .result
  }
}

case class BestExInfoDbRecord (
                                tradeId: String,
                                price: Rational,
                                quantity: Option[Long],
                                originatorTraderId: Option[Int],
                                originatorAccountId: Int,
                                isManual: Boolean,
                                rank: Int
                              ) extends RationalUtils {
  /**
   * Only the non-optional fields are wrapped in Some.
   */
  def toProto = BestExInfo(
    price = Some(price.toProto),
    quantity,
    originatorTraderId,
    originatorAccountId = Some(originatorAccountId),
    isManual = Some(isManual)
  )
}
