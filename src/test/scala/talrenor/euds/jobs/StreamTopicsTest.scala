/*
 * Fills an entity cache with users of each kind, builds blotter records for five stream topics,
 * passes them through the handler each topic's factory creates for one user's session, and asserts
 * which records and which fields that user gets. The record makers share the `Make` shape, so
 * `assertStream` and the table-driven tests can take any topic and its maker. `seen` runs a
 * snapshot and flattens the batched responses into events. JUnit 5 makes a new instance per test
 * by default, so each test starts from a freshly filled cache.
 */
package talrenor.euds.jobs

import org.apache.pekko.actor.ActorRef
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import scalapb.GeneratedMessage
import talrenor.core.biz.EntityCache
import talrenor.core.message.{Rational, RequestEnvelope, ResponseEnvelope, TradingProtocol, ValidatedUserSessionKey}
import talrenor.core.pubsub.EudsTopicsConstants._
import talrenor.euds.EudsTopics
import talrenor.gum.message.{SalesCoverage, User, UserEntity, UserKind}
import talrenor.attributed.message.AttributedTradeDetails
import talrenor.spok.message._

import java.util.UUID

/** The stream topics of EudsTopics, through the handlers their factories create, with the entity cache as context provider. */
class StreamTopicsTest {
  // Account 70 (counterparty 50, firm 60) has Trader and Teammate on team 80, Colleague on no team, TestTrader (a test
  // user) on team 80, a salesperson and an ops admin; Outsider trades at account 71 (counterparty 51, firm 61).
  private val (trumid, blindTrumid, cptyUser, firmUser, trader, teammate, colleague, testTrader, sales, admin, testTrumid, outsider) =
    (1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 99)
  /**
   * Filled by the constructor's `user` calls below before any test method runs; every handler is
   * created with it as its context.
   */
  private val cache = new EntityCache
  /**
   * Each user gets counterparty 50 and firm 60 whatever its account, so the outsider's entity
   * differs from the others only by account 71; its records get counterparty 51 and firm 61 from
   * `org`.
   */
  private def user(id: Int, kind: UserKind, test: Boolean = false, canView: Boolean = true, team: Option[Int] = None,
                   sales: Boolean = false, admin: Boolean = false, account: Int = 70): Unit =
    cache.update(UserEntity(id, kind, Some(User(isForTest = Some(test))), canViewAttributedTrades = Some(canView),
      counterpartyId = Some(50), firmId = Some(60), accountId = Some(account), teamId = team, isOpsAdmin = Some(admin), isSalesperson = Some(sales)))
  user(trumid, UserKind.TRUMID_USER)
  // Same kind as `trumid` but with `canViewAttributedTrades` false, which the attributed-trade
  // test expects to hide attributed records.
  user(blindTrumid, UserKind.TRUMID_USER, canView = false)
  user(testTrumid, UserKind.TRUMID_USER, test = true)
  user(cptyUser, UserKind.COUNTERPARTY_USER)
  user(firmUser, UserKind.TRADING_FIRM_USER)
  // Team 80 is what lets teammate see trader's records and not colleague's.
  Seq(trader, teammate).foreach(user(_, UserKind.TRADING_ACCOUNT_USER, team = Some(80)))
  user(colleague, UserKind.TRADING_ACCOUNT_USER)
  user(testTrader, UserKind.TRADING_ACCOUNT_USER, test = true, team = Some(80))
  user(sales, UserKind.TRADING_ACCOUNT_USER, sales = true)
  user(admin, UserKind.TRADING_ACCOUNT_USER, admin = true)
  user(outsider, UserKind.TRADING_ACCOUNT_USER, account = 71)

  /**
   * (record id, trader id, isForTest) to a record.
   */
  private type Make = (String, Int, Boolean) => GeneratedMessage

