/*
 * Builds Slick plain-SQL actions that record watch-item requests as rows of
 * euds.watchitem_requests, and reads those rows back as WatchItem messages. Every insert fills the
 * same column order: a default first column, trace id, event id, request type, watch item id, type
 * names, four id arrays, a count, trader id and a default last column. A repeated trace id leaves
 * the existing row untouched. The implicit row reader depends on the column order of the select in
 * createGetAllWatchItems, so the two must change together.
 */
package talrenor.euds.dao

import slick.jdbc.GetResult
import slick.jdbc.GetResult._
import talrenor.core.message.IntId
import talrenor.core.util.data.{DataUtil, EnumMap}
import talrenor.watchitem.message.{InstrumentWatchItem, SectorWatchItem, TagWatchItem, TickerWatchItem, WatchItem, WatchItemType}
import com.typesafe.scalalogging.LazyLogging
import talrenor.core.util.postgres.ExtendedSlickPostgresDriver.plainAPI._
import scala.concurrent.ExecutionContext.Implicits.global

trait WatchItemDAO extends DataUtil with LazyLogging with ContextHelper {

  /**
   * Maps each WatchItemType name to its value, so the reader can turn a stored type name back into
   * the enum; an unknown name gives None.
   */
  private val watchitemTypeMap: Map[String, WatchItemType] = EnumMap.toMap[String, WatchItemType](WatchItemType)

  protected def createWatchItemFollowInsertAction(traceId: String, eventId: String, requestType: String,
                                                  wi: WatchItem) = {
    // Each of the four lists holds the one id only for its matching type and is empty otherwise.
    // For example, a TAG_WATCH_ITEM writes List(tagId) to tag_ids and empty arrays to the other
    // three columns, while the count column is fixed at 1.
    val instId = wi.getWatchItemType match {
      case WatchItemType.INSTRUMENT_WATCH_ITEM => List(wi.getInstrumentWatchItem.getInstrumentId)
      case _ => List.empty
    }
    val tagIds = wi.getWatchItemType match {
      case WatchItemType.TAG_WATCH_ITEM => List(wi.getTagWatchItem.getTagId)
      case _ => List.empty
    }
    val sectorIds = wi.getWatchItemType match {
      case WatchItemType.SECTOR_WATCH_ITEM => List(wi.getSectorWatchItem.getSectorId)
      case _ => List.empty
    }
    val tickerIds = wi.getWatchItemType match {
      case WatchItemType.TICKER_WATCH_ITEM => List(wi.getTickerWatchItem.getTickerId)
      case _ => List.empty
    }
    sql"""insert into euds.watchitem_requests values(DEFAULT, ${traceId}, ${eventId}, ${requestType}, ${wi.watchItemId},
          ${List(wi.getWatchItemType.name)}, ${instId}, ${tagIds}, ${sectorIds}, ${tickerIds},
          1, ${wi.traderId}, DEFAULT) ON CONFLICT (trace_id) DO NOTHING;""".as[Int].map(_ => ())
  }

  /**
   * A bulk upload stores every id as one instrument array with a null watch item id. The count is
   * the list size, so List(5, 9, 12) gives 3.
   */
  protected def createWatchItemUploadInsertAction(traceId: String, eventId: String, requestType: String,
                                                  watchItems: List[Int], traderId: Int) = {
    sql"""insert into euds.watchitem_requests values(DEFAULT, ${traceId}, ${eventId}, ${requestType}, null,
          ${List(WatchItemType.INSTRUMENT_WATCH_ITEM.name)}, ${watchItems}, null, null, null,
          ${watchItems.size}, ${traderId}, DEFAULT) ON CONFLICT (trace_id) DO NOTHING;""".as[Int].map(_ => ())
  }

  /**
   * Unfollowing by id stores only the id and a count of 1, leaving the type and all id arrays
   * null.
   */
  protected def createWatchItemUnfollowInsertAction(traceId: String, eventId: String, requestType: String,
                                                    watchItemId: IntId, traderId: Int) = {
    sql"""insert into euds.watchitem_requests values(DEFAULT, ${traceId}, ${eventId}, ${requestType}, ${watchItemId.getId},
          null, null, null, null, null,
          1, ${traderId}, DEFAULT) ON CONFLICT (trace_id) DO NOTHING;""".as[Int].map(_ => ())
  }

  /**
   * Unfollowing by type stores the given type names with a null count and null id arrays.
   */
  protected def createWatchItemTypeUnFollowInsertAction(traceId: String, eventId: String, requestType: String,
                                                        watchItemTypes: List[String], traderId: Int) = {
    sql"""insert into euds.watchitem_requests values(DEFAULT, ${traceId}, ${eventId}, ${requestType}, null,
          ${watchItemTypes}, null, null, null, null,
          null, ${traderId}, DEFAULT) ON CONFLICT (trace_id) DO NOTHING;""".as[Int].map(_ => ())
  }

  /**
   * Reads the columns strictly in positional order, so each read must match the select's column
   * order.
   */
  implicit val queryResult2WatchItemTransformer = GetResult(r => {
    val watchItemId = r.nextIntOption()
    // The first name of the type column; a null or empty column (an unfollow row) gives None.
    val watchItemType = r.<<?[List[String]].flatMap(_.headOption).flatMap(watchitemTypeMap.get)
    // Keeps only the first element of each array, so an uploaded row with several instrument ids
    // yields just the first.
    val instId = r.<<?[List[Int]].getOrElse(List.empty).headOption
    val tagId = r.<<?[List[Int]].getOrElse(List.empty).headOption
    val sectorId = r.<<?[List[Int]].getOrElse(List.empty).headOption
    val tickerId = r.<<?[List[Int]].getOrElse(List.empty).headOption
    // Only the sub-message matching the decoded type is set; the last positional read fills the
    // trader id.
    WatchItem(watchItemId, watchItemType,
      watchItemType match {
        case Some(WatchItemType.INSTRUMENT_WATCH_ITEM) => Some(new InstrumentWatchItem(instId))
        case _ => None
      },
      watchItemType match {
        case Some(WatchItemType.TAG_WATCH_ITEM) => Some(new TagWatchItem(tagId))
        case _ => None
      },
      watchItemType match {
        case Some(WatchItemType.SECTOR_WATCH_ITEM) => Some(new SectorWatchItem(sectorId))
        case _ => None
      },
      watchItemType match {
        case Some(WatchItemType.TICKER_WATCH_ITEM) => Some(new TickerWatchItem(tickerId))
        case _ => None
      },
      r.nextIntOption())
  })

  protected def createGetAllWatchItems() = {
    sql"""select watchitem_id, watchitem_type, instrument_ids, tag_ids, sector_ids, ticker_ids,  trader_id from euds.watchitem_requests;""".as[WatchItem]
  }

}
