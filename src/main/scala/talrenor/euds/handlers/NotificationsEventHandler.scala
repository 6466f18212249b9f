/*
 * Stores broadcast, instrument broadcast and platform state notifications once per trace id. On
 * construction it blocks to load the trace ids the DAO has stored for today. An active
 * notification of those types with an unseen trace id is then persisted and read back by its
 * notification id. Only a successful read-back adds the trace id to the in-memory set that later
 * duplicates are checked against. Every path completes with an empty list.
 */
package talrenor.euds.handlers

import talrenor.core.message.{ResponseEnvelope, ResponsePayload}
import talrenor.core.util.instrumentlookup.{BenchmarkLookup, InstrumentLookup}
import talrenor.euds.dao.EUDSDao
import talrenor.mam.message.NotificationType.{BROADCAST, INSTRUMENT_BROADCAST, PLATFORM_STATE}
import talrenor.mam.message.Notification
import talrenor.secmaster.message.InstrumentRefData
import org.apache.pekko.actor.ActorSystem

import scala.concurrent.duration.Duration
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.util.{Failure, Success}

// $COVERAGE-OFF$
class NotificationsEventHandler(val actorSystem: ActorSystem,
                                dao: EUDSDao,
                                val onInitialized: () => Unit,
                                instrumentCache: InstrumentLookup[InstrumentRefData] with BenchmarkLookup[InstrumentRefData]) extends EudsHandler {

  implicit private def ec: ExecutionContext = actorSystem.dispatcher

  /**
   * Await.result throws if the DAO call fails or runs past 15 seconds, so construction fails. The
   * set is replaced whole rather than mutated, and volatile makes each new set visible to the
   * threads reading it.
   */
  @volatile private var todaysTraceIds: Set[String] = Await.result(dao.getNotificationTraceIdsForToday(), Duration("15 sec"))

  makeReady

  /**
   * Stores active broadcast, instrument broadcast and platform state notifications
   * not yet seen today.
   * Instrument broadcast notifications are stored together with the instrument reference data.
   *
   * @param responseEnvelope the incoming envelope
   */
  def handleAllBroadcastNotifications(responseEnvelope: ResponseEnvelope): Future[List[ResponseEnvelope]] = {
    logger.debug(s"EUDS: received handleAllBroadcastNotifications: $responseEnvelope")
    responseEnvelope match {
      case rp@ResponsePayload( notification: Notification ) =>
        notification.getPayloadType match {
          case INSTRUMENT_BROADCAST | BROADCAST | PLATFORM_STATE =>
            // For example, a repeated trace id or an inactive status returns an empty list and
            // nothing is persisted.
            if (!todaysTraceIds.contains(rp.traceId.toString) && notification.getStatus.isActive) {
              val maybeInstrumentRefData: Option[InstrumentRefData] = notification.getPayloadType match {
                case INSTRUMENT_BROADCAST =>
                  for {
                    // If the event has no instrument id, or the cache has no entry for it, the
                    // result is None and the notification is stored without reference data.
                    instrumentId <- notification.getInstrumentBroadcastEvent.instrumentId
                    instrumentRefData <- instrumentCache.getInstrumentById(instrumentId)
                  } yield instrumentRefData
                case _ => None
              }
              val eventualNotification = dao.persistNotificationEvent(rp.traceId.toString, rp.eventId.toString, notification, maybeInstrumentRefData)
              eventualNotification.flatMap { stored =>
                val retrievedNotification = dao.getNotification(stored.getNotificationId)

                // This is not chained into the returned future, which completes once persistence
                // is done. The trace id joins the set later, and only if the read-back succeeds.
                // After a failed read-back, the same trace id passes the check again.
                retrievedNotification.onComplete {
                  case Success(_) =>
                    // Locking the read-and-replace keeps concurrent completions from dropping each
                    // other's additions.
                    synchronized { todaysTraceIds = todaysTraceIds + rp.traceId.toString }
                    logger.info(s"Stored/retrieved notification ${stored.notificationId}")
                  case Failure(e) => logger.error(s"Error retrieving stored notification ${stored.notificationId}", e)
                }

                Future.successful(List.empty)
              }
            } else {
              Future.successful(List.empty)
            }
          // Other notification types are skipped silently, while payloads that are not
          // Notifications are logged as errors.
          case _ =>
            Future.successful(List.empty)
        }
      case _ =>
        logger.error(s"EUDS: UNHandled ResponsePayload type in handleAllBroadcastNotifications: $responseEnvelope")
        Future.successful(List.empty)
    }
  }
}
// $COVERAGE-ON$
