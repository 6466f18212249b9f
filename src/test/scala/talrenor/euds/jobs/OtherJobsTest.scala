/*
 * Tests the remaining jobs: swarm sessions and their status, notifications, limits and usages,
 * watch-item requests and rejected cast requests. Each test publishes to an ingress topic of the
 * running service, then polls the euds tables with stored until the expected rows show. The last
 * test drives the mid handler directly, without the service. Each test instance draws its own
 * random id and builds its keys, ids and cusip from it.
 */
package talrenor.euds.jobs

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import scalapb.GeneratedMessage
import talrenor.casts.message.{CastSource, RejectedCastRequest}
import talrenor.common.pubsub.kafka.topics._
import talrenor.core.message.{IntId, IntIdList, Rational, ResponseEnvelope, SnapshotComplete}
import talrenor.core.pubsub.WatchItemTopicsConstants._
import talrenor.core.util.postgres.ExtendedSlickPostgresDriver.plainAPI._
import talrenor.euds.{FvmpCache, TestDb}
import talrenor.euds.TestService._
import talrenor.euds.handlers.{Fvmp, MidEventHandler, NotificationsEventHandler}
import talrenor.limits.message.{AccountLimit, LimitUsage, RelationshipLimit, UserLimit}
import talrenor.mam.message.{Notification, NotificationLevel, NotificationSource, NotificationStatus, NotificationType}
import talrenor.mam.payload.message.{BroadcastEvent, InstrumentBroadcastEvent, PlatformState, PlatformStateChange}
import talrenor.microswarm.message.SwarmSessionInfo
import talrenor.postswarm.message.SwarmStatus
import talrenor.sauce.message.MidTriggerMessage
import talrenor.secmaster.message.{BondInfo, InstrumentRefData}
import talrenor.watchitem.message._
import slick.dbio.DBIO

import java.util.UUID
import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.Random

class OtherJobsTest {

  /**
   * JUnit makes a new instance for each test method, so each test gets its own id between 100000
   * and 899999.
   */
  private val id = 100000 + Random.nextInt(800000)

  /**
   * Blocks up to 10 seconds for a database action; a slower one throws a timeout.
   */
  private def q[T](action: DBIO[T]): T = Await.result(TestDb.db.run(action), 10.seconds)

  /** The value once the query gives one that holds, or the last one when the time is up. */
  private def stored[T](query: => T)(holds: T => Boolean = (_: T) != 0): T = eventually()(Some(query).filter(holds)).getOrElse(query)

  private def count(table: String, where: String, value: Any): Int =
    // The value is spliced into the SQL inside quotes, not bound. For example,
    // count("euds.notification", "notification_id", "n-5-1") runs select count(*) from
    // euds.notification where notification_id = 'n-5-1'.
    q(sql"select count(*) from #$table where #$where = '#${value.toString}'".as[Int].head)

  /**
   * Publishes instrument id with cusip C-id and waits until the cache has it, so the jobs can add
   * the cusip to what they store.
   */
  private def withInstrument(): Unit = {
    publish(SecmasterInstrumentsLogIngress.name, s"instrument-$id",
      InstrumentRefData(instrumentId = Some(id), bondInfo = Some(BondInfo(cusip = Some(s"C$id")))))
    assertTrue(eventually()(instrumentCache.getInstrumentById(id)).isDefined)
  }

  /**
   * A swarm session is stored with the cusip of its instrument, and a later swarm status sets its
   * cancel reason.
   */
  @Test def swarmSessionIsStoredWithRefDataAndItsStatusUpdatesIt(): Unit = {
    start(); withInstrument()
    publish(MicroswarmSessionInfoLogIngress.name, s"swarm-$id", SwarmSessionInfo(instrumentId = Some(id), swarmId = Some(s"swarm-$id"),
      invitedTraderIds = Seq(id), swarmStartTimestamp = Some(System.currentTimeMillis)))
    // Waits only for the row to exist, since the cusip is written with it.
    assertEquals(Seq(s"C$id"), stored(q(sql"select cusip from euds.swarm_session where swarm_id = ${s"swarm-$id"}".as[String]))(_.nonEmpty))
    publish(PostswarmSwarmstatusLogIngress.name, s"swarm-$id", SwarmStatus(Some(s"swarm-$id"), Some("NO_INTEREST")))
    // Waits for the exact reason, because the row exists before the status arrives. orNull turns
    // the Option column into a plain string.
    assertEquals(Seq("NO_INTEREST"), stored(q(sql"select cancel_reason from euds.swarm_session where swarm_id = ${s"swarm-$id"}".as[Option[String]]))(_ == Seq(Some("NO_INTEREST"))).map(_.orNull))
  }

