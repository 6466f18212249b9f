/*
 * Persists and queries EUDS data in PostgreSQL through Slick. Each public method either builds
 * insert or update actions with helpers from the mixed-in DAO traits and runs them on the shared
 * db wrapper, or runs a query and wraps the rows in a response message. Writes that span several
 * rows are combined into one transactional action, so a failure rolls back the whole group.
 * Examples are an order with its legs, fills with their buy and sell sides, an order book with its
 * orders, a notification with its payload, and an attributed state event. Some writes first
 * resolve data asynchronously, such as a credit rating or an instrument missing from the cache,
 * before the database action is built. Outcomes are logged in onComplete callbacks, while the
 * returned Future carries the input message or the query result.
 */
package talrenor.euds.dao

import com.typesafe.scalalogging.LazyLogging

import talrenor.attributed.message.{BlotterAttributedUserEvent, StateEvent}
import talrenor.common.postgres.DatabaseWrapper
import talrenor.core.biz.provider.TradingAccountUserContextProvider
import talrenor.core.entity.{TraderOrTeam, TradingAccountUserContext, UserContext}
import talrenor.core.message.{BestExInfo, DateYMD, GuidUtils, TradingProtocol}
import talrenor.core.util.instrumentlookup.{BenchmarkLookup, InstrumentLookup}
import talrenor.euds.InstrumentMetadataProvider
import talrenor.euds.client.InstrumentDataClient
import talrenor.ioistaging.message.StagedIoi
import talrenor.limits.message.{AccountLimit, FirmLimit, LimitUsage, Placement, RelationshipLimit, UserLimit}
import talrenor.mam.message.{Notification, NotificationType}
import talrenor.microswarm.message.{AddOrderRequest, CancelNewOrderRequest, OrderBook, OrderStatusEvent, SwarmOrder, SwarmOrderEvent, SwarmSessionInfo}
import talrenor.spok.message._
import talrenor.postswarm.message.SwarmStatus
import talrenor.watchitem.message.{IOIArchiveRequest, IOIArchiveResponse, WatchItem}
import talrenor.core.message.IntId
import talrenor.microswarm.message.FillEvent
import talrenor.secmaster.message.InstrumentRefData
import talrenor.secmaster.message.USTBenchmark
import org.reactivestreams.Publisher
import slick.dbio.DBIOAction
import slick.jdbc.PostgresProfile.api._
import slick.sql.SqlStreamingAction
import trumid.ats.secmaster.refdata.proto.InstrumentMetadataResponse

import scala.concurrent.{ExecutionContext, Future}
import scala.util.control.NonFatal
import scala.util.{Failure, Success}

