/*
 * Round-trips each writer of `PostgresDao`: a test writes through one persist or insert method,
 * reads back through the matching getter, and compares a tuple of chosen fields, so a mismatch
 * names the mapped column at fault. Several tests also write a second time to pin down how updates
 * merge with stored values. Writers that have no reader are checked by counting rows that match
 * SQL conditions on their columns. Ids carry a per-test prefix because the database is shared, and
 * reads filter on that prefix.
 */
package talrenor.euds.dao

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import slick.jdbc.PostgresProfile.api._
import talrenor.attributed.message.StateAction
import talrenor.casts.message.RejectedCastRequest
import talrenor.core.message.{BestExInfo, DateYMD, IntId, Price}
import talrenor.core.entity.TrumidUserContext
import talrenor.gum.message.User
import talrenor.ioistaging.message.{IoiStagingStatus, StagedIoi}
import talrenor.limits.message._
import talrenor.mam.message.{Notification, NotificationType}
import talrenor.mam.payload.message.{InstrumentBroadcastEvent, PlatformState, PlatformStateChange}
import talrenor.microswarm.message._
import talrenor.postswarm.message.SwarmStatus
import talrenor.spok.message._
import talrenor.watchitem.message.{IOIArchiveRequest, IOIArchiveResponse, InstrumentWatchItem, WatchItem, WatchItemType}

import DaoFixture._

/** Each writer of PostgresDao, and the reader that reads back what it wrote. */
class PostgresDaoTest {

  @Test def orderIsReadBackByIdAndVersion(): Unit = {
    await(dao.persistOrder("trace", "ev", orderEvent(order("po-1", 1, 30)), cache))
    val o = await(dao.getOrder("po-1", 1)).orders
    // The id reads back as order id and version joined by an underscore ("po-1_1"), and rat(203,
    // 2) is the price 101.5.
    assertEquals(Seq((Some("po-1_1"), Some(OrderStatusType.ORDER_ACCEPTED), Some("Acme"), Some("Doe,John"), Some("ABC 501"),
      Some("C501"), Some(BuySell.BUY), Some(1000L), Some(rat(203, 2)), Seq("hy"), Some(true))),
      o.map(e => (e.id, e.status, e.accountName, e.trader, e.instrumentDescription, e.bondId, e.direction, e.quantity, e.price, e.tag, e.isForTest)))
  }

  @Test def placementVersionsAreNumberedAndKeepTheFirstCreation(): Unit = {
    // Both versions use the same placement id, so the second write must be numbered as version 2
    // of one order.
    def placement(status: PlacementStatus, ts: Long, trader: Int) = Placement(placementId = Some("pl-1"), traderId = Some(trader),
      timestamp = Some(ts), isAllOrNothing = Some(true), status = Some(status), instrumentId = Some(501), direction = Some(BuySell.SELL),
      originalQuantity = Some(500), currentQuantity = Some(400), uncommittedQuantity = Some(100))
    val user = accountUser(3001, 30, trader = true)
    // The second version is an update by another trader, 3002, one second after the creation by
    // 3001.
    val versions = Seq(placement(PlacementStatus.PLACEMENT_NEW, now - 1000, 3001), placement(PlacementStatus.PLACEMENT_UPDATED, now, 3002))
      .map(p => await(dao.persistPlacement("trace", "ev", p, user, cache)).orderVersion)
    // persistPlacement assigns order versions in sequence, 1 then 2, rather than taking them from
    // the placement.
    assertEquals(Seq(1, 2), versions)
    val o = await(dao.getOrder("pl-1", 2)).orders
    // Version 2 reads as amended. Its orderTimestamp is still the first creation time (now -
    // 1000), while modifiedOn and modifiedBy come from the update. The account and counterparty
    // come from the user context, and currentUncommittedQuantity comes from the placement's
    // uncommittedQuantity of 100.
    assertEquals(Seq((Some(OrderStatusType.ORDER_AMENDED), Some(now - 1000), Some(now), Some("Lee,Ann"), Some(OrderProductType.ORDER_PRODUCT_PLACEMENT),
      Some(30), Some(10), Some(true), Some(BuySell.SELL), Some(100L))),
      o.map(e => (e.status, e.orderTimestamp, e.modifiedOn, e.modifiedBy, e.orderProductType, e.accountId, e.cptyId, e.isAllOrNothing,
        e.direction, e.currentUncommittedQuantity)))
  }

