/*
 * Converts a limits Placement into the three swarm messages that describe an order: a SwarmOrder,
 * an OrderStatusEvent and OrderPathDetails. Account, firm and counterparty ids come from the
 * trading account user context, while ids, quantities, direction and timestamps come from the
 * placement. The placement id is the order id in both the order and the status event, so the two
 * refer to the same order.
 */
package talrenor.euds.dao

import talrenor.core.entity.TradingAccountUserContext
import talrenor.limits.message.PlacementStatus.{PLACEMENT_CANCELED, PLACEMENT_FILLED, PLACEMENT_NEW, PLACEMENT_UPDATED}
import talrenor.limits.message.Placement
import talrenor.microswarm.message.OrderPathSourceType.FIX
import talrenor.microswarm.message.OrderProductType.ORDER_PRODUCT_PLACEMENT
import talrenor.microswarm.message.OrderStatusType.{ORDER_ACCEPTED, ORDER_AMENDED, ORDER_CANCELED, ORDER_FILLED}
import talrenor.microswarm.message.{OrderPathDetails, OrderStatusEvent, OrderStatusType, PlacementInfo, PlacementLegInfo, SwarmOrder, SwarmOrderLeg}

trait DaoUtils {
  /**
   * orderVersion is stored as Some(orderVersion), so every returned order has a version whose
   * value the caller chooses.
   */
  def orderFromPlacement(placement: Placement, orderVersion: Int, createdOn: Option[Long], createdById:
  Option[Int], tradingAccountUserContext: TradingAccountUserContext): (SwarmOrder, OrderStatusEvent,
    OrderPathDetails) = {
    val accountId = tradingAccountUserContext.accountId
    val firmId = tradingAccountUserContext.firmId
    val counterpartyId = tradingAccountUserContext.counterpartyId

    // Only the four listed placement statuses have an order status; any other status, or none,
    // leaves statusType empty, e.g. a placement with status None yields statusType None.
    def mapOrderStatusType(placement: Placement): Option[OrderStatusType] = {
      placement.status match {
        case Some(PLACEMENT_NEW) => Some(ORDER_ACCEPTED)
        case Some(PLACEMENT_UPDATED) => Some(ORDER_AMENDED)
        case Some(PLACEMENT_FILLED) => Some(ORDER_FILLED)
        case Some(PLACEMENT_CANCELED) => Some(ORDER_CANCELED)
        case _ => None
      }
    }

    // isAutoPlacement is always set from the placement type, while filledQuantity passes through
    // unchanged.
    val placementInfo = PlacementInfo(
      filledQuantity = placement.filledQuantity,
      isAutoPlacement = Some(placement.getPlacementType.isAutoPlacement)
    )

    val placementLegInfo = PlacementLegInfo(
      currentUncommittedQuantity = placement.uncommittedQuantity
    )
    // One order leg per order (1-to-1)
    val leg = SwarmOrderLeg(
      instrumentId = placement.instrumentId,
      orderDirection = placement.direction,
      originalQuantity = placement.originalQuantity,
      currentQuantity = placement.currentQuantity,
      placementLegInfo = Some(placementLegInfo),
      settlementCycle = placement.settlementCycle
    )
    // createdOn and createdById are passed through from the caller, while modifiedBy reuses the
    // placement's trader.
    val order = SwarmOrder(
      orderId = placement.placementId,
      traderId = placement.traderId,
      version = Some(orderVersion),
      orderProductType = Some(ORDER_PRODUCT_PLACEMENT),
      tradingAccountId = Some(accountId),
      createdOn = createdOn,
      createdBy = createdById,
      modifiedOn = placement.timestamp,
      modifiedBy = placement.traderId,
      legs = Seq(leg),
      firmId = Some(firmId),
      counterpartyId = Some(counterpartyId),
      placementInfo = Some(placementInfo),
      omsOrderId = placement.omsPlacementId
    )

    val ose = OrderStatusEvent(
      orderId = placement.placementId,
      omsOrderId = placement.omsPlacementId,
      traderId = placement.traderId,
      statusType = mapOrderStatusType(placement)
    )

    // The path source is set to FIX for every placement, and no other path field is filled here.
    val opd = OrderPathDetails(
      sourceType = Some(FIX)
    )

    (order, ose, opd)
  }

}