  /** (counterparty, firm, account, team) of a trader's records. */
  private def org(t: Int) =
    // `Set(...)(t)` is a membership test, so only trader, teammate and testTrader get team 80; for
    // example, org(colleague) gives (Some(50), Some(60), Some(70), None).
    if (t == outsider) (Some(51), Some(61), Some(71), None) else (Some(50), Some(60), Some(70), Some(80).filter(_ => Set(trader, teammate, testTrader)(t)))
  private def trade(id: String, t: Int, test: Boolean) = { val (c, f, a, team) = org(t)
    BlotterTradeEvent(id, isForTest = Some(test), cptyId = c, firmId = f, accountId = a, traderId = Some(t), teamId = team) }
  private def order(id: String, t: Int, test: Boolean) = { val (c, f, a, team) = org(t)
    BlotterOrderEvent(id = Some(id), isForTest = Some(test), cptyId = c, firmId = f, accountId = a, traderId = Some(t), teamId = team,
      isIncognito = Some(true), direction = Some(BuySell.BUY), quantity = Some(1000), outstandingQuantity = Some(400)) }
  private def fill(id: String, t: Int, test: Boolean) = { val (c, f, a, team) = org(t)
    // Built by position, so these arguments must follow the constructor's field order; the third
    // is left None.
    BlotterFillEvent(Some(id), Some(test), None, c, f, a, Some(t), team) }
  private def ioi(id: String, t: Int, test: Boolean) = { val (c, f, a, team) = org(t)
    BlotterStagedIoiEvent(id = Some(id), isForTest = Some(test), cptyId = c, firmId = f, accountId = a, traderId = Some(t), teamId = team,
      orderType = Some("IOI"), direction = Some(BuySell.SELL), quantity = Some(500)) }
  /**
   * Unlike the other makers, it sets no counterparty, firm, account or team, only row key, trader
   * and test flag.
   */
  private def action(id: String, t: Int, test: Boolean) = BlotterAttributedActionEvent(rowKey = Some(id), traderId = Some(t), isForTest = Some(test))

  private def handler(topic: String, userId: Int, data: Option[GeneratedMessage] = None) =
    // Both `.get` calls throw if the topic is not defined or has no response handler factory,
    // which fails the test. The session key carries the user id, and `data` becomes the request
    // payload.
    EudsTopics.topicDefinitions.find(_.name == topic).get.responseHandlerFactory.get
      .create(RequestEnvelope(topic, "trace", "event", Some(ValidatedUserSessionKey(userId, None)), data), cache, ActorRef.noSender)
  /**
   * Each envelope gets a new random UUID.
   */
  private def envelope(m: GeneratedMessage) = ResponseEnvelope("log", "trace", UUID.randomUUID.toString, Some(m))
  /**
   * Each topic's responses wrap a list of its events; any other data type fails with a MatchError.
   */
  private def events(r: ResponseEnvelope): Seq[GeneratedMessage] = r.data.get match {
    case e: BlotterTradeEvents => e.events
    case e: BlotterOrderEvents => e.events
    case e: BlotterFillEvents => e.events
    case e: BlotterStagedIoiEvents => e.events
    case e: BlotterAttributedActionEvents => e.events
  }
  private def idOf(m: GeneratedMessage): String = m match {
    case e: BlotterTradeEvent => e.id
    case e: BlotterOrderEvent => e.getId
    case e: BlotterFillEvent => e.getId
    case e: BlotterStagedIoiEvent => e.getId
    case e: BlotterAttributedActionEvent => e.getRowKey
  }
  /** The events the user's snapshot gives of these records. */
  private def seen(topic: String, userId: Int, records: GeneratedMessage*)(data: Option[GeneratedMessage] = None): Seq[GeneratedMessage] =
    // A snapshot can give several responses, and `flatMap` keeps their order.
    handler(topic, userId, data).handleSnapshot(records.map(envelope)).flatMap(events)
  private def seenIds(topic: String, userId: Int, records: GeneratedMessage*): Seq[String] = seen(topic, userId, records: _*)().map(idOf)

  /** 101 of the user's records and the hidden ones in the snapshot give batches of 100 and 1; live, one record gives one response, a hidden one none. */
  private def assertStream(topic: String, userId: Int, make: Make, hidden: GeneratedMessage*): Unit = {
    // 101 records make one full batch of 100 and a remainder of 1.
    val own = (1 to 101).map(i => make(s"own-$i", userId, false))
    val h = handler(topic, userId)
    // The leading string checks that a non-envelope item is skipped. The hidden records come after
    // the user's own, yet only the own ids in their original order may come out.
    val out = h.handleSnapshot(Seq[AnyRef]("not an envelope") ++ (own ++ hidden).map(envelope))
    assertEquals(Seq(100, 1), out.map(events(_).size))
    assertEquals(own.map(idOf), out.flatMap(events).map(idOf))
    // `handleResponse` gives an Option: Some with one event for a visible live record.
    assertEquals(Some(Seq("live")), h.handleResponse(envelope(make("live", userId, false))).map(events(_).map(idOf)))
    // Only the first hidden record is tried live.
    assertEquals(None, h.handleResponse(envelope(hidden.head)))
  }

  /**
   * Hidden are the outsider's record (another account) and a test record by trader, who is not a
   * test user.
   */
  @Test def tradesStream(): Unit = assertStream(StreamTodaysTrades, trader, trade, trade("other", outsider, false), trade("test", trader, true))

