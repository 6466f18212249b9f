/*
 * Checks the rules the DAO's queries and upserts rely on: who may see which rows, how repeated
 * writes of the same key merge, and which row of a trade a query returns. Each test writes through
 * the `dao` persist methods and reads back through its query methods or through plain SQL, then
 * compares a compact projection so a mismatch shows which rule broke. The database is shared with
 * other tests, so every test uses its own id prefix (q, ng-, st-, ck-, uf-) and filters reads by
 * it.
 */
package talrenor.euds.dao

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import slick.jdbc.PostgresProfile.api._
import talrenor.core.entity._
import talrenor.gum.message.User
import talrenor.ioistaging.message.{IoiStagingStatus, StagedIoi}
import talrenor.spok.message._

import DaoFixture._

/** The rules the DAO's queries and upserts rest on. */
class DaoRulesTest {

  /**
   * Each user context is checked against all four entity kinds at once, so a change to one query's
   * filter shows up as one changed letter in one expected string.
   */
  @Test def queriesShowEachUserOnlyWhatItsContextMaySee(): Unit = {
    // A rows belong to account 30 (firm 20, counterparty 10), B rows to account 31 (21, 11); B trades and fills are attributed.
    for ((label, acct) <- Seq("A" -> 30, "B" -> 31)) {
      await(dao.persistOrder("trace", "ev", orderEvent(order("qo-" + label, 1, acct)), cache))
      await(dao.persistStagedIoi("trace", "ev", StagedIoi(Some(order("qs-" + label, 1, acct)), Some(IoiStagingStatus.IOI_STAGED)), None, cache))
      await(dao.persistTrade("ev", trade("qt-" + label, acct, attributed = label == "B"), Map.empty, None, None))
      await(dao.persistFills(Seq(FillData("ev", fill("qf-" + label, 1, acct, attributed = label == "B"), Some(ref), None))))
    }
    // Reduces the ids a query returned to the labels of the rows it saw. For example, fill id
    // "qf-B-s" loses its "-s" side suffix, becomes "qf-B" and yields 'B'. Taking distinct letters
    // makes the two side events of one fill count once, and sorting makes "AB" independent of row
    // order.
    def labels(ids: Seq[String]) = ids.filter(_.startsWith("q")).map(_.stripSuffix("-b").stripSuffix("-s").last).distinct.sorted.mkString
    // Returns four space-separated label strings in the order orders, staged IOIs, trades, fills.
    // A kind with no visible rows gives an empty string, so "B B  " means B's order and staged IOI
    // but no trades or fills.
    def visible(user: Option[UserContext]) = Seq(
      await(dao.getOrdersByQuery(user, OrdersQueryRequest(orderId = Seq("qo-A", "qo-B")))).orders.flatMap(_.sequence),
      await(dao.getStagedIoisByQuery(TraderId(3001), user, StagedIoiQueryRequest(stagedIoiId = Seq("qs-A", "qs-B")))).orders.flatMap(_.sequence),
      await(dao.getTradesByQuery(user, TradesQueryRequest())).trades.map(_.id),
      await(dao.getFillsByQuery(user, FillsQueryRequest())).fills.flatMap(_.id)
    ).map(labels).mkString(" ")
    // Without canViewAttributedTrades, the attributed B trade and fill drop out while B's order
    // and staged IOI stay visible ("AB AB A A"). A trading-firm user of firm 21 sees B's orders
    // but none of its attributed trades or fills. Account user 3003 of account 30 without ops or
    // trader rights sees nothing.
    val expected = Seq(
      TrumidUserContext(User(), canViewAttributedTrades = true) -> "AB AB AB AB",
      TrumidUserContext(User(), canViewAttributedTrades = false) -> "AB AB A A",
      CounterpartyUserContext(User(), 10) -> "A A A A",
      TradingFirmUserContext(User(), 21) -> "B B  ",
      accountUser(3001, 30, ops = true) -> "A A A A",
      accountUser(3002, 31, trader = true, canView = true) -> "B B B B",
      accountUser(3002, 31, trader = true) -> "B B  ",
      accountUser(3003, 30) -> "   ")
    // A missing user context (None) is appended and must see nothing at all, giving four empty
    // categories, "   ".
    assertEquals(expected.map(_._2) :+ "   ", (expected.map(e => Some(e._1)) :+ None).map(visible))
  }

