/*
 * Test fixture for the DAO tests. The lazy dao seeds the gum tables on first use and builds a
 * PostgresDao over the test database with a stubbed rating provider and instrument data client.
 * The builders make orders, trades, fills and attributed state events tied to the seeded ids. Firm
 * and counterparty are derived from the account as acct - 10 and acct - 20, so account 30 gives
 * firm 20 and counterparty 10, matching the seed data.
 */
package talrenor.euds.dao

import java.time.LocalDate
import java.util.Base64

import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext, Future}

import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.stream.scaladsl.{Sink, Source}
import org.reactivestreams.Publisher
import slick.jdbc.PostgresProfile.api._
import talrenor.attributed.message._
import talrenor.core.biz.provider.TradingAccountUserContextProvider
import talrenor.core.entity.TradingAccountUserContext
import talrenor.core.message.{GuidUtils, Rational, TradingProtocol}
import talrenor.core.util.date.LocalDateUtils
import talrenor.core.util.instrumentlookup.{BenchmarkLookup, InstrumentLookup}
import talrenor.euds.client.StubbedInstrumentDataClient
import talrenor.euds.{StubbedInstrumentMetadataProvider, TestDb}
import talrenor.gum.message.{AttributedUser, User, UserEntity, UserKind}
import talrenor.microswarm.message._
import talrenor.secmaster.message._
import talrenor.spok.message.{BuySell, PricingConvention, TradeEvent, TradeType}
import trumid.labs.creditratings.retrieval.proto.CreditRating

/**
 * The DAO as Main builds it, on the test database, and test data: accounts 30 (firm 20,
 * counterparty 10) and 31 (21, 11); gum users 3001 (account 30, team 100), 3002 (31, team 200)
 * and 3003 (30, team 100); instrument 501 in the cache and 601 only at the instrument service.
 */
object DaoFixture extends LocalDateUtils {
  implicit val ec: ExecutionContext = ExecutionContext.global

  /**
   * Both are fixed when the object is first loaded and shared by every builder; trades dated today
   * fall inside the default range of the trade query.
   */
  val now: Long = System.currentTimeMillis()
  val today: LocalDate = LocalDate.now()

  /**
   * The version id is id * 10 + 1, so 501 gets 5011 and 601 gets 6011.
   */
  private def bond(id: Int, cusip: String) = InstrumentRefData(instrumentId = Some(id), instrumentVersionId = Some(id * 10 + 1),
    bondInfo = Some(BondInfo(ticker = Some(Ticker(ticker = Some("ABC"))), cusip = Some(cusip), longDescription = Some(s"ABC $id"))),
    tags = Seq(Tag(Some("hy"))), ustBenchmarkTenor = Some(Tenor.TEN_YEAR))
  val ref: InstrumentRefData = bond(501, "C501")
  val serviceRef: InstrumentRefData = bond(601, "C601")

  /**
   * Resolves only instrument 501, by id 501 or version 5011; anything else gives None.
   * getBenchmark returns a benchmark carrying only the tenor, with no ustBond, so
   * ust_benchmark_cusip is stored as NULL.
   */
  object cache extends InstrumentLookup[InstrumentRefData] with BenchmarkLookup[InstrumentRefData] {
    def getInstrumentById(id: Int): Option[InstrumentRefData] = Some(ref).filter(_.instrumentId.contains(id))
    def getInstrumentOrBenchmarkByVersionId(v: Int): Option[InstrumentRefData] = Some(ref).filter(_.instrumentVersionId.contains(v))
    def getBenchmark(tenor: Tenor): Option[USTBenchmark] = Some(USTBenchmark(tenor = Some(tenor)))
  }

