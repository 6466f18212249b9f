/*
 * Routes responses from the attributed-trades service: a PlatformStateEvent marks the handler
 * ready through the shared makeReady flag, and a StateEvent is persisted through the DAO before
 * the blotter action events for its session and timestamp are read back and returned as response
 * envelopes. The read runs only after the write completes. Any other payload is logged and yields
 * an empty list.
 */
package talrenor.euds.handlers

import org.apache.pekko.actor.ActorSystem
import talrenor.attributed.message.StateEvent
import talrenor.core.biz.provider.UserContextProvider
import talrenor.core.message.PlatformStateEvent
import talrenor.core.message.ResponseEnvelope
import talrenor.core.message.ResponsePayload
import talrenor.core.util.instrumentlookup.InstrumentLookup
import talrenor.euds.dao.EUDSDao
import talrenor.secmaster.message.InstrumentRefData

import scala.concurrent.ExecutionContext
import scala.concurrent.Future
import scala.util.control.NonFatal

/**
  * Handles all responses that are related to the AttributedTrades microservice.
  * Unhandled responses are logged and answered with an empty list.
  */
class AttributedTradesEventHandler(
                                    val actorSystem: ActorSystem,
                                    dao: EUDSDao,
                                    userContextCache: UserContextProvider,
                                    val onInitialized: () => Unit,
                                    instrumentCache: InstrumentLookup[InstrumentRefData]
                                  ) extends EudsHandler {

  implicit private def ec: ExecutionContext = actorSystem.dispatcher

  def handleAttributedTradeEvents(responseEnvelope: ResponseEnvelope): Future[List[ResponseEnvelope]] = {
    logger.info(s"EUDS: received handleAttributedTradeEvents: $responseEnvelope")

    responseEnvelope match {
      case ResponsePayload(_: PlatformStateEvent) =>
        // Evaluating the lazy val runs onInitialized only on the first PlatformStateEvent; later
        // ones reuse the cached value.
        makeReady
        Future.successful(List.empty)

      //--------------------------------------------------------
      // Persist the given StateEvent and broadcast its Actions
      //--------------------------------------------------------

      case ResponsePayload(event: StateEvent) =>
        dao.persistAttributedStateEvent(responseEnvelope.traceId.toString, responseEnvelope.eventId.toString, event, userContextCache, instrumentCache)
          .map(_ => {
            // The map produces a Future inside a Future; the inner one reads the session's
            // actions, and each action becomes a response that carries the action's own rowKey.
            val sessionId = event.getCurrentSession.getSessionId
            // broadcast action
            dao.getBlotterAttributedActionEvents(sessionId, event.timestamp).map(_.toList.map { action =>
              (responseEnvelope.makeResponse(action)).copy(rowKey = action.rowKey)
            })
          }).recover {
          // A failed persist, or an exception while building the read, is logged and swapped for
          // an already completed empty list, so flatMap(identity) can flatten both branches the
          // same way.
          case NonFatal(ex) =>
            logger.error(s"DAO Failed persisting StateEvent ${event.currentSession.map(_.sessionId)}  with traceId ${responseEnvelope.traceId} : ", ex)
            Future.successful(List.empty)
        }.flatMap(identity)

      //--------------------------------------------------------

      case unhandledEvent =>
        logger.error(s"EUDS: handleAttributedTradeEvents() Unhandled event: $unhandledEvent")
        Future.successful(List.empty)
    }
  }
}
