/*
 * Builds Slick plain-SQL actions that record a trade fill and its sides by calling the Postgres
 * functions euds.insert_fill_with_ref_data and euds.insert_fill_side. The fill action turns a
 * FillEvent, plus optional instrument reference data and a UST benchmark, into one long list of
 * positional arguments. The side action does the same for a single FillOrderInfo, together with
 * its fill id and version. Both return a DBIOAction whose Int rows are discarded as Unit, so
 * callers compose and run them. Missing reference data is only logged, and the insert still goes
 * ahead with nulls.
 */
package talrenor.euds.dao

import java.sql.Timestamp
import java.time.LocalDate
import java.time.format.DateTimeFormatter

import com.typesafe.scalalogging.LazyLogging
import talrenor.core.message.{InquiryType, Rational}
import talrenor.core.util.alphanumeric.AlphanumericUtils
import talrenor.core.util.date.LocalDateUtils
import talrenor.core.util.postgres.ExtendedSlickPostgresDriver.plainAPI._
import talrenor.core.util.postgres.SlickUtils._
import talrenor.core.util.serialization.SerializationUtils
import talrenor.core.util.number.RationalUtils
import talrenor.core.util.treasury.TreasuryPriceUtils
import talrenor.microswarm.message.FillEvent
import talrenor.microswarm.message.FillOrderInfo
import talrenor.secmaster.message.InstrumentRefData
import talrenor.secmaster.message.USTBenchmark

import scala.concurrent.ExecutionContext.Implicits.global

/**
 * Mixed-in helpers supply the toRational and toTreasuryPrice conversions and the logger used
 * below.
 */
trait FillInsertDao extends RationalUtils with TreasuryPriceUtils with LocalDateUtils with LazyLogging {
  /**
   * Used only for the benchmark maturity, which is sent as text: a maturity of 2031-05-15 becomes
   * "05-15-2031". The corporate bond maturity is sent as a LocalDate instead.
   */
  lazy private val mmddyyyyFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("MM-dd-yyyy")

  /**
   * Used only to turn the sales coverage list into JSON for the JSONB argument of the side insert.
   */
  private val serializer = SerializationUtils

