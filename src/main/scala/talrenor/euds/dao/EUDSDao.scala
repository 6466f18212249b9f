/*
 * Declares an asynchronous storage contract for trading data as a trait of abstract methods with
 * no bodies. Read methods take ids or a query request, often with an optional UserContext, and
 * complete with a query response or a sequence of blotter events. Write methods take a domain
 * message, usually with a traceId and an eventId, and mostly complete with the stored message or a
 * related type. Several writes also take optional instrument or benchmark reference data, or an
 * instrument cache, alongside the message.
 */
package talrenor.euds.dao

import talrenor.attributed.message.BlotterAttributedUserEvent
import talrenor.attributed.message.StateEvent
import talrenor.core.biz.provider.TradingAccountUserContextProvider
import talrenor.core.entity._
import talrenor.core.message.{DateYMD, IntId, BestExInfo}
import talrenor.core.util.instrumentlookup._
import talrenor.ioistaging.message.StagedIoi
import talrenor.spok.message._
import talrenor.limits.message.{LimitUsage, RelationshipLimit, UserLimit, AccountLimit, FirmLimit, Placement}
import talrenor.mam.message.Notification
import talrenor.microswarm.message.{AddOrderRequest, CancelNewOrderRequest, FillEvent, OrderBook, OrderStatusEvent, SwarmOrderEvent, SwarmOrder, SwarmSessionInfo}
import talrenor.postswarm.message.SwarmStatus
import talrenor.secmaster.message.{InstrumentRefData, USTBenchmark}
import talrenor.watchitem.message.{IOIArchiveRequest, IOIArchiveResponse, WatchItem}
import org.reactivestreams.Publisher
import scala.concurrent.Future

trait EUDSDao {

  def getOrder(orderId: String, orderVersion: Int): Future[OrdersQueryResponse]

  def archiveIois(userId: Int, archiveRequest: IOIArchiveRequest): Future[IOIArchiveResponse]

  /**
   * Returns the same OrdersQueryResponse type as getOrder, so a single-order lookup and a filtered
   * query can share the code that consumes the response.
   */
  def getOrdersByQuery(maybeUserContext: Option[UserContext], query: OrdersQueryRequest): Future[OrdersQueryResponse]

  def getStagedIoi(orderId: String, orderVersion: Int): Future[StagedIoiQueryResponse]

  def getStagedIoisByQuery(
    traderOrTeam: TraderOrTeam,
    maybeUserContext: Option[UserContext],
    query: StagedIoiQueryRequest): Future[StagedIoiQueryResponse]

  /**
   * This is the only method here that returns a reactive-streams Publisher instead of a Future, so
   * fills are delivered to a Subscriber as it requests them rather than as one completed
   * collection.
   */
  def getFillsById(fillIds: Seq[String]): Publisher[BlotterFillEvent]

  def getFillsByQuery(maybeUserContext: Option[UserContext], query: FillsQueryRequest): Future[FillsQueryResponse]

  def getTradesByIdAndType(tradeIds: Seq[String], tradeType: TradeType): Future[Seq[BlotterTradeEvent]]

  def getTradesByQuery(maybeUserContext: Option[UserContext], query: TradesQueryRequest): Future[TradesQueryResponse]

  def getNotification(notificationId: String): Future[NotificationsQueryResponse]

  def getNotificationsByQuery(maybeUserContext: Option[UserContext],
                              query: NotificationsQueryRequest): Future[NotificationsQueryResponse]

  def getNotificationTraceIdsForToday(): Future[Set[String]]

  def getSwarmSessionInfoById(swarmId: String): Future[Seq[SwarmSessionInfo]]

  def getAllWatchItems(): Future[Seq[WatchItem]]

  def getBackToBackTradesByTradeIds(tradeIds: Seq[String]): Future[Seq[BlotterBackToBackTradeEvent]]

  def getBackToBackTradesForRepublish(tradeDate: DateYMD): Future[Seq[BlotterBackToBackTradeEvent]]

