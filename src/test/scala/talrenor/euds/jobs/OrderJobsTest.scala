/*
 * Tests the order-side jobs end to end. Each test publishes messages to an ingress topic of the
 * running service, then waits for blotter events on an egress topic and for rows in the euds
 * schema. The shared setup in the companion object publishes a trader, a user without a trading
 * account, an instrument and a ten-year benchmark, all built from a random base number b. It waits
 * until the caches hold them, so the jobs can enrich what follows. Ids carry a per-test prefix and
 * the value of b, which keeps runs apart; blotter keys are the order id, an underscore and the
 * version.
 */
package talrenor.euds.jobs

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import talrenor.common.pubsub.kafka.topics._
import talrenor.core.message.{Rational, ResponseEnvelope}
import talrenor.core.util.postgres.ExtendedSlickPostgresDriver.plainAPI._
import talrenor.euds.TestDb
import talrenor.euds.TestService._
import talrenor.gum.message.{User, UserEntity, UserKind}
import talrenor.ioistaging.message.{IoiStagingStatus, StagedIoi}
import talrenor.limits.message.{Placement, PlacementStatus}
import talrenor.microswarm.message._
import talrenor.secmaster.message.{BondInfo, InstrumentRefData, Tenor, USTBenchmark}
import talrenor.spok.message.{BlotterOrderEvent, BlotterStagedIoiEvent, BuySell, HedgeOrSpot, PricingConvention}

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.Random

/** The order, placement, staged-IOI, order-book and fat-finger jobs through Flows as TestService joins them. */
class OrderJobsTest {
  import OrderJobsTest._

  /**
   * An accepted order event is published as blotter event id_1, enriched with the cusip and
   * description of instrument b from setup. It is stored as one status row, one accepted row and
   * no rejected row for its event id, plus one order and one leg whose reference benchmark comes
   * from the instrument's ten-year tenor.
   */
  @Test def acceptedOrderEventIsStoredWithItsLegsAndPublishedUnderItsKey(): Unit = {
    setup
    val id = s"oj-o$b"
    // The returned envelope's event id is the key of the request tables counted below.
    val ev = publish(MicroswarmOrdersResponseIngress.name, id, orderEvent(order(id), OrderStatusType.ORDER_ACCEPTED))
    // Filtering by blotter id keeps other tests' events on the shared topic out of the result.
    val out = read(SpokEudsOrdersLogEgress.name)(blotterId(_).contains(s"${id}_1"))()
    // With distinct, repeats of the same key still pass, but any second key fails.
    assertEquals(Seq(s"${id}_1"), out.map(_._1).distinct)
    assertEquals(Some((Some(s"C$b"), Some(s"Bond $b"), Some(OrderStatusType.ORDER_ACCEPTED))),
      out.headOption.flatMap(_._2.data).collect { case o: BlotterOrderEvent => (o.bondId, o.instrumentDescription, o.status) })
    // Each prefix becomes a query such as select count(*) from euds.accepted_order_requests where
    // order_version = 1 and event_id = ?, with the event id bound as the parameter.
    assertEquals(Seq(1, 1, 0), Seq("order_request_status where status = 'Accepted' and", "accepted_order_requests where order_version = 1 and",
      "rejected_order_requests where").map(t => count(s"$t event_id =", ev.eventId)))
    assertEquals(Seq(1, 1), Seq("orders where order_version = 1 and", "orders_legs where reference_ust = 'TEN_YEAR' and")
      .map(t => count(s"$t order_id =", id)))
  }

  /**
   * A new placement is published as blotter version 1, and an updated one as version 2 with status
   * ORDER_AMENDED. The order timestamp stays 1000 from the first version, though the update
   * carries 2000. Account and bond come from trader b and instrument b.
   */
  @Test def placementVersionsAreStoredAndPublishedUnderTheirKeys(): Unit = {
    setup
    val id = s"oj-p$b"
    def placement(status: PlacementStatus, ts: Long) = Placement(placementId = Some(id), traderId = Some(b), timestamp = Some(ts),
      status = Some(status), instrumentId = Some(b), direction = Some(BuySell.SELL), originalQuantity = Some(500), currentQuantity = Some(400))
    publish(LimitsPlacementLogIngress.name, id, placement(PlacementStatus.PLACEMENT_NEW, 1000L))
    // Waiting for version 1 here means the update is only sent after the new placement was
    // handled.
    assertEquals(Seq(s"${id}_1"), read(SpokEudsOrdersLogEgress.name)(blotterId(_).contains(s"${id}_1"))().map(_._1).distinct)
    publish(LimitsPlacementLogIngress.name, id, placement(PlacementStatus.PLACEMENT_UPDATED, 2000L))
    val out = read(SpokEudsOrdersLogEgress.name)(blotterId(_).contains(s"${id}_2"))()
    assertEquals(Seq(s"${id}_2"), out.map(_._1).distinct)
    assertEquals(Some((Some(OrderStatusType.ORDER_AMENDED), Some(1000L), Some(b), Some(s"C$b"))),
      out.headOption.flatMap(_._2.data).collect { case o: BlotterOrderEvent => (o.status, o.orderTimestamp, o.accountId, o.bondId) })
    // created_by_id is the placement's trader b.
    assertEquals(1, count(s"orders where order_version = 2 and created_by_id = $b and order_id =", id))
  }