  /**
   * Reads scalars from the fill, logs any reference data it lacks, then builds the function call.
   * The result rows are mapped to Unit, so nothing from the database reaches the caller.
   */
  protected def createFillInsertAction(
    traceId: String,
    fillId: String,
    fill: FillEvent,
    maybeInstrumentRefData: Option[InstrumentRefData],
    maybeUstBenchmark: Option[USTBenchmark]
  ): DBIOAction[Unit, NoStream, Effect] = {
    // orNull turns an absent code into a null argument, while the side insert keeps its adjustment
    // code as an Option.
    val adjustmentCode = fill.adjustmentCode.map(_.toString).orNull
    val instrumentId = fill.getInstrumentId
    val instrumentVersionId = fill.getInstrumentVersionId
    val pricingConventionName = fill.getPricingConvention.name
    val quantity = fill.getQuantity
    val swarmId = fill.getSwarmId
    val phase = fill.getPhase.name
    // java.sql.Timestamp reads the long as milliseconds since the epoch.
    val fillTimestamp = new Timestamp(fill.getFillTimestamp)
    val markupType = fill.getMarkupType.name
    // Stays optional, so a fill without a markup rate sends no value for this argument.
    val markupRate: Option[BigDecimal] = fill.markupRate.map(_.toRational)
    val version = fill.getVersion
    // Both None and Some(false) become false, so the argument is never null.
    val isCanceled: Boolean = fill.isCanceled.contains(true)
    // Present only when the fill has list details that carry forward-strike details; otherwise all
    // five forward-strike arguments below are empty.
    val fwdStrikeDetails = fill.listDetails.flatMap(_.forwardStrikeGenericDetails)
    // Empty if any link in the chain is missing: the reference data, its bondInfo, or its maturity
    // date.
    val maybeCorpBondMaturityDate: Option[LocalDate] = maybeInstrumentRefData
      .flatMap(_.bondInfo.flatMap(_.maturityDate.map(_.toLocalDate)))
    val maybeUstBenchmarkMaturityDateStr: Option[String] = maybeUstBenchmark
      .flatMap(_.ustBond.flatMap(_.maturityDate.map(_.toLocalDate.format(mmddyyyyFormatter))))

    // Not fatal: every reference-data argument below then resolves to None, and the fill is still
    // inserted.
    if (maybeInstrumentRefData.isEmpty) {
      logger.error(s"Failed to find instrument ref data for fillId: '$fillId', traceId: '$traceId', swarmId: '$swarmId', instrumentId: '$instrumentId'")
    }

    val maybeTenor = fill.referenceTreasuryTenor
    // A missing benchmark matters only when the fill names a reference tenor; the get is safe
    // because isDefined was checked first.
    if (maybeTenor.isDefined && maybeUstBenchmark.isEmpty) {
      logger.error(s"Failed to find UST benchmark for fillId: '$fillId', traceId: '$traceId', swarmId: '$swarmId', instrumentId: '$instrumentId', tenor: '${maybeTenor.get.name}'")
    }

    // Arguments are positional, so their order must match the function's parameter list.
    // 'TradeCategory' is literal SQL text, not a bound value. Defaults applied here include
    // InquiryType.REGULAR when no inquiry type is given, false for absent grey-market and FRP
    // flags, only the first sector, and an empty tag sequence rather than null when reference data
    // is missing.
    sql"""select * from euds.insert_fill_with_ref_data(
          $fillId,
          $instrumentId,
          $instrumentVersionId,
          ${fill.price.map(_.toRational)},
          $pricingConventionName,
          $quantity,
          $swarmId,
          $phase,
          $fillTimestamp,
          'TradeCategory',
          $traceId,
          $adjustmentCode,
          $markupType,
          $markupRate,
          $version,
          $isCanceled,
          ${fill.tradingProtocol.map(_.name)},
          ${fill.bondCreditQuality.map(_.name)},
          ${fill.isForTest.contains(true)},
          ${fill.swapType.map(_.name)},
          ${fill.treasuryPrice.flatMap(_.midPrice).map(_.toRational).map(toTreasuryPrice)},
          ${fill.orderProductType.map(_.name)},
          ${fill.bondBillingType.map(_.name)},
          ${fill.listDetails.map(_.listId)},
          ${fill.inquiryType.getOrElse(InquiryType.REGULAR).value},
          ${fill.greyOrderInfo.exists(_.isGreyMarket)},
          ${fill.greyOrderInfo.exists(_.isFrp)},
          ${fill.referenceTreasuryTenor.map(_.name)},
          ${fill.settlementCycle.map(_.name)},
          ${fill.listDetails.map(_.listQuoteConvention.name)},
          ${fwdStrikeDetails.map(_.offsetConvention.name)},
          ${fwdStrikeDetails.map(_.levelSide.name)},
          ${fwdStrikeDetails.map(_.strikeTimeLabel)},
          ${fwdStrikeDetails.map(_.pricingSource)},
          ${fwdStrikeDetails.map(_.stage.name)},
          ${maybeInstrumentRefData.flatMap(_.bondInfo.flatMap(_.longDescription))},
          ${maybeInstrumentRefData.flatMap(_.bondInfo.flatMap(_.interestRate).map(_.toRational))},
          ${maybeInstrumentRefData.flatMap(_.bondInfo.flatMap(_.cusip))},
          ${maybeInstrumentRefData.flatMap(_.bondInfo.flatMap(_.isin))},
          ${maybeInstrumentRefData.flatMap(_.bondInfo.flatMap(_.bbGlobalId))},
          $maybeCorpBondMaturityDate,
          ${maybeInstrumentRefData.flatMap(_.bondInfo.flatMap(_.ticker).flatMap(_.ticker))},
          ${maybeInstrumentRefData.flatMap(_.bondInfo.flatMap(_.ticker).flatMap(_.issuerName))},
          ${maybeInstrumentRefData.flatMap(_.sectors.headOption.flatMap(_.sectorName))},
          ${maybeUstBenchmark.flatMap(_.ustBond.flatMap(_.interestRate).map(_.toRational))},
          $maybeUstBenchmarkMaturityDateStr,
          ${maybeInstrumentRefData.map(_.tags.flatMap(_.tag)).getOrElse(Seq.empty)},
          ${fill.netInfo.map(_.name)},
          ${fill.tradingSessionId},
          ${fill.netInfo.map(_.id)},
          ${fill.postTradeGroupId},
          ${fill.swarmType.map(_.value)}
          );
      """.as[Int].map(_ => {})
  }

