/*
 * Tests how the service answers queries sent on the EUDS request topic with a validated user
 * session. The companion object's setup publishes users, a relationship, an instrument and a
 * platform state, and waits for the caches. It then inserts account and desk rows and stores this
 * run's order, staged IOI, trade, fills, notification, negotiations and back-to-back trades
 * through the DAO. Each test asks as one of ten users, collects the answers from the
 * session-response topic by trace id, and reduces them to short strings with seen. Two tests call
 * RequestHandler directly instead, one with a tiny size limit and one over a DAO that fails.
 */
package talrenor.euds.jobs

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import scalapb.GeneratedMessage
import talrenor.attributed.message._
import talrenor.common.pubsub.kafka.topics._
import talrenor.core.entity.TraderOrTeam
import talrenor.core.message._
import talrenor.core.pubsub.EudsTopicsConstants._
import talrenor.core.util.postgres.ExtendedSlickPostgresDriver.plainAPI._
import talrenor.euds.{GrpcInstrumentMetadataProvider, TestDb}
import talrenor.euds.TestService._
import talrenor.euds.client.GrpcInstrumentDataClientImpl
import talrenor.euds.dao.{FillData, PostgresDao}
import talrenor.euds.handlers.RequestHandler
import talrenor.gum.message.{AttributedRelationship, AttributedUser, User, UserEntity, UserKind}
import talrenor.ioistaging.message.{IoiStagingStatus, StagedIoi}
import talrenor.mam.message.{Notification, NotificationType}
import talrenor.mam.payload.message.BroadcastEvent
import talrenor.microswarm.message._
import talrenor.secmaster.message.{BondInfo, InstrumentRefData}
import talrenor.spok.message._
import talrenor.watchitem.message.{IOIArchiveRequest, IOIArchiveResponse}

import java.time.LocalDate
import java.util.Base64
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.util.Random

/** RequestHandlingMode: requests with a validated session on the EUDS request topic, answers on the session-response topic. */
class RequestHandlingTest {
  import RequestHandlingTest._

  /**
   * Each query the trader asks gets exactly one answer, on the request's topic, keyed by its event
   * id and marked last, holding the trader's stored rows.
   */
  @Test def eachQueryAnswersTheSessionOnceWithTheStoredRowsOfItsUser(): Unit = {
    setup
    // The order and staged-IOI queries name this run's ids. The others rely on seen dropping rows
    // that are not from this run.
    val rs = Seq(GetTradesByQuery -> TradesQueryRequest(), GetOrdersByQuery -> OrdersQueryRequest(orderId = Seq(ioi)),
      GetStagedIoisByQuery -> StagedIoiQueryRequest(stagedIoiId = Seq(staged)), GetFillsByQuery -> FillsQueryRequest(),
      GetNotificationsByQuery -> NotificationsQueryRequest()).map { case (t, q) => ask(t, q, trader) }
    val got = answers(rs: _*)
    rs.foreach { r =>
      // The match fails the test with a MatchError when an answer is missing or repeated.
      val Seq((key, e)) = got(r.traceId)
      assertEquals((e.eventId, r.topic, true), (key, e.topic, e.isLast))
    }
    // Expected per query: the FINAL trade, the order as id_1 BUY 1000, the staged IOI as id_1 SELL
    // 2000, both fill sides and the notification.
    assertEquals(Seq(Seq(s"$tradeId FINAL"), Seq(s"${ioi}_1 BUY 1000"), Seq(s"${staged}_1 SELL 2000"), Seq(s"$fill-b", s"$fill-s"), Seq(notice)),
      rs.map(r => seen(got(r.traceId).head._2)))
  }