  /**
   * A staged IOI with status IOI_STAGED is published as id_1 and stored with one leg row carrying
   * the instrument's cusip.
   */
  @Test def stagedIoiIsStoredWithTheTradersTestFlagAndPublished(): Unit = {
    setup
    val id = s"oj-s$b"
    publish(SpokIoistagingStatusResponseIngress.name, id, StagedIoi(Some(order(id)), Some(IoiStagingStatus.IOI_STAGED)))
    val out = read(SpokEudsStagedioisLogEgress.name)(blotterId(_).contains(s"${id}_1"))()
    assertEquals(Seq(s"${id}_1"), out.map(_._1).distinct)
    // isForTest is true because trader b was published in setup with isForTest = true.
    assertEquals(Some((Some(true), Some(s"C$b"))),
      out.headOption.flatMap(_._2.data).collect { case s: BlotterStagedIoiEvent => (s.isForTest, s.bondId) })
    assertEquals(Seq(1, 1), Seq("staged_iois where is_for_test and", s"staged_ioi_legs where cusip = 'C$b' and").map(t => count(s"$t order_id =", id)))
  }

  /**
   * An order book is stored as one row with the instrument's cusip, and each of its buy and sell
   * orders as a swarm order with its leg.
   */
  @Test def orderBookIsStoredWithItsOrdersLegsAndRefData(): Unit = {
    setup
    val id = s"oj-b$b"
    publish(MicroswarmOrderbookLogIngress.name, id, OrderBook(Some(b), Some(b + 1), swarmPhaseId = Some(id),
      buyOrders = Seq(order(s"$id-1")), sellOrders = Seq(order(s"$id-2", BuySell.SELL))))
    // eventually polls until the count is exactly 1; an undefined result means it never was.
    assertTrue(eventually()(Some(count(s"order_book where cusip = 'C$b' and swarm_phase_id =", id)).filter(_ == 1)).isDefined)
    // zipWithIndex gives index 0 to BUY and 1 to SELL, matching the ids id-1 and id-2 built above.
    // Each count needs order and leg to carry that direction, and the leg to carry the cusip and
    // the ten-year reference.
    assertEquals(Seq(1, 1), Seq(BuySell.BUY, BuySell.SELL).zipWithIndex.map { case (d, i) =>
      count(s"swarm_orders o join euds.swarm_order_legs l using (order_id) where o.direction = '${d.name}' and l.direction = '${d.name}' " +
        s"and l.cusip = 'C$b' and l.reference_ust = 'TEN_YEAR' and o.order_id =", s"$id-${i + 1}")
    })
  }

  /**
   * Fat-finger confirmations are stored both for top-level trading requests and for requests
   * nested in a compound request.
   */
  @Test def fatFingerConfirmationsAreStoredAlsoInsideCompoundRequests(): Unit = {
    setup
    val id = s"oj-f$b"
    val ff = Some(FatFingerConfirmation(Some(FatFingerType.FAT_FINGER_PRICE), Some("sure?")))
    // Wraps each action in a CompoundOrderAction, in the order given.
    def compound(actions: CompoundOrderAction.ActionType*) = CompoundOrderRequest(actions.map(CompoundOrderAction(_)))
    // Four requests carry a confirmation, ids id-1 to id-4: two at top level and two nested in one
    // compound request. All are sent as trader b on the trading subtopic.
    Seq(AddOrderRequest(Some(s"$id-1"), ff), CancelNewOrderRequest(Some(s"$id-2"), ff, omsOrderId = Some("oms")),
      compound(CompoundOrderAction.ActionType.AddOrderRequest(AddOrderRequest(Some(s"$id-3"), ff)),
        CompoundOrderAction.ActionType.CancelNewOrderRequest(CancelNewOrderRequest(Some(s"$id-4"), ff))))
      .foreach(request(MicroswarmTradingRequestIngress.name, "trading", _, b))
    // The like pattern id-% matches all four ids, and waiting for exactly 4 proves the nested ones
    // were stored too.
    assertEquals(Some(4), eventually()(Some(count("fat_finger where fat_finger_type = 'FAT_FINGER_PRICE' and order_id like", s"$id-%")).filter(_ == 4)))
    // Only the cancel request sets an OMS order id, and it is stored on that request's row.
    assertEquals(1, count("fat_finger where oms_order_id = 'oms' and order_id =", s"$id-2"))
  }

