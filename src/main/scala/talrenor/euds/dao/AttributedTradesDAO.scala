/*
 * Stores attributed trading-session events in Postgres and reads them back as blotter rows. Writes
 * are separate Slick actions that the caller composes and runs: one upserts the session snapshot
 * in euds.attributed_sessions, one appends an action row, one calls a stored function for the
 * order, and one adds an order leg. Both reads build on one shared SELECT that joins sessions to
 * actions, orders, up to two order legs and the facilitator's user row. The implicit GetResult
 * turns each row into a BlotterAttributedActionEvent by reading columns strictly in that SELECT's
 * order. Rows link only through matching session id, timestamp, order id, version and instrument
 * id, so the values written must agree for the reads to join them.
 */
package talrenor.euds.dao

import java.sql.Timestamp
import java.time.{Instant, LocalDate, LocalDateTime, LocalTime}

import com.typesafe.scalalogging.LazyLogging
import talrenor.attributed.message.{AttributedSessionEvent, LevelQualifier, QuantityQualifier, QuoteQualifier, SessionParticipant, SessionState, StateAction, StateActionEvent}
import talrenor.core.biz.provider.TradingAccountUserContextProvider
import talrenor.core.message.Rational
import talrenor.core.util.data.{DataUtil, EnumMap}
import talrenor.core.util.date.{DateUtils, LocalDateUtils}
import talrenor.core.util.number.RationalPriceUtils
import talrenor.core.util.postgres.SlickUtils.slickOptionDateTimeSetter
import talrenor.gum.message.{AttributedUser, User}
import talrenor.microswarm.message.{OrderPathSourceType, OrderProductType, OrderStatusType, SwarmOrder, SwarmOrderLeg}
import talrenor.secmaster.message.{CreditQuality, InstrumentRefData}
import talrenor.spok.message.{AttributedActionsQueryRequest, BlotterAttributedActionEvent, BlotterAttributedOrderLeg, BuySell, HedgeOrSpot, PricingConvention}
import slick.jdbc.GetResult

/**
 * Mixed into a DAO class to supply query and insert actions; it runs nothing itself. logger,
 * bigDecimalToRational and escapeSqlPattern come from the mixed-in traits or the plainAPI import.
 * That import also brings the sql interpolator and the implicits that bind and read Option, Seq
 * and Timestamp values.
 */