  @Test def ordersStream(): Unit = assertStream(StreamTodaysOrders, trader, order, order("other", outsider, false), order("test", trader, true))

  @Test def fillsStream(): Unit = assertStream(StreamTodaysFills, trader, fill, fill("other", outsider, false), fill("test", trader, true))

  @Test def stagedIoisStream(): Unit = assertStream(StreamTodaysStagedIois, trader, ioi, ioi("other", outsider, false), ioi("test", trader, true))

  /**
   * Action records carry no organisation fields, so only the test record is hidden here.
   */
  @Test def attributedActionsStream(): Unit = assertStream(StreamTodaysAttributedActions, trumid, action, action("test", trader, true))

  @Test def userKindsSeeTheirCounterpartysFirmsOrAccountsTradesAndFills(): Unit =
    // Runs the same visibility table for trades and then fills.
    Seq[(String, Make)](StreamTodaysTrades -> trade, StreamTodaysFills -> fill).foreach { case (topic, make) =>
      val records = Seq(trader, teammate, colleague, outsider).map(t => make(s"by-$t", t, false))
      def ids(ts: Int*) = ts.map(t => s"by-$t")
      assertEquals(ids(trader, teammate, colleague, outsider), seenIds(topic, trumid, records: _*), topic)
      assertEquals(ids(trader, teammate, colleague), seenIds(topic, cptyUser, records: _*), topic)
      assertEquals(ids(trader, teammate, colleague), seenIds(topic, firmUser, records: _*), topic)
      assertEquals(ids(trader, teammate), seenIds(topic, teammate, records: _*), topic)
      assertEquals(ids(colleague), seenIds(topic, colleague, records: _*), topic)
      // User 12345 is not in the cache and gets nothing.
      assertEquals(Nil, seenIds(topic, 12345, records: _*), topic)
    }

  @Test def attributedTradesFillsAndActionsOnlyForTrumidUsersAllowedToViewThem(): Unit = {
    // Both trades are at the outsider's account, so only the protocol decides what a TRUMID_USER
    // kind user sees.
    val trades = Seq(trade("plain", outsider, false), trade("attributed", outsider, false).withTradingProtocol(TradingProtocol.ATTRIBUTED_PROTOCOL))
    val fills = Seq(fill("plain", outsider, false), fill("attributed", outsider, false).withTradingProtocol(TradingProtocol.ATTRIBUTED_PROTOCOL))
    assertEquals(Seq("plain", "attributed"), seenIds(StreamTodaysTrades, trumid, trades: _*))
    assertEquals(Seq("plain"), seenIds(StreamTodaysTrades, blindTrumid, trades: _*))
    assertEquals(Seq("plain", "attributed"), seenIds(StreamTodaysFills, trumid, fills: _*))
    assertEquals(Seq("plain"), seenIds(StreamTodaysFills, blindTrumid, fills: _*))
    // Attributed actions reach no one here: not the user barred from attributed trades, not a
    // trading-account user, not a counterparty user.
    Seq(blindTrumid, trader, cptyUser).foreach(u => assertEquals(Nil, seenIds(StreamTodaysAttributedActions, u, action("a", trader, false)), s"user $u"))
  }

  @Test def salespersonAndAdminRequestsSeeTheAccountsTradesPerAccessType(): Unit = {
    def covered(id: String, by: Int) = trade(id, colleague, false).withAttributedTradeDetails(AttributedTradeDetails(salesCoverageList = Seq(SalesCoverage(Some(by)))))
    // 4242 is no cached user; the third trade is at another account and appears in no expectation.
    val trades = Seq(covered("mine", sales), covered("theirs", 4242), trade("other account", outsider, false))
    def ids(userId: Int, access: RequestAccessType) =
      // The access type travels as the request's data.
      seen(StreamTodaysTrades, userId, trades: _*)(Some(RequestAccessTypeMessage(Some(access)))).map(idOf)
    assertEquals(Seq("mine"), ids(sales, RequestAccessType.SALESPERSON))
    // With BASED_ON_USER_CONTEXT, both users behave like colleague in the visibility test, a
    // team-less account user seeing only its own trades, and none of these are theirs.
    assertEquals(Nil, ids(sales, RequestAccessType.BASED_ON_USER_CONTEXT))
    assertEquals(Seq("mine", "theirs"), ids(admin, RequestAccessType.ADMIN_CENTER))
    assertEquals(Nil, ids(admin, RequestAccessType.BASED_ON_USER_CONTEXT))
  }