  /**
   * Events missing a status, a trading account or a confirmation leave no order, staged IOI or
   * fat-finger row. Rejected orders still leave their request rows.
   */
  @Test def eventsWithoutWhatTheJobNeedsStoreAndPublishNothing(): Unit = {
    setup
    val id = s"oj-n$b"
    // Each topic gets its events without result first, then one with a result that shows they were taken.
    val rejected = publish(MicroswarmOrdersResponseIngress.name, s"$id-r", orderEvent(order(s"$id-r"), OrderStatusType.ORDER_REJECTED))
    // An order event with no status event: nothing is stored or published.
    publish(MicroswarmOrdersResponseIngress.name, s"$id-u", SwarmOrderEvent(Some(order(s"$id-u"))))
    publish(MicroswarmOrdersResponseIngress.name, s"$id-a", orderEvent(order(s"$id-a"), OrderStatusType.ORDER_ACCEPTED))
    // A placement of user b + 1, who has no trading account: nothing is stored or published.
    publish(LimitsPlacementLogIngress.name, s"$id-p", Placement(placementId = Some(s"$id-p"), traderId = Some(b + 1), instrumentId = Some(b)))
    // The same placement shape for trader b is published as q_1, showing that the placements were
    // taken.
    publish(LimitsPlacementLogIngress.name, s"$id-q", Placement(placementId = Some(s"$id-q"), traderId = Some(b), instrumentId = Some(b)))
    publish(SpokIoistagingStatusResponseIngress.name, s"$id-s", StagedIoi(Some(order(s"$id-s"))))
    publish(SpokIoistagingStatusResponseIngress.name, s"$id-t", StagedIoi(Some(order(s"$id-t")), Some(IoiStagingStatus.IOI_STAGED)))
    // Only f5 has a confirmation, so the five requests give one fat_finger row, though they
    // include a cancel-order request and a compound one.
    Seq(AddOrderRequest(Some(s"$id-f1")), CancelNewOrderRequest(Some(s"$id-f2")), CancelOrderRequest(Some(s"$id-f3")),
      CompoundOrderRequest(Seq(CompoundOrderAction(CompoundOrderAction.ActionType.AddOrderRequest(AddOrderRequest(Some(s"$id-f4")))))),
      AddOrderRequest(Some(s"$id-f5"), Some(FatFingerConfirmation(Some(FatFingerType.FAT_FINGER_PRICE)))))
      .foreach(request(MicroswarmTradingRequestIngress.name, "trading", _, b))

    // The last argument of read is here a stop condition: it is met once two distinct keys, a_1
    // and q_1, have been seen.
    val orders = read(SpokEudsOrdersLogEgress.name)(blotterId(_).exists(_.startsWith(id)))(_.map(_._1).distinct.size >= 2)
    assertEquals(Set(s"$id-a_1", s"$id-q_1"), orders.map(_._1).toSet)
    assertEquals(Seq(s"$id-t_1"), read(SpokEudsStagedioisLogEgress.name)(blotterId(_).exists(_.startsWith(id)))().map(_._1).distinct)
    // Waits for any row, then requires exactly one, so a row for any of f1 to f4 fails the test.
    assertEquals(Some(1), eventually()(Some(count("fat_finger where order_id like", s"$id-f%")).filter(_ > 0)))
    // The rejected event gives two rows: a Rejected status row, and a rejected row with the
    // message 'no' set by orderEvent. Their sum must reach 2.
    assertEquals(Some(2), eventually()(Some(count("order_request_status where status = 'Rejected' and event_id =", rejected.eventId))
      .map(_ + count("rejected_order_requests where rejected_message = 'no' and event_id =", rejected.eventId)).filter(_ == 2)))
    // These run only after the results above showed, so the zeros mean the events were taken and
    // dropped, not still on their way.
    assertEquals(Seq(0, 0, 0, 0), Seq(s"$id-r", s"$id-u", s"$id-p").map(count("orders where order_id =", _)) :+
      count("staged_iois where order_id =", s"$id-s"))
  }
}