  @Test def stagedIoiIsReadBackByIdAndVersion(): Unit = {
    val ioi = StagedIoi(Some(order("si-1", 1, 30, Some(OrderProductType.ORDER_PRODUCT_IOI))), Some(IoiStagingStatus.IOI_STAGED),
      Some(OrderPathDetails()), Some("late"), Some(DateYMD(Some(2030), Some(1), Some(2))))
    // persistStagedIoi returns the staged IOIs it stored, here the input unchanged.
    assertEquals(Seq(ioi), await(dao.persistStagedIoi("trace", "ev", ioi, Some(false), cache)))
    val e = await(dao.getStagedIoi("si-1", 1)).orders
    // The product type reads back as the order-type string "IOI". isForTest is false because of
    // the Some(false) passed to the writer, and the reject reason and valid-through date come back
    // as given.
    assertEquals(Seq((Some("si-1_1"), Some(IoiStagingStatus.IOI_STAGED), Some("IOI"), Some(BuySell.BUY), Some(Price(Some(rat(203, 2)))),
      ioi.validThroughDate, Some("late"), Some("Acme"), Some(false))),
      e.map(s => (s.id, s.status, s.orderType, s.direction, s.price, s.validThroughDate, s.rejectReason, s.accountName, s.isForTest)))
  }

  @Test def fillsAreReadBackAsOneEventPerSide(): Unit = {
    val f = fill("pf-1", 1, 30)
    // persistFills returns the fills it stored.
    assertEquals(Seq(f), await(dao.persistFills(Seq(FillData("ev", f, Some(ref), None)))))
    // One fill is read back as two events whose ids carry "-b" and "-s" suffixes, one per side;
    // the sort makes the check independent of row order.
    assertEquals(Seq((Some("pf-1-b"), Some(30), Some(10)), (Some("pf-1-s"), Some(30), Some(10))),
      collect(dao.getFillsById(Seq(fillUuid("pf-1")))).map(e => (e.id, e.accountId, e.cptyId)).sortBy(_._1))
  }

  @Test def persistedTradeIsReturnedAndReadBackByIdAndType(): Unit = {
    val stored = await(dao.persistTrade("ev", trade("pt-1", 30), Map.empty, Some(ref), None))
    // The trade date is today's date, and the stored event is returned as FINAL with account 30.
    assertEquals(Seq(("pt-1", Some(today.toProto), Some(TradeType.FINAL), Some(30))), stored.map(e => (e.id, e.tradeDate, e.tradeType, e.accountId)))
    // Reading by id and FINAL type yields exactly the events the writer returned.
    assertEquals(stored, await(dao.getTradesByIdAndType(Seq("pt-1"), TradeType.FINAL)))
  }