  /**
   * Sets every payload a notification may carry, so one builder serves all types. n gives the id
   * n-id-n, and the expiry lies 60 seconds ahead.
   */
  private def notification(n: Int, kind: NotificationType, status: NotificationStatus = NotificationStatus.ACTIVE) =
    Notification(notificationId = Some(s"n-$id-$n"), userId = Some(id), level = Some(NotificationLevel.INFO),
      expirationTs = Some(System.currentTimeMillis + 60000), payloadType = Some(kind), status = Some(status),
      source = Some(NotificationSource.SYSTEM), timestamp = Some(System.currentTimeMillis), ttl = Some(60L),
      broadcastEvent = Some(BroadcastEvent(Some(s"b-$id"))), instrumentBroadcastEvent = Some(InstrumentBroadcastEvent(Some(id), Some(s"ib-$id"))),
      platformStateChange = Some(PlatformStateChange(Some(PlatformState.PLATFORM_OPEN))))

  private def header(n: Int) =
    // Rows as (header, cusip); cusip is None for broadcasts not tied to an instrument.
    q(sql"select header, cusip from euds.broadcast_details where notification_id = ${s"n-$id-$n"}".as[(String, Option[String])])

  /**
   * An instrument broadcast is stored with its text as header, the cusip from the instrument cache
   * and one notification row.
   */
  @Test def instrumentBroadcastIsStoredWithRefData(): Unit = {
    start(); withInstrument()
    publish(MamNotificationsHistoryLogIngress.name, s"n-$id", notification(1, NotificationType.INSTRUMENT_BROADCAST))
    assertEquals(Seq(s"ib-$id" -> Some(s"C$id")), stored(header(1))(_.nonEmpty))
    assertEquals(1, count("euds.notification", "notification_id", s"n-$id-1"))
  }

  /**
   * A broadcast is stored once per trace id; inactive notifications and those of an unrecognized
   * type are not. A platform-state notification is stored with the state as header.
   */
  @Test def notificationsAreStoredOncePerTraceIdWhenActiveAndOfABroadcastType(): Unit = {
    start()
    // Built as an envelope so that its trace id can be sent again below.
    val broadcast = ResponseEnvelope(MamNotificationsHistoryLogIngress.name, UUID.randomUUID.toString, UUID.randomUUID.toString,
      Some(notification(1, NotificationType.BROADCAST)))
    // Published as raw protobuf bytes, which keeps the trace id chosen here.
    publish(MamNotificationsHistoryLogIngress.name, s"n-$id", broadcast.toProto.toByteArray)
    assertEquals(Seq(s"b-$id" -> None), stored(header(1))(_.nonEmpty))
    Thread.sleep(500) // the trace id is remembered once the stored notification is read back
    // Same trace id with a new event id: this must not add a second row for n-1.
    publish(MamNotificationsHistoryLogIngress.name, s"n-$id", broadcast.copy(eventId = UUID.randomUUID.toString).toProto.toByteArray)
    // An inactive notification and one of an unrecognized type; the counts for n-2 and n-3 below
    // must stay 0.
    publish(MamNotificationsHistoryLogIngress.name, s"n-$id", notification(2, NotificationType.BROADCAST, NotificationStatus.INACTIVE))
    publish(MamNotificationsHistoryLogIngress.name, s"n-$id", notification(3, NotificationType.Unrecognized(9)))
    publish(MamNotificationsHistoryLogIngress.name, s"n-$id", notification(4, NotificationType.PLATFORM_STATE))
    // The platform-state notification was sent last, and waiting for it comes before the counts.
    assertEquals(Seq("PLATFORM_OPEN" -> None), stored(header(4))(_.nonEmpty))
    // after a restart the same day, today's trace ids come from the database
    Await.result(new NotificationsEventHandler(system, dao, () => (), instrumentCache).handleAllBroadcastNotifications(broadcast), 10.seconds)
    // n-1 has one row, although the new handler saw the same broadcast again.
    assertEquals(Seq(1, 0, 0), (1 to 3).map(n => count("euds.notification", "notification_id", s"n-$id-$n")))
  }

