/*
 * Builds Slick database actions that read and write staged IOI data in the euds schema. Every
 * query goes through the euds.query_staged_iois function, and the implicit GetResult turns each
 * returned row into a BlotterStagedIoiEvent. Order headers are written by the
 * euds.insert_staged_ioi function, and legs are written directly into euds.staged_ioi_legs. Each
 * method only returns an unexecuted action, so the caller decides how to run and sequence it, for
 * example header before legs.
 */
package talrenor.euds.dao

import java.sql.{Date, Timestamp}
import java.time.LocalDate

import talrenor.core.entity.UserContext
import com.typesafe.scalalogging.LazyLogging
import talrenor.euds.EudsConfig
import talrenor.core.message.DateYMD
import talrenor.core.util.data.{EnumMap, _}
import talrenor.core.util.date.{DateUtils, LocalDateUtils}
import DateUtils.Implicits._
import talrenor.core.util.number.RationalPriceUtils
import talrenor.core.util.postgres.ExtendedSlickPostgresDriver.plainAPI._
import talrenor.core.util.postgres.SlickUtils._
import talrenor.ioistaging.message.IoiStagingStatus
import talrenor.microswarm.message._
import talrenor.secmaster.message.InstrumentRefData
import talrenor.spok.message.{BlotterStagedIoiEvent, HedgeOrSpot, PricingConvention, StagedIoiQueryRequest}
import slick.dbio.Effect
import slick.jdbc.{GetResult, PositionedResult}
import slick.sql.SqlStreamingAction

import scala.concurrent.ExecutionContext.Implicits.global

trait StagedIoiDAO extends DataUtil with LazyLogging with ContextHelper with RationalPriceUtils with LocalDateUtils {

    /**
     * Maps enum names to IoiStagingStatus values so a status string from the database can be
     * looked up; a string with no match becomes None rather than failing.
     */
    private val ioiStagingStatusMap: Map[String, IoiStagingStatus] = EnumMap.toMap(IoiStagingStatus)