  @Test def backToBackTradesAreReadBackUpsertedAndLeaveRepublishOnceReported(): Unit = {
    val date = DateYMD(Some(2031), Some(3), Some(4))
    // Writes the buy and sell legs of one back-to-back trade, bb-1; `qty` is the only value that
    // changes between calls.
    def persist(qty: Long) = await(dao.persistBackToBackTrades("sw", Seq(BuySell.BUY, BuySell.SELL).map(s => BackToBackTradeEvent("bb-1",
      tradeDate = Some(date), instrumentVersionId = serviceRef.instrumentVersionId, buySell = Some(s), tradeTimestamp = Some(now),
      totalQuantity = Some(qty), modifiedOn = Some(now), postTradeGroupId = "g1")), cache))
    def read = await(dao.getBackToBackTradesByTradeIds(Seq("bb-1"))).map(t => (t.buySell, t.cusip, t.totalQuantity, t.reportWasAcceptedByFinra))
    persist(100)
    // The CUSIP, C601, is resolved from the instrument version and not sent in the event. The
    // FINRA acceptance is None until a report response arrives.
    assertEquals(Seq((Some(BuySell.BUY), Some("C601"), Some(100L), None), (Some(BuySell.SELL), Some("C601"), Some(100L), None)), read)
    // Both legs are due for republishing on that trade date while no accepted FINRA response is
    // stored.
    assertEquals(Seq("bb-1", "bb-1"), await(dao.getBackToBackTradesForRepublish(date)).map(_.tradeId))
    await(dao.persistFinraTraceReportResponse(FinraTraceReportResponse("bb-1", reportWasAcceptedByFinra = Some(true), finraReportTimestamp = Some(now))))
    // Once FINRA accepts the report, nothing for that date is left to republish.
    assertEquals(Nil, await(dao.getBackToBackTradesForRepublish(date)))
    // a later version of the trade replaces its values and keeps the FINRA response
    persist(200)
    // The later write replaced the quantity on both legs but kept reportWasAcceptedByFinra = true
    // from the response.
    assertEquals(Seq((Some(BuySell.BUY), Some("C601"), Some(200L), Some(true)), (Some(BuySell.SELL), Some("C601"), Some(200L), Some(true))), read)
  }

  @Test def notificationsAreReadBackByIdTodayAndDateRange(): Unit = {
    // An instrument broadcast for a user, written with reference data.
    await(dao.persistNotificationEvent("nt-trace", "ev", Notification(notificationId = Some("nt-1"), userId = Some(3001), timestamp = Some(now),
      payloadType = Some(NotificationType.INSTRUMENT_BROADCAST), instrumentBroadcastEvent = Some(InstrumentBroadcastEvent(Some(501), Some("Halt")))), Some(ref)))
    // A platform-state change with no user and no reference data.
    await(dao.persistNotificationEvent("nt-trace2", "ev", Notification(notificationId = Some("nt-2"), timestamp = Some(now),
      payloadType = Some(NotificationType.PLATFORM_STATE), platformStateChange = Some(PlatformStateChange(Some(PlatformState.PLATFORM_OPEN)))), None))
    def read(id: String) = await(dao.getNotification(id)).notifications.map(n => (n.instrumentId, n.cusip, n.header, n.userName, n.tradeDate))
    // The instrument's CUSIP and the user's name are filled in on read, and the header is the
    // broadcast text.
    assertEquals(Seq((Some(501), Some("C501"), Some("Halt"), Some("Doe,John"), Some(today.toProto))), read("nt-1"))
    // Without an instrument the id reads as 0, not None. The header is the name of the platform
    // state, and the date is still today.
    assertEquals(Seq((Some(0), None, Some("PLATFORM_OPEN"), None, Some(today.toProto))), read("nt-2"))
    // Checks a subset, not equality, because other tests also write notifications today.
    assertTrue(Set("nt-trace", "nt-trace2").subsetOf(await(dao.getNotificationTraceIdsForToday())))
    // Queries from `from` days before today; a negative `from` starts the range in the future.
    def query(from: Int) = await(dao.getNotificationsByQuery(Some(TrumidUserContext(User(), canViewAttributedTrades = false)),
      NotificationsQueryRequest(Some(today.minusDays(from).toProto)))).notifications.flatMap(_.notificationId).filter(Set("nt-1", "nt-2")).sorted
    // A range starting yesterday includes both notifications, while one starting tomorrow includes
    // neither.
    assertEquals((Seq("nt-1", "nt-2"), Nil), (query(1), query(-1)))
  }

