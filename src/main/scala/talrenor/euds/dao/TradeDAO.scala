/*
 * Stores blotter trades in euds.trades and reads them back. createTradeInsertAction upserts one
 * (trade_id, trade_type) row built from a TradeEvent, its reference data and a rating. It then
 * reads that row back through createQueryByTradeIdAndTypeAction, so callers get the stored row,
 * not the input. createTradeQueryAction turns a user context into a restricting clause with
 * createContextTuple and generateUserRequestRestrictions, then filters by trade date, entity and
 * protocol. Both reads select blotterTradeColumns and decode them with the implicit GetResult, so
 * the two must stay in step.
 */
package talrenor.euds.dao

import java.sql.Timestamp
import java.time.{LocalDate, LocalTime}

import talrenor.core.entity.UserContext
import talrenor.core.message.TradingProtocol
import talrenor.core.util.data.DataUtil
import talrenor.core.util.date.{DateUtils, LocalDateUtils}
import talrenor.core.util.postgres.ExtendedSlickPostgresDriver.plainAPI._
import talrenor.euds.EudsConfig
import talrenor.secmaster.message.{InstrumentRefData, USTBenchmark}
import talrenor.spok.message.{BlotterTradeEvent, HedgeOrSpot, StpStatus, TradeEvent, TradeType, TradesQueryRequest}
import slick.dbio.SuccessAction
import slick.jdbc.GetResult
import trumid.labs.creditratings.retrieval.proto.CreditRating

/**
 * euds.trades holds one row per (trade_id, trade_type); BlotterTradeEvent.id is the trade id.
 */
trait TradeDAO extends DataUtil with LocalDateUtils with ContextHelper with EudsDaoUtils {

  /**
   * Spliced into the SQL as literal text with #$, not bound. The GetResult below reads these
   * columns strictly in this order, so adding, dropping or reordering one means changing the
   * reader the same way, or values land in the wrong fields.
   */
  private val blotterTradeColumns = "trade_id, trade_type, trade_date, friendly_trade_id, is_for_test, trading_protocol, " +
    "cpty_id, firm_id, account_id, desk_id, trader_id, team_id, price, hedge_or_spot"

  /**
   * Reads blotterTradeColumns, in that order.
   */
  implicit val queryResultToBlotterTradeEventTransformer: GetResult[BlotterTradeEvent] = GetResult(r => BlotterTradeEvent(
    id = r.nextString(),
    tradeType = r.nextStringOption().flatMap(TradeType.fromName),
    tradeDate = jDateToProtoDate(r.nextDateOption()),
    friendlyTradeId = r.nextStringOption(),
    isForTest = r.nextBooleanOption(),
    tradingProtocol = r.nextStringOption().flatMap(TradingProtocol.fromName),
    cptyId = r.nextIntOption(),
    firmId = r.nextIntOption(),
    accountId = r.nextIntOption(),
    deskId = r.nextIntOption(),
    traderId = r.nextIntOption(),
    teamId = r.nextIntOption(),
    price = bigDecimalToRational(r.nextBigDecimalOption()),
    hedgeOrSpot = r.nextStringOption().flatMap(HedgeOrSpot.fromName)
  ))

  /**
   * Upserts the trade's row for its trade type, with the instrument's and benchmark's reference data and the
   * credit rating (its text form), and returns it as stored. A None stpStatus keeps the stored one.
   */
  protected def createTradeInsertAction(
    eventId: String,
    trade: TradeEvent,
    rating: Option[CreditRating],
    stpStatus: Option[StpStatus],
    maybeInstrumentRefData: Option[InstrumentRefData],
    maybeUstBenchmark: Option[USTBenchmark]): DBIOAction[Seq[BlotterTradeEvent], NoStream, Effect] = {
    // None when there is no reference data or no bondInfo; cusip, isin and instrument_description
    // then bind as NULL, and on conflict they replace the stored values because only stp_status is
    // wrapped in COALESCE.
    val bond = maybeInstrumentRefData.flatMap(_.bondInfo)
    // On a repeat (trade_id, trade_type) every listed column takes the new value, except
    // stp_status, which keeps the stored status when the new one is NULL. is_hedge_execution_trade
    // is false, never NULL, when phase is None. The update count from sqlu is dropped by andThen,
    // which runs the select after the upsert so it sees the written row.
    sqlu"""
      INSERT INTO euds.trades (trade_id, trade_type, event_id, trade_date, friendly_trade_id, swarm_id, instrument_id,
        direction, relationship_id, is_canceled, trading_protocol, is_hedge_execution_trade, is_for_test, cpty_id,
        firm_id, account_id, desk_id, trader_id, team_id, stp_status, cusip, isin, instrument_description,
        ust_benchmark_cusip, credit_rating, price, hedge_or_spot)
      VALUES (${trade.tradeId}, ${trade.tradeType.name}, $eventId, ${trade.tradeDate.map(d => java.sql.Date.valueOf(d.toLocalDate))},
        ${trade.friendlyTradeId}, ${trade.swarmId}, ${trade.instrumentId}, ${trade.buySell.map(_.name)}, ${trade.relationshipId},
        ${trade.getIsCanceled}, ${trade.tradingProtocol.map(_.name)}, ${trade.phase.exists(_.isHedgeExecutionPhase)},
        ${trade.getIsForTest}, ${trade.cptyId}, ${trade.firmId}, ${trade.accountId}, ${trade.deskId}, ${trade.traderId},
        ${trade.teamId}, ${stpStatus.map(_.name)}, ${bond.flatMap(_.cusip)}, ${bond.flatMap(_.isin)},
        ${bond.flatMap(_.longDescription)}, ${maybeUstBenchmark.flatMap(_.ustBond).flatMap(_.cusip)}, ${rating.map(_.toProtoString)},
        ${trade.netPrice.map(_.toRational)}, ${trade.hedgeOrSpot.map(_.name)})
      ON CONFLICT (trade_id, trade_type) DO UPDATE SET
        (event_id, trade_date, friendly_trade_id, swarm_id, instrument_id, direction, relationship_id, is_canceled,
         trading_protocol, is_hedge_execution_trade, is_for_test, cpty_id, firm_id, account_id, desk_id, trader_id,
         team_id, stp_status, cusip, isin, instrument_description, ust_benchmark_cusip, credit_rating, price, hedge_or_spot) =
        (EXCLUDED.event_id, EXCLUDED.trade_date, EXCLUDED.friendly_trade_id, EXCLUDED.swarm_id, EXCLUDED.instrument_id,
         EXCLUDED.direction, EXCLUDED.relationship_id, EXCLUDED.is_canceled, EXCLUDED.trading_protocol,
         EXCLUDED.is_hedge_execution_trade, EXCLUDED.is_for_test, EXCLUDED.cpty_id, EXCLUDED.firm_id, EXCLUDED.account_id,
         EXCLUDED.desk_id, EXCLUDED.trader_id, EXCLUDED.team_id, COALESCE(EXCLUDED.stp_status, euds.trades.stp_status),
         EXCLUDED.cusip, EXCLUDED.isin, EXCLUDED.instrument_description, EXCLUDED.ust_benchmark_cusip, EXCLUDED.credit_rating,
         EXCLUDED.price, EXCLUDED.hedge_or_spot);
    """ andThen createQueryByTradeIdAndTypeAction(Seq(trade.tradeId), trade.tradeType)
  }