  /**
   * Who sees what of the trader's orders and staged IOIs depends on team, role and account, and
   * users without any of these get empty results.
   */
  @Test def ordersAndIoisAreMaskedOutsideTheTradersTeamAndUsersWithoutRestrictionGetEmptyResults(): Unit = {
    setup
    val users = Seq(mate, admin, trumid, plain, nobody)
    // One pair of order and staged-IOI queries for each user, then trades and fills for the two
    // users expected to see none.
    val rs = users.map(u => Seq(ask(GetOrdersByQuery, OrdersQueryRequest(orderId = Seq(ioi)), u),
      ask(GetStagedIoisByQuery, StagedIoiQueryRequest(stagedIoiId = Seq(staged)), u))) :+
      Seq(plain, nobody).flatMap(u => Seq(ask(GetTradesByQuery, TradesQueryRequest(), u), ask(GetFillsByQuery, FillsQueryRequest(), u)))
    val got = answers(rs.flatten: _*)
    // Masked rows keep the id but lose direction and quantity, which seen prints as dashes.
    val masked = Seq(Seq(s"${ioi}_1 - -"), Seq(s"${staged}_1 - -"))
    // In order: the teammate sees all, while the admin and the user allowed attributed trades see
    // masked rows. The account user with no role and the unknown user get empty lists, and so do
    // their trade and fill queries.
    assertEquals(Seq(Seq(Seq(s"${ioi}_1 BUY 1000"), Seq(s"${staged}_1 SELL 2000")), masked, masked, Seq(Nil, Nil), Seq(Nil, Nil),
      Seq(Nil, Nil, Nil, Nil)), rs.map(_.map(r => seen(got(r.traceId).head._2))))
  }

  @Test def attributedActionsAnswerAUserWhoMayViewAttributedTrades(): Unit = {
    setup
    // Asked by the user allowed to view attributed trades.
    val r = ask(GetAttributedActionsByQuery, AttributedActionsQueryRequest(sessionId = Seq(s1)), trumid)
    // One row per session and trader, though the session may hold several actions.
    assertEquals(Seq(s"$s1 $trader"), answers(r)(r.traceId).flatMap(a => seen(a._2)))
  }

  /**
   * Which negotiations a user gets depends on the user's kind, role, desk and relationships.
   */
  @Test def negotiationsFollowTheUserKind(): Unit = {
    setup
    val q = SalesNegotiationsQueryRequest(Some(RequestAccessType.SALESPERSON))
    val rs = Seq(ask(GetSalesNegotiationsByQuery, q, trumid), ask(GetSalesNegotiationsByQuery, q, sales),
      ask(GetSalesNegotiationsByQuery, q, admin), ask(GetSalesNegotiationsByQuery, q, trader, Some(team)),
      ask(GetSalesNegotiationsByQuery, SalesNegotiationsQueryRequest(Some(RequestAccessType.BASED_ON_USER_CONTEXT)), sales))
    val got = answers(rs: _*)
    // Expected per request: the user allowed attributed trades sees both sessions with the trader
    // as participant, and the salesperson sees only s1. The admin of acct sees s1 with dealer and
    // s2 with dealer2. The trader asking with a team sees s1 with dealer, and by user context the
    // salesperson gets nothing.
    assertEquals(Seq(Seq(s"$s1 $trader", s"$s2 $trader"), Seq(s"$s1 $trader"), Seq(s"$s1 $dealer", s"$s2 $dealer2"), Seq(s"$s1 $dealer"), Nil),
      rs.map(r => got(r.traceId).flatMap(a => seen(a._2))))
  }

  @Test def archiveIoisListsTheArchivedAndTheNotArchivedIds(): Unit = {
    setup
    // Three ids of this run, so archived state from other runs can't interfere.
    val Seq(x, y, z) = Seq("x", "y", "z").map(n => s"rh-$b-$n")
    // Asks as the trader and keeps the data of the answers.
    def archive(ids: String*) = { val r = ask(ArchiveIois, IOIArchiveRequest(ids), trader); answers(r)(r.traceId).flatMap(_._2.data) }
    // Both new ids come back as archived.
    assertEquals(Seq(IOIArchiveResponse(Seq(x, y))), archive(x, y))
    // x was archived by the call before, so it comes back in the second list, and only z in the
    // first.
    assertEquals(Seq(IOIArchiveResponse(Seq(z), Seq(x))), archive(x, z))
  }

