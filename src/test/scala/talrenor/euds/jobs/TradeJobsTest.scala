/*
 * Integration tests that publish protobuf messages to the service's ingress topics and then check
 * both the keys on its egress topics and the rows in the euds schema. Ids are prefixed with a
 * random run tag, and counterparty ids come from a random base, so repeated runs on a shared
 * broker and database do not collide. The companion starts the service once, sets today's platform
 * date and caches one instrument. Results are awaited by polling with `eventually` or by reading a
 * topic until a stop predicate on the collected keys holds. Tests therefore compare key sets and
 * their own rows, never counts of messages.
 */
package talrenor.euds.jobs

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeEach, Test}
import slick.dbio.DBIO
import talrenor.attributed.message.AttributedTradeDetails
import talrenor.common.pubsub.kafka.topics._
import talrenor.core.message.{BestExInfo, DateYMD, PlatformStateEvent, Rational, ResponseEnvelope, TradingProtocol}
import talrenor.core.util.postgres.ExtendedSlickPostgresDriver.plainAPI._
import talrenor.euds.TestDb
import talrenor.euds.TestService._
import talrenor.gum.message.{CounterpartyEntity, SalesCoverage, User, UserEntity, UserKind}
import talrenor.microswarm.message.{FillEvent, FillOrderInfo, FvmpValue}
import talrenor.secmaster.message.{BondInfo, InstrumentRefData, Tenor, USTBenchmark}
import talrenor.spok.message._
import talrenor.tcr.message.{CounterpartyTCR, CounterpartyTCRList, TCRProductType}

import java.time.LocalDate
import java.util.UUID
import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.Random

/** Fills, trades, back-to-back trades, STP statuses, FIX TCRs and FINRA TRACE responses through Flows as Main joins them. */
class TradeJobsTest {
  import TradeJobsTest._

  /**
   * First 8 characters of a UUID; with `id`, a name such as "t1" becomes "j6-<run>-t1".
   */
  private val run = UUID.randomUUID.toString.take(8)
  /**
   * In 100000 to 899999, used as counterparty, relationship and account id. The salesperson is
   * base + 1, so it is unique to this run too.
   */
  private val base = 100000 + Random.nextInt(800000)
  private def id(name: String) = s"j6-$run-$name"

  /**
   * Reading the lazy value forces the one-time start on the first test and is a plain read
   * afterwards.
   */
  @BeforeEach def setUp(): Unit = cachedInstrument

  /**
   * Defaults give a FINAL buy of today on the cached instrument, so the trade counts as today's
   * and its reference data is already cached.
   */
  private def trade(name: String, instrumentId: Int = cachedInstrument, tradeType: TradeType = TradeType.FINAL, buySell: BuySell = BuySell.BUY) =
    TradeEvent(id(name), tradeType, instrumentId = Some(instrumentId), cptyId = Some(base), tradeDate = Some(today),
      friendlyTradeId = Some(id(name)), swarmId = Some(id("swarm")), buySell = Some(buySell), relationshipId = Some(base))

  /**
   * Keyed by trade id.
   */
  private def publishTrades(trades: TradeEvent*): Unit = trades.foreach(t => publish(PostswarmTradesLogIngress.name, t.tradeId, t))

  /**
   * Keys of the blotter trades of these ids on the trades log (of the input with this trace id), each the trade's id, once `done`.
   * Every service joined to the broker publishes what it handles, so the tests check keys and their own database, not counts.
   */
  private def publishedTrades(ids: Set[String], traceId: Option[String] = None, seconds: Int = 30)(done: Set[String] => Boolean = _ == ids) =
    // Keeps only envelopes whose blotter trade id is asked for and, when given, whose trace id
    // matches. It stops once `done` holds for the keys gathered so far, then checks that each key
    // equals its event's id.
    read(SpokEudsTradesLogEgress.name, seconds)(e => e.maybeForDataType[BlotterTradeEvent].exists(t => ids(t.id)) && traceId.forall(_ == e.traceId))(
      r => done(r.map(_._1).toSet)).map { case (key, e) => assertEquals(Some(key), e.maybeForDataType[BlotterTradeEvent].map(_.id)); key }.toSet

