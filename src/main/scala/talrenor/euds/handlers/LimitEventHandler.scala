/*
 * Persists incoming limit notifications. Each envelope's payload is matched by limit class (firm,
 * account, user or relationship) and passed to the matching DAO persist call, keyed by the
 * envelope's trace id and event id as strings. The future completes with an empty list, so no
 * reply envelopes are sent. Unrecognised payloads are logged as errors and also give an empty list
 * rather than a failure.
 */
package talrenor.euds.handlers

import talrenor.core.message.{ResponseEnvelope, ResponsePayload}
import talrenor.euds.dao.EUDSDao
import talrenor.limits.message.{AccountLimit, FirmLimit, RelationshipLimit, UserLimit}
import org.apache.pekko.actor.ActorSystem

import scala.concurrent.Future

// $COVERAGE-OFF$
class LimitEventHandler(val actorSystem: ActorSystem,
                        dao: EUDSDao,
                        val onInitialized: () => Unit) extends EudsHandler {

  implicit private def ec = actorSystem.dispatcher

  makeReady

  def handleLimitsNotifications(responseEnvelope: ResponseEnvelope): Future[List[ResponseEnvelope]] = {
    logger.info(s"EUDS: received handleLimitsNotifications: $responseEnvelope")
    responseEnvelope match {
      // A failed DAO future passes through map unchanged, so the caller sees the persistence error
      // rather than an empty list.
      case ResponsePayload( limit: FirmLimit ) => dao.persistFirmLimit(responseEnvelope.traceId.toString, responseEnvelope.eventId.toString, limit).map(_ => List.empty)
      case ResponsePayload( limit: AccountLimit ) => dao.persistAccountLimit(responseEnvelope.traceId.toString, responseEnvelope.eventId.toString, limit).map(_ => List.empty)
      case ResponsePayload( limit: UserLimit ) => dao.persistUserLimit(responseEnvelope.traceId.toString, responseEnvelope.eventId.toString, limit).map(_ => List.empty)
      case ResponsePayload( limit: RelationshipLimit ) => dao.persistRelationshipLimit(responseEnvelope.traceId.toString, responseEnvelope.eventId.toString, limit).map(_ => List.empty)
      case _ =>
        logger.error(s"EUDS: Unhandled handleLimitsNotifications event: $responseEnvelope")
        Future.successful(List.empty)
    }
  }
}
// $COVERAGE-ON$