  /**
   * A republish of back-to-back trades uses the date of the request when complete, otherwise the
   * previous trading date of the platform state, and fails when neither gives a date.
   */
  @Test def republishUsesTheRequestDateElseThePreviousTradingDateElseFails(): Unit = {
    setup
    // Returns the session status and the ids of back-to-back trades published on the trace
    // response topic for this request.
    def republish(date: DateYMD, seconds: Int) = {
      val r = request(SpokEudsRequestIngress.name, RepublishUnconfirmedB2b, date, trader)
      // The trade topic is read for the same time only when a status came; otherwise it is read
      // with 0 seconds.
      val status = read(OmniSessionResponseEgress.name, seconds)(_.traceId == r.traceId)().flatMap(_._2.data)
      (status, read(SpokEudsFinraTraceResponseEgress.name, if (status.nonEmpty) seconds else 0)(_.traceId == r.traceId)()
        .flatMap(_._2.maybeForDataType[BlotterBackToBackTradeEvent]).map(_.tradeId))
    }
    // A full date picks the trade of d1.
    assertEquals((Seq(ResponseStatusMsg(success = true)), Seq(b2bOf(d1))), republish(ymd(d1), 30))
    // the previous trading date of the platform state published in setup, once the handler has it
    assertTrue(eventually(60)(Some(republish(DateYMD(Some(d1.getYear)), 5)).filter(_._2 == Seq(b2bOf(d2)))).isDefined)
    // A platform state without a previous trading date leaves no date to use, so the empty request
    // must fail with that message.
    publish(PlatformStateLogIngress.name, "platform-state", PlatformStateEvent(Some(ymd(today))))
    assertTrue(eventually(60)(Some(republish(DateYMD(), 5)).filter(_._1 ==
      Seq(ResponseStatusMsg(success = false, Some("No trade date retrieved from request or platform state"))))).isDefined)
  }

  /**
   * Requests that no handler answers for the asker or payload send no answer and don't block later
   * requests.
   */
  @Test def requestsNobodyAnswersGetNoAnswerAndStopNothing(): Unit = {
    setup
    // Askers without the needed permission or entity, a trades topic carrying an orders payload,
    // and a topic no handler knows.
    val silent = Seq(ask(GetAttributedActionsByQuery, AttributedActionsQueryRequest(sessionId = Seq(s1)), trumidNoAttr),
      ask(GetAttributedActionsByQuery, AttributedActionsQueryRequest(sessionId = Seq(s1)), admin),
      ask(GetSalesNegotiationsByQuery, SalesNegotiationsQueryRequest(), trumidNoAttr),
      ask(GetSalesNegotiationsByQuery, SalesNegotiationsQueryRequest(), nobody),
      ask(GetTradesByQuery, OrdersQueryRequest(), trader), ask("NoSuchQuery", TradesQueryRequest(), trader))
    // A query that is answered; its last answer ends the read.
    val last = ask(GetOrdersByQuery, OrdersQueryRequest(orderId = Seq(ioi)), trader)
    // one partition: the answer to the last request comes after every earlier request was handled
    val got = answers(silent :+ last: _*)
    // Only the answered request's trace id appears; none of the silent ones produced an answer.
    assertEquals(Set(last.traceId), got.keySet)
  }