  /**
   * Drives both the seeded team_id and areSameUserOrOnSameTeam: 3001 and 3003 share team 100, so
   * they match, while 3001 and 3002 do not. An id missing from the map matches only itself.
   */
  private val teamOf = Map(3001 -> 100, 3002 -> 200, 3003 -> 100)
  val contextProvider: TradingAccountUserContextProvider = new TradingAccountUserContextProvider {
    // Returns None for every trader.
    def getTradingAccountUserContext(traderId: Int): Option[TradingAccountUserContext] = None
    def areSameUserOrOnSameTeam(a: Int, b: Int): Boolean = a == b || teamOf.get(a).exists(teamOf.get(b).contains)
  }

  lazy val dao: PostgresDao = {
    // Encodes with the platform's default charset; the seeded gum text columns hold these Base64
    // strings, not plain text.
    def b64(s: String) = Base64.getEncoder.encodeToString(s.getBytes)
    def user(id: Int, first: String, last: String, acct: Int) =
      // Values are spliced into the SQL text, not bound. Each user gets a gum.users row and a
      // gum.actors row that links the user to its account.
      s"INSERT INTO gum.users VALUES ($id, '${b64(s"$first@x.io")}', '${b64(first)}', '${b64(last)}', ${teamOf(id)});" +
        s"INSERT INTO gum.actors VALUES ($id, $acct);"
    // Runs once, on first access to dao, against the database that TestDb recreated empty.
    run(sqlu"""#${user(3001, "John", "Doe", 30) + user(3002, "Ann", "Lee", 31) + user(3003, "Bob", "Roe", 30)}
      INSERT INTO gum.trading_accounts VALUES (30, '#${b64("Acme")}', '#${b64("ACM")}'), (31, '#${b64("Beta")}', '#${b64("BET")}');
      INSERT INTO gum.desks VALUES (5, 'Desk5'); INSERT INTO gum.teams VALUES (100, 'Team100')""")
    // The stub client is keyed by 6011, so instrument 601 can only be found through the client,
    // never through cache.
    new PostgresDao(dbOverride = Some(TestDb.db), instrumentMetadataProvider = new StubbedInstrumentMetadataProvider(CreditRating()),
      instrumentDataClient = new StubbedInstrumentDataClient(Map(serviceRef.getInstrumentVersionId -> serviceRef)))
  }

  def await[T](f: Future[T]): T = Await.result(f, 30.seconds)
  /**
   * Each call blocks for at most 30 seconds on the test database.
   */
  def run[T](a: DBIOAction[T, NoStream, Nothing]): T = await(TestDb.db.run(a))

  private lazy val system = ActorSystem("dao-test")
  /**
   * Builds a new Materializer on each call over the one lazily created actor system.
   */
  def collect[T](p: Publisher[T]): Seq[T] = await(Source.fromPublisher(p).runWith(Sink.seq[T])(org.apache.pekko.stream.Materializer(system)))

  /**
   * For example, rat(203, 2) is 101.5, the price used on every order leg.
   */
  def rat(n: Long, d: Long = 1): Rational = Rational(Some(n), Some(d))
  def fillUuid(fillId: String): String = GuidUtils.toUUID(fillId).toString

  /**
   * Account 30 gives firm 20 and counterparty 10. ops and trader set the flags that
   * generateUserRequestRestrictions checks, and canView feeds canViewAttributedNegotiations, which
   * it reads for account users.
   */
  def accountUser(id: Int, acct: Int, ops: Boolean = false, trader: Boolean = false, canView: Boolean = false): TradingAccountUserContext =
    TradingAccountUserContext(User(), UserEntity(id, UserKind.TRADING_ACCOUNT_USER, accountId = Some(acct), firmId = Some(acct - 10),
      counterpartyId = Some(acct - 20), isOpsAdmin = Some(ops), isTrader = Some(trader), canViewAttributedNegotiations = Some(canView)))

