/*
 * Saves fill events in micro-batches and turns the stored fills back into responses. The public
 * entry point splits the incoming envelopes. All fill payloads go into one batch, and each other
 * envelope is matched on its own: a platform state event calls makeReady, and anything else is
 * logged as unhandled. A batch is enriched with instrument and benchmark data and saved through
 * the DAO. It is then re-read by fill id as a stream, and each stored fill is answered through the
 * envelope that carried it.
 */
package talrenor.euds.handlers

import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.stream.Materializer
import org.apache.pekko.stream.scaladsl.{Sink, Source}
import talrenor.core.biz.provider.UserContextProvider
import talrenor.core.message.{GuidUtils, PlatformStateEvent, ResponseEnvelope, ResponsePayload}
import talrenor.core.util.instrumentlookup.{BenchmarkLookup, InstrumentLookup}
import talrenor.euds.dao.{EUDSDao, FillData}
import talrenor.microswarm.message.FillEvent
import talrenor.secmaster.message.InstrumentRefData
import talrenor.spok.message.BlotterFillEvent

import scala.concurrent.{ExecutionContextExecutor, Future}

class FillEventHandler(
    val actorSystem: ActorSystem,
    dao: EUDSDao,
    userContextCache: UserContextProvider,
    override val onInitialized: () => Unit,
    instrumentCache: InstrumentLookup[InstrumentRefData] with BenchmarkLookup[InstrumentRefData]
)(implicit mat: Materializer) extends EudsHandler {

  /**
   * Futures and stream steps run on the actor system's default dispatcher.
   */
  implicit private def ec: ExecutionContextExecutor = actorSystem.dispatcher

  def handleFillNotifications(responseEnvelopes: Seq[ResponseEnvelope]): Future[List[ResponseEnvelope]] = {
    val fillEvents: Seq[(String, ResponseEnvelope, FillEvent)] = responseEnvelopes.collect {
      // Each fill keeps its envelope's event id as a string, which is later passed into FillData.
      case re@ResponsePayload(e: FillEvent) => (re.eventId.toString, re, e)
    }
    val fillEventEnvelopes = fillEvents.map(_._2)

    // diff removes one equal occurrence for each fill envelope, so only non-fill envelopes remain;
    // a state event plus two fills leaves just the state event.
    val otherEnvelopes = responseEnvelopes.diff(fillEventEnvelopes)

    // Non-fill futures come first in the result, followed by at most one batch future; headOption
    // skips the batch when there are no fills.
    Future.sequence(
      otherEnvelopes.map(handleFillNotifications) ++
      fillEvents.headOption.map(_ => handleFillEventsBatch(fillEvents)).toList // Micro-batch the fills and save them in the DB
    ) map (_.flatten.toList)
  }

  private def handleFillNotifications(responseEnvelope: ResponseEnvelope): Future[List[ResponseEnvelope]] = {
    logger.info(s"EUDS: received handleFillNotifications: traceId=${responseEnvelope.traceId}")
    responseEnvelope match {
      case ResponsePayload(_: PlatformStateEvent) =>
        makeReady
        Future successful List.empty

      // FillEvents are handled separately
      case _ =>
        logger.error(s"EUDS: Unhandled FillEvents: $responseEnvelope")
        Future successful List.empty
    }
  }

  private def handleFillEventsBatch(eventIdAndFillEventPairs: Seq[(String, ResponseEnvelope, FillEvent)]): Future[List[ResponseEnvelope]] = {

    val requestStartTime = System.currentTimeMillis()
    val swarmIds = eventIdAndFillEventPairs.map(_._3.getSwarmId).toSet
    val numOfFills = eventIdAndFillEventPairs.size

    logger.info(s"Persisting new $numOfFills fills for swarmIds: $swarmIds")

    // Buy and sell sides are both indexed by fill side id, and absent sides or ids are dropped; if
    // an id repeats, toMap keeps the last envelope.
    val responseEnvelopeByFillId: Map[String, ResponseEnvelope] = eventIdAndFillEventPairs.flatMap {
      case (_, re, fillEvent) => List(fillEvent.buyInfo, fillEvent.sellInfo).map((re, _))
    }.flatMap {
      case (re, fillSideOption) => fillSideOption.flatMap(_.fillSideId).map(_ -> re)
    }.toMap

    val enrichedFills: Seq[FillData] = eventIdAndFillEventPairs.map {
      case (eventId, _, fillEvent) =>
        // A failed instrument or benchmark lookup leaves None and does not stop the fill.
        val maybeInstrumentRefData = fillEvent.instrumentId.flatMap(instrumentCache.getInstrumentById)
        val maybeUstBenchmark = fillEvent.referenceTreasuryTenor.flatMap(instrumentCache.getBenchmark)
        FillData(eventId, enrichAttributedFill(fillEvent, userContextCache), maybeInstrumentRefData, maybeUstBenchmark)
    }

    val eventualResponses = dao.persistFills(enrichedFills) flatMap {
      successfullySavedFills =>

        // Ids are deduplicated so that each saved fill is fetched once.
        val fillIds = successfullySavedFills.map(_.getFillId).distinct

        /*
        * Here we're re-reading the fills from the blotter turning them into responses.
        * */

        val blotterFillsSource: Source[BlotterFillEvent, _] = Source.fromPublisher {
          dao.getFillsById(fillIds.map(GuidUtils.toUUID).map(_.toString))
        }

        val blotterFillResponses = blotterFillsSource.mapConcat { blotterFill =>
          for {
            guid <- blotterFill.id.toList
            // A blotter fill with no id, or with an id that is not in the map, gets no response.
            responseEnvelope <- responseEnvelopeByFillId.get(guid)
          } yield responseEnvelope.makeResponse(blotterFill).copy(id = blotterFill.id)
        }

        blotterFillResponses.runWith(Sink.seq).map(_.toList)
    }

    for {
      resp <- eventualResponses
    } yield {
      // The elapsed time covers enrichment, persistence and the re-read stream.
      val processingTime = System.currentTimeMillis() - requestStartTime
      logger.info(s"Persisting $numOfFills fills for swarmIds: $swarmIds took $processingTime millis")
      resp
    }

  }
}