  /**
   * Completes with Unit, so the caller learns only whether the write succeeded and gets no stored
   * value back.
   */
  def persistOrderStatusEvent(
     traceId: String,
     eventId: String,
     so: SwarmOrder,
     ose: OrderStatusEvent,
     accepted: Boolean): Future[Unit]

  /**
   * The cache type is an intersection, so the argument must support both instrument lookup and
   * benchmark lookup; a plain InstrumentLookup will not compile here.
   */
  def persistOrder(
     traceId: String,
     eventId: String,
     swarmOrderEvent: SwarmOrderEvent,
     instrumentCache: InstrumentLookup[InstrumentRefData] with BenchmarkLookup[InstrumentRefData]): Future[SwarmOrderEvent]

  /**
   * There is no separate eventId parameter; each FillData carries its own event id and reference
   * data, and the result holds FillEvent values rather than FillData.
   */
  def persistFills(newFills: Seq[FillData]): Future[Seq[FillEvent]]

  /**
   * The defaulted tradeIdToStpStatus comes before parameters without defaults, so a caller who
   * wants the empty map must pass the last two by name, as in persistTrade(id, t,
   * maybeInstrumentRefData = r, maybeUstBenchmark = b).
   */
  def persistTrade(
    eventId: String,
    trade: TradeEvent,
    tradeIdToStpStatus: Map[String, StpStatus] = Map.empty,
    maybeInstrumentRefData: Option[InstrumentRefData],
    maybeUstBenchmark: Option[USTBenchmark]
  ): Future[Seq[BlotterTradeEvent]]

  def persistSwarmSessionInfoWithRefData(
    eventId: String,
    ssi: SwarmSessionInfo,
    maybeInstrumentRefData: Option[InstrumentRefData]
  ): Future[SwarmSessionInfo]

  /**
   * isForTest is optional; None is stored as false, as Some(false) is.
   */
  def persistStagedIoi(
    traceId: String,
    eventId: String,
    stagedIOI : StagedIoi,
    isForTest: Option[Boolean],
    instrumentCache: InstrumentLookup[InstrumentRefData]): Future[Seq[StagedIoi]]

  def persistOrderBook(
    traceId: String,
    eventId: String,
    orderBook: OrderBook,
    maybeInstrumentRefData: Option[InstrumentRefData],
    maybeUstBenchmark: Option[USTBenchmark]): Future[OrderBook]

  /**
   * The result type differs from the input: a Placement goes in and a PlacementWithOrderVersion
   * comes back.
   */
  def persistPlacement(
    traceId: String,
    eventId: String,
    placement: Placement,
    tradingAccountUserContext: TradingAccountUserContext,
    instrumentCache: InstrumentLookup[InstrumentRefData] with BenchmarkLookup[InstrumentRefData]): Future[PlacementWithOrderVersion]

  /**
   * Keyed by swarmId rather than by traceId and eventId, and it takes a whole batch of trades in
   * one call.
   */
  def persistBackToBackTrades(
    swarmId: String,
    b2bTrades: Seq[BackToBackTradeEvent],
    instrumentCache: InstrumentLookup[InstrumentRefData]): Future[Seq[BackToBackTradeEvent]]

  def persistFinraTraceReportResponse(reportResponse: FinraTraceReportResponse): Future[FinraTraceReportResponse]

  def persistOrderRequestFatFinger(traceId: String, eventId: String, aor: AddOrderRequest): Future[AddOrderRequest]

  def persistCancelNewOrderRequestFatFinger(traceId: String,
                                            eventId: String,
                                            cor: CancelNewOrderRequest): Future[CancelNewOrderRequest]

  def persistNotificationEvent(
     traceId: String,
     eventId: String,
     ne: Notification,
     maybeInstrumentRefData: Option[InstrumentRefData]): Future[Notification]

  def persistFirmLimit(traceId: String, eventId: String, fl: FirmLimit): Future[FirmLimit]

  def persistAccountLimit(traceId: String, eventId: String, al: AccountLimit): Future[AccountLimit]

  def persistUserLimit(traceId: String, eventId: String, ul: UserLimit): Future[UserLimit]

