/*
 * Runs the service end to end in attributed mode. It publishes users and an instrument on ingress
 * topics, seeds gum tables with SQL, publishes attributed state events for one session, then waits
 * for the matching action records on the egress topic and checks the stored rows. setUp must
 * finish, caches included, before any state event is sent, because names, accounts and
 * descriptions are resolved at processing time. The broker and database are shared, so every id is
 * derived from a random base and each read filters by this session.
 */
package talrenor.euds.jobs

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import talrenor.attributed.message._
import talrenor.common.pubsub.kafka.topics._
import talrenor.core.message.{Rational, ResponseEnvelope}
import talrenor.core.util.postgres.ExtendedSlickPostgresDriver.plainAPI._
import talrenor.euds.TestDb
import talrenor.euds.TestService._
import talrenor.gum.message.{AttributedUser, User, UserEntity, UserKind}
import talrenor.microswarm.message.{SwarmOrder, SwarmOrderLeg}
import talrenor.secmaster.message.{BondInfo, InstrumentRefData}
import talrenor.spok.message.{BlotterAttributedActionEvent, BuySell}

import java.util.Base64
import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.Random

/** AttributedTradesMode: state events of an attributed session in, rows stored, the session's actions out by row key. */
class AttributedJobTest {
  /**
   * The base is a multiple of 100 between 100000 and 899900. Every id a run uses is base plus at
   * most 14, so runs with different bases never share an id.
   */
  private val base = 100000 + Random.nextInt(8000) * 100
  private val (initiator, recipient, instrument, desk) = (base + 1, base + 2, base + 3, base + 4)
  private val sid = s"session-$base"

  /** Both traders in the entity cache, their accounts (base + 11, base + 12) and the desk in gum, the instrument in its cache. */
  private def setUp(): Unit = {
    start()
    // Account names are written to gum base64-encoded; the later checks expect the decoded
    // "Acct<id>", so the service decodes them.
    def b64(s: String) = Base64.getEncoder.encodeToString(s.getBytes)
    Seq(initiator, recipient).foreach { id =>
      // Each trader is its own team, and its account is its id plus 10.
      publish(OmniGumEntitiesLogIngress.name, s"user-$id", UserEntity(id, UserKind.TRADING_ACCOUNT_USER,
        Some(User(firstName = Some(s"F$id"), lastName = Some("L"))), accountId = Some(id + 10), teamId = Some(id), isTrader = Some(true)))
      sql(s"INSERT INTO gum.actors VALUES ($id, ${id + 10}); INSERT INTO gum.trading_accounts VALUES (${id + 10}, '${b64(s"Acct$id")}', '${b64(s"A$id")}')")
    }
    sql(s"INSERT INTO gum.desks VALUES ($desk, 'Desk$desk')")
    publish(SecmasterInstrumentsLogIngress.name, s"instrument-$instrument", InstrumentRefData(instrumentId = Some(instrument),
      bondInfo = Some(BondInfo(cusip = Some(s"C$instrument"), longDescription = Some(s"Bond $instrument")))))
    // Waits until the entity and instrument caches hold the new data; a state event processed
    // earlier would miss the names and descriptions the assertions expect.
    assertTrue(eventually()(cacheFactory.entityCache.getTradingAccountUserContext(recipient)).isDefined)
    assertTrue(eventually()(instrumentCache.getInstrumentById(instrument)).isDefined)
  }

  /**
   * Splices the raw statements with #$, with no bind parameters, and waits at most 10 seconds.
   */
  private def sql(statements: String): Unit = Await.result(TestDb.db.run(sqlu"#$statements"), 10.seconds)
  /**
   * Counts only this run's session rows, because other runs write to the same tables.
   */
  private def count(table: String): Int = Await.result(TestDb.db.run(
    sql"select count(*) from #$table where session_id = $sid".as[Int].head), 10.seconds)

  private def order(trader: Int, direction: BuySell, quantity: Long) = SwarmOrder(orderId = Some(s"o-$trader"), version = Some(1),
    legs = Seq(SwarmOrderLeg(instrumentId = Some(instrument), price = Some(Rational(Some(101), Some(1))),
      currentQuantity = Some(quantity), orderDirection = Some(direction))))

  private def participant(trader: Int, order: Option[SwarmOrder]) = SessionParticipant(traderId = Some(trader), order = order,
    participant = Some(AttributedUser(id = Some(trader), firstName = Some(s"F$trader"), lastName = Some("L"), teamId = Some(trader))))