  /**
   * One trade id may have a row for each trade type, hence the set.
   */
  private def storedTypes(tradeId: String) = query(sql"select trade_type from euds.trades where trade_id = $tradeId".as[String]).toSet
  /**
   * Polls until at least one row exists, giving the empty set if none appears in time.
   */
  private def stored(tradeId: String) = eventually()(Some(storedTypes(tradeId)).filter(_.nonEmpty)).getOrElse(Set.empty)

  @Test def fillsAreStoredWithTheirSidesAndPublishedPerSide(): Unit = {
    val salesperson = base + 1
    publish(OmniGumEntitiesLogIngress.name, s"user-$salesperson", UserEntity(salesperson, UserKind.TRADING_ACCOUNT_USER,
      Some(User(firstName = Some("Sal"), lastName = Some(s"P$run"))), accountId = Some(base)))
    // Ten-year benchmark coupon 17/4, which is the 4.25 later expected in `ust_coupon`.
    publish(SecmasterInstrumentsLogIngress.name, "benchmark-10y", USTBenchmark(Some(BondInfo(interestRate = Some(Rational(Some(17), Some(4))))), Some(Tenor.TEN_YEAR)))
    // Both caches must hold the salesperson and the benchmark before the fills arrive, or the
    // stored names and coupon would not be there yet.
    assertTrue(eventually()(cacheFactory.entityCache.getTradingAccountUserContext(salesperson)).isDefined)
    assertTrue(eventually()(instrumentCache.getBenchmark(Tenor.TEN_YEAR).flatMap(_.ustBond).flatMap(_.interestRate).filter(_.numerator.contains(17))).isDefined)
    // Each fill has a buy and a sell side id. The buy side is covered by the salesperson and by
    // base + 2, for whom no user entity is published. The mid price is 203/2 = 101.5.
    def fill(name: String) = FillEvent(fillId = Some(UUID.randomUUID.toString), version = Some(1), instrumentId = Some(cachedInstrument),
      swarmId = Some(id("swarm")), quantity = Some(1000000), fillTimestamp = Some(System.currentTimeMillis), referenceTreasuryTenor = Some(Tenor.TEN_YEAR),
      pricingConvention = Some(PricingConvention.PRICE_CONVENTION), fvmpValue = Some(FvmpValue(priceMid = Some(Rational(Some(203), Some(2))), timestamp = Some(0L))),
      buyInfo = Some(FillOrderInfo(fillSideId = Some(id(s"$name-buy")), counterpartyId = Some(base), attributedTradeDetails =
        Some(AttributedTradeDetails(Seq(SalesCoverage(Some(salesperson)), SalesCoverage(Some(base + 2))), contraPtyAcctId = Some(base))))),
      sellInfo = Some(FillOrderInfo(fillSideId = Some(id(s"$name-sell")), counterpartyId = Some(base))))
    // Two fills give four side ids.
    val fills = Seq(fill("f1"), fill("f2"))
    fills.foreach(f => publish(SpokFillsResponseIngress.name, f.getFillId, f))

    val sideIds = fills.flatMap(f => Seq(f.getBuyInfo.getFillSideId, f.getSellInfo.getFillSideId)).toSet
    // Reading stops once all four side ids are seen as keys.
    val published = read(SpokEudsFillsLogEgress.name)(_.maybeForDataType[BlotterFillEvent].exists(_.id.exists(sideIds)))(_.map(_._1).toSet == sideIds)
    assertEquals(sideIds, published.map(_._1).toSet)
    assertTrue(published.forall { case (key, e) => e.maybeForDataType[BlotterFillEvent].flatMap(_.id).contains(key) })
    // One fill_sides row per side: 2 fills × 2 sides = 4.
    assertTrue(eventually()(Some(query(sql"select count(*) from euds.fill_sides where fill_side_id = ANY(${sideIds.toSeq})".as[Int].head)).filter(_ == 4)).isDefined)
    assertEquals(Vector((Some(s"C$cachedInstrument"), Some(BigDecimal("4.25")))),
      query(sql"select cusip, ust_coupon from euds.fills where fill_id = ${fills.head.getFillId}".as[(Option[String], Option[BigDecimal])]))
    // The expected names hold only the published salesperson, "Sal" plus the last name; the fvmp
    // is 203/2.
    assertEquals(Vector((Some(s"Sal P$run"), Some(BigDecimal("101.5")))), query(
      sql"select sales_people_names, fvmp from euds.fill_sides where fill_side_id = ${fills.head.getBuyInfo.getFillSideId}".as[(Option[String], Option[BigDecimal])]))
  }