  /**
   * Each negotiation query returns the session as seen from the caller's side, so the participant
   * id it carries tells which side's rule matched.
   */
  @Test def negotiationQueriesFollowTraderTeamAccountAndDesk(): Unit = {
    await(dao.persistAttributedStateEvent("trace", "ev-ng-1", stateEvent("ng-1", 3001, now), contextProvider, cache))
    val q = SalesNegotiationsQueryRequest()
    // the other side of session ng-1 (initiator 3001 of team 100, recipient 3002 of account 31, desk 5) as each query sees it
    def other(f: scala.concurrent.Future[Seq[talrenor.attributed.message.BlotterAttributedUserEvent]]) =
      // Keeps only session ng-1, because other tests' sessions share the table, and reduces each
      // event to the participant's id.
      await(f).filter(_.getSession.sessionId.contains("ng-1")).flatMap(_.getAttributedUserEvent.getParticipant.id)
    // Expected, in order: the unrestricted query sees initiator 3001. A salesperson of account 31
    // on desk 5 sees it, but one on desk 6 does not. Recipient 3002 queried as trader sees the
    // other side, 3001. Team 100 sees its counterparty, 3002. An unrelated trader, 3999, sees
    // nothing.
    assertEquals(Seq(Seq(3001), Seq(3001), Nil, Seq(3001), Seq(3002), Nil), Seq(
      dao.getTrumidNegotiationsByQuery(None, q),
      dao.getSalesNegotiationsByQuery(3009, 31, isSalesperson = true, canViewAttributedNegotiations = true, Seq(5), None, q),
      dao.getSalesNegotiationsByQuery(3009, 31, isSalesperson = true, canViewAttributedNegotiations = true, Seq(6), None, q),
      dao.getTraderNegotiationsByQuery(TraderId(3002), None, q),
      dao.getTraderNegotiationsByQuery(TeamId(100), None, q),
      dao.getTraderNegotiationsByQuery(TraderId(3999), None, q)).map(other))
  }

  /**
   * Persisting a trade again updates its row in place, but the STP status already set on it
   * survives the update.
   */
  @Test def tradeUpsertKeepsStpStatusAndQueriesKeepTheFinalRowOfATrade(): Unit = {
    await(dao.persistTrade("ev", trade("st-1", 30), Map.empty, None, None))
    // Returns the number of rows updated together with the final trades for the given ids, here 1
    // and st-1.
    assertEquals((1, Seq("st-1")), await(dao.updateStpStatusAndGetFinalTrades("st-1", StpStatus.STP_CONFIRMED, Seq("st-1"))) match { case (n, t) => (n, t.map(_.id)) })
    // An unknown trade id updates nothing and returns no trades; it does not fail.
    assertEquals((0, Nil), await(dao.updateStpStatusAndGetFinalTrades("st-none", StpStatus.STP_CONFIRMED, Nil)))
    // Re-sending the same trade under a new event id, this time with a friendly trade id,
    // exercises the upsert path.
    await(dao.persistTrade("ev2", trade("st-1", 30).withFriendlyTradeId("F1"), Map.empty, None, None))
    // Exactly one row shows that the upsert matched on trade_id. The event id comes from the new
    // write, while the STP status keeps its earlier value.
    assertEquals(Seq(("STP_CONFIRMED", "ev2")), run(sql"select stp_status, event_id from euds.trades where trade_id = 'st-1'".as[(String, String)]))
    // a later non-final row of st-1, and st-2 with only a non-final row
    run(sqlu"""insert into euds.trades (trade_id, trade_type, trade_date, account_id) values
      ('st-1', 'PRELIMINARY', current_date + 1, 30), ('st-2', 'PRELIMINARY', current_date, 30)""")
    // The window is now plus or minus one day (86400000 ms), which covers both today's and
    // tomorrow's trade_date rows.
    val range = TradesQueryRequest(Some(now - 86400000L), Some(now + 86400000L))
    val trades = await(dao.getTradesByQuery(Some(TrumidUserContext(User(), canViewAttributedTrades = true)), range)).trades.filter(_.id.startsWith("st-"))
    // st-1 resolves to its FINAL row with the friendly id, even though a PRELIMINARY row dated one
    // day later exists. st-2 has no final row and falls back to its PRELIMINARY one.
    assertEquals(Seq(("st-1", Some(TradeType.FINAL), Some("F1")), ("st-2", Some(TradeType.PRELIMINARY), None)), trades.map(t => (t.id, t.tradeType, t.friendlyTradeId)).sortBy(_._1))
  }