  /**
   * Answers over the size limit are replaced by the query's response carrying an error, and
   * failing DAO calls answer with an error instead of data.
   */
  @Test def oversizeResponsesBecomeTheQueryErrorAndFailuresAnswerWithAnError(): Unit = {
    setup
    // the handler as RequestFlows builds it, with a size limit every answer reaches, and over a DAO that fails
    val small = new RequestHandler(system, dao, cacheFactory.entityCache, cacheFactory.attributedCache, serializedSizeErrorLevel = 1)
    // Reduces each answer to its data, error and isLast, waiting up to 30 seconds.
    def handled(h: RequestHandler, r: RequestEnvelope) = Await.result(h.handle(r), 30.seconds).map(e => (e.data, e.error, e.isLast))
    val error = Some("Max payload size in kafka exceeded.")
    // Each query expects its own response type with the request echoed and the size error. The
    // attributed actions response carries no request.
    val queries = Seq(TradesQueryRequest() -> TradesQueryResponse(Some(TradesQueryRequest()), error = error),
      OrdersQueryRequest(orderId = Seq(ioi)) -> OrdersQueryResponse(Some(OrdersQueryRequest(orderId = Seq(ioi))), error = error),
      StagedIoiQueryRequest() -> StagedIoiQueryResponse(Some(StagedIoiQueryRequest()), error = error),
      FillsQueryRequest() -> FillsQueryResponse(Some(FillsQueryRequest()), error = error),
      AttributedActionsQueryRequest(sessionId = Seq(s1)) -> AttributedActionsQueryResponse(error = error))
    val topics = Seq(GetTradesByQuery, GetOrdersByQuery, GetStagedIoisByQuery, GetFillsByQuery, GetAttributedActionsByQuery)
    // Attributed actions are asked as the user allowed to view them, the other queries as the
    // trader.
    assertEquals(queries.map(q => Seq((Some(q._2), None, true))),
      queries.zip(topics).map { case ((q, _), t) => handled(small, envelope(t, q, if (t == GetAttributedActionsByQuery) trumid else trader)) })

    // A DAO on the test database with two methods overridden: one throws before it returns a
    // Future, the other returns a failed Future.
    val failing = new PostgresDao(Some(TestDb.db), new GrpcInstrumentMetadataProvider(), new GrpcInstrumentDataClientImpl()) {
      override def archiveIois(userId: Int, archiveRequest: IOIArchiveRequest): Future[IOIArchiveResponse] =
        throw new IllegalStateException("down")
      override def getTraderNegotiationsByQuery(t: TraderOrTeam, d: Option[DateYMD], q: SalesNegotiationsQueryRequest): Future[Seq[BlotterAttributedUserEvent]] =
        Future.failed(new IllegalStateException("down"))
    }
    val h = new RequestHandler(system, failing, cacheFactory.entityCache, cacheFactory.attributedCache)
    // The thrown exception gives an answer with no data and the text Internal error.
    assertEquals(Seq((None, Some("Internal error"), true)), handled(h, envelope(ArchiveIois, IOIArchiveRequest(Seq("a")), trader)))
    // The failed Future gives a negotiations response carrying an error that names trader and
    // acct.
    val failed = SalesNegotiationsQueryResponse(error = Some(s"Failed to retrieve negotiations for userId=$trader accountId=$acct by query"))
    assertEquals(Seq((Some(failed), None, true)),
      handled(h, envelope(GetSalesNegotiationsByQuery, SalesNegotiationsQueryRequest(), trader)))
  }
}

/**
 * Shared fixtures: the run's users, accounts, ids and dates, request helpers and the one-time
 * setup.
 */
object RequestHandlingTest {
  /**
   * b is a multiple of 100 between 100000 and 899900, and ids add 1 to 16 to it. Two runs with
   * different b therefore never share a user, account or instrument id.
   */
  val b: Int = 100000 + Random.nextInt(8000) * 100
  // users: Trumid with and without the attributed permission; trader and mate (account acct, team); an ops admin of acct who may view
  // attributed negotiations (desk), a user of acct with no role; a salesperson of the dealer account (desk); two dealers; nobody is unknown
  val Seq(trumid, trumidNoAttr, trader, mate, admin, plain, sales, dealer, dealer2, nobody) = (1 to 10).map(b + _)
  /**
   * acct is the account of trader, mate, admin and plain; team is the team of trader and mate;
   * desk is the dealer desk.
   */
  val Seq(acct, dealerAcct, dealer2Acct, team, desk, instrument) = (11 to 16).map(b + _)
  /**
   * Every string id contains -b-, which is what seen filters on.
   */
  val (ioi, staged, tradeId, fill, notice, s1, s2) = (s"rh-$b-o", s"rh-$b-s", s"rh-$b-t", s"rh-$b-f", s"rh-$b-n", s"rh-$b-s1", s"rh-$b-s2")
  val today: LocalDate = LocalDate.now
  // two dates of this run's back-to-back trades
  val (d1, d2) = { val d = LocalDate.of(1990, 1, 1).plusDays(Random.nextInt(3000) * 2L); (d, d.plusDays(1)) }
  /**
   * The back-to-back trade id for a date, as republish returns it.
   */
  def b2bOf(d: LocalDate) = s"rh-$b-$d"
  def ymd(d: LocalDate): DateYMD = DateYMD(Some(d.getYear), Some(d.getMonthValue), Some(d.getDayOfMonth))