  @Test def attributedStateEventIsReadBackOnceAndByQuery(): Unit = {
    val ts = now - 5000
    await(dao.persistAttributedStateEvent("trace", "ev-as-1", stateEvent("as-1", 3001, ts), contextProvider, cache))
    // a replayed event id writes nothing
    await(dao.persistAttributedStateEvent("trace", "ev-as-1", stateEvent("as-1", 3001, ts + 1), contextProvider, cache))
    // an action by the initiator's teammate is joined to the initiator's order
    await(dao.persistAttributedStateEvent("trace", "ev-as-2", stateEvent("as-2", 3003, ts), contextProvider, cache))
    // Reads the action events of one session at or after ts as tuples of the mapped fields.
    def read(sid: String) = await(dao.getBlotterAttributedActionEvents(sid, Some(ts))).map(a => (a.traderId, a.accountName,
      a.counterpartyTraderId, a.stateAction, a.actioningUserName, a.orderId, a.orderLegs.map(_.quantity)))
    // The initiator's action carries its account name, the recipient as counterparty trader, its
    // order and the order's leg quantities.
    assertEquals(Seq((Some(3001), Some("Acme"), Some(3002), Some(StateAction.STATE_ACTION_QUOTE), Some("Doe,John"), Some("o-as-1"), Seq(Some(1000L)))), read("as-1"))
    // The teammate's action carries no account name but still gets the counterparty, the actioning
    // user's name and the leg quantities.
    assertEquals(Seq((Some(3003), None, Some(3002), Some(StateAction.STATE_ACTION_QUOTE), Some("Roe,Bob"), Some("o-as-2"), Seq(Some(1000L)))), read("as-2"))
    // Filters by session, a window of 1000 ms either side of ts, and the trader.
    def query(trader: Int) = await(dao.getBlotterAttributedActionEventsByQuery(AttributedActionsQueryRequest(sessionId = Seq("as-1"),
      tradeDateTsFrom = Some(ts - 1000), tradeDateTsTo = Some(ts + 1000), traderId = Some(trader)))).actions.flatMap(_.sessionId)
    // The counterparty trader 3002 matches session as-1, while an unrelated trader, 3999, gets
    // nothing.
    assertEquals((Seq("as-1"), Nil), (query(3002), query(3999)))
  }

  @Test def bestExSnapshotsAreReadBackInRankOrderAndUpsertedByRank(): Unit = {
    def info(price: Long, acct: Int) = BestExInfo(Some(rat(price)), Some(100), Some(3001), Some(acct), Some(false))
    // The snapshot's list order is its rank order: 101 from account 30 first, 99 from account 31
    // second.
    val t = TradeEvent("be-1", TradeType.FINAL, bestExSnapshot = Seq(info(101, 30), info(99, 31)))
    // insertBestExSnapshots returns the ids of the trades whose snapshots it wrote.
    assertEquals(Seq("be-1"), await(dao.insertBestExSnapshots(Seq(t))))
    assertEquals(t.bestExSnapshot, await(dao.getBestExSnapshot(t)))
    await(dao.insertBestExSnapshots(Seq(t.withBestExSnapshot(Seq(info(102, 30))))))
    // A one-entry snapshot replaced only rank 1 and left the stored rank 2 in place, so inserts
    // upsert by rank and do not clear the old list.
    assertEquals(Seq(info(102, 30), info(99, 31)), await(dao.getBestExSnapshot(t)))
  }

  @Test def swarmSessionsAreReadBackAndTheLatestGetsTheCancelReason(): Unit = {
    val ssi = SwarmSessionInfo(Some(501), Some(5011), Some("ph-1"), Some(now + 60000), Some("sw-s1"), Some(rat(203, 2)), Some(now), Some(2),
      Some(3), Some(rat(1, 4)), Some(3001), Some(now + 1000), Some(30), Some(true), Some(NetInfo("n1", "Net")), invitedTraderIds = Seq(3001, 3002))
    // Two phases of one swarm, sw-s1, written with the same values except the phase id.
    Seq(ssi, ssi.withSwarmPhaseId("ph-2")).foreach(s => await(dao.persistSwarmSessionInfoWithRefData("ev", s, Some(ref))))
    await(dao.persistSwarmStatus(SwarmStatus(Some("sw-s1"), Some("halted"))))
    // Both phases read back as written, except that invitedTraderIds comes back empty.
    assertEquals(Seq(ssi, ssi.withSwarmPhaseId("ph-2")).map(_.withInvitedTraderIds(Nil)), await(dao.getSwarmSessionInfoById("sw-s1")).sortBy(_.swarmPhaseId))
    // The status's cancel reason lands only on the row with the highest swarm_number; the earlier
    // phase keeps null.
    assertEquals(Seq(None, Some("halted")), run(sql"select cancel_reason from euds.swarm_session where swarm_id = 'sw-s1' order by swarm_number".as[Option[String]]))
  }