    /**
     * Reads the columns strictly by position, because each next* call advances the cursor.
     * Inserting, removing or reordering a read shifts every later field, so the order must match
     * the result columns of euds.query_staged_iois exactly. Enum-like strings go through lookup
     * maps, and an unknown or NULL value becomes None.
     */
    implicit val queryResult2StagingIoiEventTransformer = GetResult { r: PositionedResult =>
        val orderId = r.nextString
        val orderVersion = r.nextInt
        val orderDate = jDateToProtoDate(r.nextDateOption)
        val orderTimestamp = r.nextTimestampOption.map(_.getTime)
        val modifiedOn = r.nextTimestampOption.map(_.getTime)
        val status = r.nextStringOption.flatMap(key => ioiStagingStatusMap.get(key))
        val accountName = r.nextStringOption
        val trader = r.nextStringOption
        val username = r.nextStringOption
        val orderProductType = r.nextStringOption
        val orderProductTypeEnum = orderProductType.flatMap(key => OrderProductTypeMap.orderProductTypeMap.get(key))
        val orderLegTypeRaw = r.nextStringOption
        val orderLegType = orderLegTypeRaw.flatMap(key => OrderLegTypeMap.orderLegTypeMap.get(key))
        // When the product-type column equals the IOI product name, orderType is "IOI" even if a
        // leg type is present. Otherwise the raw leg-type string passes through unmapped, so an
        // unrecognised leg type still shows here while orderLegType is None.
        val orderType = if (orderProductType == Some(OrderProductType.ORDER_PRODUCT_IOI.name)) Some("IOI") else orderLegTypeRaw
        val instrumentDescription = r.nextStringOption
        val bondId = r.nextStringOption
        val direction = r.nextStringOption.flatMap(key => BuySellMap.buySellMap.get(key))
        val quantity = r.nextLongOption
        val convention = r.nextStringOption.flatMap(key => PricingConventionMap.pricingConventionMap.get(key))
        // Prices, dark prices and spreads are converted from BigDecimal to a rational and then to
        // a price message; a NULL column stays None.
        val price = r.nextBigDecimalOption.map(p => rationalMsgToPriceMsg(bigDecimalToRational(p)))
        val expiryTimestamp = r.nextTimestampOption.map(_.getTime)
        val swarmId = r.nextStringOption
        val darkPrice = r.nextBigDecimalOption.map(p => rationalMsgToPriceMsg(bigDecimalToRational(p)))
        val cptyId = r.nextIntOption
        val firmId = r.nextIntOption
        val referenceUST = r.nextStringOption
        val modifiedBy = r.nextStringOption
        val swarmName = r.nextStringOption
        val swarmPhase = r.nextStringOption.flatMap(key => SwarmPhaseMap.swarmPhaseMap.get(key))
        val spread = r.nextBigDecimalOption.map(p => rationalMsgToPriceMsg(bigDecimalToRational(p)))
        val accountId = r.nextIntOption
        val hedgeOrSpot = r.nextStringOption.flatMap(HedgeOrSpotMap.hedgeOrSpotMap.get)
        val outstandingQuantity = r.nextLongOption
        val priorQuantity = r.nextLongOption
        val currentNotificationId = r.nextStringOption
        val orderPathSource = r.nextStringOption.flatMap(key => OrderPathSourceTypeMap.orderPathSourceTypeMap.get(key))
        val traceId = r.nextStringOption
        // Reads the tags array column; a NULL array later becomes an empty list in the event.
        val tags = r.<<?[Seq[String]]
        val accountMnemonic = r.nextStringOption
        val validThroughDate = jDateToProtoDate(r.nextDateOption())
        val rejectReason = r.nextStringOption
        val creditQuality = r.nextStringOption
        val sector = r.nextStringOption
        val teamName = r.nextStringOption
        val teamId = r.nextIntOption
        val atsId = r.nextIntOption
        val atsName = r.nextStringOption
        // This column is read as non-optional, so isForTest is always Some.
        val isForTest = Some(r.nextBoolean())
        val traderId = r.nextIntOption

        // The event id combines order id and version, so order "A1" at version 3 gives "A1_3". The
        // bare order id is also passed separately. The leading arguments are positional and must
        // follow the constructor's parameter order.
        BlotterStagedIoiEvent(
        Some(orderId + "_" + orderVersion), Some(orderVersion), orderDate, orderTimestamp, modifiedOn,
        status, accountName, trader, username, orderType, instrumentDescription, bondId, direction, quantity,
        convention, price, expiryTimestamp,
        swarmId, darkPrice, cptyId, firmId, referenceUST, modifiedBy, swarmName, swarmPhase, spread,
        Some(orderId), accountId, hedgeOrSpot, outstandingQuantity, priorQuantity, currentNotificationId,
        orderPathSource, traceId, tags.getOrElse(Nil), accountMnemonic, orderProductTypeEnum, orderLegType,
        validThroughDate, rejectReason = rejectReason, creditQuality = creditQuality, sector = sector,
        teamName = teamName, teamId = teamId, atsId = atsId, atsName = atsName, isForTest = isForTest, traderId = traderId
        )
    }

    /**
     * Fetches one specific order version by passing one-element lists for both ids and versions;
     * the resulting Vector is empty when no row matches.
     */
    protected def createStagedIoiQueryByOrderIdAndOrderVersionAction(orderId: String, orderVersion: Int):
        SqlStreamingAction[Vector[BlotterStagedIoiEvent], BlotterStagedIoiEvent, Effect] = {

        sql"""select * from euds.query_staged_iois(
          p_orderIds := ${List(orderId)},
          p_orderVersions := ${Seq(orderVersion)});
       """.as[BlotterStagedIoiEvent]
    }

