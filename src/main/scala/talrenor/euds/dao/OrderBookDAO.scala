/*
 * Builds Slick plain-SQL database actions that write order books, swarm orders and swarm order
 * legs into the euds schema. Each method interpolates message fields as bind parameters and reads
 * the statement's result as Int rows. It then maps them away, so the caller receives a unit action
 * that it still has to run. Order books are written either through a database function or through
 * a direct row insert that also carries CUSIP, ISIN and Bloomberg id from optional instrument
 * reference data. Legs can also use reference data and a UST benchmark to fill descriptive
 * columns. No method runs or sequences another, so ordering and transactions are up to the caller.
 */
package talrenor.euds.dao

import com.typesafe.scalalogging.LazyLogging
import java.sql.Timestamp

import talrenor.core.util.data.DataUtil
import talrenor.core.util.number.RationalUtils
import talrenor.core.util.postgres.ExtendedSlickPostgresDriver.plainAPI._
import talrenor.microswarm.message._
import talrenor.secmaster.message.{USTBenchmark, InstrumentRefData}
import talrenor.spok.message.{PricingConvention, HedgeOrSpot}

import scala.concurrent.ExecutionContext.Implicits.global

trait OrderBookDAO extends DataUtil with LazyLogging with ContextHelper with RationalUtils {
  /**
   * The map that discards the result needs an implicit ExecutionContext, which comes from the
   * global one imported above.
   */
  protected def createOrderBookInsertAction(ob: OrderBook) = {

    // The function takes text for its list arguments, so trader ids, team ids, downgraded order
    // ids and completed phase ids are joined with commas. For example, ids 7 and 9 become "7,9",
    // and an empty list becomes an empty string. Rational-valued fields are converted with
    // toRational, and absent Options bind as null.
    sql"""select * from euds.insert_orderbook(
          ${ob.getInstrumentId}, ${ob.getInstrumentVersionId},
          ${ob.swarmPhase.map(_.name)},  ${ob.getSwarmPhaseId},
          ${""}, ${ob.litInvitedTraderIds.map(_.toString).mkString(",")}, ${ob.litInvitedTeamIds.map(_.toString).mkString(",")},
          ${ob.getTradedToday},
          ${ob.downgradedOrderIds.mkString(",")},
          ${ob.swarmTrigger.map(_.toRational)}, ${ob.priceType.map(_.name)},
          ${ob.tmLargeImprovementMultiplier.map(_.toRational)},
          ${ob.completedPhaseIds.mkString(",")},
          ${ob.tmMinOrderSize.map(_.toRational)});
       """.as[Int].map(_ => ())

  }

  protected def createOrderBookInsertWithRefDataAction(ob: OrderBook, maybeInstrumentRefData: Option[InstrumentRefData]) = {
    // The insert is positional with no column list, so every value must stay in the table's column
    // order. Both DEFAULT slots let the database fill those columns. Collections are bound
    // directly through the Postgres driver's array support rather than joined into strings.
    // Without reference data, the cusip, isin and bbGlobalId columns become null.
    sql"""INSERT INTO euds.order_book VALUES
          (
            DEFAULT,
            ${ob.getInstrumentId},
            ${ob.getInstrumentVersionId},
            ${maybeInstrumentRefData.flatMap(o => o.bondInfo.flatMap(_.cusip))},
            ${maybeInstrumentRefData.flatMap(o => o.bondInfo.flatMap(_.isin))},
            ${maybeInstrumentRefData.flatMap(o => o.bondInfo.flatMap(_.bbGlobalId))},
            ${ob.swarmPhase.map(_.name)},
            ${ob.getSwarmPhaseId},
            '{}',
            ${ob.litInvitedTraderIds},
            ${ob.getTradedToday},
            ${ob.downgradedOrderIds},
            ${ob.swarmTrigger.map(_.toRational)},
            ${ob.priceType.map(_.name)},
            ${ob.tmLargeImprovementMultiplier.map(_.toRational)},
            ${ob.completedPhaseIds},
            ${ob.tmMinOrderSize.map(_.toRational)},
            DEFAULT,
            ${ob.litInvitedTeamIds}
          );
       """.as[Int].map(_ => ())

  }

