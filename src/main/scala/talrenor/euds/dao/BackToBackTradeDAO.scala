/*
 * Maps back-to-back trade records between the euds Postgres schema and the trade message types
 * using plain SQL actions. Reads from the query function and from the republish select all decode
 * through one positional row reader, so column order in both must match its field order. The query
 * action returns rows only for an authorized operations user and otherwise yields an empty result
 * without touching the database. Writes go through an insert-or-update function enriched with
 * instrument reference data, and a separate update records the FINRA report outcome for a trade.
 */
package talrenor.euds.dao

import java.sql.Timestamp
import java.time.LocalDate

import com.typesafe.scalalogging.LazyLogging
import talrenor.core.entity.{UserContext, TrumidUserContext}
import talrenor.core.message.DateYMD
import talrenor.core.util.data.{BuySellMap, DataUtil, EnumMap, TradingProtocolMap}
import talrenor.core.util.date.{DateUtils, LocalDateUtils}
import talrenor.core.util.postgres.ExtendedSlickPostgresDriver.plainAPI._
import talrenor.secmaster.message.InstrumentRefData
import talrenor.spok.message.{FinraReportingAssetClass, FinraTraceReportResponse, BackToBackTradeEvent, BackToBackTradesQueryRequest, BlotterBackToBackTradeEvent}
import slick.dbio.SuccessAction
import slick.jdbc.GetResult

trait BackToBackTradeDAO extends DataUtil with LocalDateUtils with LazyLogging with ContextHelper {

  /**
   * Lookup from enum key text to FinraReportingAssetClass values; a stored key with no match
   * decodes to None.
   */
  private val finraReportingAssetClass = EnumMap.toMap(FinraReportingAssetClass)

  import talrenor.core.util.postgres.SlickUtils.{slickDateSetter, slickOptionDateSetter}

  /**
   * Reads columns strictly by position, so each select list must emit them in this order. Tags
   * default to an empty list when the array column is null, enum-like strings that match no map
   * key become None, and timestamps become epoch milliseconds.
   */
  implicit val queryResultToBackToBackTradeEventTransformer = GetResult(r =>
    BlotterBackToBackTradeEvent(
      tradeId = r.nextString,
      tradeDate = dbDateToCoreDateYMDProto(r.nextDateOption),
      friendlyTradeId = r.nextStringOption,
      instrumentId = r.nextStringOption,
      instrumentDescription = r.nextStringOption,
      buySell = r.nextStringOption.flatMap(key => BuySellMap.buySellMap.get(key)),
      tradeTimestamp = r.nextTimestampOption.map(_.getTime),
      settlementDate = dbDateToCoreDateYMDProto(r.nextDateOption),
      totalQuantity = r.nextLongOption,
      vwap = bigDecimalToRational(r.nextBigDecimalOption),
      reportingPartyId = r.nextStringOption,
      contraPartyId = r.nextStringOption, //Contributor
      secDescription = r.nextStringOption,
      cusip = r.nextStringOption,
      isin = r.nextStringOption,
      bbgId = r.nextStringOption,
      ticker = r.nextStringOption,
      tags = r.<<?[Seq[String]].getOrElse(Nil),
      reportId = r.nextStringOption,
      reportControlId = r.nextStringOption,
      reportControlDate = dbDateToCoreDateYMDProto(r.nextDateOption),
      reportWasAcceptedByFinra = r.nextBooleanOption,
      rejectReasonCode = r.nextIntOption,
      rejectReasonText = r.nextStringOption,
      finraReportingAssetClass = r.nextStringOption.flatMap(key => finraReportingAssetClass.get(key)),
      reportedTimestamp = r.nextTimestampOption.map(_.getTime),
      version = r.nextIntOption,
      isCanceled = r.nextBooleanOption,
      isForTest = Some(r.nextBoolean),
      tradingProtocol = r.nextStringOption.flatMap(key => TradingProtocolMap.tradingProtocolMap.get(key)),
      postTradeGroupId = r.nextString
    ))

  /**
   * Fetches full events for the given trade ids through the same database function used by the
   * filtered query.
   */
  protected def createQueryBackToBackTradesByTradeIdsAction(tradeIds: Seq[String]) = {
    sql"""select * from euds.query_backtoback_trades(
          p_tradeIds := $tradeIds);
       """.as[BlotterBackToBackTradeEvent]
  }

  /**
   * Selects trades of one trade date that still have no FINRA acceptance result, so they can be
   * sent again.
   */
  protected def createQueryBackToBackTradesByTradeDateForRepublish(tradeDate: DateYMD) = {
    // The select list is ordered to line up with the positional reader: the trade id is cast to
    // text, swarm_id fills instrumentId, and the first non-null of cusip, isin and bbg_id fills
    // instrumentDescription.
    sql"""SELECT
            CAST(t.trade_id as VARCHAR),
            t.trade_date,
            t.friendly_trade_id,
            t.swarm_id,
            COALESCE(t.cusip, t.isin, t.bbg_id),
            t.buy_sell,
            t.trade_timestamp,
            t.settlement_date,
            t.total_quantity,
            t.vwap,
            t.reporting_party_id,
            t.contra_party_id,
            t.instrument_description,
            t.cusip,
            t.isin,
            t.bbg_id,
            t.ticker,
            t.tags,
            t.finra_report_id,
            t.finra_id,
            t.finra_control_date,
            t.report_was_accepted,
            t.reject_reason_code,
            t.reject_reason_text,
            t.finra_reporting_asset_class,
            t.finra_report_timestamp,
            t.version,
            t.is_canceled,
            t.is_for_test,
            t.trading_protocol,
            t.post_trade_group_id
          FROM euds.backtobacktrades t
          WHERE report_was_accepted IS NULL
          AND date_part('year', trade_date) = ${tradeDate.getYear}
          AND date_part('month', trade_date) = ${tradeDate.getMonth}
          AND date_part('day', trade_date) = ${tradeDate.getDay}
       """.as[BlotterBackToBackTradeEvent]
  }

