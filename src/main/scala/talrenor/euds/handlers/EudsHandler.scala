/*
 * Shared base for EUDS handlers that supplies logging, date helpers, a one-shot readiness flag
 * driven by the implementing class's onInitialized callback, and fill enrichment. Enrichment walks
 * the buy and sell order info of a fill and, only where the attributed trade details name a
 * contra-party account, fills in sales-person names resolved through the user context provider.
 */
package talrenor.euds.handlers

import com.typesafe.scalalogging.StrictLogging
import talrenor.attributed.message.AttributedTradeDetails
import talrenor.core.biz.provider.UserContextProvider
import talrenor.core.message.DateYMD
import talrenor.core.message.PlatformStateEvent
import talrenor.core.util.date.DateUtils
import talrenor.core.util.date.LocalDateUtils
import talrenor.gum.message.SalesCoverage
import talrenor.microswarm.message.FillEvent
import talrenor.microswarm.message.FillOrderInfo

import java.time.LocalDate

trait EudsHandler extends StrictLogging with LocalDateUtils {

  /**
    * EUDS can't start accepting queries until it has received a PlatformStateEvent containing its query date.
    * Evaluating this runs onInitialized once.
    */
  lazy val makeReady: Boolean = {
    onInitialized()
    true
  }

  /**
   * makeReady invokes this callback, so implementations must have it set before the first
   * PlatformStateEvent is handled.
   */
  def onInitialized: () => Unit

  /**
    * Returns the current date according to PlatformStateEvent as a DateYMD.
    * If that date is unavailable locally defaults to the actual current system date.
    */
  def toTodayQueryDate(maybePlatformState: Option[PlatformStateEvent]): DateYMD = {
    // Uses the trading date only when both the event and its date are present; otherwise it falls
    // back to today in the system time zone and logs a warning.
    maybePlatformState.flatMap(_.tradingDate.map(_.toLocalDate.toProto)) getOrElse {
      val today = LocalDate.now(DateUtils.SYSTEM_TZ)
      logger.warn("No platform date. Defaulting to " + today)
      today.toProto
    }
  }

  protected def enrichAttributedFill(fill: FillEvent, contextProvider: UserContextProvider): FillEvent = {
    def maybeEnrichFillOrderInfo(foi: FillOrderInfo): FillOrderInfo = {
      val maybeAtDetails = enrichAttrTradeDetails(contextProvider, foi.attributedTradeDetails)

      foi.copy(attributedTradeDetails = maybeAtDetails)
    }

    // A missing buy or sell side stays None; each present side is enriched independently.
    val enrichedBuy = fill.buyInfo.map(maybeEnrichFillOrderInfo)
    val enrichedSell = fill.sellInfo.map(maybeEnrichFillOrderInfo)
    fill.copy(buyInfo = enrichedBuy, sellInfo = enrichedSell)
  }

  private def contraPartyIsDefined(maybeAttributedTradeDetails: Option[AttributedTradeDetails]): Boolean = {
    maybeAttributedTradeDetails.flatMap(_.contraPtyAcctId).isDefined
  }

  private def enrichAttrTradeDetails(contextProvider: UserContextProvider,
                                     attributedTradeDetails: Option[AttributedTradeDetails]): Option[AttributedTradeDetails] = {
    // Details without a contraPtyAcctId, and None itself, are returned unchanged.
    if (contraPartyIsDefined(attributedTradeDetails)) {
      attributedTradeDetails.map(enrichWithSalesPeopleNames(_, contextProvider))
    } else attributedTradeDetails
  }

  private def enrichWithSalesPeopleNames(attributedTradeDetails: AttributedTradeDetails,
                                         contextProvider: UserContextProvider): AttributedTradeDetails = {
    // Example: coverage entries with salesperson ids 1, none and 3, where only 1 has a user
    // context, give a list holding just user 1's name, which replaces any existing
    // salesPeopleNames.
    val salesIds = attributedTradeDetails.salesCoverageList.flatMap((c: SalesCoverage) => c.salespersonId)
    val salesPeopleNames =
      salesIds.flatMap(s => contextProvider.getTradingAccountUserContext(s).map(u => u.name))
    attributedTradeDetails.copy(salesPeopleNames = salesPeopleNames)
  }

}