  /**
   * Builds a request envelope without sending it, for calling a handler directly. The trace id is
   * built from b and a random int.
   */
  def envelope(topic: String, payload: GeneratedMessage, user: Int, teamId: Option[Int] = None): RequestEnvelope =
    RequestEnvelope(topic, s"trace-$b-${Random.nextInt()}", s"ev-${Random.nextInt()}", Some(ValidatedUserSessionKey(user, teamId)), Some(payload))

  /**
   * Sends on the EUDS request topic as the user, with an optional team. The returned envelope
   * carries the trace id to look for.
   */
  def ask(topic: String, payload: GeneratedMessage, user: Int, teamId: Option[Int] = None): RequestEnvelope =
    request(SpokEudsRequestIngress.name, topic, payload, user, teamId)

  /** The (key, envelope) answers on the session-response topic by request trace id, once each request has its last answer. */
  def answers(rs: RequestEnvelope*): Map[String, Seq[(String, ResponseEnvelope)]] = {
    val traces = rs.map(_.traceId).toSet
    // Keeps only answers to these requests and stops once every trace id has an answer marked
    // last, then groups them by trace id.
    read(OmniSessionResponseEgress.name)(e => traces(e.traceId))(f => traces.forall(t => f.exists(a => a._2.traceId == t && a._2.isLast)))
      .groupBy(_._2.traceId)
  }

  /** This run's rows in an answer, each as the fields the tests look at. */
  def seen(e: ResponseEnvelope): Seq[String] = (e.data.toSeq.flatMap {
    // A trade as its id and trade type, for example rh-b-t FINAL.
    case r: TradesQueryResponse => r.trades.map(t => s"${t.id} ${t.getTradeType.name}")
    // A masked order has no direction or quantity, and both print as a dash, giving id_1 - -.
    case r: OrdersQueryResponse => r.orders.map(o => s"${o.getId} ${o.direction.fold("-")(_.name)} ${o.quantity.getOrElse("-")}")
    case r: StagedIoiQueryResponse => r.orders.map(o => s"${o.getId} ${o.direction.fold("-")(_.name)} ${o.quantity.getOrElse("-")}")
    case r: FillsQueryResponse => r.fills.flatMap(_.id)
    case r: NotificationsQueryResponse => r.notifications.flatMap(_.notificationId)
    // distinct folds several actions of one session by the same trader into one row.
    case r: AttributedActionsQueryResponse => r.actions.map(a => s"${a.getSessionId} ${a.getTraderId}").distinct
    // A negotiation as its session id and the id of the participant.
    case r: SalesNegotiationsQueryResponse => r.results.map(n => s"${n.getSession.getSessionId} ${n.getAttributedUserEvent.getParticipant.getId}")
    case _ => Nil
  }).filter(_.contains(s"-$b-")).sorted

  /**
   * Waits up to 30 seconds for a setup step.
   */
  private def await[T](f: Future[T]): T = Await.result(f, 30.seconds)