  /**
   * Returns Any because the two branches build different action types, so callers must cast the
   * result.
   */
  protected def createBackToBackTradeQueryAction(user: UserContext, query: BackToBackTradesQueryRequest): Any = {
    // The context tuple supplies the ops-admin flag used in the authorization check below.
    val eUser = createContextTuple(user)
    // Both conditions must hold; an ops admin whose context is a different subclass still gets no
    // rows.
    val isAuthorized = eUser.isOpsAdmin && user.isInstanceOf[TrumidUserContext]

    // Escape the pipe character in description filters
    val instrumentDescription = query.instrumentDescription.map(_.replace("|", "\\|"))

    if (isAuthorized) {
      // An absent start date defaults to today in the system time zone, so an unfiltered request
      // covers only the current day onward, while an absent end date is passed as null.
      sql"""select * from euds.query_backtoback_trades(
            p_tradeDateFrom := ${query.tradeDateFrom.map(_.toLocalDate).getOrElse(LocalDate.now(DateUtils.SYSTEM_TZ))},
            p_tradeDateTo := ${query.tradeDateTo.map(_.toLocalDate)},
            p_swarmIds := ${query.swarmId},
            p_friendlyTradeIds := ${query.tradeId},
            p_instrumentDescriptions := $instrumentDescription,
            p_bondIds := ${query.bondId},
            p_tags := ${query.tag},
            p_finraReportingAssetClasses := ${query.finraReportingAssetClass},
            p_isCanceled := ${query.isCanceled});
          """.as[BlotterBackToBackTradeEvent]
    }
    else {
      // Unauthorized callers receive an already-completed empty result and no SQL is run.
      SuccessAction(List.empty[BlotterBackToBackTradeEvent])
    }
  }

  /**
   * Upserts a trade together with identifiers and descriptions taken from the optional instrument
   * reference data.
   */
  protected def createBackToBackTradeInsertAction(t: BackToBackTradeEvent,
                                        maybeInstrumentRefData: Option[InstrumentRefData]) = {

    // Keeps only tag entries that carry a value; with no reference data the tag list is empty.
    val tags = maybeInstrumentRefData.map(_.tags).getOrElse(Seq.empty).flatMap(_.tag)

    // Arguments are positional and must follow the database function's parameter order; each
    // reference-data field becomes null when the reference data or its bond info is absent. The
    // action yields the first integer the function returns.
    sql"""SELECT * FROM euds.insert_or_update_backtoback_trade_with_ref_data(
            ${t.tradeId},
            ${t.tradeDate.map(_.toLocalDate)},
            ${t.friendlyTradeId},
            ${t.instrumentVersionId},
            ${t.swarmId},
            ${t.getBuySell.name},
            ${new Timestamp(t.getTradeTimestamp)},
            ${t.settlementDate.map(_.toLocalDate)},
            ${t.totalQuantity},
            ${t.vwap.map(_.toRational)},
            ${t.executingBrokerId},
            ${t.getFinraReportingAssetClass.name},
            ${t.version},
            ${t.modifiedBy},
            ${new Timestamp(t.getModifiedOn)},
            ${t.isCanceled},
            ${t.getIsForTest},
            ${t.tradingProtocol.map(_.name)},
            ${maybeInstrumentRefData.flatMap(_.bondInfo).flatMap(_.ticker).flatMap(_.tickerId)},
            ${maybeInstrumentRefData.flatMap(_.bondInfo).flatMap(_.ticker).flatMap(_.ticker)},
            $tags,
            ${maybeInstrumentRefData.flatMap(_.bondInfo).flatMap(_.bbGlobalId)},
            ${maybeInstrumentRefData.flatMap(_.bondInfo).flatMap(_.cusip)},
            ${maybeInstrumentRefData.flatMap(_.bondInfo).flatMap(_.isin)},
            ${maybeInstrumentRefData.flatMap(_.bondInfo).flatMap(_.longDescription)},
            ${maybeInstrumentRefData.flatMap(_.bondInfo).flatMap(_.finraTraceId)},
            ${t.postTradeGroupId}
          );
       """.as[Int].head
  }

  /**
   * Stores the FINRA report outcome on the trade whose trade_id matches the response; a response
   * with no matching trade changes no row.
   */
  protected def createUpdateBackToBackTradeAction(reportResponse: FinraTraceReportResponse) = {
    sql"""update euds.backtobacktrades
          set finra_report_id = ${reportResponse.finraReportId},
          finra_control_date = ${reportResponse.finraControlDate.map(_.toLocalDate)},
          report_was_accepted = ${reportResponse.reportWasAcceptedByFinra},
          reject_reason_code = ${reportResponse.rejectReasonCode},
          reject_reason_text = ${reportResponse.rejectReasonText},
          finra_report_timestamp = ${new Timestamp(reportResponse.getFinraReportTimestamp)}
          where trade_id = ${reportResponse.tradeId};
       """.as[Int].head
  }

}