/**
 * Shared fixtures: the base number, the one-time setup, order builders and the two query helpers.
 */
object OrderJobsTest {
  /**
   * b lies between 100000 and 899999, and every id, key and cusip of these tests is built from it.
   */
  val b: Int = 100000 + Random.nextInt(800000)

  /** Trader b (account b, a test user), user b + 1 without a trading account, instrument b and the ten-year benchmark. */
  lazy val setup: Unit = {
    // setup is a lazy val, so this body runs once however many tests name it.
    start()
    // Trader b trades for account b and is flagged as a test user; the staged-IOI test checks that
    // flag.
    publish(OmniGumEntitiesLogIngress.name, s"user-$b", UserEntity(b, UserKind.TRADING_ACCOUNT_USER, Some(User(isForTest = Some(true),
      firstName = Some("Tia"), lastName = Some("Ray"))), accountId = Some(b), firmId = Some(b + 1), counterpartyId = Some(b + 2), isTrader = Some(true)))
    // User b + 1 has no trading account; the placement of this user must be dropped.
    publish(OmniGumEntitiesLogIngress.name, s"user-${b + 1}", UserEntity(b + 1, UserKind.TRUMID_USER, Some(User())))
    publish(SecmasterInstrumentsLogIngress.name, s"ust-$b", USTBenchmark(Some(BondInfo(cusip = Some("UST10"))), Some(Tenor.TEN_YEAR)))
    // Instrument b has cusip C-b and the ten-year tenor, which links its legs to the benchmark
    // above.
    publish(SecmasterInstrumentsLogIngress.name, s"instrument-$b", InstrumentRefData(Some(b), Some(b + 1),
      Some(BondInfo(cusip = Some(s"C$b"), longDescription = Some(s"Bond $b"))), ustBenchmarkTenor = Some(Tenor.TEN_YEAR)))
    // Without these waits a job could handle an order before its user or instrument is in the
    // cache.
    assertTrue(eventually()(cacheFactory.entityCache.getUserContext(b + 1)).isDefined)
    assertTrue(eventually()(cacheFactory.entityCache.getTradingAccountUserContext(b)).isDefined)
    assertTrue(eventually()(instrumentCache.getInstrumentById(b).flatMap(_ => instrumentCache.getBenchmark(Tenor.TEN_YEAR))).isDefined)
  }

  /**
   * An IOI of trader b on instrument b: one limit leg at 203/2 for 1000, buying unless dir says
   * otherwise.
   */
  def order(id: String, dir: BuySell = BuySell.BUY): SwarmOrder = SwarmOrder(orderId = Some(id), version = Some(1), tradingAccountId = Some(b),
    traderId = Some(b), createdOn = Some(1000L), modifiedOn = Some(2000L), orderProductType = Some(OrderProductType.ORDER_PRODUCT_IOI),
    legs = Seq(SwarmOrderLeg(instrumentId = Some(b), price = Some(Rational(Some(203), Some(2))), priceType = Some(PricingConvention.PRICE_CONVENTION),
      currentQuantity = Some(1000), originalQuantity = Some(1000), orderDirection = Some(dir), orderLegType = Some(OrderLegType.ORDER_LEG_LIMIT),
      spreadOrderDetails = Some(SpreadOrderDetails(Some(HedgeOrSpot.HEDGE))))))

  /**
   * The status event carries the message "no", which the rejected test finds in
   * rejected_order_requests.
   */
  def orderEvent(so: SwarmOrder, status: OrderStatusType): SwarmOrderEvent = SwarmOrderEvent(Some(so), Some(OrderStatusEvent(Some(status),
    Some("no"), so.orderId, so.version, traderId = Some(b))))

  /**
   * Gives the id of an order or staged-IOI blotter event, and None for any other data or when the
   * id is absent.
   */
  def blotterId(e: ResponseEnvelope): Option[String] = e.data.collect {
    case o: BlotterOrderEvent => o.id
    case s: BlotterStagedIoiEvent => s.id
  }.flatten

  /** Rows of `euds.<where> value`, the value as a parameter. */
  def count(where: String, value: String): Int =
    // #$where is spliced into the SQL as text and $value is bound as a parameter; the count waits
    // up to 10 seconds.
    Await.result(TestDb.db.run(sql"select count(*) from euds.#$where $value".as[Int].head), 10.seconds)
}