  @Test def tradesAreStoredWithTheirBestExSnapshotAndPublishedByTradeId(): Unit = {
    // Two best-ex entries, expected as two snapshot rows.
    val snapshot = Seq(BestExInfo(Some(Rational(Some(100), Some(1))), Some(1000000), originatorAccountId = Some(base)),
      BestExInfo(Some(Rational(Some(99), Some(1))), Some(2000000), originatorAccountId = Some(base)))
    // Net price 203/2 = 101.5 is the expected stored price.
    publishTrades(trade("t1").copy(bestExSnapshot = snapshot, referenceTreasuryTenor = Some(Tenor.TEN_YEAR), netPrice = Some(Rational(Some(203), Some(2)))),
      trade("t2", buySell = BuySell.SELL))

    assertEquals(Set(id("t1"), id("t2")), publishedTrades(Set(id("t1"), id("t2")))())
    assertEquals(Set("FINAL"), stored(id("t1")))
    assertEquals(Seq(BigDecimal("101.5")), query(sql"select price from euds.trades where trade_id = ${id("t1")}".as[BigDecimal]))
    assertTrue(eventually()(Some(query(sql"select count(*) from euds.best_ex_snapshots where trade_id = ${id("t1")}".as[Int].head)).filter(_ == 2)).isDefined)
  }

  @Test def greyMarketTradesAreDroppedNonFinalOnesStoredAndOnlyTodaysPublished(): Unit = {
    val grey = trade("grey").copy(greyTradeInfo = Some(GreyTradeInfo(isGreyMarket = true)))
    val yesterday = trade("old").copy(tradeDate = Some(toYmd(LocalDate.now.minusDays(1))))
    // Grey-market, yesterday's and preliminary trades go in together; only the preliminary one is
    // both stored and published.
    publishTrades(grey, yesterday, trade("pending", tradeType = TradeType.PRELIMINARY))

    assertEquals(Set("PRELIMINARY"), stored(id("pending")))
    assertEquals(Set("FINAL"), stored(id("old")))
    // Stops as soon as the pending trade appears. Grey and old are in the filter, so if either
    // were published first it would land in the result and break the equality.
    assertEquals(Set(id("pending")), publishedTrades(Set(id("grey"), id("old"), id("pending")))(_.contains(id("pending"))))
    // Read once without polling, after the other trades were stored and published.
    assertEquals(Set.empty, storedTypes(id("grey")))
  }

  @Test def instrumentsMissingFromTheCacheComeFromTheServiceAndARefdataFailureStillStoresTheTrade(): Unit = {
    // 1001 (rated), 1002 and 2001 (its own reference treasury, asked for as a benchmark) are only in the stand-in's
    // data file; the last instrument is in neither, so both the instrument and the rating look-ups fail.
    publishTrades(trade("rated", instrumentId = 1001), trade("miss", instrumentId = 1002),
      trade("bench", instrumentId = 2001).copy(referenceTreasuryId = Some(2001)), trade("unknown", instrumentId = base))
    // Each trade is still expected to be published and stored as FINAL, the unknown instrument
    // included.
    val ids = Set(id("rated"), id("miss"), id("bench"), id("unknown"))
    assertEquals(ids, publishedTrades(ids)())
    ids.foreach(t => assertEquals(Set("FINAL"), stored(t)))
    // Only the rated instrument is expected to have a credit rating; the unknown one has neither
    // cusip nor rating.
    assertEquals(Map(id("rated") -> (Some("00444QAF3"), true), id("miss") -> (Some("66788XAC0"), false),
      id("bench") -> (Some("91282CLK5"), false), id("unknown") -> (None, false)),
      query(sql"select trade_id, cusip, credit_rating is not null from euds.trades where trade_id = any(${ids.toSeq})"
        .as[(String, Option[String], Boolean)]).map(r => r._1 -> (r._2, r._3)).toMap)
  }