  @Test def latestOrderStatusIsTheLastAcceptedOrRejectedRequest(): Unit = {
    val so = order("os-1", 1, 30)
    // Every status event carries the reject message "too big", whether the request was accepted or
    // not.
    def status(t: OrderStatusType) = OrderStatusEvent(Some(t), Some("too big"), Some("os-1"), Some(1), traderId = Some(3001))
    await(dao.persistOrderStatusEvent("trace", "ev-os-1", so, status(OrderStatusType.ORDER_ACCEPTED), accepted = true))
    def latest = await(dao.getLatestOrderStatusEventById("os-1", 1)).map(e => (e.statusType, e.rejectMessage, e.instrumentVersionId))
    // With accepted = true, the message is not stored, and the instrument version, 501, comes from
    // the order.
    assertEquals(Some((Some(OrderStatusType.ORDER_ACCEPTED), None, Some(501))), latest)
    await(dao.persistOrderStatusEvent("trace", "ev-os-2", so, status(OrderStatusType.ORDER_REJECTED), accepted = false))
    // A later rejection becomes the latest status and keeps its reject message.
    assertEquals(Some((Some(OrderStatusType.ORDER_REJECTED), Some("too big"), Some(501))), latest)
  }

  @Test def writesWithoutReaderStoreTheirValuesInTheirColumns(): Unit = {
    val book = OrderBook(Some(501), Some(5011), Some(SwarmPhase.MID_PHASE), Some("ob-1"), Seq(3001), Seq(100), Some(true), Seq("x"),
      buyOrders = Seq(order("obo-1", 1, 30)))
    await(dao.persistOrderBook("trace", "ev", book, Some(ref), None))
    val ff = FatFingerConfirmation(Some(FatFingerType.FAT_FINGER_PRICE), Some("sure?"))
    await(dao.persistOrderRequestFatFinger("trace", "ev", AddOrderRequest(Some("ff-1"), Some(ff), omsOrderId = Some("oms"))))
    await(dao.persistCancelNewOrderRequestFatFinger("trace", "ev", CancelNewOrderRequest(Some("ff-2"), Some(ff), omsOrderId = Some("oms"))))
    val p = Some(talrenor.core.message.TradingProtocol.ATTRIBUTED_PROTOCOL)
    val dl = Some(DirectionalLimit(Some(1), Some(2), Some(3), Some(8)))
    await(dao.persistFirmLimit("trace", "lim", FirmLimit(Some(20), firmName = Some("F"), tradingProtocol = p)))
    await(dao.persistAccountLimit("trace", "lim", AccountLimit(Some(30), sourceName = Some("S"), dv01DirectionalLimit = dl)))
    await(dao.persistUserLimit("trace", "lim", UserLimit(Some(3001), userEmail = Some("e"), dv01DirectionalLimit = dl)))
    await(dao.persistRelationshipLimit("trace", "lim", RelationshipLimit(Some(30), Some(31), dv01Limit = Some(4), modifiedOn = Some(now))))
    val usage = LimitUsage(Some(30), dv01PeakUsage = Some(5), tradingProtocol = p, directionalUsage = Some(DirectionalUsage(sellDv01Available = Some(7))),
      contraPartyId = Some(9))
    // Sends the same usage through all four usage writers, each of which stores only the columns
    // that apply to its table.
    Seq(dao.persistFirmLimitUsage _, dao.persistAccountLimitUsage _, dao.persistUserLimitUsage _, dao.persistRelationshipLimitUsage _)
      .foreach(persist => await(persist("trace", "lim", usage)))
    val wi = WatchItem(Some(1), Some(WatchItemType.INSTRUMENT_WATCH_ITEM), Some(InstrumentWatchItem(Some(501))), traderId = Some(3009))
    await(dao.persistFollowWatchItem("wi-1", "ev", "FOLLOW", wi))
    // The identical follow request is written twice, so the row count for trader 3009 shows how
    // repeats are stored.
    await(dao.persistFollowWatchItem("wi-1", "ev", "FOLLOW", wi))
    await(dao.persistUploadWatchItem("wi-2", "ev", "UPLOAD", List(501, 601), 3009))
    await(dao.persistUnFollowWatchItem("wi-3", "ev", "UNFOLLOW", IntId(Some(1)), 3009))
    await(dao.persistWatchItemTypeUnFollow("wi-4", "ev", "TYPE_UNFOLLOW", List("TAG_WATCH_ITEM"), 3009))
    // Each condition checks values the writers derive as well as copied ones. For example,
    // dv01_sell_release = 8 is the fourth field of the directional limit, and the attributed
    // protocol is stored as the number 1.
    val rows = Seq(
      "order_book where swarm_phase_id = 'ob-1' and lit_invited_team_ids = '{100}' and downgraded_order_ids = '{x}' and cusip = 'C501'",
      "swarm_orders where order_id = 'obo-1' and direction = 'BUY' and account_id = 30 and modified_by = 3001",
      "swarm_order_legs where order_id = 'obo-1' and direction = 'BUY' and price = 101.5",
      "fat_finger where order_id in ('ff-1', 'ff-2') and fat_finger_type = 'FAT_FINGER_PRICE' and oms_order_id = 'oms'",
      "firm_limit where event_id = 'lim' and firm_name = 'F' and trading_protocol = 1",
      "account_limit where event_id = 'lim' and source_name = 'S' and dv01_sell_release = 8",
      "user_limit where event_id = 'lim' and user_email = 'e' and dv01_sell_release = 8",
      "relationship_limit where event_id = 'lim' and dv01_limit = 4 and modified_on is not null",
      "firm_limit_usage where event_id = 'lim' and dv01_peak_usage = 5 and trading_protocol = 1",
      "account_limit_usage where event_id = 'lim' and trading_protocol = 1 and sell_dv01_available = 7",
      "user_limit_usage where event_id = 'lim' and trading_protocol = 1 and sell_dv01_available = 7",
      "relationship_limit_usage where event_id = 'lim' and contra_party_id = 9 and dv01_peak_usage = 5",
      "watchitem_requests where trader_id = 3009")
    // Exactly one row per condition, except two fat-finger rows from the two requests, and four
    // watch-item rows from the five calls for trader 3009.
    assertEquals(Seq(1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 4), rows.map(r => run(sql"select count(*) from euds.#$r".as[Int].head)))
  }