  /** The session with the initiator's order (and the recipient's, once given); one QUOTE action by the actor at ts. */
  private def stateEvent(ts: Long, actor: Int, recipientOrder: Option[SwarmOrder]) = StateEvent(Some(AttributedSessionEvent(
    sessionId = Some(sid), instrumentId = Some(instrument), sessionStartTimestamp = Some(ts - 1000), expectedTraderId = Some(recipient),
    dealerDeskId = Some(desk), initiator = Some(participant(initiator, Some(order(initiator, BuySell.BUY, 1000)))),
    recipient = Some(participant(recipient, recipientOrder)))),
    Seq(StateActionEvent(action = Some(StateAction.STATE_ACTION_QUOTE), traderId = Some(actor), actioningUserId = Some(actor))), Some(ts))

  /**
   * The (key, action) records of this session on the EUDS attributed-actions topic, once there are n. Other service
   * instances on the shared broker (other test JVMs) publish the session too, from databases without this test's
   * gum accounts: only this instance's actions carry an account name.
   */
  private def published(n: Int): Seq[(String, BlotterAttributedActionEvent)] =
    // Reads records until the stop condition holds, keeping only the actions of this session that
    // carry an account name.
    read(SpokEudsAttributedActionsEgress.name)(_.data.exists {
      case a: BlotterAttributedActionEvent => a.sessionId.contains(sid) && a.accountName.isDefined
      case _ => false
    })(_.size >= n).map { case (key, envelope) => key -> envelope.data.get.asInstanceOf[BlotterAttributedActionEvent] }

  @Test def initiationAndResponseAreStoredAndTheirActionsPublishedByRowKey(): Unit = {
    setUp()
    val ts = System.currentTimeMillis
    // The initiation: only the initiator has an order, and the initiator performs the action.
    publish(AttributedStateeventLogIngress.name, sid, stateEvent(ts, initiator, None))
    assertEquals(1, published(1).size)
    // The response one second later: the recipient adds a SELL order for 500 and performs the
    // action.
    publish(AttributedStateeventLogIngress.name, sid, stateEvent(ts + 1000, recipient, Some(order(recipient, BuySell.SELL, 500))))
    val actions = published(2)
    assertEquals(2, actions.size)
    // Each record's topic key equals the rowKey inside the action.
    actions.foreach { case (key, a) => assertEquals(Some(key), a.rowKey) }
    // Each action names the other party as counterparty, carries its own trader's order and legs,
    // and shows the trader name as "last,first".
    assertEquals(Seq(
      (Some(ts), Some(initiator), Some(s"L,F$initiator"), Some(s"Acct$initiator"), Some(recipient), Some(s"o-$initiator"), Seq((Some(BuySell.BUY), Some(1000L)))),
      (Some(ts + 1000), Some(recipient), Some(s"L,F$recipient"), Some(s"Acct$recipient"), Some(initiator), Some(s"o-$recipient"), Seq((Some(BuySell.SELL), Some(500L))))),
      actions.map(_._2).map(a => (a.ts, a.traderId, a.traderName, a.accountName, a.counterpartyTraderId, a.orderId,
        a.orderLegs.map(l => (l.direction, l.quantity)))))
    assertEquals(Seq(Some(s"Bond $instrument")), actions.map(_._2.instrumentDescription).distinct)
    assertEquals(Seq(Some(s"Desk$desk")), actions.map(_._2.dealerDeskName).distinct)

    // Two events give two stored actions and two stored orders for the session.
    assertEquals((2, 2), (count("euds.attributed_actions"), count("euds.attributed_orders")))
    // the session holds the latest view; the expected trader's account comes from the entity cache
    assertEquals((Some("SELL"), Some(recipient + 10), Some(s"C$instrument")), Await.result(TestDb.db.run(
      sql"""select recipient_direction, expected_trader_account_id, cusip from euds.attributed_sessions where session_id = $sid"""
        .as[(Option[String], Option[Int], Option[String])].head), 10.seconds))
  }

  @Test def aRedeliveredEventStoresNothingMore(): Unit = {
    setUp()
    // publish returns the envelope it sent, so the exact same bytes can be sent again.
    val envelope: ResponseEnvelope = publish(AttributedStateeventLogIngress.name, sid, stateEvent(System.currentTimeMillis, initiator, None))
    assertEquals(1, published(1).size)
    // Sends the serialized envelope unchanged, as a broker redelivery would.
    publish(AttributedStateeventLogIngress.name, sid, envelope.toProto.toByteArray)
    // the redelivery publishes the same stored action again, under the same key
    val actions = published(2)
    // Both records carry one key, so the redelivery republished the stored action and did not
    // create a new one.
    assertEquals(1, actions.map(_._1).distinct.size)
    assertEquals((1, 1), (count("euds.attributed_actions"), count("euds.attributed_orders")))
    // The order's single leg was not stored twice either.
    assertEquals(1, Await.result(TestDb.db.run(sql"""select count(*) from euds.attributed_order_legs l
      join euds.attributed_orders o on o.id = l.attributed_order_id where o.session_id = $sid""".as[Int].head), 10.seconds))
  }
}