  @Test def backToBackTradesAreStoredWithRefDataAndPublishedOnFinraTrace(): Unit = {
    // The second instrument is not in the cache: its reference data comes from the instrument-data service.
    publishB2b(b2b("b1", cachedVersion, BuySell.BUY), b2b("b2", 50021, BuySell.SELL))
    // Keys on the trace topic are the trade id joined to the side with "_".
    val keys = Set(s"${id("b1")}_BUY", s"${id("b2")}_SELL")
    assertEquals(keys, read(SpokEudsFinraTraceResponseEgress.name)(_.maybeForDataType[BlotterBackToBackTradeEvent].exists(t =>
      Set(id("b1"), id("b2"))(t.tradeId)))(_.map(_._1).toSet == keys).map(_._1).toSet)
    def cusips = query(sql"select trade_id, cusip from euds.backtobacktrades where trade_id in (${id("b1")}, ${id("b2")})".as[(String, Option[String])]).toMap
    // b1's cusip comes from the cached instrument, b2's from the instrument-data service; polled
    // until both rows exist.
    assertEquals(Map(id("b1") -> Some(s"C$cachedInstrument"), id("b2") -> Some("66788XAC0")), eventually()(Some(cusips).filter(_.size == 2)).getOrElse(Map.empty))
  }

  @Test def finraTraceReportResponsesUpdateTheStoredBackToBackTrades(): Unit = {
    // Both trades must be stored before the report responses come, so the responses have rows to
    // update.
    publishB2b(b2b("r1", cachedVersion, BuySell.BUY), b2b("r2", cachedVersion, BuySell.SELL))
    // None when the row is missing or its report id is null.
    def reportId(name: String) = query(sql"select finra_report_id from euds.backtobacktrades where trade_id = ${id(name)}".as[Option[String]].headOption).flatten
    val stored = eventually()(Some(query(sql"select count(*) from euds.backtobacktrades where trade_id in (${id("r1")}, ${id("r2")})".as[Int].head)).filter(_ == 2))
    assertTrue(stored.isDefined)
    Seq("r1", "r2").foreach(n => publish(SpokEudsFinraTraceFixResponseIngress.name, id(n), FinraTraceReportResponse(id(n),
      finraReportId = Some(s"R-${id(n)}"), reportWasAcceptedByFinra = Some(true), finraReportTimestamp = Some(System.currentTimeMillis))))
    // r2's response is published after r1's, so r2 is polled and r1 is then read just once.
    assertEquals(Some(s"R-${id("r2")}"), eventually()(reportId("r2")))
    assertEquals(Some(s"R-${id("r1")}"), reportId("r1"))
  }

  @Test def stpStatusUpdatesTheFinalTradeAndRepublishesItWithItsAttributedCounterpart(): Unit = {
    val attributed = Some(TradingProtocol.ATTRIBUTED_PROTOCOL)
    // Two attributed trades, buy and sell; the status below names only the buy.
    publishTrades(trade("at-buy").copy(tradingProtocol = attributed), trade("at-sell", buySell = BuySell.SELL).copy(tradingProtocol = attributed))
    val ids = Set(id("at-buy"), id("at-sell"))
    // Waits for each trade to be stored before the status is published.
    ids.foreach(stored)
    val status = publish(OmniFwikResponseStpTradeStatusIngress.name, id("at-buy"), StpTradeStatus(Some(id("at-buy")), Some(StpStatus.STP_CONFIRMED)))

    // Both trades must come out with the status message's trace id: the buy it names and its
    // attributed sell. The timeout is raised to 90 seconds.
    assertEquals(ids, publishedTrades(ids, Some(status.traceId), 90)())
    assertEquals(Some(Vector(Some("STP_CONFIRMED"))), eventually()(Some(stpStatus(id("at-buy"))).filter(_.exists(_.isDefined))))
  }

