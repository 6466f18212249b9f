/*
 * Persists swarm notifications. A SwarmSessionInfo is stored together with instrument reference
 * data looked up in the cache, and a SwarmStatus is stored as it is. Anything else is logged. Each
 * path completes with an empty list, so this handler never emits replies, and makeReady runs once
 * at construction rather than waiting for an event.
 */
package talrenor.euds.handlers

import talrenor.core.message.{ResponseEnvelope, ResponsePayload}
import talrenor.core.util.instrumentlookup.{BenchmarkLookup, InstrumentLookup}
import talrenor.euds.dao.EUDSDao
import talrenor.microswarm.message.SwarmSessionInfo
import talrenor.postswarm.message.SwarmStatus
import talrenor.secmaster.message.InstrumentRefData
import org.apache.pekko.actor.ActorSystem

import scala.concurrent.{ExecutionContextExecutor, Future}

class SwarmSessionEventHandler(
    val actorSystem: ActorSystem,
    dao: EUDSDao,
    val onInitialized: () => Unit,
    instrumentCache: InstrumentLookup[InstrumentRefData] with BenchmarkLookup[InstrumentRefData]
) extends EudsHandler {

  implicit private def ec: ExecutionContextExecutor = actorSystem.dispatcher
  makeReady

  def handleSwarmNotifications(
      responseEnvelope: ResponseEnvelope
  ): Future[List[ResponseEnvelope]] = {
    logger.info(s"EUDS: received handleSwarmNotifications: $responseEnvelope")
    responseEnvelope match {
      case ResponsePayload(payload: SwarmSessionInfo) =>
        // The lookup gives None when the session has no instrument id or the cache has no entry
        // for it; the session is then persisted without reference data.
        val maybeInstrumentRefData = payload.instrumentId.flatMap(id => instrumentCache.getInstrumentById(id))
        dao
          .persistSwarmSessionInfoWithRefData(responseEnvelope.eventId.toString, payload, maybeInstrumentRefData)
          .map(_ => List.empty)
      case ResponsePayload(payload: SwarmStatus) =>
        dao.persistSwarmStatus(payload).map(_ => List.empty)

      case _ =>
        logger.error(s"EUDS: UNHandled handleSwarmNotifications event: $responseEnvelope")
        Future.successful(List.empty)
    }
  }
}
