/*
 * Builds Slick actions that write notifications and their broadcast details, and that read them
 * back joined as `BlotterNotificationEvent` rows. Insert actions map their result to `Unit`, so
 * callers only learn whether the write succeeded. A notification row and its `broadcast_details`
 * row are linked by notification id. The read queries are inner joins, so a notification appears
 * only once both rows exist. The implicit `GetResult` decodes the read queries' columns by
 * position, so its field order must match their select lists.
 */
package talrenor.euds.dao

import java.sql.Timestamp

import talrenor.core.util.data.DataUtil
import talrenor.core.util.postgres.ExtendedSlickPostgresDriver.plainAPI._
import talrenor.mam.message._
import talrenor.mam.payload.message.{BroadcastEvent, InstrumentBroadcastEvent, PlatformStateChange}
import talrenor.spok.message.BlotterNotificationEvent
import talrenor.spok.message.{NotificationsQueryRequest => NotificationQuery}

import com.typesafe.scalalogging.LazyLogging
import talrenor.core.util.date.{DateUtils, LocalDateUtils}
import talrenor.core.util.postgres.SlickUtils.slickDateSetter
import talrenor.secmaster.message.InstrumentRefData

import slick.jdbc.GetResult

import scala.concurrent.ExecutionContext

trait NotificationDAO extends DataUtil with LazyLogging with ContextHelper with LocalDateUtils {

  implicit val ec: ExecutionContext

  /**
   * Columns are read in order, not by name: the twelve `next*` calls line up with the twelve
   * selected columns in the query methods below. `Option` readers turn SQL NULLs into `None`, and
   * the created timestamp becomes epoch milliseconds.
   */
  implicit val queryResult2NotificationEventTransformer = GetResult(r => BlotterNotificationEvent(notificationId = r.nextStringOption(),
                                                                                       instrumentId = r.nextIntOption(),
                                                                                       cusip = r.nextStringOption(),
                                                                                       isin = r.nextStringOption(),
                                                                                       bbg = r.nextStringOption(),
                                                                                       instrumentDescription = r.nextStringOption(),
                                                                                       userId = r.nextIntOption(),
                                                                                       userName = r.nextStringOption(),
                                                                                       email = r.nextStringOption(),
                                                                                       createdTimestamp = r.nextTimestampOption().map(_.getTime),
                                                                                       tradeDate = jDateToProtoDate(r.nextDateOption()),
                                                                                       header = r.nextStringOption()))
  /**
   * Expiration and event times are epoch-millisecond values wrapped in `Timestamp`, and enum-like
   * fields are stored by `name`. Whatever integer rows the function returns are discarded.
   */
  protected def createNotificationInsertAction(traceId: String, eventId: String, ne: Notification) = {
    sql"""select * from euds.insert_notification($traceId, $eventId, ${ne.getNotificationId},
          ${ne.getUserId}, ${ne.getLevel.name}, ${new Timestamp(ne.getExpirationTs)},
          ${ne.getPayloadType.name}, ${ne.getStatus.name}, ${ne.getSource.name},
          ${new Timestamp(ne.getTimestamp)}, ${ne.getTtl},
          ${ne.email}, ${ne.getTeamId}, ${ne.getDismissedBy});
      """.as[Int].map(_ => ())
  }

  protected def createBroadcastEventInsertAction(notificationId: String, be: BroadcastEvent) = {
    // instrument id is required by broadcast_details but since BroadcastEvent
    // doesn't have a required id field, use 0 for now
    sql"""select * from euds.insert_broadcast_details($notificationId,
          ${0}, ${be.header}, ${be.body}, ${be.callback});
      """.as[Int].map(_ => ())
  }

