/*
 * Turns final trade events from configured counterparties into counterparty trade-report lists,
 * each wrapped in a response built from the incoming envelope. handleTradeEventNotifications
 * filters by counterparty id, grey-market flag and test status. makeFinalTradeReports then drops
 * trades that were canceled before final and maps each remaining trade through makeReport.
 * makeReport copies event fields, looks up the intermediary through the context provider, and
 * derives the firm, product type and scaled quantity. Every result is an already-completed Future,
 * and envelopes that don't match yield an empty list.
 */
package talrenor.euds.handlers

import java.util.UUID

import com.typesafe.scalalogging.LazyLogging
import talrenor.core.biz.provider.UserContextProvider
import talrenor.core.message.{Rational, ResponseEnvelope, ResponsePayload}
import talrenor.core.util.collection.CollectionUtils._
import talrenor.core.util.collection.OptionUtils
import talrenor.core.util.number.RationalPriceUtils
import talrenor.euds.{EudsConfig, LaunchDarklyFeatureSwitches}
import talrenor.spok.message.{HedgeOrSpot, TradeEvent}
import talrenor.tcr.message.{CounterpartyTCR, CounterpartyTCRList, TCRProductType}

import scala.concurrent.Future

/**
  * Converts final TradeEvent messages of the configured counterparties into CounterpartyTCRList responses
  */
class FixTcrHandler(featureSwitches: LaunchDarklyFeatureSwitches, contextProvider: UserContextProvider) extends RationalPriceUtils with LazyLogging {

  /**
   * Read once when the handler is built, and checked in both the match guard and the report
   * filter.
   */
  private val counterpartiesIds: Set[Integer] = EudsConfig.ssgmIds
  private val efieAtsId = EudsConfig.efieAtsId

  logger.info(s"Running FixTcrHandler for these counterparties: $counterpartiesIds")

  def handleTradeEventNotifications(r: ResponseEnvelope): Future[List[ResponseEnvelope]] = r match {
    // A missing greyTradeInfo counts as not grey market, so the trade passes.
    case ResponsePayload(e: TradeEvent) if counterpartiesIds.contains(e.getCptyId) && !e.greyTradeInfo.exists(_.isGreyMarket) =>
      // Test trades pass only while the feature switch is on, and the switch is read again for
      // each message.
      if (e.getIsForTest && !featureSwitches.enableTracerPostswarmMessagesForFix.getValue) {
        logger.info("FIX TCR: Skipping test trade {}", e.tradeId)
        return Future.successful(List.empty[ResponseEnvelope])
      }

      logger.info(s"FIX TCR: Received isDelayedSpot=${e.getIsDelayedSpotFinal} final trade: $e")
      Future.successful(r.makeResponse(makeFinalTradeReports(Seq(e))) :: Nil)

    case _ => Future.successful(List.empty[ResponseEnvelope])
  }

  private def makeFinalTradeReports(trades: Seq[TradeEvent]) = {
    CounterpartyTCRList(trades
      .filter { t =>
        // A canceled trade is kept only if it was amended after final, while non-canceled trades
        // are always kept.
        val isCanceledBeforeFinal = if (t.getIsCanceled) !t.getIsSwarmTradeAmendedAfterFinal else false
        counterpartiesIds.contains(t.getCptyId) && !isCanceledBeforeFinal
      }
      .map(makeReport))
  }

  private def makeReport(e: TradeEvent) = {
    // The event's own mnemonic wins, and the fallback applies only in a hedge execution phase.
    val originatorMnemonic = e.mnemonic orElse BoolToOption(e.getPhase.isHedgeExecutionPhase).toOption("BARX")
    // Only an exact match on the configured ATS id selects the first name, and any other id
    // selects the second.
    val executingFirm: String = if (e.getAtsId == efieAtsId) "ELECTRONIFIE" else "TRUMID"

    val intermediaryName = contextProvider.getCounterpartyForId(e.getCptyId).flatMap(_.selfId)
    // Empty cusip or isin strings become None instead of empty fields.
    val cusip = if (e.getCusip.isEmpty) None else e.cusip
    val isin = if (e.getIsin.isEmpty) None else e.isin

    CounterpartyTCR(
      uuid = OptionUtils.toOption(UUID.randomUUID().toString),
      sentTimestamp = e.ssgmAccountNumber, // carries the ssgm firm number
      tradeId = e.friendlyTradeId,
      price = e.netPrice,
      amount = e.quantity,
      amountDecimal = e.quantity.map(scaleQuantity),
      cusip = cusip,
      isin = isin,
      tradeExecutionTimestamp = e.tradeTimestamp,
      settlementDate = e.settlementDate,
      tradeDate = e.tradeDate,
      bondYield = e.bondYield,
      productType = Some(e.hedgeOrSpot.map(getProductType).getOrElse(TCRProductType.CORPORATE)),
      pickup = e.netSpread,
      buySell = e.buySell,
      orderId = e.orderId,
      cashMarketPrice = e.cleanSettlementAmount,
      accruedInterest = e.accruedInterestAmount,
      totalSettledAmount = e.settlementAmount,
      totalAmountWithPickup = e.revenueAmount,
      originatorMnemonic = originatorMnemonic,
      intermediaryName = intermediaryName,
      executingFirm = OptionUtils.toOption(executingFirm),
      traderName = e.traderName,
      sendVcon = e.sendVcon,
      isCanceled = e.isCanceled,
      bbUuid = e.bbUuid,
      swarmId = e.swarmId,
      billingType = e.bondBillingType
    )
  }

  /**
   * Divides by one million, so 2500000 becomes the rational 2.5.
   */
  private def scaleQuantity(q: Long): Rational = bigDecimalToRationalMsg(BigDecimal(q) / 1000000)

  private def getProductType(hs: HedgeOrSpot): TCRProductType = {
    // Only UST_HEDGE maps to government, and every other value maps to corporate.
    if (hs == HedgeOrSpot.UST_HEDGE) TCRProductType.GOVERNMENT else TCRProductType.CORPORATE
  }
}