  /**
   * Each limit and usage message lands in the table of its kind, found by the key column of that
   * table.
   */
  @Test def limitsAndUsagesAreStoredInTheTableOfTheirKind(): Unit = {
    start()
    publish(OmniGumAccountlimitLogIngress.name, s"a-$id", AccountLimit(accountId = Some(id + 1), modifiedOn = Some(0L)))
    publish(OmniGumUserlimitLogIngress.name, s"u-$id", UserLimit(userId = Some(id + 2), modifiedOn = Some(0L)))
    publish(OmniGumRelationshipLimitLogIngress.name, s"r-$id", RelationshipLimit(assignorAccountId = Some(id + 3), assigneeAccountId = Some(id)))
    publish(SpokUsageFirmLogIngress.name, s"fu-$id", LimitUsage(id = Some(id + 4), usage = Some(5L)))
    publish(SpokUsageAccountLogIngress.name, s"au-$id", LimitUsage(id = Some(id + 5), usage = Some(5L)))
    publish(SpokUsageUserLogIngress.name, s"uu-$id", LimitUsage(id = Some(id + 6), usage = Some(5L)))
    publish(SpokUsageRelationshipLogIngress.name, s"ru-$id", LimitUsage(id = Some(id + 7), contraPartyId = Some(id), usage = Some(5L)))
    // The tables follow the order of the messages, so table n (from 0) holds id + 1 + n. For
    // example, relationship_limit is found by assignor id + 3, and relationship_limit_usage by
    // usage id id + 7.
    Seq("account_limit" -> "account_id", "user_limit" -> "user_id", "relationship_limit" -> "assignor_account_id",
      "firm_limit_usage" -> "firm_id", "account_limit_usage" -> "account_id", "user_limit_usage" -> "user_id",
      "relationship_limit_usage" -> "relationship_id").zipWithIndex.foreach { case ((table, column), n) =>
      // The table name is the failure message.
      assertEquals(1, stored(count(s"euds.$table", column, id + 1 + n))(), table)
    }
  }

  /**
   * An instrument watch item of trader id, with the given source.
   */
  private def followed(source: WatchItemSource) = WatchItem(watchItemId = Some(id), watchItemType = Some(WatchItemType.INSTRUMENT_WATCH_ITEM),
    instrumentWatchItem = Some(InstrumentWatchItem(Some(id))), traderId = Some(id), watchItemSource = Some(source))

  private def watchRequest(topic: String, payload: GeneratedMessage) =
    // Sent as user id with team 7; only the trace id is needed to find the stored row.
    request(SpokWatchitemRequestIngress.name, topic, payload, id, Some(7)).traceId

  private def watchRow(traceId: String) =
    // Array columns are joined with commas so rows compare as strings, and nullable columns come
    // back as Option.
    q(sql"""select request_type, watchitem_id, array_to_string(watchitem_type, ','), array_to_string(instrument_ids, ','), item_count, trader_id
            from euds.watchitem_requests where trace_id = $traceId""".as[(String, Option[Int], Option[String], Option[String], Option[Int], Int)])

  @Test def followedWatchItemIsStored(): Unit = {
    start()
    val traceId = watchRequest(WatchItemFollow, followed(WatchItemSource.USER))
    // request_type holds the topic constant, and item_count is 1 for a single item.
    assertEquals(Seq((WatchItemFollow, Some(id), Some("INSTRUMENT_WATCH_ITEM"), Some(s"$id"), Some(1), id)), stored(watchRow(traceId))(_.nonEmpty))
  }