  /**
   * The ids are bound as one array for ANY, so a single query covers many trades, and an empty Seq
   * matches nothing. With trade_type fixed, each id yields at most one row, and the rows come back
   * in no set order.
   */
  protected def createQueryByTradeIdAndTypeAction(tradeIds: Seq[String], tradeType: TradeType) =
    sql"""select #$blotterTradeColumns from euds.trades
          where trade_id = ANY($tradeIds) and trade_type = ${tradeType.name};""".as[BlotterTradeEvent]

  /**
   * Trades whose trade date lies in the request's time range (today by default), restricted as
   * for orders: TRUMID sees all, COUNTERPARTY, FIRM and ACCOUNT/TRADER their entity's trades.
   * Attributed trades are left out unless the user may view them. No user or no clause: no rows.
   */
  protected def createTradeQueryAction(maybeUserContext: Option[UserContext], query: TradesQueryRequest): DBIOAction[Seq[BlotterTradeEvent], NoStream, Effect] =
    // Without a user context, the result is an empty SuccessAction and no query reaches the
    // database.
    maybeUserContext.map { user =>
      val eUser = createContextTuple(user)
      // A query runs only when a clause comes back; users who are neither ops admins nor traders
      // get None and fall through to the empty case.
      generateUserRequestRestrictions(user, eUser) match {
        case (Some(userType), canViewAttributed) =>
          // Compared with cpty_id, firm_id or account_id depending on userType, so it must be the
          // id of the entity that the clause names.
          val v = eUser.restrictingValue
          // Falls back to 250 rows when queryLimits.trades is not configured.
          val limit = if (EudsConfig.config.hasPath("queryLimits.trades")) EudsConfig.config.getInt("queryLimits.trades") else 250
          // Defaults span today: from is local midnight and to is LocalTime.MAX, which
          // toEpochMilli truncates to 23:59:59.999. Both are cast to date in SQL, so only the day
          // part of a supplied timestamp matters.
          val from = new Timestamp(query.tradeDateTsFrom.getOrElse(LocalDate.now().atTime(LocalTime.MIN).toInstant(DateUtils.systemTZOffset).toEpochMilli))
          val to = new Timestamp(query.tradeDateTsTo.getOrElse(LocalDate.now().atTime(LocalTime.MAX).toInstant(DateUtils.systemTZOffset).toEpochMilli))
          // BETWEEN includes both end dates. TRADER restricts by account_id like ACCOUNT. IS
          // DISTINCT FROM keeps rows whose trading_protocol is NULL, which a plain <> would drop.
          // Sorting by date, newest first, with trade_id as tiebreaker, makes the row limit cut at
          // a stable point.
          sql"""select #$blotterTradeColumns from euds.trades
                where trade_date between CAST($from AS date) and CAST($to AS date)
                and ($userType = 'TRUMID' or ($userType = 'COUNTERPARTY' and cpty_id = $v) or ($userType = 'FIRM' and firm_id = $v)
                     or ($userType in ('ACCOUNT', 'TRADER') and account_id = $v))
                and ($canViewAttributed or trading_protocol is distinct from ${TradingProtocol.ATTRIBUTED_PROTOCOL.name})
                order by trade_date desc, trade_id limit $limit;""".as[BlotterTradeEvent]
        // A None clause yields no rows, whatever canViewAttributed holds.
        case _ => SuccessAction(Seq.empty[BlotterTradeEvent])
      }
    }.getOrElse(SuccessAction(Seq.empty[BlotterTradeEvent]))
}