  /**
   * An IOI of the trader in acct on the run's instrument at price 101/1, with one limit leg of the
   * given direction and quantity.
   */
  private def order(id: String, dir: BuySell, qty: Long) = SwarmOrder(orderId = Some(id), version = Some(1), tradingAccountId = Some(acct),
    traderId = Some(trader), createdOn = Some(System.currentTimeMillis), modifiedOn = Some(System.currentTimeMillis),
    orderProductType = Some(OrderProductType.ORDER_PRODUCT_IOI), legs = Seq(SwarmOrderLeg(instrumentId = Some(instrument),
      price = Some(Rational(Some(101), Some(1))), priceType = Some(PricingConvention.PRICE_CONVENTION), currentQuantity = Some(qty),
      originalQuantity = Some(qty), orderDirection = Some(dir), orderLegType = Some(OrderLegType.ORDER_LEG_LIMIT))))

  /**
   * A participant whose email is built from the id, in the given team.
   */
  private def participant(id: Int, teamId: Int) = SessionParticipant(traderId = Some(id),
    participant = Some(AttributedUser(id = Some(id), email = Some(s"$id@x.io"), teamId = Some(teamId))))

  /**
   * A negotiation opened by the trader in team with other, whose team id is other's own id as set
   * for the dealers. It runs on the dealer desk and holds one quote action by the trader.
   */
  private def session(sid: String, other: Int) = StateEvent(Some(AttributedSessionEvent(sessionId = Some(sid), instrumentId = Some(instrument),
    sessionStartTimestamp = Some(System.currentTimeMillis), initiator = Some(participant(trader, team)), recipient = Some(participant(other, other)),
    dealerDeskId = Some(desk))), Seq(StateActionEvent(action = Some(StateAction.STATE_ACTION_QUOTE), traderId = Some(trader),
    actioningUserId = Some(trader))), Some(System.currentTimeMillis))