  /**
   * Uploads and both kinds of unfollow are stored, each with the fields of its kind, while a
   * follow from an unknown source is not.
   */
  @Test def uploadsAndUnfollowsAreStoredAndFollowsOfAnotherSourceAreNot(): Unit = {
    start()
    // The source is a value the enum doesn't know, so this follow must leave no row.
    val other = watchRequest(WatchItemFollow, followed(WatchItemSource.Unrecognized(2)))
    val upload = watchRequest(InstrumentWatchItemsUpload, IntIdList(Seq(id, id + 1, id + 2)))
    val unfollow = watchRequest(WatchItemUnfollow, IntId(Some(id)))
    val typeUnfollow = watchRequest(WatchItemTypeUnfollow, UnfollowRequest(Seq(WatchItemType.TAG_WATCH_ITEM, WatchItemType.TICKER_WATCH_ITEM)))
    // An upload stores no single item id, the instrument type, all three ids and their count of 3.
    assertEquals(Seq((InstrumentWatchItemsUpload, None, Some("INSTRUMENT_WATCH_ITEM"), Some(s"$id,${id + 1},${id + 2}"), Some(3), id)),
      stored(watchRow(upload))(_.nonEmpty))
    // An unfollow stores the item id with count 1 and no type or instruments.
    assertEquals(Seq((WatchItemUnfollow, Some(id), None, None, Some(1), id)), stored(watchRow(unfollow))(_.nonEmpty))
    // A type unfollow stores only the types, with no item id or count.
    assertEquals(Seq((WatchItemTypeUnfollow, None, Some("TAG_WATCH_ITEM,TICKER_WATCH_ITEM"), None, None, id)), stored(watchRow(typeUnfollow))(_.nonEmpty))
    // Checked only after the later requests' rows appeared, so an empty result is not just a
    // delay.
    assertEquals(Seq(), watchRow(other))
    // an unfollow row has no type: it is read back as an item of no type
    assertTrue(Await.result(dao.getAllWatchItems(), 10.seconds).contains(WatchItem(watchItemId = Some(id), traderId = Some(id))))
  }

  /**
   * Two rejected cast requests are stored, each with its own cast id, trace id and source.
   */
  @Test def rejectedCastRequestsAreStored(): Unit = {
    start()
    val traceIds = (1 to 2).map(_ => UUID.randomUUID.toString)
    traceIds.zipWithIndex.foreach { case (traceId, n) =>
      publish(Rejected_cast_requestEventsIngress.name, s"cast-$id", RejectedCastRequest(castId = Some(s"cast-$id-$n"),
        originatorTraderId = Some(id), rejectMessage = Some("stale"), traceId = Some(traceId), eventId = Some(UUID.randomUUID.toString),
        source = Some(CastSource.CAST_UI), instrumentVersionId = Some(id)))
    }
    // order by cast_id lines the rows up with zipWithIndex (cast-id-0, then cast-id-1). The source
    // is stored as the enum's number. The check waits for both rows.
    assertEquals(traceIds.zipWithIndex.map { case (t, n) => (s"cast-$id-$n", t, Option(CastSource.CAST_UI.value)) },
      stored(q(sql"select cast_id, trace_id, source from euds.rejected_cast_requests where originator_trader_id = $id order by cast_id"
        .as[(String, String, Option[Int])]))(_.size == 2))
  }

  /**
   * The mid handler keeps the last mid per instrument and emits the whole map only once a snapshot
   * is complete, then again for each mid after that.
   */
  @Test def midsAreKeptPerInstrumentAndEmittedWholeOnceTheSnapshotIsComplete(): Unit = {
    val handler = new MidEventHandler
    // Each mid is price/2, with a second rational of numerator 1 and no denominator, which comes
    // back as 1.
    def mid(instrument: Int, price: Long) = handler.handleMids(ResponseEnvelope("mids", "t", "e",
      Some(MidTriggerMessage(Some(instrument), Some(Rational(Some(price), Some(2L))), Some(Rational(Some(1L)))))))
    // Before the snapshot completes, mids are kept and nothing is emitted.
    assertEquals(Nil, mid(1, 201))
    // A later mid for the same instrument replaces the earlier one: 203/2 = 101.5, not 201/2.
    assertEquals(Nil, mid(1, 203))
    // SnapshotComplete emits the map held so far, here only instrument 1.
    assertEquals(List(FvmpCache(Map(1 -> Fvmp(Some(BigDecimal("101.5")), Some(BigDecimal(1)))))),
      handler.handleMids(ResponseEnvelope("mids", "t", "e", Some(SnapshotComplete(Some(0L))))))
    // After the snapshot, one mid emits the whole map: instrument 2 at 100/2 = 50, beside
    // instrument 1.
    assertEquals(List(FvmpCache(Map(1 -> Fvmp(Some(BigDecimal("101.5")), Some(BigDecimal(1))), 2 -> Fvmp(Some(BigDecimal(50)), Some(BigDecimal(1)))))),
      mid(2, 100))
  }
}