    /**
      * Runs a query against ioi staging events
      *
      * @param maybeUserContext User context making the query
      * @param query request parameters
      */
    protected def createHistoricalStagedIoiQueryAction(maybeUserContext: Option[UserContext], query: StagedIoiQueryRequest) = {
        // Without a user context, nothing is queried and the action yields an empty list.
        maybeUserContext match {
            case Some(user) =>
                val eUser = createContextTuple(user)

                // Users have the following level of data visibility:
                // OpsAdmin: LE of what they log in to
                // Admin/Trader: Trading Account

                val maybeRestrictingClause: Option[String] = eUser match {
                    case _ if eUser.isOpsAdmin =>
                        user match {
                            case _: talrenor.core.entity.TrumidUserContext => Some("TRUMID")
                            case _: talrenor.core.entity.CounterpartyUserContext => Some("COUNTERPARTY")
                            case _: talrenor.core.entity.TradingFirmUserContext => Some("FIRM")
                            case _: talrenor.core.entity.TradingAccountUserContext => Some("ACCOUNT")
                            case _ => None
                        }
                    case _ if eUser.isTrader => Some("TRADER")
                    case _ => None
                }

                // Uses the configured row cap when the queryLimits.orders key exists, otherwise
                // 250.
                val orderQueryLimit = if (EudsConfig.config.hasPath("queryLimits.orders"))
                    EudsConfig.config.getInt("queryLimits.orders") else 250  //Have a max retrieval limit

                // Escape any occurrences of '|' in instrumentDescription
                val instrumentDescription = query.instrumentDescription.map {
                    _.replace("|", "\\|")
                }

                if (maybeRestrictingClause.isDefined) {

                    // With no start date given, the search starts from today in the system time
                    // zone. The end date stays open when absent.
                    val tradeDateFrom: LocalDate = query.tradeDateFrom.map(_.toLocalDate).
                      getOrElse(LocalDate.now(DateUtils.SYSTEM_TZ))
                    val tradeDateTo: Option[LocalDate] = query.tradeDateTo.map(_.toLocalDate)

                    // Every filter is bound as a named argument of the database function. The
                    // interpolation produces bind parameters, so user-supplied values are not
                    // spliced into the SQL text. Optional filters are sent as NULL when absent.
                    sql"""select * from euds.query_staged_iois(
                p_userType := ${maybeRestrictingClause.get},
                p_restrictingValue := ${eUser.restrictingValue},
                p_tradeDateFrom := $tradeDateFrom,
                p_tradeDateTo := $tradeDateTo,
                p_orderIds := ${query.stagedIoiId},
                p_traderEmails := ${query.traderEmail},
                p_accountNames := ${query.accountName},
                p_accountMnemonics := ${query.accountMnemonic},
                p_instrumentDescriptions := $instrumentDescription,
                p_bondIds := ${query.bondId},
                p_tags := ${query.tag},
                p_rowLimit := $orderQueryLimit);
             """.as[BlotterStagedIoiEvent]
                } else {
                    DBIO.successful(List.empty)
                }

            case None => DBIO.successful(List.empty)
        }
    }

    /**
     * Inserts the order header through euds.insert_staged_ioi. so.orderId must be present, because
     * .get throws on None before any SQL runs. The creation time is sent twice, as a date and as a
     * timestamp, from the same millisecond value. A missing isForTest is stored as false. The
     * function's integer result is discarded, so the action yields Unit.
     */
    protected def createStagedIoiInsertAction(traceId: String, eventId: String, so: SwarmOrder, status: IoiStagingStatus, rejectMessage: String, opd: OrderPathDetails, validThroughDate: DateYMD, isForTest: Option[Boolean]) = {
      sql"""select * from euds.insert_staged_ioi(${so.orderId.get}, ${so.getVersion}, ${so.getSourceOrderId},
          ${so.getSwarmId}, ${so.getTradingAccountId}, ${so.getTraderId}, ${so.owningTeamId}, ${so.getOrderProductType.name},
          ${status.name}, $rejectMessage, ${so.getCreatedBy}, ${so.getModifiedBy},
          ${new Date(so.getCreatedOn)}, ${new Timestamp(so.getCreatedOn)},
          ${new Timestamp(so.getModifiedOn)}, ${so.getCounterpartyId}, ${so.getFirmId},
          ${so.getSwarmPhase.name}, $traceId, $eventId, ${opd.getCurrentNotificationId},  ${opd.sourceType.map(_.name)},
          ${ymdToLocalDate(validThroughDate)}, ${so.atsId}, ${so.omsOrderId}, ${isForTest.contains(true)});
      """.as[Int].map(x => ())
    }

