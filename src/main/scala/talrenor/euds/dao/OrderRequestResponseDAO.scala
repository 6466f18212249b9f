/*
 * Builds Slick plain-SQL actions that record order status events in Postgres and read back the
 * latest accepted or rejected state of one order version. The three insert actions write
 * positional rows and discard the affected-row count, so each yields a Unit action. The query
 * merges the newest rows of the accepted and rejected tables and keeps the newest overall, decoded
 * by the implicit GetResult. Actions are only built here; the caller must compose and run them on
 * a database.
 */
package talrenor.euds.dao

import com.typesafe.scalalogging.LazyLogging
import talrenor.core.util.data.{DataUtil, OrderPathSourceTypeMap, OrderStatusTypeMap}
import talrenor.microswarm.message.{OrderPathDetails, OrderStatusEvent, OrderStatusType}
import talrenor.core.util.number.RationalPriceUtils
import talrenor.microswarm.message.SwarmOrder
import slick.dbio.Effect
import slick.jdbc.GetResult
import slick.jdbc.PostgresProfile.api._
import slick.sql.SqlStreamingAction
import scala.concurrent.ExecutionContext.Implicits.global

/**
 * Row shape returned by the query; fields are filled by name, so their order here differs from the
 * read order.
 */
case class BlotterOrderStatusEvent(orderId: Option[String],
                                   traderId: Option[Int],
                                   statusType: Option[OrderStatusType],
                                   rejectMessage: Option[String],
                                   orderVersion: Option[Int],
                                   orderPathDetails: Option[OrderPathDetails],
                                   instrumentVersionId: Option[Int],
                                   teamId: Option[Int],
                                   dv01: Option[Long]
                                  )


/**
 * An unknown status string or path source key yields None, and orderPathDetails is always Some
 * even when its source type is None.
 */
trait OrderRequestResponseDAO extends DataUtil with LazyLogging with RationalPriceUtils {
	// Columns are read in the order selected by createOrderRequestQueryAction
	implicit val queryResult2BlotterOrderStatusEventTransformer = GetResult(r => BlotterOrderStatusEvent(
		orderId=r.nextStringOption(),
		orderVersion=r.nextIntOption(),
		traderId=r.nextIntOption(),
		statusType=OrderStatusTypeMap.orderStatusTypeMap.get(r.nextString()),
		rejectMessage=r.nextStringOption(),
		orderPathDetails=Some(OrderPathDetails(sourceType=r.nextStringOption().flatMap(key => OrderPathSourceTypeMap.orderPathSourceTypeMap.get(key)))),
		instrumentVersionId=r.nextIntOption(),
		teamId=r.nextIntOption(),
		dv01=r.nextLongOption()
	))

	/**
	 * ON CONFLICT on event_id turns a repeated event into a zero-row insert, which still completes
	 * as Unit.
	 */
	protected def createOrderRequestStatusInsertAction(traceId: String, eventId: String, status: String) = {
		// Without a column list, the values must follow the table's column order; DEFAULT fills
		// the first and last columns.
		sql"""
       insert into euds.order_request_status values (
       DEFAULT,
       $traceId,
       $eventId,
       $status,
        DEFAULT
       ) ON CONFLICT (event_id) DO NOTHING;
      """.as[Int].map(_ => ())
	}

	/**
	 * The instrument comes from the first leg only, so an order with no legs stores None there.
	 */
	protected def createAcceptedOrderRequestInsertAction(eventId: String, ose: OrderStatusEvent, so: SwarmOrder)= {
		// Same positional layout as the rejected insert, minus reject message and dv01.
		sql"""
       insert into euds.accepted_order_requests values (
       DEFAULT,
       ${ose.getOrderId},
       ${ose.getOrderVersion},
       ${ose.getSourceOrderId},
       ${ose.getTraderId},
       ${ose.getStatusType.toString()},
       $eventId,
       ${ose.omsOrderId},
       DEFAULT,
       ${ose.orderPathDetails.flatMap(_.sourceType).map(_.name)},
       ${so.legs.headOption.flatMap(_.instrumentId)},
       ${so.owningTeamId}
       ) ON CONFLICT (event_id) DO NOTHING;
      """.as[Int].map(_ => ())
	}

	/**
	 * Carries the reject message and dv01 in addition to the accepted-row fields.
	 */
	protected def createRejectedOrderRequestInsertAction(eventId: String, ose: OrderStatusEvent, so: SwarmOrder) = {
		// A repeated event_id is skipped, so a retried reject never duplicates a row.
		sql"""
       insert into euds.rejected_order_requests values (
       DEFAULT,
       ${ose.getOrderId},
       ${ose.getOrderVersion},
       ${ose.getSourceOrderId},
       ${ose.getTraderId},
       ${ose.getStatusType.toString()},
       ${ose.getRejectMessage},
       $eventId,
       ${ose.omsOrderId},
       DEFAULT,
       ${ose.orderPathDetails.flatMap(_.sourceType).map(_.name)},
       ${so.legs.headOption.flatMap(_.instrumentId)},
       ${so.owningTeamId},
       ${so.dv01}
       ) ON CONFLICT (event_id) DO NOTHING;
      """.as[Int].map(_ => ())
	}

	//Gets back the latest order state (accepted or rejected)
	//based on order ID and order version number
	protected def createOrderRequestQueryAction(orderId: String, orderVersion: Int) : SqlStreamingAction[Vector[BlotterOrderStatusEvent], BlotterOrderStatusEvent, Effect] = {
		// Each table contributes only rows at its own latest timestamp, and the outer filter keeps
		// the later side: accepted at t1 and rejected at t2 > t1 returns the rejected row. Tied
		// timestamps can return several rows, and no matches returns an empty Vector.
		sql"""
     with t as
     (
     select order_id, order_version, trader_id, order_status_type, NULL as rejected_message, inserted_timestamp, order_path_source, instrument_version_id, team_id, NULL AS dv01
     from euds.accepted_order_requests where order_id = $orderId and order_version = $orderVersion and inserted_timestamp = (
     select max(inserted_timestamp) from euds.accepted_order_requests where order_id = $orderId and order_version = $orderVersion
     )
     UNION
     select order_id, order_version, trader_id, order_status_type, rejected_message, inserted_timestamp, order_path_source, instrument_version_id, team_id, dv01
     from euds.rejected_order_requests where order_id = $orderId and order_version = $orderVersion and inserted_timestamp = (
     select max(inserted_timestamp) from euds.rejected_order_requests where order_id = $orderId and order_version = $orderVersion
     )
     ) select order_id, order_version, trader_id, order_status_type, rejected_message, order_path_source, instrument_version_id, team_id, dv01 from t where inserted_timestamp = (
     select max (inserted_timestamp) from t
     );
    """.as[BlotterOrderStatusEvent]
	}
}
