/*
 * Persists order book notifications along with the reference data that goes with them. When an
 * OrderBook payload arrives, the handler looks up its instrument by id in the instrument cache. It
 * then takes that instrument's UST benchmark tenor, if it has one, and looks up the benchmark
 * instrument. The order book and both optional lookups go to the DAO. The handler calls makeReady
 * as soon as it is constructed. Every path completes with an empty list, and payloads of any other
 * type are logged as errors.
 */
package talrenor.euds.handlers

import org.apache.pekko.actor.ActorSystem

import scala.concurrent.{ExecutionContext, Future}
import talrenor.core.message.ResponsePayload
import talrenor.core.message.ResponseEnvelope
import talrenor.core.util.instrumentlookup.InstrumentLookup
import talrenor.euds.dao.EUDSDao
import talrenor.microswarm.message.OrderBook
import talrenor.secmaster.message.InstrumentRefData
import talrenor.core.util.instrumentlookup.BenchmarkLookup

/**
 * PUSH HandlerS
 * Consume downstream notifications
 */
class OrderBookEventHandler
(
  val actorSystem: ActorSystem
, dao: EUDSDao
, val onInitialized: () => Unit
, instrumentCache: InstrumentLookup[InstrumentRefData]
  with BenchmarkLookup[InstrumentRefData]
)
  extends EudsHandler {
  /**
   * The actor system's dispatcher runs the map over the DAO's persistence future.
   */
  implicit private def ec: ExecutionContext = actorSystem.dispatcher

  //TODO: Replace with onInitialized
  makeReady

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // OrderBookNotifications
  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  // Persists order books together with their instrument and UST benchmark reference data
  def handleOrderBookNotifications(responseEnvelope: ResponseEnvelope): Future[List[ResponseEnvelope]] = {
    logger.info("EUDS: received handleOrderBookNotifications: {}", responseEnvelope)

    responseEnvelope match {
      case ResponsePayload(response: OrderBook) =>
        // Each Option step can end the chain with None: no instrumentId, an id missing from the
        // cache, or no ustBenchmarkTenor. The order book is still persisted then, just with None
        // reference data.
        val maybeInstrumentRefData = response.instrumentId.flatMap(instrumentCache.getInstrumentById(_))
        val maybeUstBenchmark =
          maybeInstrumentRefData.flatMap(_.ustBenchmarkTenor.flatMap(instrumentCache.getBenchmark(_)))

        // The early return keeps OrderBook payloads from reaching the error log below. A failed
        // DAO future passes through map unchanged, so the caller sees that failure.
        return dao.persistOrderBook(
          responseEnvelope.traceId.toString,
          responseEnvelope.eventId.toString,
          response,
          maybeInstrumentRefData,
          maybeUstBenchmark
        ).map(
          _ => List.empty // We don't have an event to publish after this at this time
        )
      // The empty default case stops non-OrderBook payloads from throwing a MatchError, so control
      // falls through to the error log.
      case _ =>
    }

    logger.error("EUDS: UNHandled handleOrderBookNotifications event: {}", responseEnvelope)
    Future.successful(List.empty) // TODO: Event worth publishing?
  }
}