  /**
   * ck-1 and ck-2 are attributed trades on opposite sides of swarm "ck"; ck-3 is an unattributed
   * trade in the same swarm.
   */
  @Test def checkForTradesPairsAttributedTradesWithAndWithoutThePollingFix(): Unit = {
    Seq(trade("ck-1", 30, attributed = true, swarm = "ck"), trade("ck-2", 31, attributed = true, BuySell.SELL, "ck"), trade("ck-3", 30, swarm = "ck"))
      .foreach(t => await(dao.persistTrade("ev", t, Map.empty, None, None)))
    // ck-4 exists only as a bare PRELIMINARY attributed-protocol row, with no persisted trade
    // behind it.
    run(sqlu"insert into euds.trades (trade_id, trade_type, trading_protocol) values ('ck-4', 'PRELIMINARY', 'ATTRIBUTED_PROTOCOL')")
    // With the fix, attributed ck-1 comes back paired with its opposite side ck-2. Unattributed
    // ck-3 comes back alone, and ck-4 without the fix returns just its own id.
    assertEquals(Seq(Seq("ck-2", "ck-1"), Seq("ck-3"), Seq("ck-4")),
      Seq("ck-1" -> true, "ck-3" -> true, "ck-4" -> false).map { case (id, fix) => await(dao.checkForTrades(id, fix)) })
    // With the fix on, the bare ck-4 row makes the call fail with NoSuchElementException instead
    // of returning an empty result.
    assertThrows(classOf[NoSuchElementException], () => { await(dao.checkForTrades("ck-4", enableStpPollingFix = true)); () })
  }

  @Test def laterVersionsReplaceFillsAndAStoredOrderVersionIsKept(): Unit = {
    // Version 2 is written before version 1, which arrives late with a different account.
    Seq(2 -> 31, 1 -> 30).foreach { case (v, acct) => await(dao.persistFills(Seq(FillData("ev", fill("uf-1", v, acct), Some(ref), None)))) }
    def fillAccounts = collect(dao.getFillsById(Seq(fillUuid("uf-1")))).map(_.accountId)
    // The late version 1 did not overwrite version 2; both side events of the fill still carry
    // account 31.
    assertEquals(Seq(Some(31), Some(31)), fillAccounts)
    await(dao.persistFills(Seq(FillData("ev", fill("uf-1", 3, 30), Some(ref), None))))
    // A higher version, 3, replaces the stored fill, so both sides now carry account 30.
    assertEquals(Seq(Some(30), Some(30)), fillAccounts)
    // The same order id and version is written twice with different quantities.
    Seq(1000L, 2000L).foreach(q => await(dao.persistOrder("trace", "ev", orderEvent(order("uo-1", 1, 30, qty = q)), cache)))
    // The first stored quantity, 1000, is kept: a repeated order version does not overwrite the
    // stored one.
    assertEquals(Seq(Some(1000L)), await(dao.getOrder("uo-1", 1)).orders.map(_.quantity))
  }
}