  def persistRelationshipLimit(traceId: String, eventId: String, rl: RelationshipLimit): Future[RelationshipLimit]

  /**
   * The four usage writes below share the LimitUsage type, so the scope is chosen only by which
   * method is called; passing usage to the wrong one still compiles.
   */
  def persistFirmLimitUsage(traceId: String, eventId: String, lu: LimitUsage): Future[LimitUsage]

  def persistAccountLimitUsage(traceId: String, eventId: String, lu: LimitUsage): Future[LimitUsage]

  def persistUserLimitUsage(traceId: String, eventId: String, lu: LimitUsage): Future[LimitUsage]

  def persistRelationshipLimitUsage(traceId: String, eventId: String, lu: LimitUsage): Future[LimitUsage]

  def persistSwarmStatus(ss: SwarmStatus): Future[SwarmStatus]

  def persistFollowWatchItem(
    traceId: String,
    eventId: String,
    requestType: String,
    wi: WatchItem): Future[WatchItem]

  /**
   * The watch items are passed as plain Int ids, and the same list type is returned.
   */
  def persistUploadWatchItem(
    traceId: String,
    eventId: String,
    requestType: String,
    watchItems: List[Int],
    traderId: Int): Future[List[Int]]

  /**
   * Takes the watch item id as an IntId while the trader stays a raw Int, and completes with that
   * IntId.
   */
  def persistUnFollowWatchItem(traceId: String, eventId: String, requestType: String, watchItemId: IntId, traderId: Int): Future[IntId]

  def persistWatchItemTypeUnFollow(
    traceId: String,
    eventId: String,
    requestType: String,
    watchItemTypes: List[String],
    traderId: Int): Future[List[String]]

  def persistAttributedStateEvent(
     traceId: String,
     eventId: String,
     se: StateEvent,
     contextProvider: TradingAccountUserContextProvider,
     instrumentCache: InstrumentLookup[InstrumentRefData]): Future[Unit]

  /**
   * The timestamp is optional, so this lookup can be made by session id alone.
   */
  def getBlotterAttributedActionEvents(
    sessionId: String,
    timestamp: Option[Long]): Future[Seq[BlotterAttributedActionEvent]]

  def getBlotterAttributedActionEventsByQuery(query: AttributedActionsQueryRequest): Future[AttributedActionsQueryResponse]

  /**
   * The role flags, the desk filter and an optional trading date are passed in explicitly instead
   * of through a UserContext.
   */
  def getSalesNegotiationsByQuery(
    userId: Int,
    accountId: Int,
    isSalesperson: Boolean,
    canViewAttributedNegotiations: Boolean,
    desksDataFilter: Seq[Int],
    currentTradingDate: Option[DateYMD],
    query: SalesNegotiationsQueryRequest): Future[Seq[BlotterAttributedUserEvent]]

  def getTraderNegotiationsByQuery(
    traderOrTeam: TraderOrTeam,
    currentTradingDate: Option[DateYMD],
    query: SalesNegotiationsQueryRequest): Future[Seq[BlotterAttributedUserEvent]]

  def getTrumidNegotiationsByQuery(
    currentTradingDate: Option[DateYMD],
    query: SalesNegotiationsQueryRequest): Future[Seq[BlotterAttributedUserEvent]]

  def insertBestExSnapshots(trades: Seq[TradeEvent]): Future[Seq[String]]

  def getBestExSnapshot(trade: TradeEvent): Future[Seq[BestExInfo]]

  /**
   * Completes with an Int rather than with the updated trade.
   */
  def updateTradeSTPStatus(tradeId: String, stpStatus: StpStatus): Future[Int]

  /**
   * Pairs the Int from the status update with a sequence of BlotterTradeEvent looked up for
   * tradeIds.
   */
  def updateStpStatusAndGetFinalTrades(tradeId: String, stpStatus: StpStatus, tradeIds: Seq[String]): Future[(Int, Seq[BlotterTradeEvent])]

  def checkForTrades(tradeId: String, enableStpPollingFix: Boolean): Future[Seq[String]]
}
