/*
 * End-to-end checks of the shared TestService against the local broker and the test database. Each
 * test calls start() first, which starts the service only once per JVM, so the tests can run in
 * any order. Because the flows consume asynchronously, every check polls with eventually instead
 * of asserting at once.
 */
package talrenor.euds

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import talrenor.common.pubsub.kafka.topics._
import talrenor.core.message.{DateYMD, PlatformStateEvent}
import talrenor.core.util.postgres.ExtendedSlickPostgresDriver.plainAPI._
import talrenor.gum.message.{User, UserEntity, UserKind}
import talrenor.limits.message.FirmLimit
import talrenor.secmaster.message.InstrumentRefData
import talrenor.euds.TestService._

import java.time.LocalDate
import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.Random

class ServiceStartTest {

  @Test def allModesStartAndTheServiceIsReadyAfterAPlatformStateEvent(): Unit = {
    start()
    val today = LocalDate.now
    publish(PlatformStateLogIngress.name, "platform-state",
      PlatformStateEvent(Some(DateYMD(Some(today.getYear), Some(today.getMonthValue), Some(today.getDayOfMonth)))))
    // Some(isReady).filter(identity) turns false into None, so eventually keeps polling until the
    // service reports ready or 30 seconds pass.
    assertTrue(eventually()(Some(isReady).filter(identity)).isDefined)
  }

  @Test def cachesFollowTheirTopicsAndIgnoredKeysAreDropped(): Unit = {
    start()
    // An id from 100000 to 999999, so reruns against a broker that keeps older records are
    // unlikely to collide with earlier test data.
    val id = 100000 + Random.nextInt(900000)
    publish(OmniGumEntitiesLogIngress.name, s"user-$id", UserEntity(id, UserKind.TRADING_ACCOUNT_USER,
      Some(User(firstName = Some("Ann"), lastName = Some("Lee"))), accountId = Some(7), teamId = Some(3), isTrader = Some(true)))
    publish(SecmasterInstrumentsLogIngress.name, s"instrument-$id", InstrumentRefData(instrumentId = Some(id)))
    assertEquals(Some(7), eventually()(cacheFactory.entityCache.getTradingAccountUserContext(id)).map(_.accountId))
    assertEquals(Some(id), eventually()(instrumentCache.getInstrumentById(id)).flatMap(_.instrumentId))

    // Relies on ignored-kafka-keys listing "ignored-key" for this topic; the test expects this
    // record's firm id never to reach euds.firm_limit.
    publish(OmniGumFirmlimitLogIngress.name, "ignored-key", FirmLimit(firmId = Some(id), modifiedOn = Some(0L)))
    publish(OmniGumFirmlimitLogIngress.name, s"firm-$id", FirmLimit(firmId = Some(id + 1), modifiedOn = Some(0L)))
    def stored(firmId: Int) = Await.result(TestDb.db.run(sql"select count(*) from euds.firm_limit where firm_id = $firmId".as[Int].head), 10.seconds)
    assertTrue(eventually()(Some(stored(id + 1)).filter(_ > 0)).isDefined)
    // The missing row for id is asserted only after the row for id + 1 has been seen stored.
    assertEquals(0, stored(id))
  }
}