  /**
   * The swarm id is bound twice to fill two of the function's parameters. Created and modified
   * times are epoch milliseconds, which the Timestamp constructor converts.
   */
  protected def createOrderBookOrderInsertAction(direction: String, so: SwarmOrder) = {
    sql"""select * from euds.insert_swarm_order(
          ${so.getOrderId}, ${direction},
          ${so.getSwarmId}, ${so.getSourceOrderId},
          ${so.getTraderId}, ${so.owningTeamId}, ${so.getVersion},
          ${so.orderProductType.map(_.name)},
          ${so.getTradingAccountId}, ${so.getFirmId}, ${so.getCounterpartyId}, ${so.getAcceptTails},
          ${so.getSwarmId}, ${so.swarmPhase.map(_.name)},
          ${so.getIsDowngraded}, ${so.getDowngradedPhaseId},
          ${so.getCreatedBy}, ${so.getModifiedBy},
          ${new Timestamp(so.getCreatedOn)}, ${new Timestamp(so.getModifiedOn)});
      """.as[Int].map(_ => ())
  }

  protected def createOrderBookOrderLegInsertAction(orderId: String, orderVersion: Int, sol: SwarmOrderLeg, maybeInstrumentRefData: Option[InstrumentRefData], maybeUstBenchmark: Option[USTBenchmark]) = {
    // The result is null when the leg has no GTE details or no expiry, so the column is stored as
    // NULL.
    val gteExpiryTimestamp = sol.gteDetails.flatMap(_.expiryTimestamp).map(new Timestamp(_)).orNull

    // The leg's single price value goes to exactly one column, chosen by its convention. For
    // example, SPREAD_CONVENTION with 12.5 stores price NULL and spread 12.5. With no convention,
    // both columns are NULL.
    val (maybePrice, maybeSpread): (Option[BigDecimal], Option[BigDecimal]) = sol.priceType match {
      case Some(PricingConvention.PRICE_CONVENTION) =>
        (sol.price.map(_.toRational), None) // price, no spread
      case Some(PricingConvention.SPREAD_CONVENTION) =>
        (None, sol.price.map(_.toRational)) // spread, no price
      case _ => // Price or Spread type was not defined!
        (None, None)
    }

    // A reference UST tenor is stored only for hedged legs that have a benchmark. Spot legs, or
    // legs without a benchmark, get NULL.
    val maybeTenorName = (maybeUstBenchmark, sol.getSpreadOrderDetails.hedgeType) match {
      case (Some(ustBenchmark), Some(HedgeOrSpot.HEDGE)) => ustBenchmark.tenor.map(_.name)
      case _ => None
    }
    // Columns are named explicitly here, so the VALUES list must follow this column list rather
    // than the table's column order. The coupon is stored as the rational's string form.
    sql"""
        INSERT INTO euds.swarm_order_legs(
          order_id,
          instrument_id,
          instrument_version,
          instrument_description,
          ticker,
          coupon,
          issuer,
          order_leg_type,
          gte_expiry_timestamp,
          gte_good_for_seconds,
          direction,
          price_convention,
          price,
          hedge_or_spot,
          initial_quantity,
          outstanding_quantity,
          accepted_dark_price,
          invited_dark_price,
          reference_ust,
          cusip,
          isin,
          spread,
          order_version,
          prior_quantity,
          bbg_id
        ) VALUES (
          $orderId,
          ${sol.getInstrumentId},
          ${sol.getInstrumentVersion},
          ${maybeInstrumentRefData.flatMap(o => o.bondInfo.flatMap(_.longDescription))},
          ${maybeInstrumentRefData.flatMap(o => o.bondInfo.flatMap(_.ticker.flatMap(_.ticker)))},
          ${maybeInstrumentRefData.flatMap(o => o.bondInfo.flatMap(_.interestRate.map(_.toRational.toString)))},
          ${maybeInstrumentRefData.flatMap(o => o.bondInfo.flatMap(_.ticker.flatMap(_.issuerName)))},
          ${sol.getOrderLegType.name},
          $gteExpiryTimestamp,
          ${sol.getGteDetails.getGoodForSeconds},
          ${sol.getOrderDirection.name},
          ${sol.priceType.map(_.name)},
          $maybePrice,
          ${sol.getSpreadOrderDetails.hedgeType.map(_.name)},
          ${sol.getOriginalQuantity},
          ${sol.getCurrentQuantity},
          ${sol.acceptedDarkPrice.map(_.toRational)},
          ${sol.invitedDarkPrice.map(_.toRational)},
          $maybeTenorName,
          ${maybeInstrumentRefData.flatMap(o => o.bondInfo.flatMap(_.cusip))},
          ${maybeInstrumentRefData.flatMap(o => o.bondInfo.flatMap(_.isin))},
          ${maybeSpread},
          $orderVersion,
          ${sol.getPriorQuantity},
          ${maybeInstrumentRefData.flatMap(o => o.bondInfo.flatMap(_.bbGlobalId))}
        );
       """.as[Int].map(_ => ())
  }
}