  /** The users in the entity cache, the approved relationship of trader and the dealer account, and this run's stored rows. */
  lazy val setup: Unit = {
    // Publishes the users, relationship, instrument and platform state, then waits for the caches.
    start()
    // Publishes a user of the given kind with a base User, changed by e.
    def user(id: Int, kind: UserKind, e: UserEntity => UserEntity = identity) =
      publish(OmniGumEntitiesLogIngress.name, s"user-$id", e(UserEntity(id, kind, Some(User(Some(false), Some(s"F$id"), Some("L"))))))
    // The only user with the attributed-trades permission; trumidNoAttr is the same kind without
    // it.
    user(trumid, UserKind.TRUMID_USER, _.withCanViewAttributedTrades(true))
    user(trumidNoAttr, UserKind.TRUMID_USER)
    Seq(trader, mate).foreach(user(_, UserKind.TRADING_ACCOUNT_USER, _.withAccountId(acct).withTeamId(team).withIsTrader(true)))
    // The ops admin of acct, allowed attributed negotiations and filtered to desk.
    user(admin, UserKind.TRADING_ACCOUNT_USER,
      _.withAccountId(acct).withIsOpsAdmin(true).withCanViewAttributedNegotiations(true).withDesksDataFilter(Seq(desk)))
    user(plain, UserKind.TRADING_ACCOUNT_USER, _.withAccountId(acct))
    // The salesperson of the dealer account, also filtered to desk.
    user(sales, UserKind.TRADING_ACCOUNT_USER, _.withAccountId(dealerAcct).withIsSalesperson(true).withDesksDataFilter(Seq(desk)))
    Seq(dealer -> dealerAcct, dealer2 -> dealer2Acct).foreach { case (d, a) =>
      // Each dealer is its own team and an attributed dealer of its own account.
      user(d, UserKind.TRADING_ACCOUNT_USER, _.withAccountId(a).withTeamId(d).withIsTrader(true).withIsAttributedDealer(true)) }
    // The approved relationship of trader and the dealer account, which the trader's negotiation
    // query relies on.
    publish(AttributedRelationshipsLogIngress.name, s"rel-$b", AttributedRelationship(trader, dealerAcct, Some(true)))
    publish(SecmasterInstrumentsLogIngress.name, s"instrument-$instrument", InstrumentRefData(Some(instrument), Some(instrument + 1),
      Some(BondInfo(cusip = Some(s"C$instrument"), longDescription = Some(s"Bond $instrument")))))
    // Today, with d2 as the previous trading date that republish falls back to.
    publish(PlatformStateLogIngress.name, "platform-state", PlatformStateEvent(Some(ymd(today)), Some(ymd(d2))))
    // dealer2 is the last user published, and the cache must also hold the relationship and
    // instrument before the queries run.
    assertTrue(eventually()(cacheFactory.entityCache.getTradingAccountUserContext(dealer2)).isDefined)
    assertTrue(eventually()(cacheFactory.attributedCache.getApprovedAttributedRelationship(trader, dealerAcct)).isDefined)
    assertTrue(eventually()(instrumentCache.getInstrumentById(instrument)).isDefined)

    def b64(s: String) = Base64.getEncoder.encodeToString(s.getBytes)
    // Rows the queries join on go straight into the gum schema: each user's account, the three
    // accounts with Base64-encoded names, and the desk.
    await(TestDb.db.run(sqlu"""#${Seq(trader -> acct, mate -> acct, dealer -> dealerAcct, dealer2 -> dealer2Acct)
      .map { case (u, a) => s"INSERT INTO gum.actors VALUES ($u, $a);" }.mkString}
      #${Seq(acct, dealerAcct, dealer2Acct).map(a => s"INSERT INTO gum.trading_accounts VALUES ($a, '${b64(s"Acct$a")}', '${b64(s"A$a")}');").mkString}
      INSERT INTO gum.desks VALUES (#$desk, 'Desk#$desk')"""))
    // Stored through the DAO rather than a topic, so the queries find the rows once setup ends.
    await(dao.persistOrder("trace", s"ev-$ioi", SwarmOrderEvent(Some(order(ioi, BuySell.BUY, 1000)),
      Some(OrderStatusEvent(Some(OrderStatusType.ORDER_ACCEPTED)))), instrumentCache))
    await(dao.persistStagedIoi("trace", s"ev-$staged", StagedIoi(Some(order(staged, BuySell.SELL, 2000)), Some(IoiStagingStatus.IOI_STAGED)),
      None, instrumentCache))
    // A FINAL trade of today for the trader in acct.
    await(dao.persistTrade(s"ev-$tradeId", TradeEvent(tradeId, TradeType.FINAL, tradeDate = Some(ymd(today)), instrumentId = Some(instrument),
      buySell = Some(BuySell.BUY), accountId = Some(acct), traderId = Some(trader)), Map.empty, None, None))
    // The fill sides get ids fill-b and fill-s, both for the trader in acct.
    def side(s: String) = FillOrderInfo(fillSideId = Some(fill + s), accountId = Some(acct), traderId = Some(trader))
    await(dao.persistFills(Seq(FillData(s"ev-$fill", FillEvent(fillId = Some(fill), version = Some(1), instrumentId = Some(instrument),
      fillTimestamp = Some(System.currentTimeMillis), buyInfo = Some(side("-b")), sellInfo = Some(side("-s"))), None, None))))
    // A broadcast notification addressed to the trader.
    await(dao.persistNotificationEvent("trace", s"ev-$notice", Notification(notificationId = Some(notice), userId = Some(trader),
      payloadType = Some(NotificationType.BROADCAST), timestamp = Some(System.currentTimeMillis), broadcastEvent = Some(BroadcastEvent(Some("hi")))),
      None))
    // s1 is negotiated with dealer and s2 with dealer2.
    Seq(s1 -> dealer, s2 -> dealer2).foreach { case (sid, d) =>
      await(dao.persistAttributedStateEvent("trace", s"ev-$sid", session(sid, d), cacheFactory.entityCache, instrumentCache)) }
    // One back-to-back trade per date, with its id from b2bOf, so the republish results show
    // whether d1 or d2 was used.
    Seq(d1, d2).foreach(d => await(dao.persistBackToBackTrades("sw", Seq(BackToBackTradeEvent(b2bOf(d), tradeDate = Some(ymd(d)),
      buySell = Some(BuySell.BUY), postTradeGroupId = s"g-$b")), instrumentCache)))
  }
}