    protected def createStagedIoiOrderLegInsertAction(orderId: String, orderVersion: Int, sol: SwarmOrderLeg, maybeInstrumentRefData: Option[InstrumentRefData]) = {
      // Converts the optional good-till-expiry milliseconds into a SQL timestamp.
      val gteExpiryTimestamp = sol.gteDetails.flatMap(_.expiryTimestamp) map (t => new Timestamp(t))
      // Keeps the expiry only if it is strictly after the epoch. A value of 0, which an unset
      // field would give, is stored as NULL instead of 1970-01-01.
      val maybeGteExpiryTimestamp = gteExpiryTimestamp match {
        case Some(ts) if ts after new java.util.Date(0) => Some(ts)
        case _ => None
      }
      // If the order leg price type is Price, set the price field, else the spread
      val (price, spread) = sol.priceType match {
        // Exactly one of price and spread is filled. A leg priced by price convention stores its
        // price in the price column. Any other or missing convention stores the same value as a
        // spread.
        case Some(PricingConvention.PRICE_CONVENTION) => (sol.price.map(_.toRational), None)
        case _ => (None, sol.price.map(_.toRational))
      }

      // All reference-data fields fall back to NULL when no instrument reference data is supplied,
      // and tags fall back to an empty list.
      val maybeCusip: Option[String] = maybeInstrumentRefData.flatMap(_.bondInfo).flatMap(_.cusip)
      val maybeIsin: Option[String] = maybeInstrumentRefData.flatMap(_.bondInfo).flatMap(_.isin)
      val maybeBbgId: Option[String] = maybeInstrumentRefData.flatMap(_.bondInfo).flatMap(_.bbGlobalId)
      val maybeLongDescription: Option[String] = maybeInstrumentRefData.flatMap(_.bondInfo).flatMap(_.longDescription)
      // Only the first listed sector of the bond's ticker is stored.
      val maybeSectorName: Option[String] = maybeInstrumentRefData.flatMap(_.bondInfo).flatMap(_.ticker).flatMap(_.sectors.headOption).flatMap(_.sectorName)
      val maybeCreditQuality: Option[String] = maybeInstrumentRefData.flatMap(_.bondInfo).flatMap(_.ticker).flatMap(_.creditQuality).map(_.name)
      val tagNames: Seq[String] = maybeInstrumentRefData.map(_.tags.flatMap(_.tag)).getOrElse(Seq.empty)
      val maybeBondTicker = maybeInstrumentRefData.flatMap(_.bondInfo).flatMap(_.ticker)
      val maybeTickerName = maybeBondTicker.flatMap(_.ticker)
      val maybeIssuerName = maybeBondTicker.flatMap(_.issuerName)
      val maybeCoupon = maybeInstrumentRefData.flatMap(_.bondInfo).flatMap(_.interestRate).map(_.toRational)
      // A reference tenor is recorded only for hedged legs; spot legs or legs without a hedge type
      // store NULL.
      val maybeReferenceTenor = sol.getSpreadOrderDetails.hedgeType match {
        case Some(HedgeOrSpot.HEDGE) => maybeInstrumentRefData.flatMap(_.ustBenchmarkTenor).map(_.name)
        case _ => None
      }

      // The VALUES list is positional, so its order must match the column order of
      // euds.staged_ioi_legs. The two DEFAULT entries let the table fill its own values. If a leg
      // already exists for the same order id and version, the conflict clause skips the insert and
      // RETURNING yields no row.
      val query =
          sql"""INSERT INTO euds.staged_ioi_legs VALUES
    (
        DEFAULT,
        $orderId,
        ${sol.getInstrumentId},
        ${sol.getInstrumentVersion},
        $maybeLongDescription,
        $maybeTickerName,
        $maybeCoupon,
        $maybeIssuerName,
        ${sol.getOrderLegType.name},
        $maybeGteExpiryTimestamp,
        ${sol.getGteDetails.getGoodForSeconds},
        ${sol.getOrderDirection.name},
        ${sol.priceType.map(_.name)},
        $price,
        ${sol.getSpreadOrderDetails.hedgeType.map(_.name)},
        ${sol.getOriginalQuantity},
        ${sol.getCurrentQuantity},
        ${sol.acceptedDarkPrice.map(_.toRational)},
        ${sol.invitedDarkPrice.map(_.toRational)},
        $maybeReferenceTenor,
        $maybeCusip,
        $maybeIsin,
        $spread,
        $orderVersion,
        ${sol.getPriorQuantity},
        ${tagNames},
        $maybeBbgId,
        DEFAULT,
        $maybeCreditQuality,
        $maybeSectorName
    )
    ON CONFLICT(order_id, order_version) DO NOTHING
    RETURNING leg_number
      """
      // Yields Some(leg_number) when a row was inserted and None when the insert was skipped
      // because of an existing order id and version.
      query.as[Int].map(_.headOption)
    }

}