  @Test def tradesGetTheirDisplayPriceAndLoseTheColumnsTheUserMayNotSee(): Unit = {
    // Price 6369/64 = 99.515625.
    val full = trade("t", trader, false).copy(traderFullname = Some("Name"), salespersonPrimary = Some("Sales"),
      reference = Some("ref"), uti = Some("uti"), price = Some(Rational(Some(6369), Some(64))), hedgeOrSpot = Some(HedgeOrSpot.UST_HEDGE))
    // The second trade differs only in id and in having no hedge-or-spot value.
    def view(userId: Int) = seen(StreamTodaysTrades, userId, full, full.copy(id = "plain", hedgeOrSpot = None))().map {
      case t: BlotterTradeEvent => (t.traderFullname, t.salespersonPrimary, t.reference, t.uti, t.displayPrice)
    }
    // With UST_HEDGE the price is shown in 32nds, 99 + 16.5/32 = 99.515625, written "99-16+" with
    // "+" for the half; without it, as the decimal. This user keeps name, salesperson and
    // reference but loses uti.
    assertEquals(Seq((Some("Name"), Some("Sales"), Some("ref"), None, Some("99-16+")), (Some("Name"), Some("Sales"), Some("ref"), None, Some("99.515625"))), view(trumid))
    assertEquals(Seq((None, None, None, None, Some("99-16+")), (None, None, None, None, Some("99.515625"))), view(cptyUser))
    assertEquals(Seq((None, None, None, None, Some("99-16+")), (None, None, None, None, Some("99.515625"))), view(firmUser))
    // The trader loses name and salesperson but keeps reference and uti.
    assertEquals(Seq((None, None, Some("ref"), Some("uti"), Some("99-16+")), (None, None, Some("ref"), Some("uti"), Some("99.515625"))), view(trader))
  }

  @Test def incognitoOrdersAndStagedIoisShowDirectionAndQuantityOnlyToTheTraderAndTeam(): Unit = {
    val incognito = order("incognito", trader, false)
    // Same order, not incognito, so its direction and quantities stay visible to anyone who sees
    // it.
    val lit = incognito.copy(id = Some("lit"), isIncognito = Some(false))
    def orders(userId: Int) = seen(StreamTodaysOrders, userId, incognito, lit)().map {
      case o: BlotterOrderEvent => (o.getId, o.direction, o.quantity, o.outstandingQuantity)
    }
    val (shown, masked) = (("incognito", Some(BuySell.BUY), Some(1000L), Some(400L)), ("incognito", None, None, None))
    val litShown = ("lit", Some(BuySell.BUY), Some(1000L), Some(400L))
    assertEquals(Seq(shown, litShown), orders(trader))
    assertEquals(Seq(shown, litShown), orders(teammate))
    // Colleague shares the account but not team 80, so the incognito order is masked.
    assertEquals(Seq(masked, litShown), orders(colleague))
    assertEquals(Seq(masked, litShown), orders(cptyUser))
    // The outsider's account is 71, so neither order is visible.
    assertEquals(Nil, orders(outsider))
    // `ioi` sets no incognito flag, yet the staged IOI is still masked for everyone outside the
    // trader's team.
    def iois(userId: Int) = seen(StreamTodaysStagedIois, userId, ioi("i", trader, false))().map {
      case i: BlotterStagedIoiEvent => (i.direction, i.quantity)
    }
    assertEquals(Seq((Some(BuySell.SELL), Some(500L))), iois(teammate))
    assertEquals(Seq((None, None)), iois(colleague))
    assertEquals(Seq((None, None)), iois(firmUser))
    assertEquals(Nil, iois(outsider))
  }

  @Test def testRecordsReachOnlyTestUsers(): Unit =
    // Each row: topic, maker, a real user who may see the topic, and the matching test user.
    Seq[(String, Make, Int, Int)]((StreamTodaysTrades, trade, trader, testTrader), (StreamTodaysOrders, order, trader, testTrader),
      (StreamTodaysFills, fill, trader, testTrader), (StreamTodaysStagedIois, ioi, trader, testTrader),
      (StreamTodaysAttributedActions, action, trumid, testTrumid)).foreach {
      case (topic, make, realUser, testUser) =>
        // Both records are by trader, so only the test flag differs.
        val records = Seq(make("real", trader, false), make("test", trader, true))
        assertEquals(Seq("real"), seenIds(topic, realUser, records: _*), topic)
        assertEquals(Seq("test"), seenIds(topic, testUser, records: _*), topic)
    }
}