  /**
   * This writes `broadcast_details` directly rather than through `euds.insert_broadcast_details`,
   * so it can also fill the bond identifiers. When reference data or its bond info is absent,
   * `cusip`, `isin`, `bbg_id` and `instrument_description` are bound as `None`, which becomes
   * NULL.
   */
  protected def createInstrumentBroadcastEventInsertAction(notificationId: String, ibe: InstrumentBroadcastEvent, maybeInstrumentRefData: Option[InstrumentRefData]) = {
    sql"""
      INSERT INTO euds.broadcast_details (
        notification_id,
        instrument_id,
        cusip,
        isin,
        bbg_id,
        instrument_description,
        header,
        body,
        callback
      ) VALUES (
        $notificationId,
        ${ibe.getInstrumentId},
        ${maybeInstrumentRefData.flatMap(_.bondInfo.flatMap(_.cusip))},
        ${maybeInstrumentRefData.flatMap(_.bondInfo.flatMap(_.isin))},
        ${maybeInstrumentRefData.flatMap(_.bondInfo.flatMap(_.bbGlobalId))},
        ${maybeInstrumentRefData.flatMap(_.bondInfo.flatMap(_.longDescription))},
        ${ibe.header},
        ${ibe.body},
        ${ibe.callback});
    """.as[Int].map(_ => ())
  }

  protected def createPlatformStateEventInsertAction(notificationId: String, pse: PlatformStateChange) = {
    // instrument id is required by broadcast_details but PlatformStateChange
    // doesn't have any instrument specific data with which to populate a broadcast_details
    // record, so 0 is used; the new platform state goes into the header field
    // and body and callback are set to empty string
    sql"""select * from euds.insert_broadcast_details($notificationId,
          ${0}, ${pse.getCurrentState.name}, ${""}, ${""});""".as[Int].map(_ => ())
  }

  /**
   * Yields zero rows if either the notification or its broadcast details row is missing. Yields
   * more than one row if several detail rows share the id.
   */
  protected def createNotificationQueryAction(notificationId: String) = {
    sql"""SELECT
          n.notification_id,
          ib.instrument_id,
          ib.cusip,
          ib.isin,
          ib.bbg_id,
          ib.instrument_description,
          n.user_id,
          n.user_name,
          n.email,
          n.created_timestamp,
          n.trade_date,
          ib.header
          FROM euds.notification n, euds.broadcast_details ib
          WHERE n.notification_id=ib.notification_id
          AND n.notification_id= $notificationId;
      """.as[BlotterNotificationEvent]
  }

  /**
   * A missing bound defaults to today in `SYSTEM_TZ`, and both bounds are inclusive. With neither
   * bound given, only today's notifications match. For example, a from-date three days ago and no
   * to-date returns those three days plus today. A to-date earlier than the from-date returns no
   * rows.
   */
  protected def createHistoricalNotificationsQueryAction(query: NotificationQuery) = {
    import java.time.LocalDate
    sql"""SELECT
          n.notification_id,
          ib.instrument_id,
          ib.cusip,
          ib.isin,
          ib.bbg_id,
          ib.instrument_description,
          n.user_id,
          n.user_name,
          n.email,
          n.created_timestamp,
          n.trade_date,
          ib.header
          FROM euds.notification n, euds.broadcast_details ib
          WHERE n.notification_id=ib.notification_id
          AND n.trade_date >= ${query.tradeDateFrom.map(_.toLocalDate).getOrElse(LocalDate.now(DateUtils.SYSTEM_TZ))}
          AND n.trade_date <= ${query.tradeDateTo.map(_.toLocalDate).getOrElse(LocalDate.now(DateUtils.SYSTEM_TZ))};
       """.as[BlotterNotificationEvent]
  }

  /**
   * "Today" is taken in `SYSTEM_TZ` when the action is built, not when it runs. It is compared
   * with `trade_date` rather than the creation timestamp.
   */
  protected def createNotificationTraceIdsForTodayAction() = {
    import java.time.LocalDate
    val today = LocalDate.now(DateUtils.SYSTEM_TZ)
    sql"""select trace_id from euds.notification where trade_date = $today;""".as[String]
  }

}