  /**
   * The trader is always 3001, with one buy limit leg on instrument 501 at 101.5 for qty.
   */
  def order(id: String, version: Int, acct: Int, product: Option[OrderProductType] = None, qty: Long = 1000): SwarmOrder = SwarmOrder(
    orderId = Some(id), version = Some(version), tradingAccountId = Some(acct), traderId = Some(3001), firmId = Some(acct - 10),
    counterpartyId = Some(acct - 20), orderProductType = product, createdOn = Some(now), modifiedOn = Some(now), modifiedBy = Some(3001),
    legs = Seq(SwarmOrderLeg(instrumentId = Some(501), price = Some(rat(203, 2)), priceType = Some(PricingConvention.PRICE_CONVENTION),
      currentQuantity = Some(qty), originalQuantity = Some(qty), orderDirection = Some(BuySell.BUY), orderLegType = Some(OrderLegType.ORDER_LEG_LIMIT))))

  /**
   * Wraps the order with an accepted status and a FIX order path.
   */
  def orderEvent(so: SwarmOrder): SwarmOrderEvent = SwarmOrderEvent(Some(so),
    Some(OrderStatusEvent(statusType = Some(OrderStatusType.ORDER_ACCEPTED))), Some(OrderPathDetails(Some(OrderPathSourceType.FIX))), Some(true))

  def trade(id: String, acct: Int, attributed: Boolean = false, dir: BuySell = BuySell.BUY, swarm: String = "sw"): TradeEvent =
    // A FINAL trade dated today; tradingProtocol is None unless attributed, and the trade query
    // keeps those NULL-protocol rows.
    TradeEvent(id, TradeType.FINAL, tradeDate = Some(today.toProto), instrumentId = Some(501), swarmId = Some(swarm), buySell = Some(dir),
      relationshipId = Some(9), isCanceled = Some(false), cptyId = Some(acct - 20), firmId = Some(acct - 10), accountId = Some(acct),
      traderId = Some(3001), tradingProtocol = Some(TradingProtocol.ATTRIBUTED_PROTOCOL).filter(_ => attributed))

  /** A fill whose two sides (ids id-b and id-s) both belong to account acct. */
  def fill(id: String, version: Int, acct: Int, attributed: Boolean = false): FillEvent = {
    // Both sides share account, firm, counterparty and trader 3001 and differ only in fill side
    // id.
    def side(s: String) = FillOrderInfo(fillSideId = Some(id + s), accountId = Some(acct), firmId = Some(acct - 10),
      counterpartyId = Some(acct - 20), traderId = Some(3001))
    FillEvent(fillId = Some(id), version = Some(version), instrumentId = Some(501), fillTimestamp = Some(now), buyInfo = Some(side("-b")),
      sellInfo = Some(side("-s")), tradingProtocol = Some(TradingProtocol.ATTRIBUTED_PROTOCOL).filter(_ => attributed))
  }

  /** Session sid: initiator 3001 with order o-sid, recipient 3002, dealer desk 5; one action by actor at ts. */
  def stateEvent(sid: String, actor: Int, ts: Long): StateEvent = {
    // The email is built from the trader id, and the team comes from teamOf.
    def participant(trader: Int, order: Option[SwarmOrder]) = SessionParticipant(traderId = Some(trader), order = order,
      participant = Some(AttributedUser(id = Some(trader), email = Some(s"$trader@x.io"), teamId = teamOf.get(trader))))
    // ts serves as both session start and event time. The negotiations query keeps sessions whose
    // start falls on the trading day, so ts must lie on that day. The single action records actor
    // as both trader and actioning user.
    StateEvent(Some(AttributedSessionEvent(sessionId = Some(sid), instrumentId = Some(501), sessionStartTimestamp = Some(ts),
      initiator = Some(participant(3001, Some(order("o-" + sid, 1, 30)))), recipient = Some(participant(3002, None)), dealerDeskId = Some(5))),
      Seq(StateActionEvent(action = Some(StateAction.STATE_ACTION_QUOTE), traderId = Some(actor), actioningUserId = Some(actor))), Some(ts))
  }
}
