package talrenor.euds.common.masking

import talrenor.core.biz.provider.UserContextProvider
import talrenor.core.entity.{CounterpartyUserContext, TradingAccountUserContext, TradingFirmUserContext, TrumidUserContext, UserContext}
import talrenor.spok.message.{BlotterOrderEvent, BlotterStagedIoiEvent}

/**
 * Who may see an order: Trumid users all, counterparty and firm users their entity's, account
 * users their account's. Of an incognito order or an IOI, only its trader and the trader's team
 * see the direction and the quantities.
 */
trait MaskingVisibility {
  def contextProvider: UserContextProvider

  protected def isVisible(user: UserContext, cptyId: Option[Int], firmId: Option[Int], accountId: Option[Int]): Boolean = user match {
    case _: TrumidUserContext => true
    case c: CounterpartyUserContext => cptyId.contains(c.counterpartyId)
    case f: TradingFirmUserContext => firmId.contains(f.firmId)
    case a: TradingAccountUserContext => accountId.contains(a.accountId)
  }

  protected def isMasked(user: UserContext, traderId: Option[Int], isIncognito: Boolean, orderType: Option[String]): Boolean =
    (isIncognito || orderType.contains("IOI")) && !(user match {
      case a: TradingAccountUserContext => traderId.exists(contextProvider.areSameUserOrOnSameTeam(_, a.userId))
      case _ => false
    })
}

trait MaskingQuantityDisplayHelper extends MaskingVisibility {
  protected def withoutQuantities(e: BlotterOrderEvent): BlotterOrderEvent = e.copy(quantity = None, outstandingQuantity = None,
    priorQuantity = None, filledQuantity = None, originalUncommittedQuantity = None, currentUncommittedQuantity = None)

  protected def withoutQuantities(e: BlotterStagedIoiEvent): BlotterStagedIoiEvent =
    e.copy(quantity = None, outstandingQuantity = None, priorQuantity = None)
}

trait MaskingDirectionDisplayHelper extends MaskingVisibility {
  protected def withoutDirection(e: BlotterOrderEvent): BlotterOrderEvent = e.copy(direction = None)

  protected def withoutDirection(e: BlotterStagedIoiEvent): BlotterStagedIoiEvent = e.copy(direction = None)
}

/**
 * Gives the event as the user may see it, or None when the user may not see it (or is unknown).
 */
class MaskingFacade(val contextProvider: UserContextProvider) extends MaskingQuantityDisplayHelper with MaskingDirectionDisplayHelper {

  def maskDirectionAndQuantity(e: BlotterOrderEvent, user: Option[UserContext]): Option[BlotterOrderEvent] =
    user.filter(isVisible(_, e.cptyId, e.firmId, e.accountId)).map { u =>
      if (isMasked(u, e.traderId, e.isIncognito.contains(true), e.orderType)) withoutDirection(withoutQuantities(e)) else e
    }

  def maskDirectionAndQuantity(e: BlotterStagedIoiEvent, user: Option[UserContext]): Option[BlotterStagedIoiEvent] =
    user.filter(isVisible(_, e.cptyId, e.firmId, e.accountId)).map { u =>
      if (isMasked(u, e.traderId, isIncognito = false, e.orderType)) withoutDirection(withoutQuantities(e)) else e
    }

  /** The stream view of an order: the query view, with test orders for test users only and real orders for the others. */
  def maskBlotterOrderEvent(e: BlotterOrderEvent, user: Option[UserContext]): Option[BlotterOrderEvent] =
    maskDirectionAndQuantity(e, user.filter(_.user.getIsForTest == e.getIsForTest))
}