  @Test def archivedIoisAreReportedOncePerUser(): Unit = {
    // A first archive reports both ids as newly archived.
    assertEquals(IOIArchiveResponse(Seq("ar-1", "ar-2")), await(dao.archiveIois(3001, IOIArchiveRequest(Seq("ar-1", "ar-2")))))
    // For the same user, ar-1 is reported in the second list as already archived, while ar-3 is
    // new.
    assertEquals(IOIArchiveResponse(Seq("ar-3"), Seq("ar-1")), await(dao.archiveIois(3001, IOIArchiveRequest(Seq("ar-1", "ar-3")))))
    // Archives are kept per user, so another user archiving ar-1 sees it as new.
    assertEquals(IOIArchiveResponse(Seq("ar-1")), await(dao.archiveIois(3002, IOIArchiveRequest(Seq("ar-1")))))
  }

  @Test def rejectedCastRequestsAreReadBack(): Unit = {
    val castDao = new RejectedCastRequestsDao(talrenor.euds.TestDb.db)
    val r = RejectedCastRequestDb(RejectedCastRequest(Some("c1"), None, Some("d1"), Some(3001), Some("no"), Some("t1"), Some("e1"), None, Some(5011)))
    // The put returns the number of rows inserted.
    assertEquals(Some(1), await(castDao.putRejectedCastRequests(Seq(r))))
    // The stored id is cleared before comparing, so the check covers only the fields that were
    // sent.
    assertEquals(Seq(r), await(castDao.getRejectedCastRequests).filter(_.castId.contains("c1")).map(_.copy(id = None)))
  }
}