  @Test def stpStatusOfAnUnknownTradeIsDroppedAfterRetriesAndTheFlowGoesOn(): Unit = {
    publishTrades(trade("plain"))
    stored(id("plain"))
    // The status of a trade with no row comes first, so handling the next status shows the flow
    // went on after it.
    publish(OmniFwikResponseStpTradeStatusIngress.name, id("nowhere"), StpTradeStatus(Some(id("nowhere")), Some(StpStatus.STP_CONFIRMED)))
    val status = publish(OmniFwikResponseStpTradeStatusIngress.name, id("plain"), StpTradeStatus(Some(id("plain")), Some(StpStatus.STP_CONFIRMED)))

    // 90 seconds for the retries on the unknown trade to end before this status is applied.
    assertEquals(Some(Vector(Some("STP_CONFIRMED"))), eventually(90)(Some(stpStatus(id("plain"))).filter(_.exists(_.isDefined))))
    assertEquals(Set(id("plain")), publishedTrades(Set(id("plain")), Some(status.traceId))())
    // An empty Vector: no FINAL row exists for that id.
    assertEquals(Vector.empty, stpStatus(id("nowhere")))
  }

  @Test def finalTradesOfTheConfiguredCounterpartiesGiveTcrs(): Unit = {
    publishCounterparty()
    // Both trades go to the configured counterparty; one carries ATS id 77 and UST_HEDGE, the
    // other ATS id 5.
    publishTrades(tcrTrade("tcr1").copy(atsId = Some(77), hedgeOrSpot = Some(HedgeOrSpot.UST_HEDGE)), tcrTrade("tcr2").copy(atsId = Some(5)))

    // Waits until tcr2's report is there, then maps reports by trade id.
    val reports = tcrs(Set(id("tcr1"), id("tcr2")), id("tcr2")).map(r => r.getTradeId -> r).toMap
    assertEquals(Set(id("tcr1"), id("tcr2")), reports.keySet)
    val (gov, corp) = (reports(id("tcr1")), reports(id("tcr2")))
    assertEquals((Some(TCRProductType.GOVERNMENT), Some("ELECTRONIFIE")), (gov.productType, gov.executingFirm))
    assertEquals((Some(TCRProductType.CORPORATE), Some("TRUMID")), (corp.productType, corp.executingFirm))
    assertEquals(Some(selfId), gov.intermediaryName)
    // A quantity of 2,500,000 is expected as an amount of 2.5.
    assertEquals(Some(BigDecimal("2.5")), gov.amountDecimal.map(r => BigDecimal(r.getNumerator) / BigDecimal(r.getDenominator)))
  }

  @Test def testPendingCanceledAndOtherCounterpartiesTradesGiveNoTcr(): Unit = {
    publishCounterparty()
    // Test, preliminary and canceled trades of the configured counterparty, and one of another
    // counterparty, should give no TCR. "last" should, and its report ends the read.
    publishTrades(tcrTrade("test").copy(isForTest = Some(true)), tcrTrade("pending").copy(tradeType = TradeType.PRELIMINARY),
      tcrTrade("canceled").copy(isCanceled = Some(true)), trade("other"), tcrTrade("last"))
    val names = Set("test", "pending", "canceled", "other", "last").map(id)
    assertEquals(Set(id("last")), tcrs(names, id("last")).map(_.getTradeId).toSet)
  }

