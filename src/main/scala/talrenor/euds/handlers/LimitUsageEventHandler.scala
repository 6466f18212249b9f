/*
 * Persists limit-usage notifications. Every usage arrives as the same LimitUsage class, so the
 * usageType given at construction picks which of the four DAO persist calls receives it. Calls are
 * keyed by the envelope's trace and event ids. The result is always an empty list of replies, and
 * payloads of any other type are logged and skipped.
 */
package talrenor.euds.handlers

import talrenor.core.message.{ResponseEnvelope, ResponsePayload}
import talrenor.euds.dao.EUDSDao
import talrenor.limits.message.LimitUsage
import org.apache.pekko.actor.ActorSystem

import scala.concurrent.{ExecutionContext, Future}

// $COVERAGE-OFF$
class LimitUsageEventHandler(val usageType: String,
                             actorSystem: ActorSystem,
                             dao: EUDSDao,
                             val onInitialized: () => Unit) extends EudsHandler {

  implicit private def ec: ExecutionContext = actorSystem.dispatcher

  makeReady

  def handleLimitsNotifications(responseEnvelope: ResponseEnvelope): Future[List[ResponseEnvelope]] = {
    logger.info(s"EUDS: received handleLimitsNotifications: $responseEnvelope")
    responseEnvelope match {
      case ResponsePayload( limitUsage: LimitUsage ) =>
        // usageType must be exactly Relationship, Firm, User or Account, and the match is
        // case-sensitive. Any other value has no case, so this throws a MatchError synchronously
        // instead of returning a failed future.
        val result = usageType match {
          case "Relationship" => dao.persistRelationshipLimitUsage(responseEnvelope.traceId.toString, responseEnvelope.eventId.toString, limitUsage)
          case "Firm" => dao.persistFirmLimitUsage(responseEnvelope.traceId.toString, responseEnvelope.eventId.toString, limitUsage)
          case "User" => dao.persistUserLimitUsage(responseEnvelope.traceId.toString, responseEnvelope.eventId.toString, limitUsage)
          case "Account" => dao.persistAccountLimitUsage(responseEnvelope.traceId.toString, responseEnvelope.eventId.toString, limitUsage)
        }
        // The persisted value is discarded. The caller gets an empty list once the write succeeds,
        // or the DAO's failure if it fails.
        result.map(_ => List.empty)
      case _ =>
        logger.error(s"EUDS: Unhandled handleLimitsNotifications event: $responseEnvelope")
        Future.successful(List.empty)
    }
  }
}
// $COVERAGE-ON$
