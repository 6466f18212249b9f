/*
 * Turns incoming platform, STP-status and trade notifications into persisted rows and outgoing
 * response envelopes. Platform state events record the current trading date, which later filters
 * outgoing blotter trade events. STP statuses are cached by trade id before their database update,
 * so a trade event arriving later carries the status into persistence. Trade events are enriched
 * with instrument reference data, taken from the cache or queried remotely, before being saved and
 * republished. Back-to-back trades are saved, then read back from the database and published under
 * their own keys.
 */
package talrenor.euds.handlers

import org.apache.pekko.actor.{ActorSystem, Scheduler}
import org.apache.pekko.http.scaladsl.util.FastFuture
import org.apache.pekko.pattern.retry
import talrenor.core.message.{DateYMD, PlatformStateEvent, ResponseEnvelope, ResponsePayload}
import talrenor.core.util.biz.BizUtils
import talrenor.core.util.instrumentlookup.{BenchmarkLookup, InstrumentLookup, InstrumentLookupUtils}
import talrenor.euds.EudsConfig
import talrenor.euds.client.InstrumentDataClient
import talrenor.euds.dao.EUDSDao
import talrenor.secmaster.message.InstrumentRefData
import talrenor.spok.message._
import trumid.ats.secmaster.instrumentdata.proto.{GetBenchmarkByInstrumentIdRequest, GetInstrumentByIdRequest}

import scala.collection.concurrent.TrieMap
import scala.concurrent.{ExecutionContextExecutor, Future}
import scala.concurrent.duration._
import scala.util.{Failure, Success}