  /**
   * The configured counterparty and a quantity of 2,500,000 on top of the usual defaults.
   */
  private def tcrTrade(name: String) = trade(name).copy(cptyId = Some(ssgmId), quantity = Some(2500000))

  private def publishCounterparty(): Unit = {
    // Maps the fixed counterparty id to its self id; the wait below makes the cache hold it before
    // any TCR trade is published.
    publish(OmniGumEntitiesLogIngress.name, s"cpty-$ssgmId", CounterpartyEntity(ssgmId, Some(selfId)))
    assertTrue(eventually()(cacheFactory.entityCache.getCounterpartyForId(ssgmId).flatMap(_.selfId).filter(_ == selfId)).isDefined)
  }

  /** The TCRs of these trades on the TCRs topic, once the last one's is there. */
  private def tcrs(tradeIds: Set[String], last: String): Seq[CounterpartyTCR] = {
    // Only reports of the asked-for trade ids count, and a list may hold reports of other trades.
    def mine(e: ResponseEnvelope) = e.maybeForDataType[CounterpartyTCRList].toSeq.flatMap(_.reports).filter(r => r.tradeId.exists(tradeIds))
    // Reads until a report for `last` has been gathered, then flattens every matching report.
    read(SpokEudsTcrsResponseEgress.name)(mine(_).nonEmpty)(_.flatMap(r => mine(r._2)).exists(_.tradeId.contains(last))).flatMap(r => mine(r._2))
  }

  /**
   * All back-to-back trades of a run share one swarm id and one post-trade group id.
   */
  private def b2b(name: String, versionId: Int, buySell: BuySell) = BackToBackTradeEvent(id(name), tradeDate = Some(today),
    friendlyTradeId = Some(id(name)), instrumentVersionId = Some(versionId), swarmId = Some(id("swarm")), buySell = Some(buySell),
    tradeTimestamp = Some(System.currentTimeMillis), totalQuantity = Some(1000000), postTradeGroupId = id("group"))

  private def publishB2b(trades: BackToBackTradeEvent*): Unit = trades.foreach(t => publish(PostswarmFinraB2bTradesLogIngress.name, t.tradeId, t))

  private def stpStatus(tradeId: String) =
    // The FINAL row only; each value is an Option since the column may be null.
    query(sql"select stp_status from euds.trades where trade_id = $tradeId and trade_type = 'FINAL'".as[Option[String]])
}

object TradeJobsTest {
  /**
   * Fixed id of the counterparty whose trades give TCRs, and the self id the TCR's intermediary
   * name is expected to equal.
   */
  val ssgmId = 990061
  val selfId = s"SSGM-$ssgmId"
  def toYmd(d: LocalDate): DateYMD = DateYMD(Some(d.getYear), Some(d.getMonthValue), Some(d.getDayOfMonth))
  def today: DateYMD = toYmd(LocalDate.now)
  /**
   * Blocks for at most 10 seconds and rethrows any failure of the action.
   */
  def query[T](action: DBIO[T]): T = Await.result(TestDb.db.run(action), 10.seconds)

  /** Started once: the service, today's trading date, and an instrument of this run in the cache. */
  lazy val (cachedInstrument, cachedVersion) = {
    // Runs on the first read of either value, once per JVM.
    start()
    // Today's date as the platform's trading date, which the "only today's trades" checks rely on.
    publish(PlatformStateLogIngress.name, "platform-state", PlatformStateEvent(Some(today)))
    // Random instrument id, with version id instrument + 1.
    val instrument = 100000 + Random.nextInt(800000)
    publish(SecmasterInstrumentsLogIngress.name, s"instrument-$instrument", InstrumentRefData(Some(instrument), Some(instrument + 1),
      Some(BondInfo(cusip = Some(s"C$instrument"), longDescription = Some(s"TEST $instrument")))))
    assertTrue(eventually()(instrumentCache.getInstrumentById(instrument)).isDefined)
    // Waits until the service reports ready before any test publishes.
    assertTrue(eventually()(Some(isReady).filter(identity)).isDefined)
    (instrument, instrument + 1)
  }
}