//By extending the traits below, PostgresDao supports all of the methods defined in them
class PostgresDao(dbOverride: Option[DatabaseWrapper] = None, instrumentMetadataProvider: InstrumentMetadataProvider, instrumentDataClient: InstrumentDataClient)(implicit val ec: ExecutionContext)
    extends EUDSDao with EudsPostgresAccess
    with SwarmSessionDAO with OrderDAO with TradeDAO with FillDAO with FillInsertDao with OrderRequestResponseDAO
    with StagedIoiDAO with BackToBackTradeDAO with OrderBookDAO with FatFingerDAO with NotificationDAO with LimitsDAO
    with WatchItemDAO with AttributedTradesDAO with SalesNegotiationsDAO with BestExSnapshotDAO
    with LazyLogging with DaoUtils {

    /**
     * Uses the supplied wrapper when one is given and otherwise falls back to the db defined by a
     * mixed-in trait. Every db.run and db.stream call in this class goes through this value.
     */
    override val db: DatabaseWrapper = dbOverride.getOrElse(super.db)

  /**
   * Writes one order header row plus one row per leg, all in a single transaction. The returned
   * Future completes with the same event on success and fails with the database error otherwise.
   */
  def persistOrder(traceId: String, eventId: String, swarmOrderEvent: SwarmOrderEvent, instrumentCache: InstrumentLookup[InstrumentRefData] with BenchmarkLookup[InstrumentRefData]): Future[SwarmOrderEvent] = {

    val order = swarmOrderEvent.getSwarmOrder
    val ose = swarmOrderEvent.getOrderStatusEvent
    val opd = swarmOrderEvent.getOrderPathDetails
    val orderId = order.getOrderId
    val orderVersion = order.getVersion
    // The order is treated as FRP only when greyOrderInfo is present and says so. With no
    // greyOrderInfo it is false.
    val isFrp = order.greyOrderInfo.exists(_.isFrp)

    // The trailing None means no placement-specific fields are written, unlike the placement path.
    val insertAction = createOrderInsertAction(traceId, eventId, order, ose, opd, swarmOrderEvent.isForTest, None)
    val legInserts = order.legs.map { swarmLeg =>
      // The benchmark is looked up only when the instrument is in the cache and carries a UST
      // benchmark tenor. Either value may be None, and the leg row is still inserted.
      val maybeInstrumentRefData = swarmLeg.instrumentId.flatMap(instrumentCache.getInstrumentById)
      val maybeUstBenchmark = maybeInstrumentRefData.flatMap(_.ustBenchmarkTenor).flatMap(instrumentCache.getBenchmark)
      createOrderLegInsertAction(orderId, orderVersion, isFrp, swarmLeg, maybeInstrumentRefData, maybeUstBenchmark)
    }

    // The header action comes first and the leg actions follow in leg order. Running them
    // transactionally prevents a header from being committed without its legs.
    val result = db.run((DBIO.seq(insertAction +: legInserts: _*) ).transactionally)

    // This callback only logs. It does not change the Future returned to the caller.
    result.onComplete {
      case Success(_) => logger.info(s"DAO Successfully persisted Order $orderId")
      case Failure(ex) => logger.error(s"DAO Failed persisting Order $orderId with eventId $eventId because of : ", ex)
    }

    // Mapping the result, rather than recovering it, lets a database failure reach the caller.
    result.map(_ => swarmOrderEvent)
  }

  /**
   * The response carries None as its query because this is a lookup by key, not a filtered search.
   */
  def getOrder(orderId: String, orderVersion: Int): Future[OrdersQueryResponse] = {
    logger.info(s"DAO is querying for order($orderId, $orderVersion)")

    val results = db.run(createQueryByOrderIdAndOrderVersionAction(orderId, orderVersion))
    results.map(blottersEvents => OrdersQueryResponse(None, blottersEvents))
  }

  /**
   * The request is echoed back as Some(query) so the caller can pair the rows with the filters
   * that produced them.
   */
  def getOrdersByQuery(maybeUserContext: Option[UserContext], query: OrdersQueryRequest): Future[OrdersQueryResponse] = {
    logger.info(s"DAO is querying for ORDERS with filters [$query]")

    val results = db.run(createHistoricalOrderQueryAction(maybeUserContext, query))
    results.map { blottersEvents =>
      logger.info(s"DAO is returning Orders for the query : ${blottersEvents.size}")
      OrdersQueryResponse(Some(query), blottersEvents)
    }
  }

  /**
   * The action yields the ids that were archived. Every requested id not among them is reported as
   * failed.
   */
  override def archiveIois(userId: Int, archiveRequest: IOIArchiveRequest): Future[IOIArchiveResponse] = {
    logger.info(s"DAO is archiving IOIs")

    db.run(createIOIArchiveAction(userId, archiveRequest)).map { successfulOrderIds =>
      // The set difference collapses duplicates. For example, a request of [A, B, B, C] with
      // successful [A] reports failed ids B and C once each, in no guaranteed order.
      val failedOrderIds = archiveRequest.orderIds.toSet -- successfulOrderIds
      IOIArchiveResponse(successfulOrderIds, failedOrderIds.toSeq)
    }
  }

  /**
   * Passes the Option from the query action straight through. Callers such as persistPlacement
   * treat None as "no earlier version".
   */
  def getHighestVersionOfOrder(orderId: String): Future[Option[LastOrderDetails]] = {
    logger.debug(s"DAO is querying for highest version of order $orderId")

    db.run(createQueryForHighestVersionOfOrderDetailsAction(orderId))
  }

  /**
   * Stores a placement as a new version of an order row. The version number is derived from the
   * highest version already stored, so the read must finish before the insert is built. The Future
   * completes with the placement and the version that was used.
   */
  override def persistPlacement(traceId: String, eventId: String, placement: Placement, tradingAccountUserContext: TradingAccountUserContext, instrumentCache: InstrumentLookup[InstrumentRefData] with BenchmarkLookup[InstrumentRefData]): Future[PlacementWithOrderVersion] = {

    val orderId = placement.getPlacementId
    // Placements are never written as FRP legs.
    val isFrp = false

    getHighestVersionOfOrder(orderId).flatMap { maybeLastOrderDetails =>
      // With no stored row, or a row without a version, this gives 0 + 1 = 1. If version 3 is
      // stored, the new version is 4.
      val orderVersion = maybeLastOrderDetails.flatMap(_.orderVersion).getOrElse(0) + 1

      // Later versions keep the creation time and creator of the earlier version. Each falls back
      // to the current placement's timestamp or traderId when the earlier value is missing.
      val (createdOn, createdById) =
        if (orderVersion == 1)
          // This is the first version of this Placement so initialize to the current time and user placing it
          (placement.timestamp, placement.traderId)
        else
          // Placement update so use the previous order value.
          // We should get the info from the previous version, but in the worst case, we can default to the current placement/version info
          (
            maybeLastOrderDetails.flatMap(_.createdOn).orElse(placement.timestamp),
            maybeLastOrderDetails.flatMap(_.createdById).orElse(placement.traderId)
          )

      // Converts the placement into the same order, status-event and path-details triple used by
      // persistOrder, so both paths share one insert helper.
      val (order, ose, opd) = orderFromPlacement(placement, orderVersion, createdOn, createdById, tradingAccountUserContext)
      // Placements carry no test flag. Their all-or-nothing flag is stored through
      // PlacementSpecificFields.
      val insertAction = createOrderInsertAction(traceId, eventId, order, ose, opd, isForTest = None, Some(PlacementSpecificFields(placement.getIsAllOrNothing)))
      val legInserts = order.legs.map { swarmLeg =>
        val maybeInstrumentRefData = swarmLeg.instrumentId.flatMap(instrumentCache.getInstrumentById)
        val maybeUstBenchmark = maybeInstrumentRefData.flatMap(_.ustBenchmarkTenor).flatMap(instrumentCache.getBenchmark)
        createOrderLegInsertAction(orderId, orderVersion, isFrp, swarmLeg, maybeInstrumentRefData, maybeUstBenchmark)
      }

      // The header and legs commit together, exactly as in persistOrder.
      val result = db.run((DBIO.seq(insertAction +: legInserts: _*) ).transactionally)

      result.onComplete {
        case Success(_) => logger.debug(s"DAO Successfully persisted Placement ${orderId}_${orderVersion}")
        case Failure(ex) => logger.error(s"DAO Failed persisting Placement ${orderId}_${orderVersion} with eventId $eventId because of : ", ex)
      }

      // The new version number is returned alongside the placement so the caller knows which
      // version was written.
      result.map(_ => PlacementWithOrderVersion(placement, orderVersion))
    }
  }

  /**
   * Fetches the instrument's credit rating before inserting the trade. A missing or failed rating
   * becomes None, so the insert still runs. The STP status is taken from the map by trade id and
   * is None when the id is absent. The result is whatever the insert action yields.
   */
  override def persistTrade(eventId: String, trade: TradeEvent, tradeIdToStpStatus: Map[String, StpStatus], maybeInstrumentRefData: Option[InstrumentRefData], maybeUstBenchmark: Option[USTBenchmark]): Future[Seq[BlotterTradeEvent]] = {
    logger.debug(s"DAO is trying to persist '${trade.tradeType.name}' tradeId: ${trade.tradeId} with refData")

    getCreditRating(trade.getInstrumentId).flatMap { rating =>
      db.run {
        createTradeInsertAction(
          eventId,
          trade,
          rating,
          tradeIdToStpStatus.get(trade.tradeId),
          maybeInstrumentRefData,
          maybeUstBenchmark
        )
      }
    }
  }

  /**
   * Any non-fatal failure from the metadata provider is logged as a warning and turned into None.
   * Fatal errors still fail the Future.
   */
  private def getCreditRating(instrumentId: Int): Future[Option[trumid.labs.creditratings.retrieval.proto.CreditRating]] = {
    instrumentMetadataProvider.getInstrumentMetadataFromId(instrumentId)
      .map { res: InstrumentMetadataResponse =>
        logger.debug(s"Retrieved credit rating: ${res.creditRating.getOrElse("no rating")} for instrumentId: $instrumentId")
        res.creditRating
      }
      .recover { case NonFatal(e) =>
        logger.warn(s"Failed to retrieve credit rating for instrumentId: $instrumentId", e)
        None
      }
  }

  /**
   * Runs a query by ids and type and logs the count before returning the rows unchanged.
   */
  def getTradesByIdAndType(tradeIds: Seq[String], tradeType: TradeType): Future[Seq[BlotterTradeEvent]] = {
    logger.info(s"DAO is querying for $tradeType trades with Ids: [$tradeIds]")

    val trades = db.run(createQueryByTradeIdAndTypeAction(tradeIds, tradeType))

    trades.map{ blotterTradeEvents =>
      logger.info(s"DAO is returning ${blotterTradeEvents.size} trades")
      blotterTradeEvents
    }
  }

  /**
   * The rows are reduced by filterForFinalTrades, so each trade id appears once in the response.
   */
  def getTradesByQuery(user: Option[UserContext], query: TradesQueryRequest): Future[TradesQueryResponse] = {
    logger.info(s"DAO is querying for TRADES with filters [$query]")

    val results = db.run(createTradeQueryAction(user, query))
    results.map(blottersEvents => TradesQueryResponse(Some(query), filterForFinalTrades(blottersEvents)))
  }

  /**
   * Each fill becomes three actions: the fill row, its BUY side and its SELL side. All fills in
   * the batch are written in one transaction. On any failure the error is logged and the Future
   * completes with Nil instead of failing, so callers see an empty Seq. An empty input runs an
   * empty sequence and returns an empty Seq.
   */
  override def persistFills(newFills: Seq[FillData]): Future[Seq[FillEvent]] = {
    logger.info(s"DAO is trying to persist Fills size is : ${newFills.size}")

    val fillsSqlActions = newFills.flatMap { case FillData(eventId, fillEvent, maybeInstrumentRefData, maybeUstBenchmark) =>
      // The fill id is normalised to a UUID string once and reused for the fill row and both side
      // rows, which keeps them linked.
      val fillId = GuidUtils.toUUID(fillEvent.getFillId).toString
      val insertAction = createFillInsertAction(eventId, fillId, fillEvent, maybeInstrumentRefData, maybeUstBenchmark)
      // The FVMP mid is stored as a spread only for spread pricing conventions. For example, under
      // a spread convention the mid is passed through, while under any other convention the spread
      // is None and only priceMid is stored.
      val fvmpSpread = if (fillEvent.getPricingConvention.isSpreadConvention) fillEvent.getFvmpValue.mid else None
      val buySideInsert = createFillSideInsertAction(fillId, fillEvent.getVersion, "BUY", fillEvent.buyInfo.get, fillEvent.getListDetails.listItemId, fillEvent.getFvmpValue.priceMid, fvmpSpread, fillEvent.getFvmpValue.getTimestamp)
      val sellSideInsert = createFillSideInsertAction(fillId, fillEvent.getVersion, "SELL", fillEvent.sellInfo.get, fillEvent.getListDetails.listItemId, fillEvent.getFvmpValue.priceMid, fvmpSpread, fillEvent.getFvmpValue.getTimestamp)

      // The fill row is placed before its side rows, and this ordering is kept inside the
      // transaction.
      List(insertAction, buySideInsert, sellSideInsert)
    }

    val loggingLabel = s"fill batch of ${newFills.size}"
    val result = db.run((DBIO.seq(fillsSqlActions: _*) ).transactionally)

    // Only success is logged here. Failures are logged once, inside the recover below.
    result.onComplete {
      case Success(_) => logger.info(s"DAO Successfully persisted $loggingLabel")
      case _ =>
    }

    // The recover matches every Throwable and replaces it with Nil.
    result.map(_ => newFills.map(_.fillEvent)).recover { case e =>
      // The error label lists both event ids and fill ids so a failed batch can be traced back to
      // its inputs.
      val errorLabel=  {
        val eventIds = newFills.map(_.eventId)
        val fillIds = newFills.map(_.fillEvent.getFillId)
        s"$loggingLabel with fill ids $fillIds and eventIds $eventIds"
      }
      logger.error(s"Failed to persist $errorLabel due to ${e.getMessage}", e)
      Nil
    }
  }

  /**
   * Returns a reactive-streams Publisher from the wrapper's stream call instead of collecting the
   * rows into a Future. Rows are delivered to a subscriber rather than returned in one batch.
   */
  def getFillsById(fillIds: Seq[String]): Publisher[BlotterFillEvent] = {
    logger.info(s"DAO is querying for FILLS with Id [$fillIds]")

    val query = createQueryByFillIdAction(fillIds)
    db.stream(query)
  }

  /**
   * Echoes the query in the response and logs the number of rows returned.
   */
  def getFillsByQuery(maybeUserContext: Option[UserContext], query: FillsQueryRequest): Future[FillsQueryResponse] = {
    logger.info(s"DAO is querying for FILLS with filters [$query]")

    val results = db.run(createFillQueryAction(maybeUserContext, query))
    results.map{ blottersEvents =>
      logger.info(s"DAO is returning Fills for the query : ${blottersEvents.size}")
      FillsQueryResponse(Some(query), blottersEvents)
    }
  }

  /**
   * Writes the request-status row, labelled Accepted or Rejected, together with the matching
   * accepted or rejected detail row, both in one transaction. No outcome is logged here, so the
   * caller must inspect the Future.
   */
  def persistOrderStatusEvent(traceId: String, eventId: String, so: SwarmOrder, ose: OrderStatusEvent, accepted: Boolean): Future[Unit] = {

    val status = if(accepted) "Accepted" else "Rejected"
    val insertRequestStatusAction = createOrderRequestStatusInsertAction(traceId, eventId, status)
    val insertActualStatusAction = if(accepted)
      createAcceptedOrderRequestInsertAction(eventId, ose, so)
    else
      createRejectedOrderRequestInsertAction(eventId, ose, so)

    // Both inserts commit together, so a status row never exists without its detail row.
    db.run(DBIO.seq(insertRequestStatusAction, insertActualStatusAction ).transactionally)

  }

  /**
   * Writes the book row first, then for each buy order its leg rows followed by its order row,
   * then the sell orders in the same way, all in one transaction. For example, a book with one buy
   * order of two legs gives [book, leg1, leg2, buyOrder].
   */
  def persistOrderBook(traceId: String, eventId: String, orderBook: OrderBook, maybeInstrumentRefData: Option[InstrumentRefData], maybeUstBenchmark: Option[USTBenchmark]): Future[OrderBook] = {
    // The book row receives only the instrument reference data, while the leg rows below also
    // receive the benchmark.
    val insertOrderBookAction: DBIOAction[Unit, NoStream, Effect] = createOrderBookInsertWithRefDataAction(orderBook, maybeInstrumentRefData)

    val buyOrdersAction: Seq[DBIOAction[Unit, NoStream, Effect]] = orderBook.buyOrders.flatMap { buyOrder =>
      val oi: DBIOAction[Unit, NoStream, Effect] = createOrderBookOrderInsertAction("BUY", buyOrder)
      val ol = buyOrder.legs.map(swarmLeg => createOrderBookOrderLegInsertAction(buyOrder.getOrderId, buyOrder.getVersion, swarmLeg, maybeInstrumentRefData, maybeUstBenchmark))
      // The leg actions are placed before the order's own insert.
      ol :+ oi
    }
    val sellOrdersAction = orderBook.sellOrders.flatMap { sellOrder =>
      val oi = createOrderBookOrderInsertAction("SELL", sellOrder)
      val ol = sellOrder.legs.map(swarmLeg => createOrderBookOrderLegInsertAction(sellOrder.getOrderId, sellOrder.getVersion, swarmLeg, maybeInstrumentRefData, maybeUstBenchmark))
      ol :+ oi
    }

    // The sequenced results are discarded, and the Future completes with the input book.
    val result: Future[OrderBook] = db.run((DBIOAction.sequence(List(insertOrderBookAction) ++ buyOrdersAction ++ sellOrdersAction) ).transactionally).map(_ => orderBook)

    result.onComplete {
      case Success(_) => logger.info(s"DAO Successfully persisted OrderBook swarmPhaseId ${orderBook.getSwarmPhaseId} with eventId $eventId")
      case Failure(ex) => logger.error(s"DAO Failed persisting OrderBook swarmPhaseId ${orderBook.getSwarmPhaseId} with eventId $eventId because of : ", ex)
    }

    result
  }

  /**
   * Inserts one swarm session row enriched with instrument reference data and returns the input
   * session info. Both outcomes are logged.
   */
  def persistSwarmSessionInfoWithRefData(eventId: String, ssi: SwarmSessionInfo, maybeInstrumentRefData: Option[InstrumentRefData]): Future[SwarmSessionInfo] = {

    val insertSwarmAction: DBIOAction[Unit, NoStream, Effect] = createSwarmSessionInsertWithRefDataAction(ssi, maybeInstrumentRefData)

    val result = db.run(insertSwarmAction).map(_ => ssi)

    result.onComplete {
      case Success(_) => logger.info(s"DAO Successfully persisted SwarmSessionInfo ${ssi.swarmId} with eventId $eventId")
      case Failure(ex) => logger.error(s"DAO Failed persisting SwarmSessionInfo ${ssi.swarmId}  with eventId $eventId because of : ", ex)
    }

    result
  }

  /**
   * Writes the staged IOI header and its legs in one transaction. On success the Future holds the
   * single input IOI. Any non-fatal failure is logged and becomes an empty Seq rather than a
   * failed Future.
   */
  override def persistStagedIoi(traceId: String, eventId: String, stagedIoi: StagedIoi, isForTest: Option[Boolean], instrumentCache: InstrumentLookup[InstrumentRefData]): Future[Seq[StagedIoi]] = {
    val order = stagedIoi.getOrder
    val status = stagedIoi.getStatus
    val opd = stagedIoi.getOrderPathDetails
    val orderId = order.getOrderId
    val orderVersion = order.getVersion

    // When validThroughDate is absent, null is passed to the insert helper.
    val insertAction = createStagedIoiInsertAction(traceId, eventId, order, status, stagedIoi.getRejectReason, opd, stagedIoi.validThroughDate.orNull, isForTest)
    val legInserts = order.legs.map { swarmLeg =>
      // Each leg looks up its instrument by id directly. No benchmark lookup is made on this path.
      val maybeRefData = instrumentCache.getInstrumentById(swarmLeg.getInstrumentId)
      createStagedIoiOrderLegInsertAction(orderId, orderVersion, swarmLeg, maybeRefData)
    }

    val result = db.run((DBIO.seq(insertAction +: legInserts: _*) ).transactionally)

    result.onComplete {
      case Success(_) => logger.info(s"DAO Successfully persisted StagedIoi $orderId")
      case Failure(ex) => logger.error(s"DAO Failed persisting StagedIoi $orderId with eventId $eventId because of : ", ex)
    }

    // Callers can tell success from failure by whether the Seq is empty.
    result.map(_ => Seq(stagedIoi)).recover { case NonFatal(_) => Seq.empty }
  }

  /**
   * A key lookup, so the response carries None as its query.
   */
  def getStagedIoi(orderId: String, orderVersion: Int): Future[StagedIoiQueryResponse] = {
    logger.info(s"DAO is querying for StagedIoi($orderId, $orderVersion)")

    val results = db.run(createStagedIoiQueryByOrderIdAndOrderVersionAction(orderId, orderVersion))
    results.map(blottersEvents => StagedIoiQueryResponse(None, blottersEvents))
  }

  /**
   * Only the user context and the query shape the database action. The query is echoed in the
   * response.
   */
  def getStagedIoisByQuery(traderOrTeam: TraderOrTeam, maybeUserContext: Option[UserContext], query: StagedIoiQueryRequest): Future[StagedIoiQueryResponse] = {
    logger.info(s"DAO is querying for StagedIoi with filters [$query]")

    val results = db.run(createHistoricalStagedIoiQueryAction(maybeUserContext, query))
    results.map { blottersEvents =>
      logger.info(s"DAO is returning StagedIois for the query : ${blottersEvents.size}")
      StagedIoiQueryResponse(Some(query), blottersEvents)
    }
  }

  /**
   * Fallback used when an instrument version is missing from the cache. It calls the instrument
   * data client, and any Exception is logged and becomes None, so a failed lookup never fails the
   * caller.
   */
  private def queryInstrumentData(versionId: Int): Future[Option[InstrumentRefData]] = {
    logger.info(s"Instrument with versionId: $versionId was not found in the instrument cache.")
    instrumentDataClient.getInstrumentByVersionId(
      trumid.ats.secmaster.instrumentdata.proto.GetInstrumentByVersionIdRequest(versionId)
    ).map(res => Some(res.instrument)).recover { case ex: Exception =>
      logger.warn(s"Failed to query InstrumentDataService for versionId: $versionId w/ exception: ${ex.getMessage}")
      None
    }
  }

  /**
   * Resolves reference data for every trade, then writes all the inserts in one transaction. A
   * trade with no version id gets None. A cache hit resolves immediately, and a cache miss goes to
   * queryInstrumentData. Future.sequence waits for every lookup before any insert runs. The Future
   * completes with the input trades.
   */
  def persistBackToBackTrades(swarmId: String, b2bTrades: Seq[BackToBackTradeEvent], instrumentCache: InstrumentLookup[InstrumentRefData]): Future[Seq[BackToBackTradeEvent]] = {
    val insertActionsF = Future.sequence(b2bTrades.map { b2bTrade =>
      b2bTrade.instrumentVersionId.map(versionId =>
        instrumentCache.getInstrumentOrBenchmarkByVersionId(versionId) match {
          case Some(value) => Future.successful(Some(value))
          case None => queryInstrumentData(versionId)
        }
      ).getOrElse(Future.successful(None)).map(maybeInstrumentRefData =>
        createBackToBackTradeInsertAction(b2bTrade, maybeInstrumentRefData)
      )
    }).map { actions =>
      // All insert actions are grouped into a single transaction, so either every back-to-back
      // trade is stored or none is.
      DBIO.sequence(actions).transactionally
    }

    // The database is reached only after every reference-data lookup has completed.
    val result: Future[Seq[BackToBackTradeEvent]] = insertActionsF.flatMap { insertActions =>
      db.run(insertActions).map(_ => b2bTrades)
    }

    result.onComplete {
      case Success(_) => logger.info(s"DAO Successfully persisted BackToBackTrade for swarmId $swarmId")
      case Failure(ex) => logger.error(s"DAO Failed persisting BackToBackTrade for swarmId $swarmId because of : ", ex)
    }

    result
  }

  def getBackToBackTradesByTradeIds(tradeIds: Seq[String]): Future[Seq[BlotterBackToBackTradeEvent]] = {
    logger.info(s"DAO is querying for b2b trades with tradeIds: $tradeIds")

    val trades = db.run(createQueryBackToBackTradesByTradeIdsAction(tradeIds))

    trades.map { blotterBackToBackTradeEvents =>
      logger.info(s"DAO is returning ${blotterBackToBackTradeEvents.size} trades")
      blotterBackToBackTradeEvents
    }
  }

  /**
   * Runs the republish query for a single trade date and returns its rows unchanged.
   */
  def getBackToBackTradesForRepublish(tradeDate: DateYMD): Future[Seq[BlotterBackToBackTradeEvent]] = {
    logger.info(s"DAO is querying for b2b trades for republish having trade date: $tradeDate")
    db.run(createQueryBackToBackTradesByTradeDateForRepublish(tradeDate))
  }

  /**
   * The update's row count is discarded, so a response that matches no row still completes
   * successfully with the input.
   */
  def persistFinraTraceReportResponse(reportResponse: FinraTraceReportResponse): Future[FinraTraceReportResponse] = {
    val result: Future[Int] = db.run(createUpdateBackToBackTradeAction(reportResponse))
    result.onComplete {
      case Success(_) => logger.info(s"DAO Successfully updated BackToBackTrade for tradeId ${reportResponse.tradeId}")
      case Failure(ex) => logger.error(s"DAO Failed updating BackToBackTrade for tradeId ${reportResponse.tradeId} because of : ", ex)
    }
    result.map(_ => reportResponse)
  }

  /**
   * Stores the fat-finger confirmation for a new order together with its order, source and OMS
   * ids, then returns the request.
   */
  def persistOrderRequestFatFinger(traceId: String, eventId: String, aor: AddOrderRequest): Future[AddOrderRequest] = {

    val insertFatFingerAction: DBIOAction[Unit, NoStream, Effect] = createFatFingerInsertAction(
      traceId,
      eventId,
      aor.getOrderId,
      aor.getFatFingerConfirmation,
      aor.sourceOrderId,
      aor.omsOrderId
    )

    val result: Future[AddOrderRequest] = db.run(insertFatFingerAction).map(_ => aor)

    result.onComplete {
      case Success(_) =>
        logger.info(s"DAO Successfully persisted New FatFingerDetails orderId ${aor.getOrderId}")
      case Failure(ex) =>
        logger.error(s"DAO Failed persisting New FatFingerDetails orderId ${aor.getOrderId} because of : ", ex)
    }

    result
  }

  /**
   * Uses the same insert helper as the add-order path, so cancel confirmations are stored in the
   * same row shape.
   */
  def persistCancelNewOrderRequestFatFinger(traceId: String, eventId: String, cor: CancelNewOrderRequest): Future[CancelNewOrderRequest] = {

    val insertFatFingerAction = createFatFingerInsertAction(traceId, eventId, cor.getOrderId, cor.getFatFingerConfirmation, cor.sourceOrderId, cor.omsOrderId)

    val result = db.run(insertFatFingerAction).map(_ => cor)

    result.onComplete {
      case Success(_) => logger.info(s"DAO Successfully persisted Cancelled FatFingerDetails orderId ${cor.getOrderId}")
      case Failure(ex) => logger.error(s"DAO Failed persisting Cancelled FatFingerDetails orderId ${cor.getOrderId} because of : ", ex)
    }

    result
  }

  /**
   * Writes the notification row and one payload row chosen by payload type, both in one
   * transaction.
   */
  def persistNotificationEvent(traceId: String, eventId: String, ne: Notification, maybeInstrumentRefData: Option[InstrumentRefData]) : Future[Notification] = {

    val insertNotificationAction: DBIOAction[Unit, NoStream, Effect] = createNotificationInsertAction(traceId, eventId, ne)

    // Only BROADCAST, INSTRUMENT_BROADCAST and PLATFORM_STATE have payload rows. Any other type
    // uses a successful no-op, so only the notification row is written. The instrument reference
    // data is used only for INSTRUMENT_BROADCAST.
    val payloadAction = ne.getPayloadType match {
      case NotificationType.BROADCAST => createBroadcastEventInsertAction(ne.getNotificationId, ne.getBroadcastEvent)
      case NotificationType.INSTRUMENT_BROADCAST => createInstrumentBroadcastEventInsertAction(ne.getNotificationId, ne.getInstrumentBroadcastEvent, maybeInstrumentRefData)
      case NotificationType.PLATFORM_STATE => createPlatformStateEventInsertAction(ne.getNotificationId, ne.getPlatformStateChange)
      case _ => DBIOAction.successful(true)
    }

    val result = db.run(DBIO.seq(insertNotificationAction, payloadAction).transactionally).map(_ => ne)

    result.onComplete {
      case Success(_) =>
        logger.info(s"DAO Successfully persisted Notification for Id ${ne.getNotificationId}")
      case Failure(ex) =>
        logger.error(s"DAO Failed persisting Notification for Id ${ne.getNotificationId} because of : ", ex)
    }

    result
  }

  /**
   * A lookup by id, so the response carries None as its query.
   */
  def getNotification(notificationId: String): Future[NotificationsQueryResponse] = {
    logger.info(s"DAO is querying for Notifications with Id [$notificationId]")

    val results = db.run(createNotificationQueryAction(notificationId))
    results.map { blottersNotificationEvents =>
      NotificationsQueryResponse(None, blottersNotificationEvents)
    }
  }

  /**
   * The database action is built from the query alone. The query is echoed in the response.
   */
  def getNotificationsByQuery(maybeUserContext: Option[UserContext], query: NotificationsQueryRequest): Future[NotificationsQueryResponse] = {
    logger.info(s"DAO is querying for Notifications with filters [$query]")

    val results = db.run(createHistoricalNotificationsQueryAction(query))
    results.map { blotterNotificationEvents =>
      logger.info(s"DAO is returning Notifications for the query : ${blotterNotificationEvents.size}")
      NotificationsQueryResponse(Some(query), blotterNotificationEvents)
    }
  }

  /**
   * Converting the rows to a Set removes duplicate trace ids.
   */
  def getNotificationTraceIdsForToday(): Future[Set[String]] = {
    logger.info(s"DAO is querying for traceIds for today's notifications.")

    val results = db.run(createNotificationTraceIdsForTodayAction())
    results.map(_.toSet)
  }

  /**
   * This and the following seven limit and limit-usage methods each run one insert built by their
   * matching helper and complete with the input message. None of them logs the outcome, so
   * failures surface only through the returned Future.
   */
  def persistFirmLimit(traceId: String, eventId: String, fl: FirmLimit): Future[FirmLimit] = {
    logger.info(s"DAO is trying to persist FirmLimit for : ${fl.firmId}")

    val results = db.run(createFirmLimitInsertAction(traceId, eventId, fl))
    results.map(_ => fl)
  }

  def persistAccountLimit(traceId: String, eventId: String, al: AccountLimit): Future[AccountLimit] = {
    logger.info(s"DAO is trying to persist AccountLimit for : ${al.accountId}")

    val results = db.run(createAccountLimitInsertAction(traceId, eventId, al))
    results.map(_ => al)
  }

  def persistUserLimit(traceId: String, eventId: String, ul: UserLimit): Future[UserLimit] = {
    logger.info(s"DAO is trying to persist AccountLimit for : ${ul.userId}")

    val results = db.run(createUserLimitInsertAction(traceId, eventId, ul))
    results.map(_ => ul)
  }

  def persistRelationshipLimit(traceId: String, eventId: String, rl: RelationshipLimit): Future[RelationshipLimit] = {
    logger.info(s"DAO is trying to persist RelationshipLimit for assignor account Id: ${rl.assignorAccountId}")

    val results = db.run(createRelationshipLimitInsertAction(traceId, eventId, rl))
    results.map(_ => rl)
  }

  def persistFirmLimitUsage(traceId: String, eventId: String, lu: LimitUsage): Future[LimitUsage] = {
    logger.info(s"DAO is trying to persist FirmLimitUsage for : ${lu.id}")

    val results = db.run(createFirmLimitUsageInsertAction(traceId, eventId, lu))
    results.map(_ => lu)
  }

  def persistAccountLimitUsage(traceId: String, eventId: String, lu: LimitUsage): Future[LimitUsage] = {
    logger.info(s"DAO is trying to persist AccountLimitUsage for : ${lu.id}")

    val results = db.run(createAccountLimitUsageInsertAction(traceId, eventId, lu))
    results.map(_ => lu)
  }

  def persistUserLimitUsage(traceId: String, eventId: String, lu: LimitUsage): Future[LimitUsage] = {
    logger.info(s"DAO is trying to persist UserLimitUsage for : ${lu.id}")

    val results = db.run(createUserLimitUsageInsertAction(traceId, eventId, lu))
    results.map(_ => lu)
  }

  def persistRelationshipLimitUsage(traceId: String, eventId: String, lu: LimitUsage): Future[LimitUsage] = {
    logger.info(s"DAO is trying to persist RelationshipLimitUsage for : ${lu.id}")

    val results = db.run(createRelationshipLimitUsageInsertAction(traceId, eventId, lu))
    results.map(_ => lu)
  }

  /**
   * Runs an update, discards the updated row count and returns the input status. Both outcomes are
   * logged.
   */
  def persistSwarmStatus(ss: SwarmStatus): Future[SwarmStatus] = {

    val updateSwarmStatusAction = createSwarmStatusUpdateAction(ss)
    val result = db.run(updateSwarmStatusAction).map(_ => ss)
    result.onComplete {
      case Success(_) =>
        logger.info(s"DAO Successfully persisted SwarmStatus ${ss.getSwarmId}")
      case Failure(ex) =>
        logger.error(s"DAO Failed persisting SwarmStatus ${ss.getSwarmId} because of : ", ex)
    }

    result
  }

  /**
   * Returns the session rows for the swarm id exactly as the query yields them.
   */
  def getSwarmSessionInfoById(swarmId: String): Future[Seq[SwarmSessionInfo]] = {
    db.run(createSwarmSessionByIdAction(swarmId))
  }

  /**
   * Records a follow request, with its request type, and returns the watch item.
   */
  def persistFollowWatchItem(traceId: String, eventId: String, requestType: String, wi: WatchItem): Future[WatchItem] = {
    logger.info(s"DAO is trying to persist WatchItem with Id : ${wi.getWatchItemId}")

    val results = db.run(createWatchItemFollowInsertAction(traceId, eventId, requestType, wi))
    results.map(_ => wi)
  }

  /**
   * Records an unfollow for the trader and returns the watch item id.
   */
  def persistUnFollowWatchItem(traceId: String, eventId: String, requestType: String, watchItemId: IntId, traderId: Int): Future[IntId] = {
    logger.info(s"DAO is trying to persist WatchItem with Id : $watchItemId")

    val results = db.run(createWatchItemUnfollowInsertAction(traceId, eventId, requestType, watchItemId, traderId))
    results.map(_ => watchItemId)
  }

  /**
   * Records an upload of watch item ids in a single action and returns the input list.
   */
  def persistUploadWatchItem(traceId: String, eventId: String, requestType: String, watchItems: List[Int], traderId: Int): Future[List[Int]] = {
    logger.info(s"DAO is trying to persist UploadItems count is : ${watchItems.size}")

    val results = db.run(createWatchItemUploadInsertAction(traceId, eventId, requestType, watchItems, traderId))
    results.map(_ => watchItems)
  }

  /**
   * Records an unfollow by watch item type and returns the input types.
   */
  def persistWatchItemTypeUnFollow(traceId: String, eventId: String, requestType: String, watchItemTypes: List[String], traderId: Int): Future[List[String]] = {
    logger.info(s"DAO is trying to persist WatchItemType with Id : $watchItemTypes")

    val results = db.run(createWatchItemTypeUnFollowInsertAction(traceId, eventId, requestType, watchItemTypes, traderId))
    results.map(_ => watchItemTypes)
  }

  /**
   * Returns every watch item the query action produces.
   */
  def getAllWatchItems(): Future[Seq[WatchItem]] = {
    db.run(createGetAllWatchItems())
  }

  /**
   * Keeps the first row the query action returns, and None when it returns no rows.
   */
  private[euds] def getLatestOrderStatusEventById(orderId: String, orderVersion: Int): Future[Option[BlotterOrderStatusEvent]] = {
    logger.info(s"DAO is querying for OrderStatusEvent with orderId $orderId and orderVersion: $orderVersion")

    val ose = db.run(createOrderRequestQueryAction(orderId, orderVersion))
    ose.map(_.headOption)
  }

  /**
   * Stores an attributed state event at most once per eventId. A check query runs first. If a row
   * for the event already exists nothing is written. Otherwise the session row, one action row per
   * action event, and one order row with its legs per action event are written in that order. The
   * check and the writes run in one transaction.
   */
  override def persistAttributedStateEvent(
    traceId: String,
    eventId: String,
    se: StateEvent,
    contextProvider: TradingAccountUserContextProvider,
    instrumentCache: InstrumentLookup[InstrumentRefData]): Future[Unit] = {

    logger.info(s"DAO is trying to persist StateEvent with current sessionId: ${se.currentSession.flatMap(_.sessionId)}")

    //Do nothing on event reattempt
    val checkAttributedStateEventAlreadyPersistedAction = createCheckAttributedStateEventAlreadyPersistedAction(eventId)

    // The primary and secondary instruments are each resolved from the cache and may be None.
    val maybeInstrumentRefData = se.getCurrentSession.instrumentId.flatMap(instrumentCache.getInstrumentById)
    val maybeSecondaryInstrumentRefData = se.getCurrentSession.secondaryInstrumentId.flatMap(instrumentCache.getInstrumentById)
    val insertSessionActions = createAttributedSessionEventInsertAction(se.getCurrentSession, contextProvider, maybeInstrumentRefData, maybeSecondaryInstrumentRefData)
    // Builds one action-row insert per action event. Nothing runs until the actions are composed
    // below.
    val insertActionActions = se.actionEvents.map { stateActionEvent =>
      createAttributedActionInsertAction(stateActionEvent, se.getCurrentSession, se.timestamp, traceId, eventId, contextProvider)
    }
    // Each action event yields an order insert that returns an optional attributed order id. Leg
    // rows depend on that id.
    val insertOrderActions = se.actionEvents.map { stateActionEvent =>
      val ase = se.getCurrentSession
      // The trader (or a teammate, as for the action row) is looked up among initiators before
      // recipients. With no traderId, or no match in either list, the participant is None and no
      // order legs are written.
      val participant = stateActionEvent.traderId.flatMap { thisTraderId =>
        ase.initiator.find(p => contextProvider.areSameUserOrOnSameTeam(p.getTraderId, thisTraderId))
          .orElse(ase.recipient.find(p => contextProvider.areSameUserOrOnSameTeam(p.getTraderId, thisTraderId)))
      }
      // The legs come from the matched participant's order, if it has one.
      val order = participant.flatMap(_.order)

      // This is the same instrument lookup as maybeInstrumentRefData, repeated once per action event.
      val maybeRefData = ase.instrumentId.flatMap(instrumentCache.getInstrumentById)
      // The order row is attempted even when no participant matched. Its optional result decides
      // whether any legs follow.
      val insertOrderAction = createAttributedOrderInsertAction(stateActionEvent, se.getCurrentSession, participant, se.timestamp, maybeRefData)
      // For example, if the insert yields Some(42) and the order has two legs, two leg inserts run
      // with id 42. If it yields None, or there is no order, an empty sequence runs.
      insertOrderAction.flatMap { maybeAttributedOrderId =>
        DBIO.sequence(
          maybeAttributedOrderId.toSeq.flatMap { attributedOrderId =>
            order.toSeq.flatMap(_.legs).map(createAttributedOrderLegInsertAction(_, attributedOrderId))
          }
        )
      }
    }

    // The earlier values are only action descriptions. They execute here, and only when no row
    // exists for this eventId.
    val dbActions = checkAttributedStateEventAlreadyPersistedAction.flatMap {
      case None =>
        for {
          _ <- insertSessionActions
          _ <- DBIO.sequence(insertActionActions)
          _ <- DBIO.sequence(insertOrderActions)
        } yield ()
      case Some(_) => DBIO.successful(())
    }

    // The whole check-then-write runs as one transaction, so a partial write is rolled back.
    db.run(dbActions.transactionally)

  }

  /**
   * The timestamp is passed through as an optional filter to the query helper.
   */
  override def getBlotterAttributedActionEvents(sessionId: String, timestamp: Option[Long]): Future[Seq[BlotterAttributedActionEvent]] = {
    db.run(createBlotterAttributedActionEventQueryAction(sessionId, timestamp))
  }

  /**
   * Logs the number of rows and wraps them in the response. Unlike the other query responses, this
   * one does not echo the query.
   */
  override def getBlotterAttributedActionEventsByQuery(query: AttributedActionsQueryRequest): Future[AttributedActionsQueryResponse] = {
    val results = db.run(createBlotterAttributedActionEventQueryAction(query))
    results.map { blotterAttributedActionEvents =>
      logger.info(s"DAO is returning ${blotterAttributedActionEvents.size} attributed actions for the query")
      AttributedActionsQueryResponse(blotterAttributedActionEvents)
    }
  }

  /**
   * Shares one query builder with getTrumidNegotiationsByQuery. This path scopes results to the
   * given user, account and desks and always passes isAuthorizedTrumidUser as false.
   */
  override def getSalesNegotiationsByQuery(
    userId: Int,
    accountId: Int,
    isSalesperson: Boolean,
    canViewAttributedNegotiations: Boolean,
    desksDataFilter: Seq[Int],
    currentTradingDate: Option[DateYMD],
    query: SalesNegotiationsQueryRequest
  ): Future[Seq[BlotterAttributedUserEvent]] = {
    db.run(createSalesNegotiationsQueryAction(
      Some(userId),
      Some(accountId),
      isSalesperson,
      canViewAttributedNegotiations,
      desksDataFilter,
      currentTradingDate,
      isAuthorizedTrumidUser = false,
      query
    ))
  }

  /**
   * Delegates to the trader-scoped query builder and returns its rows unchanged.
   */
  override def getTraderNegotiationsByQuery(traderOrTeam: TraderOrTeam, currentTradingDate: Option[DateYMD], query: SalesNegotiationsQueryRequest): Future[Seq[BlotterAttributedUserEvent]] = {
    db.run(createTraderNegotiationsQueryAction(traderOrTeam, currentTradingDate, query))
  }

  /**
   * Calls the same builder with no user or account, an empty desk filter and both view flags
   * false. The only difference in access is isAuthorizedTrumidUser set to true.
   */
  override def getTrumidNegotiationsByQuery(
    currentTradingDate: Option[DateYMD],
    query: SalesNegotiationsQueryRequest
  ): Future[Seq[BlotterAttributedUserEvent]] = {
    db.run(createSalesNegotiationsQueryAction(
      None,
      None,
      isSalesperson = false,
      canViewAttributedNegotiations = false,
      desksDataFilter = Seq.empty,
      currentTradingDate,
      isAuthorizedTrumidUser = true,
      query
    ))
  }

  /**
   * Inserts one best-ex snapshot per trade in a single transaction. It returns the trade ids in
   * input order, and an empty list when there are no trades.
   */
  override def insertBestExSnapshots(trades: Seq[TradeEvent]): Future[Seq[String]] = {
    val inserts = trades.map(t =>
      insertBestExAction(t)
        .map(_ => t.tradeId)
    )

    db.run(DBIO.sequence(inserts).transactionally)
  }

  /**
   * Converts each stored snapshot row to its proto form before returning it.
   */
  override def getBestExSnapshot(trade: TradeEvent): Future[Seq[BestExInfo]] = {
    db.run(getBestExSnapshotAction(trade).map(_.map(_.toProto)))
  }

  /**
   * Returns the number of rows updated. Only the FINAL row of the trade is changed.
   */
  def updateTradeSTPStatus(tradeId: String, stpStatus: StpStatus): Future[Int] = {
    db.run(updateTradeSTPStatusAction(tradeId, stpStatus))
  }

  /**
   * The interpolated status name and trade id are sent as bind parameters.
   */
  private def updateTradeSTPStatusAction(tradeId: String, stpStatus: StpStatus) = {
    sqlu"update euds.trades set stp_status = ${stpStatus.name} where trade_id = $tradeId and trade_type='FINAL'"
  }

  /**
   * Self-join that finds the counterparty of an attributed FINAL trade. It matches the other FINAL
   * trade with the same swarm, instrument, relationship and cancel state but the opposite
   * direction. Hedge-execution trades are excluded on both sides, and a NULL flag counts as not a
   * hedge.
   */
  private def getATTradeCounterpartyIdAction(tradeId: String): SqlStreamingAction[Vector[String], String, Effect] = {
    sql"""
    SELECT t2.trade_id
    FROM euds.trades t1, euds.trades t2
    WHERE t1.swarm_id = t2.swarm_id
    AND t1.instrument_id = t2.instrument_id
    AND t1.trade_type = t2.trade_type AND t1.trade_type = 'FINAL'
    AND t1.direction != t2.direction
    AND t1.relationship_id = t2.relationship_id
    AND t1.is_canceled = t2.is_canceled
    AND t1.trading_protocol = ${TradingProtocol.ATTRIBUTED_PROTOCOL.name}
    AND (t1.is_hedge_execution_trade IS NULL OR t1.is_hedge_execution_trade = false)
    AND (t2.is_hedge_execution_trade IS NULL OR t2.is_hedge_execution_trade = false)
    AND t1.trade_id = $tradeId""".as[String]
  }

  /**
   * Updates the STP status and then, only if there are ids to publish, reads their FINAL rows.
   * Both steps run in one db.run, one after the other. The result pairs the updated row count with
   * the trades, which are empty when no ids are given.
   */
  def updateStpStatusAndGetFinalTrades(
    tradeId: String,
    stpStatus: StpStatus,
    tradeIdsToPublish: Seq[String]
  ): Future[(Int, Seq[BlotterTradeEvent])] = {
    val action = for {
        updatedStpRows <- updateTradeSTPStatusAction(tradeId, stpStatus)
        trades <- if(tradeIdsToPublish.nonEmpty) createQueryByTradeIdAndTypeAction(tradeIdsToPublish, TradeType.FINAL)
        else DBIO.successful(Seq.empty[BlotterTradeEvent])
      } yield (updatedStpRows, trades)

    db.run(action)
  }

  /**
   * Reduces the rows to one per trade id. A lone row is kept as is. When several rows share an id,
   * the first FINAL row is kept. For example, a non-FINAL row and a FINAL row for trade T give the
   * FINAL row. Output order follows the groupBy map, not the input order.
   */
  private def filterForFinalTrades(blottersEvents: Seq[BlotterTradeEvent]) = {
    blottersEvents.groupBy(_.id).map { case (_, trades) =>
      if (trades.size == 1) trades.head else trades.filter(_.getTradeType == TradeType.FINAL).head
    }.toList
  }

  /**
   * When the flag is set, only the FINAL row counts. When it is not, any row with the trade id
   * counts.
   */
  private def getTradeProtocolAction(tradeId: String, enableStpPollingFix: Boolean) = {
    if (enableStpPollingFix) {
      sql"SELECT trade_id, trading_protocol FROM euds.trades WHERE trade_id = $tradeId and trade_type='FINAL'".as[(String, String)]
    } else {
      sql"SELECT trade_id, trading_protocol FROM euds.trades WHERE trade_id = $tradeId".as[(String, String)]
    }
  }

  /**
   * Returns the trade ids to act on for a trade. An attributed trade gives its counterparty id
   * followed by its own id, or just its own id if no counterparty is found. Any other protocol
   * gives just its own id. If the trade has no row, the Future fails with NoSuchElementException.
   */
  def checkForTrades(tradeId: String, enableStpPollingFix: Boolean): Future[Seq[String]] = {
    val action = for {
      // Only the first matching row is read. Its protocol decides which branch runs.
      maybeExistingTradeInfo <- getTradeProtocolAction(tradeId, enableStpPollingFix).headOption

      // A value definition inside the for-comprehension. It is false when no row was found.
      isAttributed: Boolean = maybeExistingTradeInfo.exists { case (_, protocol) => protocol == TradingProtocol.ATTRIBUTED_PROTOCOL.name }

      tradeIds <- maybeExistingTradeInfo.map { _ =>
        if (isAttributed) {
          for {
            cptyIds <- getATTradeCounterpartyIdAction(tradeId)
          } yield cptyIds.headOption.map { cptyId => Seq(cptyId, tradeId) }.getOrElse(Seq(tradeId))
        } else {
          DBIO.successful(List(tradeId))
        }
      }.getOrElse(DBIO.failed(new NoSuchElementException(s"Could not find trade info for $tradeId in euds.trades")))
    } yield tradeIds

    db.run(action)
  }

}