  /**
   * Builds the euds.insert_fill_side call for one side of a fill. Its arguments come from the
   * FillOrderInfo and its optional attributed-trade, RFQ, list and auto-execution details, plus
   * the fair-value figures passed in. It logs the generated SQL at debug level before returning.
   */
  protected def createFillSideInsertAction(
    fillId: String,
    fillVersion: Int,
    direction: String,
    fillSide: FillOrderInfo,
    listItemId: Option[String],
    fvmp: Option[Rational],
    fvmpSpread: Option[Rational],
    fvmpTimestamp: Long): DBIOAction[Unit, NoStream, Effect] = {
    // Kept as an Option, unlike the orNull conversion in createFillInsertAction.
    val adjustmentCode = fillSide.adjustmentCode.map(_.toString)
    // Only the first order leg is read; a side with no legs, or no treasury yield on that leg,
    // yields None.
    val benchmarkYield = fillSide.orderLegs.headOption.flatMap(_.augmentInfo.flatMap(_.treasuryYield.map(_.toRational)))
    // A missing hedgeOrSpot is sent as an empty string, not null. Sales-people names are joined
    // with AlphanumericUtils.StringSeparator, and an empty list becomes None, so ["A","B"] yields
    // one joined string. The coverage list is serialized and cast to JSONB. fvmpTimestamp is not
    // optional, so a timestamp is always sent.
    val query = sql"""select * from euds.insert_fill_side($fillId, $direction, ${fillSide.getOrderId},
          ${fillSide.getOrderVersion}, ${fillSide.getTraderId}, ${fillSide.owningTeamId},
          ${fillSide.hedgeOrSpot.map(_.name).getOrElse("")}, ${fillSide.netPrice.map(_.toRational)},
          ${fillSide.getAccountId}, ${fillSide.getFirmId}, ${fillSide.getCounterpartyId},
          ${fillSide.getFillSideId}, $adjustmentCode, $fillVersion, ${fillSide.markupRate.map(_.toRational)}, ${fillSide.atsId},
          ${fillSide.omsOrderId}, ${fillSide.facilitatorId}, ${fillSide.isFacilitationEligible}, ${fvmp.map(_.toRational)}, ${fvmpSpread.map(_.toRational)}, ${new Timestamp(fvmpTimestamp)},
          ${fillSide.placementOrderId}, ${fillSide.compoundOrderId}, ${fillSide.dv01}, $benchmarkYield,
          ${fillSide.attributedTradeDetails.flatMap(_.contraTraderName)},
          ${fillSide.attributedTradeDetails.flatMap(_.contraPtyAcctName)}, ${fillSide.attributedTradeDetails.flatMap(_.dealerAcctIdForClient)},
          ${fillSide.attributedTradeDetails.flatMap(_.clientAcctIdForDealer)},
          ${fillSide.attributedTradeDetails.flatMap(at => if (at.salesPeopleNames.nonEmpty) Some(at.salesPeopleNames.mkString(AlphanumericUtils.StringSeparator)) else None)},
          ${fillSide.attributedTradeDetails.flatMap(_.facilitatorId)},
          ${fillSide.attributedTradeDetails.flatMap(_.facilitatorName)},
          ${fillSide.attributedTradeDetails.flatMap(_.sessionCreditQuality.map(_.name))},
          ${fillSide.bookId},
          ${fillSide.attributedTradeDetails.flatMap(_.dealerCastId)},
          ${fillSide.attributedTradeDetails.flatMap(_.dealerDeskId)},
          ${fillSide.attributedTradeDetails.flatMap(_.dealerSalesCode)},
          ${fillSide.attributedTradeDetails.flatMap(_.contraPtyId)},
          ${fillSide.attributedTradeDetails.map(_.salesCoverageList).map(serializer.toJson)}::JSONB,
          ${fillSide.listFillSideDetails.flatMap(_.listName)},
          ${fillSide.attributedTradeDetails.flatMap(_.salesCreditCode)},
          ${fillSide.podId},
          ${fillSide.rfqFillSideDetails.flatMap(_.rfqCommonDetails.isWonTied)},
          ${fillSide.rfqFillSideDetails.map(_.rfqCommonDetails.isInitiator)},
          ${fillSide.rfqFillSideDetails.map(_.rfqCommonDetails.tradingSessionId)},
          ${fillSide.rfqFillSideDetails.flatMap(_.rfqCommonDetails.dealerQuotedPrice).map(_.toRational)},
          ${fillSide.rfqFillSideDetails.flatMap(_.rfqCommonDetails.coverPrice).map(_.toRational)},

          ${fillSide.rfqFillSideDetails.flatMap(_.executionMarkupRate).map(_.toRational)},
          ${fillSide.rfqFillSideDetails.flatMap(_.executionDiscountMarkupRate).map(_.toRational)},
          ${fillSide.rfqFillSideDetails.flatMap(_.executionInvoiceMarkupRate).map(_.toRational)},
          ${fillSide.rfqFillSideDetails.flatMap(_.executionStandardMarkupRate).map(_.toRational)},
          ${fillSide.rfqFillSideDetails.flatMap(_.contrapartyExecutionInvoiceMarkupRate).map(_.toRational)},

          ${fillSide.rfqFillSideDetails.flatMap(_.intermediationMarkupRate).map(_.toRational)},
          ${fillSide.rfqFillSideDetails.flatMap(_.intermediationDiscountMarkupRate).map(_.toRational)},
          ${fillSide.rfqFillSideDetails.flatMap(_.intermediationInvoiceMarkupRate).map(_.toRational)},
          ${fillSide.rfqFillSideDetails.flatMap(_.intermediationStandardMarkupRate).map(_.toRational)},

          ${fillSide.rfqFillSideDetails.flatMap(_.transactionMarkupRate).map(_.toRational)},
          ${fillSide.rfqFillSideDetails.flatMap(_.transactionDiscountMarkupRate).map(_.toRational)},
          ${fillSide.rfqFillSideDetails.flatMap(_.transactionInvoiceMarkupRate).map(_.toRational)},
          ${fillSide.rfqFillSideDetails.flatMap(_.transactionStandardMarkupRate).map(_.toRational)},

          ${fillSide.rfqFillSideDetails.flatMap(_.executionIncentiveMarkupRate).map(_.toRational)},
          ${fillSide.rfqFillSideDetails.flatMap(_.intermediationIncentiveMarkupRate).map(_.toRational)},
          ${fillSide.rfqFillSideDetails.flatMap(_.rebatedMarkupRate).map(_.toRational)},
          ${fillSide.listFillSideDetails.flatMap(_.forwardStrikeOffset).map(_.toRational)},
          ${fillSide.listFillSideDetails.flatMap(_.userListId)},
          ${fillSide.listFillSideDetails.flatMap(_.userPlacementListLegId)},
          ${fillSide.ustBookId},
          $listItemId,

          ${fillSide.autoExInfo.map(_.status).map(_.name)},
          ${fillSide.autoExInfo.flatMap(_.ruleId)},
          ${fillSide.autoExInfo.flatMap(_.reason)},
          ${fillSide.autoExInfo.flatMap(_.ruleName)}
          );
      """.as[Int]
    // SLF4J-style {} substitution fills in the generated statements, joined by the platform line
    // separator.
    logger.debug("createFillInsertAction SQL is: {}", query.statements.mkString(System.lineSeparator))
    // Drops the Int rows so the action's type matches the fill insert and the two can be composed.
    query.map(_ => {})
  }

}