trait AttributedTradesDAO
  extends DataUtil
    with LazyLogging
    with RationalPriceUtils
    with LocalDateUtils
{
  import talrenor.core.util.postgres.ExtendedSlickPostgresDriver.plainAPI._

  /**
   * These are lookup tables from stored strings to enum values, built once per instance. The row
   * reader goes through them, so a string missing from a table becomes None instead of failing the
   * read.
   */
  private val creditQualityMap: Map[String, CreditQuality] = EnumMap.toMap(CreditQuality)
  private val levelQualifierMap: Map[String, LevelQualifier] = EnumMap.toMap(LevelQualifier)
  private val quantityQualifierMap: Map[String, QuantityQualifier] = EnumMap.toMap(QuantityQualifier)
  private val quoteQualifierMap: Map[String, QuoteQualifier] = EnumMap.toMap(QuoteQualifier)
  private val stateActionMap: Map[String, StateAction] = EnumMap.toMap(StateAction)

  /**
   * Reads one row of the shared SELECT by position. Each next*Option call consumes the next
   * column, so these reads must follow the SELECT list exactly. Adding, removing or moving a
   * column in one place but not the other shifts every later field.
   */
  implicit val queryResultToBlotterAttributedActionEventTransformer: GetResult[BlotterAttributedActionEvent] = GetResult { r =>
    // Timestamps become epoch milliseconds. A session with no actions gives NULL here because of
    // the left join, so ts is None.
    val ts: Option[Long] = r.nextTimestampOption().map(ts => ts.getTime)
    val traderId: Option[Int] = r.nextIntOption()
    val traderEmail: Option[String] = r.nextStringOption()
    val traderName: Option[String] = r.nextStringOption()
    val accountMnemonic: Option[String] = r.nextStringOption()
    val accountName: Option[String] = r.nextStringOption()
    val teamId: Option[Int] = r.nextIntOption()
    val teamName: Option[String] = r.nextStringOption()
    val counterpartyTraderId: Option[Int] = r.nextIntOption()
    val counterpartyTraderEmail: Option[String] = r.nextStringOption()
    val counterpartyTraderName: Option[String] = r.nextStringOption()
    val counterpartyAccountMnemonic: Option[String] = r.nextStringOption()
    val counterpartyAccountName: Option[String] = r.nextStringOption()
    val counterpartyTeamId: Option[Int] = r.nextIntOption()
    val counterpartyTeamName: Option[String] = r.nextStringOption()
    // Strings are mapped back to enums through the lookup tables; a NULL and an unrecognised name
    // both end up as None.
    val stateAction: Option[StateAction] = r.nextStringOption().flatMap(stateActionMap.get)
    val quantityQualifier: Option[QuantityQualifier] = r.nextStringOption().flatMap(quantityQualifierMap.get)
    val levelQualifier: Option[LevelQualifier] = r.nextStringOption().flatMap(levelQualifierMap.get)
    val quoteQualifier: Option[QuoteQualifier] = r.nextStringOption().flatMap(quoteQualifierMap.get)
    val isExpected: Option[Boolean] = r.nextBooleanOption()
    val isSystem: Option[Boolean] = r.nextBooleanOption()
    val sessionVersion: Option[Int] = r.nextIntOption()
    val sessionState: Option[SessionState] = r.nextStringOption().flatMap(talrenor.core.util.data.SessionStateMap.sessionStateMap.get)
    // Array columns are read as optional Seq, and a NULL array becomes an empty Seq rather than
    // None.
    val suggestedHotkeys: Seq[String] = r.<<?[Seq[String]].getOrElse(Seq.empty)
    val suggestedActions: Seq[String] = r.<<?[Seq[String]].getOrElse(Seq.empty)
    val actioningUserName: Option[String] = r.nextStringOption()
    val sessionId: Option[String] = r.nextStringOption()
    val sessionStartTs: Option[Long] = r.nextTimestampOption().map(ts => ts.getTime)
    val sessionEndTs: Option[Long] = r.nextTimestampOption().map(ts => ts.getTime)
    val bondId: Option[String] = r.nextStringOption()
    val sessionPricingConvention: Option[PricingConvention] = r.nextStringOption().flatMap(talrenor.core.util.data.PricingConventionMap.pricingConventionMap.get)
    val creditQuality: Option[CreditQuality] = r.nextStringOption().flatMap(creditQualityMap.get)
    val sectors: Seq[String] = r.<<?[Seq[String]].getOrElse(Seq.empty)
    val tags: Seq[String] = r.<<?[Seq[String]].getOrElse(Seq.empty)
    val castId: Option[String] = r.nextStringOption()
    val dealerCastId: Option[String] = r.nextStringOption()
    val orderId: Option[String] = r.nextStringOption()
    val orderVersion: Option[Int] = r.nextIntOption()
    val orderStatusType: Option[OrderStatusType] = r.nextStringOption().flatMap(talrenor.core.util.data.OrderStatusTypeMap.orderStatusTypeMap.get)
    val modifiedByName: Option[String] = r.nextStringOption()
    val modifiedOn: Option[Long] = r.nextTimestampOption().map(ts => ts.getTime)
    val traceId: Option[String] = r.nextStringOption()
    val eventId: Option[String] = r.nextStringOption()
    // Built in SQL from the session id, the action id and the order id, joined by underscores.
    // Postgres CONCAT turns NULL into an empty string, so session S1 with action 42 and no order
    // gives S1_42_.
    val rowKey: Option[String] = r.nextStringOption()
    val isVoiceTrade: Option[Boolean] = r.nextBooleanOption()
    val isForTest: Option[Boolean] = r.nextBooleanOption()
    val facilitatorId: Option[Int] = r.nextIntOption()
    val facilitatorName: Option[String] = r.nextStringOption()
    val facilitatorEmail: Option[String] = r.nextStringOption()
    val settlementCycle: Option[talrenor.core.message.SettlementCycle] = r.nextStringOption().flatMap(talrenor.core.message.SettlementCycle.fromName)
    val originalDealerTraderId: Option[Int] = r.nextIntOption()
    val originalDealerTraderName: Option[String] = r.nextStringOption()
    val originalDealerTraderEmail: Option[String] = r.nextStringOption()
    val originalClientTraderId: Option[Int] = r.nextIntOption()
    val originalClientTraderName: Option[String] = r.nextStringOption()
    val originalClientTraderEmail: Option[String] = r.nextStringOption()
    val orderPathSource: Option[OrderPathSourceType] = r.nextStringOption().flatMap(talrenor.microswarm.message.OrderPathSourceType.fromName)
    val orderProductType: Option[OrderProductType] = r.nextStringOption().flatMap(talrenor.microswarm.message.OrderProductType.fromName)
    val omsOrderId: Option[String] = r.nextStringOption()
    val salesCreditCode: Option[String] = r.nextStringOption()
    val dealerDeskId: Option[Int] = r.nextIntOption()
    val dealerDeskName: Option[String] = r.nextStringOption()

    // First-leg columns come from ol1, the leg whose instrument equals the session's primary
    // instrument. The instrument id and description come from the session row itself.
    val instrumentId: Option[Int] = r.nextIntOption()
    val instrumentDescription: Option[String] = r.nextStringOption()
    val direction: Option[BuySell] = r.nextStringOption().flatMap(talrenor.core.util.data.BuySellMap.buySellMap.get)
    val quantity: Option[Long] = r.nextLongOption()
    // Leg prices are read as BigDecimal and converted to Rational; a NULL price stays None.
    val price: Option[Rational] = r.nextBigDecimalOption().map(bigDecimalToRational)
    val pricingConvention: Option[PricingConvention] = r.nextStringOption().flatMap(talrenor.core.util.data.PricingConventionMap.pricingConventionMap.get)
    val hedgeOrSpot: Option[HedgeOrSpot] = r.nextStringOption().flatMap(talrenor.core.util.data.HedgeOrSpotMap.hedgeOrSpotMap.get)
    // The primary leg is always built, even when every field is None, so the legs list is never
    // empty.
    val orderLeg1 = BlotterAttributedOrderLeg(
      instrumentId,
      instrumentDescription,
      direction,
      quantity,
      hedgeOrSpot,
      pricingConvention,
      price
    )

    val secondaryInstrumentId: Option[Int] = r.nextIntOption()
    val secondaryInstrumentDescription: Option[String] = r.nextStringOption()
    val secondaryDirection: Option[BuySell] = r.nextStringOption().flatMap(talrenor.core.util.data.BuySellMap.buySellMap.get)
    val secondaryQuantity: Option[Long] = r.nextLongOption()
    val secondaryPrice: Option[Rational] = r.nextBigDecimalOption().map(bigDecimalToRational)
    val secondaryPricingConvention: Option[PricingConvention] = r.nextStringOption().flatMap(talrenor.core.util.data.PricingConventionMap.pricingConventionMap.get)
    val secondaryHedgeOrSpot: Option[HedgeOrSpot] = r.nextStringOption().flatMap(talrenor.core.util.data.HedgeOrSpotMap.hedgeOrSpotMap.get)
    // The second leg exists only when the session has a secondary instrument id, so the legs list
    // holds one element or two. If that id is set but no ol2 row joined, the leg still appears
    // with only its id and description filled.
    val orderLeg2 = secondaryInstrumentId.map(_ => BlotterAttributedOrderLeg(
      secondaryInstrumentId,
      secondaryInstrumentDescription,
      secondaryDirection,
      secondaryQuantity,
      secondaryHedgeOrSpot,
      secondaryPricingConvention,
      secondaryPrice
    ))

    // trailing columns are read to consume the row but are not mapped
    val initiatorAccountId: Option[Int] = r.nextIntOption()
    val recipientAccountId: Option[Int] = r.nextIntOption()
    val sector: Option[String] = r.nextStringOption()

    // fields that the query does not select are left empty
    new BlotterAttributedActionEvent(
      ts,
      traderId,
      traderEmail,
      traderName,
      accountMnemonic,
      accountName,
      counterpartyTraderId,
      counterpartyTraderEmail,
      counterpartyTraderName,
      counterpartyAccountMnemonic,
      counterpartyAccountName,
      stateAction,
      quantityQualifier,
      levelQualifier,
      quoteQualifier,
      isExpected,
      isSystem,
      sessionVersion,
      sessionState,
      Seq.empty,
      Seq.empty,
      sessionId,
      sessionStartTs,
      sessionEndTs,
      instrumentId,
      bondId,
      instrumentDescription,
      sessionPricingConvention,
      creditQuality,
      sectors,
      tags,
      castId,
      orderId,
      orderVersion,
      None,
      None,
      None,
      orderStatusType,
      None,
      modifiedByName,
      modifiedOn,
      traceId,
      eventId,
      suggestedHotkeys,
      suggestedActions,
      rowKey,
      dealerCastId,
      isVoiceTrade,
      isForTest,
      facilitatorId,
      facilitatorName,
      facilitatorEmail,
      settlementCycle,
      originalDealerTraderId,
      originalDealerTraderName,
      originalDealerTraderEmail,
      orderPathSource,
      originalClientTraderId,
      originalClientTraderName,
      originalClientTraderEmail,
      orderProductType,
      omsOrderId,
      List(orderLeg1) ++ orderLeg2.toSeq,
      teamId,
      teamName,
      counterpartyTeamId,
      counterpartyTeamName,
      actioningUserName,
      dealerDeskId,
      dealerDeskName,
      salesCreditCode
    )
  }

  /**
   * Shared SELECT for both reads, with no WHERE clause so that callers append their own. It starts
   * from sessions and left-joins, so a session without actions still yields one row whose action
   * and order columns are NULL. Each CASE picks initiator or recipient columns by comparing the
   * action's trader id with the session's two trader ids. The initiator branch is tested first,
   * and a trader matching neither side gives NULL. The facilitator email is stored base64 and
   * decoded in the query.
   */
  private def baseBlotterAttributedActionEventQuery =
    """
       SELECT
         a.ts,
         a.trader_id as trader_id,
         CASE
           WHEN a.trader_id=s.initiator_trader_id THEN s.initiator_trader_email
           WHEN a.trader_id=s.recipient_trader_id THEN s.recipient_trader_email
         END AS trader_email,
         CASE
           WHEN a.trader_id=s.initiator_trader_id THEN s.initiator_trader_name
           WHEN a.trader_id=s.recipient_trader_id THEN s.recipient_trader_name
         END AS trader_name,
         CASE
           WHEN a.trader_id=s.initiator_trader_id THEN s.initiator_account_mnemonic
           WHEN a.trader_id=s.recipient_trader_id THEN s.recipient_account_mnemonic
         END AS account_mnemonic,
         CASE
           WHEN a.trader_id=s.initiator_trader_id THEN s.initiator_account_name
           WHEN a.trader_id=s.recipient_trader_id THEN s.recipient_account_name
         END AS account_name,
         CASE
           WHEN a.trader_id=s.initiator_trader_id THEN s.initiator_team_id
           WHEN a.trader_id=s.recipient_trader_id THEN s.recipient_team_id
         END AS team_id,
         CASE
           WHEN a.trader_id=s.initiator_trader_id THEN s.initiator_team_name
           WHEN a.trader_id=s.recipient_trader_id THEN s.recipient_team_name
         END AS team_name,
         a.counterparty_trader_id as counterparty_trader_id,
         CASE
           WHEN a.counterparty_trader_id=s.initiator_trader_id THEN s.initiator_trader_email
           WHEN a.counterparty_trader_id=s.recipient_trader_id THEN s.recipient_trader_email
         END AS counterparty_trader_email,
         CASE
           WHEN a.counterparty_trader_id=s.initiator_trader_id THEN s.initiator_trader_name
           WHEN a.counterparty_trader_id=s.recipient_trader_id THEN s.recipient_trader_name
         END AS counterparty_trader_name,
         CASE
           WHEN a.counterparty_trader_id=s.initiator_trader_id THEN s.initiator_account_mnemonic
           WHEN a.counterparty_trader_id=s.recipient_trader_id THEN s.recipient_account_mnemonic
         END AS counterparty_account_mnemonic,
         CASE
           WHEN a.counterparty_trader_id=s.initiator_trader_id THEN s.initiator_account_name
           WHEN a.counterparty_trader_id=s.recipient_trader_id THEN s.recipient_account_name
         END AS counterparty_account_name,
         CASE
           WHEN a.counterparty_trader_id=s.initiator_trader_id THEN s.initiator_team_id
           WHEN a.counterparty_trader_id=s.recipient_trader_id THEN s.recipient_team_id
         END AS counterparty_team_id,
         CASE
           WHEN a.counterparty_trader_id=s.initiator_trader_id THEN s.initiator_team_name
           WHEN a.counterparty_trader_id=s.recipient_trader_id THEN s.recipient_team_name
         END AS counterparty_team_name,
         a.state_action, a.quantity_qualifier,
         a.level_qualifier, a.quote_qualifier,
         a.is_expected, a.is_system, a.session_version, a.session_state, a.suggested_hotkeys,
         a.suggested_actions,
         a.actioning_user_name,
         s.session_id, s.session_start_ts, s.session_end_ts, COALESCE(s.cusip, s.isin, s.bbg_id) AS bond_id,
         s.pricing_convention, s.credit_quality, s.sectors, o.tags,
         COALESCE(s.cast_id, ol1.cast_id, ol2.cast_id),
         COALESCE(s.dealer_cast_id, ol1.dealer_cast_id, ol2.dealer_cast_id),
         o.order_id, o.order_version, o.order_status_type, o.modified_by_name, o.modified_on,
         a.trace_id, a.event_id,
         CONCAT(s.session_id, '_', a.id, '_', o.id), s.is_voice_trade, s.is_for_test, s.facilitator_id, s.facilitator_name,
         encode(decode(f.email, 'base64'), 'escape') AS facilitator_email,
         s.settlement_cycle,
         s.original_dealer_trader_id, s.original_dealer_trader_name, s.original_dealer_trader_email,
         s.original_client_trader_id, s.original_client_trader_name, s.original_client_trader_email,
         o.order_path_source,
         o.order_product_type,
         o.oms_order_id,
         o.sales_credit_code,
         s.dealer_desk_id, s.dealer_desk_name,
         s.instrument_id, s.instrument_description,
         ol1.direction, ol1.quantity, ol1.price, ol1.price_type, ol1.hedge_or_spot,
         s.secondary_instrument_id, s.secondary_instrument_description,
         ol2.direction as direction2, ol2.quantity as quantity2, ol2.price as price2, ol2.price_type as price_type2, ol2.hedge_or_spot as hedge_or_spot2,
         s.initiator_account_id as initiator_account_id, s.recipient_account_id as recipient_account_id, o.sector as sector
       FROM euds.attributed_sessions s
         LEFT JOIN euds.attributed_actions a ON s.session_id = a.session_id
         LEFT JOIN euds.attributed_orders o ON (a.session_id = o.session_id AND a.ts = o.ts AND a.order_id = o.order_id AND a.order_version = o.order_version)
         LEFT JOIN euds.attributed_order_legs ol1 ON (o.id = ol1.attributed_order_id AND s.instrument_id = ol1.instrument_id)
         LEFT JOIN euds.attributed_order_legs ol2 ON (o.id = ol2.attributed_order_id AND s.secondary_instrument_id = ol2.instrument_id)
         LEFT JOIN gum.users f ON f.actor_id = s.facilitator_id
    """.stripMargin

  /**
   * Returns the rows of one session at one action timestamp. The base query is spliced in with #$
   * as literal SQL, while sessionId and the timestamp are bound as parameters. Rows without an
   * action also pass through the a.ts IS NULL test. When timestamp is None the bound NULL makes
   * a.ts = NULL never true, so only those action-less rows come back.
   */
  protected def createBlotterAttributedActionEventQueryAction(sessionId: String, timestamp: Option[Long]) = {
    logger.info(s"createBlotterAttributedActionEventQueryAction(sessionId: $sessionId, timestamp: $timestamp)")

    sql"""
        #$baseBlotterAttributedActionEventQuery
        WHERE s.session_id=$sessionId AND (a.ts IS NULL OR a.ts=${timestamp.map(ts => new Timestamp(ts))})
      ;
      """.as[BlotterAttributedActionEvent]
  }

  /**
   * Blotter search over actions in a time window. The base query runs as a subquery aliased x, so
   * the outer conditions can refer to its computed trader, account, sector and direction columns
   * by name.
   */
  protected def createBlotterAttributedActionEventQueryAction(query: AttributedActionsQueryRequest) = {
    // Each requested description goes through escapeSqlPattern, and the results are joined with |.
    // This forms one case-insensitive regular expression for ~* that matches any of them: for
    // descriptions A and B the pattern is A|B. An empty list gives an empty string, but that
    // filter is then skipped.
    val instrumentDescriptions = query.instrumentDescription.map(escapeSqlPattern).mkString("|")

    // Postgres returns NULL from array_ndims and array_length for an empty array, so empty list
    // filters are skipped. Missing date bounds default to the start and end of today at the system
    // offset. a.ts must fall inside that window, so action-less session rows never appear, and
    // test sessions are left out. With both trader ids set, the pair must match in either order:
    // trader 7 with counterparty 9 matches rows (7,9) and (9,7). With only one id, it may be on
    // either side. Account filters work the same way on the initiator and recipient account ids.
    // The direction filter checks only the first leg.
    sql"""
      SELECT * FROM (
        #$baseBlotterAttributedActionEventQuery
        WHERE ((s.is_for_test IS NULL OR s.is_for_test = false)
            AND a.ts >= ${new Timestamp(query.tradeDateTsFrom.getOrElse(LocalDate.now.atTime(LocalTime.MIN).toInstant(DateUtils.systemTZOffset).toEpochMilli))})
    AND   (a.ts <= ${new Timestamp(query.tradeDateTsTo.getOrElse(LocalDate.now.atTime(LocalTime.MAX).toInstant(DateUtils.systemTZOffset).toEpochMilli))})
        AND   (array_ndims(${query.bondId}) IS NULL OR s.cusip = ANY (${query.bondId}) OR s.isin = ANY (${query.bondId}) OR s.bbg_id = ANY (${query.bondId}))
        AND   (array_ndims(${query.sessionId}) IS NULL OR s.session_id = ANY (${query.sessionId}))
        AND   (array_ndims(${query.orderId}) IS NULL OR o.order_id = ANY (${query.orderId}))
        AND   (array_length(${query.tag}, 1) IS NULL OR o.tags::text[] && ${query.tag})
        AND   (array_ndims(${query.instrumentDescription}) IS NULL OR s.instrument_description ~* $instrumentDescriptions)
        AND   (${query.productType.map(_.name)} IS NULL OR o.order_product_type = ${query.productType.map(_.name)})
      ) AS x
        WHERE CASE
                WHEN ${query.traderId} IS NULL AND ${query.contrapartyTraderId} IS NULL THEN 1=1
                WHEN ${query.traderId} IS NOT NULL AND ${query.contrapartyTraderId} IS NOT NULL
                  THEN (x.trader_id = ${query.traderId} AND x.counterparty_trader_id = ${query.contrapartyTraderId}) OR (x.trader_id = ${query.contrapartyTraderId} AND x.counterparty_trader_id = ${query.traderId})
                WHEN ${query.traderId} IS NOT NULL
                  THEN ${query.traderId} = x.trader_id OR ${query.traderId} = x.counterparty_trader_id
                WHEN ${query.contrapartyTraderId} IS NOT NULL
                  THEN ${query.contrapartyTraderId} = x.trader_id OR ${query.contrapartyTraderId} = x.counterparty_trader_id
            END
        AND CASE
              WHEN ${query.tradingAccountId} IS NULL AND ${query.contrapartyTradingAccountId} IS NULL THEN 1=1
              WHEN ${query.tradingAccountId} IS NOT NULL AND ${query.contrapartyTradingAccountId} IS NOT NULL
                THEN (${query.tradingAccountId} = x.initiator_account_id AND ${query.contrapartyTradingAccountId} = x.recipient_account_id) OR (${query.tradingAccountId} = x.recipient_account_id AND  ${query.contrapartyTradingAccountId} = x.initiator_account_id)
              WHEN ${query.tradingAccountId} IS NOT NULL
                THEN ${query.tradingAccountId} = x.initiator_account_id OR ${query.tradingAccountId} = x.recipient_account_id
              WHEN ${query.contrapartyTradingAccountId} IS NOT NULL
                THEN ${query.contrapartyTradingAccountId} = x.initiator_account_id OR ${query.contrapartyTradingAccountId} = x.recipient_account_id
            END
    AND (${query.sectorName} IS NULL OR ${query.sectorName} = x.sector)
    AND (${query.direction.map(_.name)} IS NULL OR ${query.direction.map(_.name)} = x.direction)
      ;
      """.as[BlotterAttributedActionEvent]
  }

  /**
   * Yields Some(1) when an action row with this event id exists and None otherwise, so a caller
   * can skip an event already stored. The action insert below has no conflict clause of its own.
   */
  protected def createCheckAttributedStateEventAlreadyPersistedAction(eventId: String) =
    sql"""
      SELECT 1 FROM euds.attributed_actions WHERE event_id = $eventId LIMIT 1;
      """.as[Int].headOption

  /**
   * Upserts one row per session id. A new id is inserted, and a repeated id overwrites the stored
   * columns with this event's values, so a None here replaces a stored value with NULL. Reference
   * data arrives already loaded, and the context provider resolves trader ids to accounts and
   * users.
   */
  protected def createAttributedSessionEventInsertAction(
    ase: AttributedSessionEvent,
    contextProvider: TradingAccountUserContextProvider,
    maybeInstrumentRefData: Option[InstrumentRefData],
    maybeSecondaryInstrumentRefData: Option[InstrumentRefData])
  = {
    // Builds "last,first" from whichever parts exist: last B and first A give B,A, only A gives A,
    // and neither gives None.
    def makeFullName(firstName: Option[String], lastName: Option[String]): Option[String] =
      Option(List(lastName, firstName).flatten).filter(_.nonEmpty).map(_.mkString(","))

    // Initiator fields. Price, size and direction come only from the first leg of the
    // participant's order.
    val initiatorId: Option[Int] = ase.initiator.flatMap(_.traderId)
    val initiatorEmail: Option[String] = ase.initiator.flatMap(_.participant.flatMap(_.email))
    val initiatorName = makeFullName(ase.initiator.flatMap(_.participant.flatMap(_.firstName)), ase.initiator.flatMap(_.participant.flatMap(_.lastName)))
    val initiatorTeamId: Option[Int] = ase.initiator.flatMap(_.participant.flatMap(_.teamId))
    val initiatorTeamName: Option[String] = ase.initiator.flatMap(_.participant.flatMap(_.teamName))
    val initiatorOrder: Option[SwarmOrder] = ase.initiator.flatMap(_.order)
    val initiatorLeg = initiatorOrder.flatMap(_.legs.headOption)
    val initiatorPrice = initiatorLeg.flatMap(_.price).map(_.toRational)
    val initiatorSize: Option[Long] = initiatorLeg.flatMap(_.currentQuantity)
    val initiatorDirection: Option[String] = initiatorLeg.flatMap(_.orderDirection.map(_.name))
    // A side counts as tradable when its first leg has both a price and a current quantity.
    val initiatorHasATradableOrder: Boolean = initiatorLeg.exists{ leg => leg.price.isDefined && leg.currentQuantity.isDefined }
    val recipientId: Option[Int] = ase.recipient.flatMap(_.traderId)
    val recipientEmail: Option[String] = ase.recipient.flatMap(_.participant.flatMap(_.email))
    val recipientName = makeFullName(ase.recipient.flatMap(_.participant.flatMap(_.firstName)), ase.recipient.flatMap(_.participant.flatMap(_.lastName)))
    val recipientTeamId: Option[Int] = ase.recipient.flatMap(_.participant.flatMap(_.teamId))
    val recipientTeamName: Option[String] = ase.recipient.flatMap(_.participant.flatMap(_.teamName))
    val recipientOrder: Option[SwarmOrder] = ase.recipient.flatMap(_.order)
    val recipientLeg = recipientOrder.flatMap(_.legs.headOption)
    val recipientPrice = recipientLeg.flatMap(_.price).map(_.toRational)
    val recipientSize: Option[Long] = recipientLeg.flatMap(_.currentQuantity)
    val recipientDirection: Option[String] = recipientLeg.flatMap(_.orderDirection.map(_.name))
    val recipientHasATradableOrder: Boolean = recipientLeg.exists{ leg => leg.price.isDefined && leg.currentQuantity.isDefined }
    // True when either side is tradable, and false when neither side has an order.
    val gotToATradableOrder = recipientHasATradableOrder || initiatorHasATradableOrder
    val gotToATrade = ase.state.exists(_.isTraded)
    val isVoiceTrade = ase.getIsVoiceTrade
    val facilitatorId: Option[Int] = ase.facilitatorId
    val facilitatorName: Option[String] = ase.facilitatorName

    // The expected trader's account, found through the context provider. It is None when there is
    // no expected trader or the provider finds no context.
    val maybeExpectedTraderAccountId = ase.expectedTraderId.flatMap(contextProvider.getTradingAccountUserContext).map(_.accountId)
    logger.debug(s"maybeExpectedTraderAccountId(${ase.expectedTraderId}) = $maybeExpectedTraderAccountId")

    // Original dealer and client traders are resolved through the provider. Their names are stored
    // as "first last" with a space, unlike the "last,first" form used for the initiator and
    // recipient.
    val originalDealerTrader: Option[User] = ase.originalDealerTraderId.flatMap(contextProvider.getTradingAccountUserContext).map(_.user)
    val originalDealerTraderName: Option[String] = originalDealerTrader.map(user => s"${user.getFirstName} ${user.getLastName}")
    val originalDealerTraderEmail: Option[String] = originalDealerTrader.flatMap(_.email)
    val originalClientTrader: Option[User] = ase.originalClientTraderId.flatMap(contextProvider.getTradingAccountUserContext).map(_.user)
    val originalClientTraderName: Option[String] = originalClientTrader.map(user => s"${user.getFirstName} ${user.getLastName}")
    val originalClientTraderEmail: Option[String] = originalClientTrader.flatMap(_.email)

    // Each side's original team trader is stored as id, first name, last name and email. All four
    // are None when the side or that trader is absent.
    val initiatorOriginalTeamTrader: Option[AttributedUser] = ase.initiator.flatMap(_.originalTeamTrader)
    val initiatorOriginalTeamMemberId = initiatorOriginalTeamTrader.flatMap(_.id)
    val initiatorOriginalTeamMemberFirstName = initiatorOriginalTeamTrader.flatMap(_.firstName)
    val initiatorOriginalTeamMemberLastName = initiatorOriginalTeamTrader.flatMap(_.lastName)
    val initiatorOriginalTeamMemberEmail = initiatorOriginalTeamTrader.flatMap(_.email)

    val recipientOriginalTeamTrader: Option[AttributedUser] = ase.recipient.flatMap(_.originalTeamTrader)
    val recipientOriginalTeamMemberId = recipientOriginalTeamTrader.flatMap(_.id)
    val recipientOriginalTeamMemberFirstName = recipientOriginalTeamTrader.flatMap(_.firstName)
    val recipientOriginalTeamMemberLastName = recipientOriginalTeamTrader.flatMap(_.lastName)
    val recipientOriginalTeamMemberEmail = recipientOriginalTeamTrader.flatMap(_.email)

    // Epoch milliseconds become a LocalDateTime in the system zone; the imported
    // slickOptionDateTimeSetter binds these optional values.
    val sessionStartTs = ase.sessionStartTimestamp.map(l => LocalDateTime.ofInstant(Instant.ofEpochMilli(l), DateUtils.SYSTEM_TZ))
    val sessionEndTs = ase.sessionEndTimestamp.map(l => LocalDateTime.ofInstant(Instant.ofEpochMilli(l), DateUtils.SYSTEM_TZ))

    // All sector names of the bond's ticker. This is None when reference data, bond info or ticker
    // is missing, and an empty Seq when the ticker has no named sectors.
    val sectorNames: Option[Seq[String]] = maybeInstrumentRefData.flatMap(_.bondInfo).flatMap(_.ticker).map(_.sectors.flatMap(_.sectorName))

    // Credit quality name, or None; unlike the order insert, there is no default here.
    val maybeCreditQuality = maybeInstrumentRefData.flatMap(_.bondInfo).flatMap(_.ticker).flatMap(_.creditQuality).map(_.name)
    // Always a string. It is the initiator's first-leg price type name if one is set. Otherwise it
    // is SPREAD_CONVENTION for a corporate spread bond and PRICE_CONVENTION for anything else,
    // including a missing reference record.
    val priceType = initiatorLeg.flatMap(_.priceType).map(_.name).getOrElse(
      maybeInstrumentRefData.flatMap(_.instrumentType) match {
        case Some(instrumentType) if instrumentType == talrenor.secmaster.message.InstrumentType.CORP_SPREAD_BOND => "SPREAD_CONVENTION"
        case _ => "PRICE_CONVENTION"
      }
    )
    // Bond identifiers from reference data; the read query shows the first non-NULL of cusip, isin
    // and bbg_id as bond_id.
    val maybeCusip = maybeInstrumentRefData.flatMap(_.bondInfo).flatMap(_.cusip)
    val maybeIsin = maybeInstrumentRefData.flatMap(_.bondInfo).flatMap(_.isin)
    val maybeBbgId = maybeInstrumentRefData.flatMap(_.bondInfo).flatMap(_.bbGlobalId)
    val maybeLongDescription = maybeInstrumentRefData.flatMap(_.bondInfo).flatMap(_.longDescription)
    val maybeSecondaryLongDescription = maybeSecondaryInstrumentRefData.flatMap(_.bondInfo).flatMap(_.longDescription)

    // INSERT ... SELECT is used so that scalar subqueries can fill some columns. Account name and
    // mnemonic are base64-decoded from gum.trading_accounts through the trader's actor row.
    // Account ids are that actor's entity_id, and the desk name comes from gum.desks. Each
    // subquery gives NULL when no row matches. DO UPDATE repeats every value, so both lists must
    // change together when a column is added.
    sql"""
     INSERT INTO euds.attributed_sessions(
       session_id, session_start_ts, session_end_ts, instrument_id, initiator_trader_id, recipient_trader_id,
       last_initiator_price, last_recipient_price, last_initiator_size, last_recipient_size, initiator_direction,
       recipient_direction, got_to_tradable_order, got_to_trade, sectors, credit_quality, pricing_convention,
       is_voice_trade, cusip, isin, bbg_id, instrument_description,
       initiator_trader_email, initiator_trader_name, initiator_team_id, initiator_team_name, initiator_account_name, initiator_account_mnemonic,
       recipient_trader_email, recipient_trader_name, recipient_team_id, recipient_team_name, recipient_account_name, recipient_account_mnemonic,
       initiator_account_id, recipient_account_id, is_for_test, expected_trader_account_id,
       facilitator_id, facilitator_name, session_credit_quality, settlement_cycle,
       original_dealer_trader_id, original_dealer_trader_name, original_dealer_trader_email,
       original_client_trader_id, original_client_trader_name, original_client_trader_email,
       secondary_instrument_id, secondary_instrument_description,
       initiator_original_team_trader_id, initiator_original_team_trader_first_name, initiator_original_team_trader_last_name, initiator_original_team_trader_email,
       recipient_original_team_trader_id, recipient_original_team_trader_first_name, recipient_original_team_trader_last_name, recipient_original_team_trader_email,
       dealer_desk_id, dealer_desk_name, inquiry_type, relationship_id
     )
     SELECT
     ${ase.sessionId},
     $sessionStartTs,
     $sessionEndTs,
     ${ase.instrumentId},
     $initiatorId,
     $recipientId,
     $initiatorPrice,
     $recipientPrice,
     $initiatorSize,
     $recipientSize,
     $initiatorDirection,
     $recipientDirection,
     $gotToATradableOrder,
     $gotToATrade,
     ${sectorNames},
     ${maybeCreditQuality},
     ${priceType},
     ${isVoiceTrade},
     $maybeCusip,
     $maybeIsin,
     $maybeBbgId,
     $maybeLongDescription,
     $initiatorEmail,
     $initiatorName,
     $initiatorTeamId,
     $initiatorTeamName,
     (SELECT encode(decode(ta.name, 'base64'), 'escape') AS name
        FROM gum.actors a JOIN gum.trading_accounts ta ON a.entity_id = ta.entity_id WHERE a.actor_id = $initiatorId),
     (SELECT encode(decode(ta.mnemonic, 'base64'), 'escape') AS mnemonic
        FROM gum.actors a JOIN gum.trading_accounts ta ON a.entity_id = ta.entity_id WHERE a.actor_id = $initiatorId),
     $recipientEmail,
     $recipientName,
     $recipientTeamId,
     $recipientTeamName,
     (SELECT encode(decode(ta.name, 'base64'), 'escape') AS name
        FROM gum.actors a JOIN gum.trading_accounts ta ON a.entity_id = ta.entity_id WHERE a.actor_id = $recipientId),
     (SELECT encode(decode(ta.mnemonic, 'base64'), 'escape') AS mnemonic
        FROM gum.actors a JOIN gum.trading_accounts ta ON a.entity_id = ta.entity_id WHERE a.actor_id = $recipientId),
     (SELECT a.entity_id FROM gum.actors a WHERE a.actor_id = $initiatorId),
     (SELECT a.entity_id FROM gum.actors a WHERE a.actor_id = $recipientId),
     ${ase.isForTest.contains(true)}, $maybeExpectedTraderAccountId, $facilitatorId, $facilitatorName,
     ${ase.sessionCreditQuality.map(_.name)},
     ${ase.settlementCycle.map(_.name)},
     ${ase.originalDealerTraderId}, $originalDealerTraderName, $originalDealerTraderEmail,
     ${ase.originalClientTraderId}, $originalClientTraderName, $originalClientTraderEmail,
     ${ase.secondaryInstrumentId},
     $maybeSecondaryLongDescription,
     $initiatorOriginalTeamMemberId, $initiatorOriginalTeamMemberFirstName, $initiatorOriginalTeamMemberLastName, $initiatorOriginalTeamMemberEmail,
     $recipientOriginalTeamMemberId, $recipientOriginalTeamMemberFirstName, $recipientOriginalTeamMemberLastName, $recipientOriginalTeamMemberEmail,
     ${ase.dealerDeskId}, (SELECT name FROM gum.desks WHERE id = ${ase.dealerDeskId}),
     ${ase.inquiryType.map(_.value)},
     ${ase.relationshipId}

     ON CONFLICT ON CONSTRAINT attributed_sessions_pkey
     DO UPDATE SET
       session_start_ts = $sessionStartTs,
       session_end_ts = $sessionEndTs,
       instrument_id = ${ase.instrumentId},
       initiator_trader_id = $initiatorId,
       recipient_trader_id = $recipientId,
       last_initiator_price = $initiatorPrice,
       last_recipient_price = $recipientPrice,
       last_initiator_size = $initiatorSize,
       last_recipient_size = $recipientSize,
       initiator_direction = $initiatorDirection,
       recipient_direction = $recipientDirection,
       got_to_tradable_order = $gotToATradableOrder,
       got_to_trade = $gotToATrade,
       sectors = ${sectorNames},
       credit_quality = ${maybeCreditQuality},
       pricing_convention = COALESCE(${priceType}, attributed_sessions.pricing_convention),
       is_voice_trade = $isVoiceTrade,
       cusip = $maybeCusip,
       isin = $maybeIsin,
       bbg_id = $maybeBbgId,
       instrument_description = $maybeLongDescription,
       initiator_trader_email = $initiatorEmail,
       initiator_trader_name = $initiatorName,
       initiator_team_id = $initiatorTeamId,
       initiator_team_name = $initiatorTeamName,
       initiator_account_name = (SELECT encode(decode(ta.name, 'base64'), 'escape') AS name
          FROM gum.actors a JOIN gum.trading_accounts ta ON a.entity_id = ta.entity_id WHERE a.actor_id = $initiatorId),
       initiator_account_mnemonic = (SELECT encode(decode(ta.mnemonic, 'base64'), 'escape') AS mnemonic
          FROM gum.actors a JOIN gum.trading_accounts ta ON a.entity_id = ta.entity_id WHERE a.actor_id = $initiatorId),
       recipient_trader_email = $recipientEmail,
       recipient_trader_name = $recipientName,
       recipient_team_id = $recipientTeamId,
       recipient_team_name = $recipientTeamName,
       recipient_account_name = (SELECT encode(decode(ta.name, 'base64'), 'escape') AS name
          FROM gum.actors a JOIN gum.trading_accounts ta ON a.entity_id = ta.entity_id WHERE a.actor_id = $recipientId),
       recipient_account_mnemonic = (SELECT encode(decode(ta.mnemonic, 'base64'), 'escape') AS mnemonic
          FROM gum.actors a JOIN gum.trading_accounts ta ON a.entity_id = ta.entity_id WHERE a.actor_id = $recipientId),
       initiator_account_id = (SELECT a.entity_id FROM gum.actors a WHERE a.actor_id = $initiatorId),
       recipient_account_id = (SELECT a.entity_id FROM gum.actors a WHERE a.actor_id = $recipientId),
       is_for_test = ${ase.isForTest.contains(true)},
       expected_trader_account_id = $maybeExpectedTraderAccountId,
       facilitator_id = $facilitatorId,
       facilitator_name = $facilitatorName,
       session_credit_quality = ${ase.sessionCreditQuality.map(_.name)},
       settlement_cycle = ${ase.settlementCycle.map(_.name)},
       original_dealer_trader_id = ${ase.originalDealerTraderId},
       original_dealer_trader_name = $originalDealerTraderName,
       original_dealer_trader_email = $originalDealerTraderEmail,
       original_client_trader_id = ${ase.originalClientTraderId},
       original_client_trader_name = $originalClientTraderName,
       original_client_trader_email = $originalClientTraderEmail,
       secondary_instrument_id = ${ase.secondaryInstrumentId},
       secondary_instrument_description = $maybeSecondaryLongDescription,
       initiator_original_team_trader_id = $initiatorOriginalTeamMemberId,
       initiator_original_team_trader_first_name = $initiatorOriginalTeamMemberFirstName,
       initiator_original_team_trader_last_name = $initiatorOriginalTeamMemberLastName,
       initiator_original_team_trader_email = $initiatorOriginalTeamMemberEmail,
       recipient_original_team_trader_id = $recipientOriginalTeamMemberId,
       recipient_original_team_trader_first_name = $recipientOriginalTeamMemberFirstName,
       recipient_original_team_trader_last_name = $recipientOriginalTeamMemberLastName,
       recipient_original_team_trader_email = $recipientOriginalTeamMemberEmail,
       dealer_desk_id = ${ase.dealerDeskId},
       dealer_desk_name = (SELECT name FROM gum.desks WHERE id = ${ase.dealerDeskId}),
       inquiry_type = ${ase.inquiryType.map(_.value)},
       relationship_id = ${ase.relationshipId}
     ;
    """.as[Int]
  }

  /**
   * Appends one action row for a state action event, filling session-level values from the session
   * event. The read query matches this row's ts, order id and order version against
   * attributed_orders, so they must equal the values used in the order insert for the same event.
   */
  protected def createAttributedActionInsertAction(
    event: StateActionEvent,
    ase: AttributedSessionEvent,
    timestamp: Option[Long],
    traceId: String,
    eventId: String,
    contextProvider: TradingAccountUserContextProvider
  )
  = {
    // Enums are stored by name, matching the lookup tables that read them back.
    val stateAction: Option[String] = event.action.map(_.name)
    val quantityQualifier: Option[String] = event.quantityQualifier.map(_.name)
    val levelQualifier: Option[String] = event.levelQualifier.map(_.name)
    val quoteQualifier: Option[String] = event.quoteQualifier.map(_.name)
    val maybeTraderId: Option[Int] = event.traderId
    val isExpected: Option[Boolean] = event.isExpected
    val isSystem: Option[Boolean] = event.isSystem
    // Session id, version, state and instrument are copied from the session event, which makes
    // each action row a snapshot of the session at that point.
    val sessionId: Option[String] = ase.sessionId
    val sessionVersion: Option[Int] = ase.version
    val sessionState: Option[String] = ase.state.map(_.name)
    val instrumentId: Option[Int] = ase.instrumentId

    // either initiator or recipient
    val (participant, counterParticipant) = maybeTraderId match {
      // The acting side is the one whose trader is the same user as the event's trader, or on the
      // same team. The initiator is tested first, so it wins when both sides match.
      case Some(traderId) if ase.initiator.flatMap(_.traderId).exists(contextProvider.areSameUserOrOnSameTeam(_, traderId)) =>
        (ase.initiator, ase.recipient)

      case Some(traderId) if ase.recipient.flatMap(_.traderId).exists(contextProvider.areSameUserOrOnSameTeam(_, traderId)) =>
        (ase.recipient, ase.initiator)

      // Covers an event with no trader, or one that matches neither side. The action is still
      // inserted, with order id, version, counterparty and suggestions left NULL, and a warning is
      // logged.
      case _ =>
        logger.warn(s"Unable to compute parties for participants; traceId: $traceId eventId: $eventId")
        (None, None)
    }

    // Order id and version of the acting side's order; these link the action to its order row in
    // the read query.
    val orderId: Option[String] = participant.flatMap(_.order.flatMap(_.orderId))
    val orderVersion: Option[Int] = participant.flatMap(_.order.flatMap(_.version))
    // The counterparty id comes from the other side's participant id, not from its traderId.
    val counterpartyTraderId: Option[Int] = counterParticipant.flatMap(_.participant.flatMap(_.id))
    // Hot keys that lack a key or a key type are dropped. The result is None only when no side was
    // chosen, and otherwise a possibly empty Seq. Actions are collected the same way from each hot
    // key's action.
    val suggestedHotKeys: Option[Seq[String]] = participant.map(_.hotKeys.flatMap(_.hotKey).flatMap(_.hotKeyType).map(_.name))
    val suggestedActions: Option[Seq[String]] = participant.map(_.hotKeys.flatMap(_.action).map(_.name))

    // There is no conflict clause, so running this twice for one event stores two rows. The
    // actioning user's name is base64-decoded from gum.users as last,first. A missing user or a
    // NULL name part makes the whole name NULL, because || with NULL yields NULL.
    sql"""
       insert into euds.attributed_actions(
         ts, session_id, instrument_id, state_action, quantity_qualifier, level_qualifier, quote_qualifier, order_id, order_version,
         trader_id, counterparty_trader_id, is_expected, is_system, session_version, session_state, suggested_hotkeys,
         suggested_actions, trace_id, event_id, is_for_test, actioning_user_id, actioning_user_name
       )
       SELECT
       ${timestamp.map(ts => new Timestamp(ts))},
       $sessionId,
       $instrumentId,
       $stateAction,
       $quantityQualifier,
       $levelQualifier,
       $quoteQualifier,
       $orderId,
       $orderVersion,
       $maybeTraderId,
       $counterpartyTraderId,
       $isExpected,
       $isSystem,
       $sessionVersion,
       $sessionState,
       $suggestedHotKeys,
       $suggestedActions,
       $traceId,
       $eventId,
       ${ase.isForTest.contains(true)},
       ${event.actioningUserId},
       (SELECT encode(decode(last_name, 'base64'), 'escape') || ',' || encode(decode(first_name, 'base64'), 'escape')
         FROM gum.users WHERE actor_id = ${event.actioningUserId})::VARCHAR
       ;
      """.as[Int]
  }

  /**
   * Writes one order for the given participant through the stored function
   * euds.insert_attributed_order_with_refdata. The function takes its arguments by position, so
   * their order must match its signature. Only the first leg supplies price, quantity, direction
   * and hedge type; legs have their own insert below.
   */
  protected def createAttributedOrderInsertAction(
    event: StateActionEvent,
    ase: AttributedSessionEvent,
    participant: Option[SessionParticipant],
    timestamp: Option[Long],
    maybeInstrumentRefData: Option[InstrumentRefData])
  = {
    // The trader id comes from the event, not from the participant.
    val traderId: Option[Int] = event.traderId
    val sessionId: Option[String] = ase.sessionId
    val order: Option[SwarmOrder] = participant.flatMap(_.order)
    val leg: Option[SwarmOrderLeg] = order.flatMap(_.legs.headOption)
    val orderId: Option[String] = order.flatMap(_.orderId)
    val orderVersion: Option[Int] = order.flatMap(_.version)
    val modifiedBy: Option[Int] = order.flatMap(_.modifiedBy)
    val modifiedOn: Option[Long] = order.flatMap(_.modifiedOn)
    val instrumentId: Option[Int] = ase.instrumentId
    val price: Option[BigDecimal] = leg.flatMap(_.price).map(_.toRational)
    val hedgeOrSpot: Option[String] = leg.flatMap(_.spreadOrderDetails).flatMap(_.hedgeType.map(_.name))
    val quantity: Option[Long] = leg.flatMap(_.currentQuantity)
    val direction: Option[String] = leg.flatMap(_.orderDirection.map(_.name))

    // Swap values are None when the order has no swap details; the updatedOn milliseconds become a
    // Timestamp.
    val omsOrderId: Option[String] = order.flatMap(_.omsOrderId)
    val swapType: Option[String] = order.flatMap(_.swapDetails).flatMap(_.swapType).map(_.name)
    val swapPickGive: Option[BigDecimal] = order.flatMap(_.swapDetails).flatMap(_.pickGive).map(_.toRational)
    val swapPayTakeout: Option[BigDecimal] = order.flatMap(_.swapDetails).flatMap(_.payTakeout).map(_.toRational)
    val swapUpdatedOn: Option[Timestamp] = order.flatMap(_.swapDetails).flatMap(_.updatedOn).map(x => new Timestamp(x))

    val salesCreditCode: Option[String] = participant.flatMap(_.attributedTradeDetails.flatMap(_.salesCreditCode))

    // The status comes from the first swarm order event whose order id equals this order's id. The
    // comparison is between Option values, so when orderId is None it matches the first event
    // whose order also has no id.
    val orderStatusType: Option[String] = {
      ase.swarmOrderEvents
        .find(_.swarmOrder.exists(_.orderId == orderId))
        .flatMap(_.orderStatusEvent.flatMap(_.statusType.map(_.name)))
    }

    // Found the same way as the status, but read from the order path details.
    val orderPathSourceType: Option[String] = {
      ase.swarmOrderEvents
        .find(_.swarmOrder.exists(_.orderId == orderId))
        .flatMap(_.orderPathDetails.flatMap(_.sourceType.map(_.name)))
    }

    // Only the ticker's first sector is stored for the order, whereas the session keeps all sector
    // names.
    val sectorName: Option[String] = maybeInstrumentRefData.flatMap(_.bondInfo).flatMap(_.ticker).flatMap(_.sectors.headOption).flatMap(_.sectorName)
    // Never NULL: a missing reference record, bond info, ticker or credit quality falls back to
    // NO_CREDIT_QUALITY's name.
    val creditQuality = maybeInstrumentRefData.flatMap(_.bondInfo).flatMap(_.ticker).flatMap(_.creditQuality).getOrElse(CreditQuality.NO_CREDIT_QUALITY).name
    // Tag names of the instrument, empty when there is no reference data; entries without a tag
    // are dropped.
    val tagNames = maybeInstrumentRefData.map(_.tags.flatMap(_.tag)).getOrElse(Seq.empty)

    // headOption keeps only the first Int of the function's result, or None if it returns no rows.
    sql"""
     select * from euds.insert_attributed_order_with_refdata(
     ${timestamp.map(x => new Timestamp(x))},
     $sessionId,
     $orderId,
     $orderVersion,
     $instrumentId,
     $price,
     $quantity,
     $direction,
     $traderId,
     $orderStatusType,
     $hedgeOrSpot,
     $modifiedBy,
     ${modifiedOn.map(x => new Timestamp(x))},
     ${ase.isForTest.contains(true)},
     $orderPathSourceType,
     ${order.flatMap(_.orderProductType).map(_.name)},
     $omsOrderId,
     $swapType,
     $swapPickGive,
     $swapPayTakeout,
     $swapUpdatedOn,
     $salesCreditCode,
     $sectorName,
     $creditQuality,
     $tagNames
     );
    """.as[Int].headOption
  }

  /**
   * Inserts one row for a single order leg under the given attributed_orders id. The read query
   * joins legs on that id and on instrument id, taking the primary-instrument leg as ol1 and the
   * secondary as ol2. A leg on any other instrument is stored but never shown.
   */
  protected def createAttributedOrderLegInsertAction(leg: SwarmOrderLeg, attributedOrderId: Int) = {
    // Derived the same way as in the order insert: None when the leg has no spread order details.
    val hedgeOrSpot: Option[String] = leg.spreadOrderDetails.flatMap(_.hedgeType.map(_.name))

    sql"""
      INSERT INTO euds.attributed_order_legs
      (
          attributed_order_id,
          instrument_id,
          price_type,
          price,
          quantity,
          direction,
          hedge_or_spot,
          is_anchor,
          cast_id,
          dealer_cast_id
      )
      VALUES
      (
          $attributedOrderId,
          ${leg.instrumentId},
          ${leg.priceType.map(_.name)},
          ${leg.price.map(_.toRational)},
          ${leg.currentQuantity},
          ${leg.orderDirection.map(_.name)},
          $hedgeOrSpot,
          ${leg.isAnchor},
          ${leg.castId},
          ${leg.dealerCastId}
      );
      """.as[Int].headOption
  }
}