class TradeEventHandler(val actorSystem: ActorSystem,
                        dao: EUDSDao,
                        val onInitialized: () => Unit,
                        instrumentCache: InstrumentLookup[InstrumentRefData] with BenchmarkLookup[InstrumentRefData],
                        instrumentDataClient: InstrumentDataClient,
                        enableStpPollingFix: Boolean = true) extends EudsHandler {

  /**
   * Defined as a def, so each use reads the actor system's dispatcher; it drives every Future
   * combinator here.
   */
  implicit private def ec: ExecutionContextExecutor = actorSystem.dispatcher
  /**
   * Needed by pekko's retry to schedule the delay between attempts.
   */
  implicit private def s: Scheduler = actorSystem.scheduler
  /**
   * Stays None until a PlatformStateEvent carrying a trading date arrives, and each later dated
   * event overwrites it.
   */
  private var currentTradingDate: Option[DateYMD] = None

  // STP statuses keyed by trade id
  private val stpTradeStatuses = TrieMap.empty[String, StpTradeStatus]

  /**
   * Public entry point: every envelope produced by the inner handler passes through the
   * trading-date filter before it is returned.
   */
  def handleTradeNotifications(responseEnvelope: ResponseEnvelope): Future[List[ResponseEnvelope]] =
    doHandleTradeNotifications(responseEnvelope).map(_.filter(blotterTradeEventsForToday))

  private def blotterTradeEventsForToday(responseEnvelope: ResponseEnvelope): Boolean =
    responseEnvelope match {
      // Before any dated platform event, currentTradingDate is None, so a blotter event passes
      // only if its tradeDate also equals None.
      case ResponsePayload(blotterTradeEvent: BlotterTradeEvent) => blotterTradeEvent.tradeDate == currentTradingDate
      // Any other payload, such as a back-to-back trade, is never filtered.
      case _ => true
    }

  private def doHandleTradeNotifications(responseEnvelope: ResponseEnvelope): Future[List[ResponseEnvelope]] = {
    logger.info("EUDS: received doHandleTradeNotifications: {}", responseEnvelope)
    responseEnvelope match {
      case ResponsePayload(platformStateEvent: PlatformStateEvent) =>
        // An event without a trading date changes nothing; each dated one updates the date and
        // calls makeReady again, not just the first.
        platformStateEvent.tradingDate.foreach { tradingDate =>
          currentTradingDate = Some(tradingDate)
          makeReady
        }
        // Platform events only update state and publish nothing.
        FastFuture.successful(List.empty[ResponseEnvelope])
      case ResponsePayload(payload: StpTradeStatus) =>
        logger.info("EUDS received event: {}", payload)
        val stpTradeId = payload.getTradeId
        // Cached before the database work so a TradeEvent processed later for the same id finds
        // it; a repeated status for an id replaces the earlier one.
        stpTradeStatuses.put(stpTradeId, payload)

        // Retry the trade lookup before updating the STP status
        val eventualFinalTrades: Future[Seq[String]] =
          // checkForTrades runs again on failure, up to dbMaxRetries more times with dbRetryInterval
          // milliseconds between them. If every attempt fails, the returned future fails and the
          // STP status is not updated.
          retry(
            () => dao.checkForTrades(stpTradeId, enableStpPollingFix),
            attempts = EudsConfig.dbMaxRetries,
            delay = EudsConfig.dbRetryInterval.milliseconds
          )

        // Logging only: the failure still reaches the caller through the flatMap below.
        eventualFinalTrades.onComplete {
          case Success(tradeIds) => logger.info(s"Retrieved trades: {}, continuing with STP update event processing", tradeIds)
          case Failure(err) => logger.error(s"Failed to fetch final trades for tradeId $stpTradeId, Cannot process STP status update", err)
        }
        eventualFinalTrades
          .flatMap(tradeIds => dao.updateStpStatusAndGetFinalTrades(stpTradeId, payload.getStpStatus, tradeIds))
          .transform {
            // Zero updated rows is only warned about; whatever trades the DAO returned are still
            // published.
            case Success((updatedStpRows, trades)) =>
              if (updatedStpRows == 0) logger.warn(s"STP status was not updated for tradeId {}", stpTradeId)
              val responses = trades.map { trade =>
                logger.info("Publishing final trade with tradeId = '{}'", trade.id)
                // Each published trade is keyed by its own id.
                responseEnvelope.makeResponse(trade).copy(key = Some(trade.id))
              }.toList
              Success(responses)
            // The error is rethrown, so the caller's future fails and nothing is published for
            // this status.
            case Failure(err) =>
              logger.error("Failed to update STP status for tradeId: " + stpTradeId, err)
              Failure(err)
          }
      // Trades flagged as grey market fall through to the default case and are neither persisted
      // nor published; a missing greyTradeInfo counts as not grey.
      case ResponsePayload(tradeEvent: TradeEvent) if !tradeEvent.greyTradeInfo.exists(_.isGreyMarket) =>
        val eventuallyInsertedBestEx =
          // Snapshots are stored only for trades that are not deferred-spot-pending and carry a
          // non-empty snapshot.
          if (!BizUtils.isDeferredSpotPendingTrade(tradeEvent) && !tradeEvent.bestExSnapshot.isEmpty) {
            dao.insertBestExSnapshots(Seq(tradeEvent))
          } else {
            FastFuture.successful(Seq.empty)
          }
        // Started before the for-comprehension, so the snapshot insert and trade save run
        // concurrently; a failed snapshot insert fails the result even if the trade was saved.
        val eventualTradeResponses = saveAndPublishTrade(tradeEvent, responseEnvelope, stpTradeStatuses.get(tradeEvent.tradeId))
        for {
          _ <- eventuallyInsertedBestEx
          tradeResponses <- eventualTradeResponses
        } yield tradeResponses
      case ResponsePayload(b2bTradeEvent: BackToBackTradeEvent) =>
        // The single event is wrapped in a one-element Seq and grouped under its swarm id.
        saveBackToBackTrades(Seq(b2bTradeEvent), b2bTradeEvent.getSwarmId, responseEnvelope)
      case _ =>
        // Unmatched payloads are logged and yield an empty list.
        logger.debug("EUDS: unhandled ServiceRave event: {}", responseEnvelope)
        FastFuture.successful(List.empty[ResponseEnvelope])
    }
  }

  /**
    * Looks up an instrument missing from the instrument cache through the instrument data service.
    * A reference treasury is looked up as a benchmark.
    */
  private def queryInstrumentData(instrumentId: Int, maybeReferenceTreasuryId: Option[Int]): Future[Option[InstrumentRefData]] = {
    logger.info(s"Instrument with id: {$instrumentId} was not found in the instrument cache.")
    // When the instrument is the trade's own reference treasury, it is fetched as a benchmark and
    // converted to InstrumentRefData.
    if (maybeReferenceTreasuryId.contains(instrumentId)) {
      val benchmarkByInstrumentIdRequest = GetBenchmarkByInstrumentIdRequest(instrumentId)
      instrumentDataClient.getBenchmarkByInstrumentId(benchmarkByInstrumentIdRequest).map { resp =>
        Some(InstrumentLookupUtils.ustBenchmarkToInstrumentRefData(resp.benchmark))
      }.recover {
        // Lookup errors become None, so the trade is still persisted, just without reference data.
        case lookupFailure: Exception =>
          logger.warn("instrumentDataService.getBenchmarkByInstrumentId({{}}) failed w/exception: {}", instrumentId, lookupFailure.getMessage)
          None
      }
    } else {
      val getInstrumentByIdRequest = GetInstrumentByIdRequest(instrumentId)
      instrumentDataClient.getInstrumentById(getInstrumentByIdRequest)
        .map(resp => Some(resp.instrument))
        .recover {
          // Same fallback for ordinary instruments: any Exception gives None.
          case failure: Exception =>
            logger.warn("Failed to query instrumentDataService w/ id:{{}} w/ exception: {}", instrumentId, failure.getMessage)
            None
        }
    }
  }

  /**
   * Persists one trade event and returns one response envelope per blotter trade event the DAO
   * reports.
   */
  private def saveAndPublishTrade(trade: TradeEvent, responseEnvelope: ResponseEnvelope, maybeStpTradeStatus: Option[StpTradeStatus]) = {
    val tradeTypeStr = trade.tradeType.name
    logger.info(s"Persisting $tradeTypeStr trade=${trade.getFriendlyTradeId} for swarmId=${trade.getSwarmId}")
    // Holds at most one entry, and is empty when no STP status has arrived for this trade yet.
    val tradeIdToStpStatus = maybeStpTradeStatus.map(status => status.getTradeId -> status.getStpStatus).toMap

    // A cache hit avoids the remote call; a trade with no instrument id persists with None.
    val maybeInstrumentRefDataF =
      trade.instrumentId.map { id =>
        instrumentCache.getInstrumentById(id) match {
          case Some(value) =>
            Future.successful(Some(value))
          case None =>
            queryInstrumentData(id, trade.referenceTreasuryId)
        }
      }.getOrElse(Future.successful(None))

    // Look up the corresponding UST benchmark, if any
    val maybeUstBenchmark =
      // The benchmark comes only from the cache, with no remote fallback.
      trade.referenceTreasuryTenor.flatMap(tenor => instrumentCache.getBenchmark(tenor))

    val eventualListOfBlotterTradeEvents: Future[Seq[BlotterTradeEvent]] = maybeInstrumentRefDataF.flatMap { maybeInstrumentRefData =>
      // Non-final trades are saved with some economic fields cleared and without the STP status
      // map; final trades keep all fields and the status.
      if (!trade.tradeType.isFinal) {
        val eventId = responseEnvelope.eventId.toString
        val filteredTrade = filterNonFinalEconomicFields(trade)
        dao.persistTrade(eventId, filteredTrade, maybeInstrumentRefData = maybeInstrumentRefData, maybeUstBenchmark = maybeUstBenchmark)
      } else {
        dao.persistTrade(responseEnvelope.eventId.toString, trade, tradeIdToStpStatus, maybeInstrumentRefData, maybeUstBenchmark)
      }
    }

    for {
      listOfTradeEvents <- eventualListOfBlotterTradeEvents
      // Each persisted blotter event is published keyed by its id.
      publishedMessages = listOfTradeEvents.map(trade => {
        val tradeKey = trade.id
        logger.info(s"Publishing $tradeTypeStr with key '$tradeKey' for trade=${trade.getFriendlyTradeId}")
        responseEnvelope.makeResponse(trade).copy(key = Some(tradeKey))

      }).toList
    } yield publishedMessages
  }

  /**
   * An empty input short-circuits to an empty list without touching the database.
   */
  private def saveBackToBackTrades(backToBackTrades: Seq[BackToBackTradeEvent], swarmId: String, responseEnvelope: ResponseEnvelope): Future[List[ResponseEnvelope]] = {
    if (backToBackTrades.nonEmpty) {
      logger.info(s"Persisting backToBackTrades for swarmId: {} with EventId: {}", swarmId, responseEnvelope.eventId)
      for {
        listOfTradeEvents <- dao.persistBackToBackTrades(swarmId, backToBackTrades, instrumentCache)
        // Duplicates are removed so each trade id is read back once.
        tradeIds: Seq[String] = listOfTradeEvents.map(_.tradeId).distinct
        listOfTradeEvents <- {
          // Published trades are the rows read back from the database, not the events just
          // written.
          val eventualTrades = dao.getBackToBackTradesByTradeIds(tradeIds)
          eventualTrades.onComplete {
            case Success(_) => logger.info(s"Successfully persisted back to back tradeIds=$tradeIds for swarmId=$swarmId")
            case Failure(e) => logger.error("Failure reading stored back to back trades back from db", e)
          }
          eventualTrades
        }
        publishedMessages = listOfTradeEvents.map(trade => {
          // Key joins trade id and buy/sell side with an underscore, so both legs of one trade id
          // get distinct keys.
          val key = s"${trade.tradeId}_${trade.getBuySell}"
          logger.info(s"Publishing B2B trade with key '$key'")
          responseEnvelope.makeResponse(trade).copy(key = Some(key))
        }).toList
      } yield publishedMessages
    } else Future.successful(List.empty[ResponseEnvelope])
  }

  // Clears economic fields that are not final yet on non-final trades
  private def filterNonFinalEconomicFields(t: TradeEvent): TradeEvent = {
    // Returns a copy with only these fields set to None; every other field is kept as received.
    t.copy(
      field14 = None,
      field16 = None,
      field23 = None,
      field33 = None,
      field34 = None,
      field35 = None,
      field42 = None,
      field43 = None,
      field56 = None,
      field58 = None,
      field59 = None,
      field60 = None,
      field74 = None
    )
  }
}
