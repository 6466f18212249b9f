/*
 * Starts long-running Pekko Streams graphs that consume Kafka-backed sources, publish acks for
 * what they read, hand each message to a per-mode event handler and, for some modes, write the
 * handler's results back to Kafka sinks. startFlows picks one nested flow class per requested
 * mode, builds its graph and runs it. All nested classes share the outer instance's configured
 * parallelism values, the shouldDiscard key filter and the onInitialized callback. Request
 * handling is started last, after the other modes have been launched. Each run() materializes a
 * stream that keeps running after startFlows returns.
 */
package talrenor.euds

import org.apache.pekko.NotUsed
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.stream.scaladsl.GraphDSL.Implicits._
import org.apache.pekko.stream.scaladsl.{Broadcast, GraphDSL, Merge, RunnableGraph, Sink, Source, Unzip}
import org.apache.pekko.stream.{ActorAttributes, ClosedShape, FlowShape, Graph, Materializer, Supervision, UniformFanInShape, UniformFanOutShape}
import com.typesafe.scalalogging.LazyLogging
import talrenor.casts.message.RejectedCastRequest
import talrenor.common.postgres.DatabaseWrapper
import talrenor.core.biz.AttributedCache
import talrenor.core.biz.provider.UserContextProvider
import talrenor.core.message.{RequestEnvelope, ResponseEnvelope, Traceable}
import talrenor.core.pubsub.KafkaMessages
import talrenor.core.util.biz.BizUtils
import talrenor.core.util.instrumentlookup.{BenchmarkLookup, InstrumentLookup}
import talrenor.euds.client.InstrumentDataClient
import talrenor.euds.dao.{EUDSDao, RejectedCastRequestDb, RejectedCastRequestsDao}
import talrenor.euds.handlers._
import talrenor.secmaster.message.InstrumentRefData
import talrenor.spok.message.{TradeEvent, BlotterTradeEvent, BlotterBackToBackTradeEvent}
import org.apache.kafka.clients.consumer.ConsumerRecord

import scala.collection.immutable.Queue
import scala.concurrent.duration.{Duration, FiniteDuration}
import scala.concurrent.ExecutionContext

/**
  * Holds our main processing flows
  */
case class Flows(
                  dao: EUDSDao,
                  sourcesAndSinks: SourcesAndSinks,
                  userContextCache: UserContextProvider,
                  db: DatabaseWrapper,
                  attributedCache: AttributedCache,
                  instrumentCache: InstrumentLookup[InstrumentRefData] with BenchmarkLookup[InstrumentRefData],
                  instrumentDataClient: InstrumentDataClient,
                  onInitialized: () => Unit,
                  discardedKeysByTopic: Map[String, Set[String]] = Map.empty,
                  enableStpPollingFix: Boolean = true,
                  launchDarklyFeatureSwitches: LaunchDarklyFeatureSwitches
                )(implicit val actorSystem: ActorSystem, val materializer: Materializer, ec: ExecutionContext) extends LazyLogging {

  /**
   * Read once when Flows is constructed; each value caps how many handler futures one
   * mapAsyncUnordered stage keeps in flight, so results leave in completion order rather than
   * arrival order.
   */
  private val parallelism: Int = EudsConfig.config.getInt("flow.parallelism")
  private val tradesHandlerParallelism: Int = EudsConfig.config.getInt("flow.tradeevent.parallelism")
  private val orderEventHandlerParallelism: Int = EudsConfig.config.getInt("flow.orderevent.parallelism")

  // Fills batching
  private val fillEventParallelism: Int = EudsConfig.config.getInt("flow.fillevent.parallelism")
  /**
   * Upper bound on elements per fill batch; groupedWithin emits early when this count is reached
   * even if the micro-batch time has not elapsed.
   */
  private val fillEventMaxBatchSize: Int = EudsConfig.config.getInt("flow.fillevent.batching.max-size")
  /**
   * The config gives a java.time.Duration, but groupedWithin needs a Scala FiniteDuration, so it
   * is converted via nanoseconds: for example "200ms" becomes 200000000 nanos, which is 200
   * milliseconds.
   */
  private val fillEventMicroBatchDuration: FiniteDuration = Duration.fromNanos(EudsConfig.config.getDuration("flow.fillevent.batching.duration").toNanos)

  /**
   * Drops a record when its key, read as text, is listed for the record's topic. Not every source
   * goes through this filter: platform state, requests, final trades, B2B trades and STP trade
   * status are never filtered.
   */
  private def shouldDiscard(kafkaRecord: ConsumerRecord[Array[Byte], _]): Boolean = {

    // The key bytes are decoded as UTF-8 and compared exactly, so configured keys must match the
    // producer's key text byte for byte.
    val keyString = new String(kafkaRecord.key(), "UTF8")

    // Topics without an entry get an empty set, so with the default empty map nothing is
    // discarded. Example: Map("orders" -> Set("K1")) drops only records with key "K1" on topic
    // "orders".
    val result = discardedKeysByTopic.getOrElse(kafkaRecord.topic(), Set.empty[String]).contains(keyString)

    // Each discarded record is logged at info level, so a frequently repeated key produces one log
    // line per message.
    if (result) {
      logger.info("Discarding message with key {} on topic {}", keyString, kafkaRecord.topic())
    }

    result
  }

  /**
   * Each mode builds and runs its own independent graph; the order of the set decides start order.
   * Flows started for earlier modes keep running even if a later mode fails to start.
   */
  def startFlows(modes: Set[EudsServiceMode]): Unit = {

    modes.foreach { mode =>
      try {
        mode match {
          case OrderEventsMode => new OrderEventFlows(dao, sourcesAndSinks, userContextCache).startFlows()
          case FillEventsMode => new FillEventFlows(dao, sourcesAndSinks, userContextCache, instrumentCache).startFlows()
          case TradeEventsMode => new TradeEventFlows(dao, sourcesAndSinks, userContextCache, enableStpPollingFix).startFlows()
          // Two graphs with separate handler instances are started, one for session events and one
          // for status events, sharing the same handler logic.
          case SwarmSessionEventsMode =>
            new SwarmSessionEventFlows(dao, sourcesAndSinks.swarmSessionSource, userContextCache).startFlows()
            new SwarmSessionEventFlows(dao, sourcesAndSinks.swarmStatusSource, userContextCache).startFlows()
          case StagedIoiEventsMode => new StagedIoisEventFlows(dao, sourcesAndSinks, userContextCache).startFlows()
          case OrderBookEventsMode => new OrderBookEventFlows(dao, sourcesAndSinks, userContextCache).startFlows()
          case PlacementEventsMode => new PlacementEventFlows(dao, sourcesAndSinks, userContextCache).startFlows()
          case FinraTraceReportResponseEventsMode => new FinraTraceReportResponseFlows(dao, sourcesAndSinks, userContextCache).startFlows()
          case FatFingerEventsMode => new FatFingerEventFlows(dao, sourcesAndSinks, userContextCache).startFlows()
          case NotificationEventsMode => new NotificationEventsFlows(dao, sourcesAndSinks, userContextCache, instrumentCache).startFlows()
          case FirmLimitEventsMode => new LimitEventFlows(sourcesAndSinks.firmLimitSource, dao, userContextCache).startFlows()
          case AccountLimitEventsMode => new LimitEventFlows(sourcesAndSinks.accountLimitSource, dao, userContextCache).startFlows()
          case UserLimitEventsMode => new LimitEventFlows(sourcesAndSinks.userLimitSource, dao, userContextCache).startFlows()
          case RelationshipLimitEventsMode => new LimitEventFlows(sourcesAndSinks.relationshipLimitSource, dao, userContextCache).startFlows()
          // Every usage mode gets a fresh LimitUsageEventHandler tagged with its scope string; the
          // handlers share nothing beyond the dao and the callback.
          case FirmLimitUsageEventsMode =>  new UsageEventFlows(sourcesAndSinks.firmLimitUsageSource, new LimitUsageEventHandler("Firm", actorSystem, dao, onInitialized), dao, userContextCache).startFlows()
          case AccountLimitUsageEventsMode => new UsageEventFlows(sourcesAndSinks.accountLimitUsageSource, new LimitUsageEventHandler("Account", actorSystem, dao, onInitialized), dao, userContextCache).startFlows()
          case UserLimitUsageEventsMode => new UsageEventFlows(sourcesAndSinks.userLimitUsageSource, new LimitUsageEventHandler("User", actorSystem, dao, onInitialized), dao, userContextCache).startFlows()
          case RelationshipLimitUsageEventsMode => new UsageEventFlows(sourcesAndSinks.relationshipLimitUsageSource, new LimitUsageEventHandler("Relationship", actorSystem, dao, onInitialized), dao, userContextCache).startFlows()
          case WatchItemEventsMode => new WatchItemEventFlows(dao, sourcesAndSinks, userContextCache).startFlows()
          case AttributedTradesMode => new AttributedTradeFlows(dao, sourcesAndSinks, userContextCache).startFlows()
          // This is the only mode that uses its own dao, built over the raw database wrapper
          // instead of the shared EUDSDao.
          case RejectedCastRequestsMode => new RejectedCastRequestsFlows(new RejectedCastRequestsDao(db), sourcesAndSinks).startFlows()
          // Matched here only so the match is exhaustive; the actual start happens after the loop.
          case RequestHandlingMode => /* This mode is handled outside this loop */
        }
      } catch {
        // This only catches failures while a flow is being constructed or materialized; errors
        // raised later inside a running stream are not seen here. Any such start-up failure ends
        // the whole process with exit code 1.
        case t: Throwable => {
          logger.error(s"FATAL: could not initialize mode $mode", t)
          System.exit(1)
        }
      }
    }

    // Request handling mode gets its own class
    val requestHandlingMode = modes.contains(RequestHandlingMode)

    // Started after every other mode, so RequestFlows calls onInitialized only once the other
    // graphs have been materialized.
    if (requestHandlingMode) {
      new RequestFlows(dao, sourcesAndSinks, userContextCache, requestHandlingMode, attributedCache).startFlows()
    }
  }

  // Passes the result on and publishes acks for the accompanying message
  private def ackFlowWithContext[Result, T <: Traceable]: Graph[FlowShape[(Result, T), Result], NotUsed] = GraphDSL.create() { implicit builder =>
    // Unzip emits only when both outputs demand, so the ack side needs a sink that always pulls,
    // which Sink.ignore does.
    val unzip = builder.add(Unzip[Result, T]())
    // Acks are published for the original message after its result exists, and then dropped; only
    // the result continues downstream.
    unzip.out1.via(sourcesAndSinks.publishAcks) ~> Sink.ignore
    FlowShape(unzip.in, unzip.out0)
  }.named("ackFlowWithContext")

  /**
   * Feeds platform state and attributed-trade state events into one handler and publishes whatever
   * it returns to the attributed orders state sink.
   */
  case class AttributedTradeFlows(dao: EUDSDao, sourcesAndSinks: SourcesAndSinks, userContextCache: UserContextProvider)
                        (implicit val actorSystem: ActorSystem, val materializer: Materializer) extends LazyLogging {

    private val attributedTradesEventHandler = new AttributedTradesEventHandler(actorSystem, dao, userContextCache, onInitialized, instrumentCache)

    def startFlows(): Unit = {

      RunnableGraph.fromGraph(GraphDSL.create() { implicit builder =>
        val merge = builder.add(Merge[ResponseEnvelope](2))
        // Platform state events are not filtered by key and are acked before handling, like the
        // attributed-trade events merged with them.
        sourcesAndSinks.platformStateSource.map(_.value).via(sourcesAndSinks.publishAcks) ~> merge

        sourcesAndSinks.attributedTradesStateEventsSource.filterNot(shouldDiscard).map(_.value).via(sourcesAndSinks.publishAcks) ~> merge

        // The handler returns a collection per message; mapConcat flattens it, so a message can
        // yield zero or many outgoing records. These are produced without an explicit key.
        merge.out.mapAsyncUnordered(parallelism)(msg => attributedTradesEventHandler.handleAttributedTradeEvents(msg)).mapConcat(identity).map {
          msg => KafkaMessages.producerMsg(msg)
        } ~> sourcesAndSinks.eudsAttributedOrdersStateSink

        ClosedShape
      }).run()
    }
  }

  /**
   * Fat-finger events are acked and handled for their side effects only; no outbound records are
   * produced.
   */
  case class FatFingerEventFlows(dao: EUDSDao, sourcesAndSinks: SourcesAndSinks, userContextCache: UserContextProvider)
                           (implicit val actorSystem: ActorSystem, val materializer: Materializer) extends LazyLogging {

    private val fatFingerEventHandler = new FatFingerEventHandler(actorSystem, dao, onInitialized)

    def startFlows(): Unit = {

      RunnableGraph.fromGraph(GraphDSL.create() { implicit builder =>
        // A one-input Merge is a pass-through; it keeps the same shape as the multi-input flows.
        val merge = builder.add(Merge[RequestEnvelope](1))

        sourcesAndSinks.fatFingerSource.filterNot(shouldDiscard).map(_.value).via(sourcesAndSinks.publishAcks) ~> merge

        // No outgoing messages here so we end with a Sink.ignore
        merge.out.mapAsyncUnordered(parallelism)(fatFingerEventHandler.handleFatFingerNotifications) ~> Sink.ignore

        ClosedShape
      }).run()
    }
  }

  /**
   * Fill events are handled in time- or size-bounded batches rather than one at a time.
   */
  case class FillEventFlows(dao: EUDSDao, sourcesAndSinks: SourcesAndSinks, userContextCache: UserContextProvider, instrumentCache: InstrumentLookup[InstrumentRefData] with BenchmarkLookup[InstrumentRefData])
                      (implicit val actorSystem: ActorSystem, val materializer: Materializer) extends LazyLogging {

    private val fillEventHandler = new FillEventHandler(actorSystem, dao, userContextCache, onInitialized, instrumentCache)

    def startFlows(): Unit = {

      logger.info("Running with fillEventParallelism={}, fillEventMaxBatchSize={}, fillEventMicroBatchDuration={}", fillEventParallelism,
        fillEventMaxBatchSize, fillEventMicroBatchDuration)

      RunnableGraph.fromGraph(GraphDSL.create() { implicit builder =>
        val merge = builder.add(Merge[ResponseEnvelope](2))

        sourcesAndSinks.platformStateSource.map(_.value).via(sourcesAndSinks.publishAcks) ~> merge

        sourcesAndSinks.swarmFillSource.filterNot(shouldDiscard).map(_.value).via(sourcesAndSinks.publishAcks) ~> merge

        // Example: with max size 100 and 50 ms, 30 fills arriving within 50 ms form one batch of
        // 30, while 250 fills arriving at once leave as batches of 100, 100 and 50. Batches are
        // handled concurrently up to fillEventParallelism.
        merge.out.groupedWithin(fillEventMaxBatchSize, fillEventMicroBatchDuration).mapAsyncUnordered(fillEventParallelism)(fillEventHandler.handleFillNotifications).mapConcat(identity).map { msg =>
          // Each result must carry a dataKey; Option.get throws on None, which fails the stream
          // under the default supervision.
          KafkaMessages.producerMsg(msg, msg.dataKey.get)
        } ~> sourcesAndSinks.eudsFillsStateSink

        ClosedShape
      }).run()
    }
  }

  /**
   * FINRA TRACE report responses are acked, then handled for their side effects only.
   */
  case class FinraTraceReportResponseFlows(dao: EUDSDao, sourcesAndSinks: SourcesAndSinks, userContextCache: UserContextProvider)
                                     (implicit val actorSystem: ActorSystem, val materializer: Materializer) extends LazyLogging {

    private val finraTraceReportResponseHandler = new FinraTraceReportResponseHandler(actorSystem, dao, onInitialized)

    def startFlows(): Unit = {

      RunnableGraph.fromGraph(GraphDSL.create() { implicit builder =>
        val merge = builder.add(Merge[ResponseEnvelope](1))

        sourcesAndSinks.eudsFinraTraceFixSource.filterNot(shouldDiscard).map(_.value).via(sourcesAndSinks.publishAcks) ~> merge

        // No Kafka message produced so we always end with a Sink.ignore
        merge.out.mapAsyncUnordered(parallelism)(finraTraceReportResponseHandler.handleFinraTraceReportResponse) ~> Sink.ignore

        ClosedShape
      }).run()
    }
  }

  /**
   * Shared by the four limit modes; only the source differs between them.
   */
  case class LimitEventFlows(limitSource: Source[KafkaMessages.ResponseEnvelopeConsumerRecord, _], dao: EUDSDao, userContextCache: UserContextProvider)
                       (implicit val actorSystem: ActorSystem, val materializer: Materializer) extends LazyLogging {

    private val limitEventHandler = new LimitEventHandler(actorSystem, dao, onInitialized)

    def startFlows(): Unit = {

      RunnableGraph.fromGraph(GraphDSL.create() { implicit builder =>
        val merge = builder.add(Merge[ResponseEnvelope](1))

        limitSource.filterNot(shouldDiscard).map(_.value).via(sourcesAndSinks.publishAcks) ~> merge

        // Results are mapped to producer records but end in Sink.ignore, so only the handler's own
        // side effects persist.
        merge.out.mapAsyncUnordered(parallelism)(limitEventHandler.handleLimitsNotifications).mapConcat(identity).map { case msg =>
          KafkaMessages.producerMsg(msg, msg.dataKey.get)
        } ~> Sink.ignore

        ClosedShape
      }).run()
    }
  }

  /**
   * Broadcast notifications go through the same ack-then-handle shape, with results discarded at
   * Sink.ignore.
   */
  case class NotificationEventsFlows(dao: EUDSDao, sourcesAndSinks: SourcesAndSinks, userContextCache: UserContextProvider, instrumentCache: InstrumentLookup[InstrumentRefData] with BenchmarkLookup[InstrumentRefData])
                               (implicit val actorSystem: ActorSystem, val materializer: Materializer) extends LazyLogging {

    private val notificationsEventHandler = new NotificationsEventHandler(actorSystem, dao, onInitialized, instrumentCache)

    def startFlows(): Unit = {

      RunnableGraph.fromGraph(GraphDSL.create() { implicit builder =>
        val merge = builder.add(Merge[ResponseEnvelope](1))

        sourcesAndSinks.notificationSource.filterNot(shouldDiscard).map(_.value).via(sourcesAndSinks.publishAcks) ~> merge

        merge.out.mapAsyncUnordered(parallelism)(notificationsEventHandler.handleAllBroadcastNotifications).mapConcat(identity).map { case msg =>
          KafkaMessages.producerMsg(msg, msg.dataKey.get)
        } ~> Sink.ignore

        ClosedShape
      }).run()
    }
  }

  /**
   * Order book notifications are acked, handled with the general parallelism, and the results are
   * discarded at Sink.ignore.
   */
  case class OrderBookEventFlows(dao: EUDSDao, sourcesAndSinks: SourcesAndSinks, userContextCache: UserContextProvider)
                           (implicit val actorSystem: ActorSystem, val materializer: Materializer) extends LazyLogging {

    private val orderBookEventHandler = new OrderBookEventHandler(actorSystem, dao, onInitialized, instrumentCache)

    def startFlows(): Unit = {

      RunnableGraph.fromGraph(GraphDSL.create() { implicit builder =>
        val merge = builder.add(Merge[ResponseEnvelope](1))

        sourcesAndSinks.orderBookSource.filterNot(shouldDiscard).map(_.value).via(sourcesAndSinks.publishAcks) ~> merge

        merge.out.mapAsyncUnordered(parallelism)(orderBookEventHandler.handleOrderBookNotifications).mapConcat(identity).map { case msg =>
          KafkaMessages.producerMsg(msg, msg.dataKey.get)
        } ~> Sink.ignore

        ClosedShape
      }).run()
    }
  }

  /**
   * Order events and platform state are merged into one handler whose results are keyed by dataKey
   * and written to the orders state sink.
   */
  case class OrderEventFlows(dao: EUDSDao, sourcesAndSinks: SourcesAndSinks, userContextCache: UserContextProvider)
                       (implicit val actorSystem: ActorSystem, val materializer: Materializer) extends LazyLogging {

    private val orderEventHandler = new OrderEventHandler(actorSystem, dao, onInitialized, instrumentCache)

    def startFlows(): Unit = {

      RunnableGraph.fromGraph(GraphDSL.create() { implicit builder =>
        val merge = builder.add(Merge[ResponseEnvelope](2))

        sourcesAndSinks.platformStateSource.map(_.value).via(sourcesAndSinks.publishAcks) ~> merge
        sourcesAndSinks.swarmOrderSource.filterNot(shouldDiscard).map(_.value).via(sourcesAndSinks.publishAcks) ~> merge

        // Uses its own parallelism setting rather than the shared one, so order handling can be
        // tuned separately.
        merge.out.mapAsyncUnordered(orderEventHandlerParallelism)(orderEventHandler.handleOrderNotifications).mapConcat(identity).map { msg =>
          KafkaMessages.producerMsg(msg, msg.dataKey.get)
        } ~> sourcesAndSinks.eudsOrdersStateSink

        ClosedShape
      }).run()
    }
  }

  /**
   * Placement results go to the same orders state sink as order events, keyed by each result's
   * dataKey.
   */
  case class PlacementEventFlows(dao: EUDSDao, sourcesAndSinks: SourcesAndSinks, userContextCache: UserContextProvider)
                           (implicit val actorSystem: ActorSystem, val materializer: Materializer) extends LazyLogging {

    private val placementEventHandler = new PlacementEventHandler(actorSystem, dao, userContextCache, onInitialized, instrumentCache)

    def startFlows(): Unit = {

      RunnableGraph.fromGraph(GraphDSL.create() { implicit builder =>
        val merge = builder.add(Merge[ResponseEnvelope](1))

        sourcesAndSinks.placementSource.filterNot(shouldDiscard).map(_.value).via(sourcesAndSinks.publishAcks) ~> merge

        merge.out.mapAsyncUnordered(parallelism)(placementEventHandler.handlePlacementNotifications).mapConcat(identity).map { msg =>
          KafkaMessages.producerMsg(msg, msg.dataKey.get)
        } ~> sourcesAndSinks.eudsOrdersStateSink

        ClosedShape
      }).run()
    }
  }

  /**
   * Rejected cast requests are stored in the database in batches; nothing is published back to
   * Kafka.
   */
  case class RejectedCastRequestsFlows(dao: RejectedCastRequestsDao, sourcesAndSinks: SourcesAndSinks)
                                 (implicit val actorSystem: ActorSystem, val materializer: Materializer) extends LazyLogging {

    /**
     * Maximum number of envelopes that can be folded into one batch, each counting as one.
     */
    private val batchSize = EudsConfig.config.getLong("rejected-cast-requests-batch-size")

    // Called at construction, before startFlows runs the graph; this mode has no handler to signal
    // readiness.
    onInitialized()

    def startFlows(): Unit = {
      RunnableGraph.fromGraph(GraphDSL.create() { implicit builder =>
        // batch only aggregates while the database write backpressures; with a fast downstream
        // each envelope passes alone as a one-element Queue. Envelopes for which maybeForDataType
        // yields nothing drop out of the batch, and mapAsync keeps the write order.
        sourcesAndSinks.rejectedCastRequestsSource
          .filterNot(shouldDiscard)
          .map(_.value)
          .batch(batchSize, r => Queue(r))((q, r) => q.enqueue(r))
          .map(_.flatMap(_.maybeForDataType[RejectedCastRequest]).map(RejectedCastRequestDb.apply))
          .mapAsync(parallelism)(dao.putRejectedCastRequests) ~> Sink.ignore

        ClosedShape
      }).run()
    }
  }

  /**
   * Handles incoming requests and platform state through the request handler and splits the
   * responses between two sinks.
   */
  case class RequestFlows(dao: EUDSDao, sourcesAndSinks: SourcesAndSinks, userContextCache: UserContextProvider, requestHandlingMode: Boolean, attributedCache: AttributedCache)
                    (implicit val actorSystem: ActorSystem, val materializer: Materializer) extends LazyLogging {

    /**
     * lazy, so the handler is only built when the first message reaches the handling stage.
     */
    private lazy val requestHandler = new RequestHandler(actorSystem, dao, userContextCache, attributedCache)

    def startFlows(): Unit = {

      RunnableGraph.fromGraph(GraphDSL.create() { implicit builder =>
        // Traceable is the common type of both inputs, so requests and platform state can share
        // one merge.
        val inputMerge = builder.add(Merge[Traceable](2))
        val responseBroadcast = builder.add(Broadcast[ResponseEnvelope](2))

        sourcesAndSinks.eudsRequestsSource.map(_.value).via(sourcesAndSinks.publishAcks) ~> inputMerge
        sourcesAndSinks.platformStateSource.map(_.value).via(sourcesAndSinks.publishAcks) ~> inputMerge

        // The handling stage is the only link from inputMerge to responseBroadcast, so the graph
        // depends on this branch being taken. startFlows only builds RequestFlows when the mode is
        // present, which makes the flag true.
        if (requestHandlingMode) {
          logger.info("Starting RequestHandlingMode sub-graph")
          inputMerge.out.mapAsyncUnordered(parallelism)(t => requestHandler.handle(t)).mapConcat(identity) ~> responseBroadcast
        }

        // Back-to-back trade events go to the FINRA TRACE sink, everything else to the responses sink
        fanOut2flow(responseBroadcast).filterNot(_.hasDataType[BlotterBackToBackTradeEvent]).map { msg =>
          KafkaMessages.producerMsg(msg)
        } ~> sourcesAndSinks.eudsResponsesAndNotificationsSink

        fanOut2flow(responseBroadcast).filter(_.hasDataType[BlotterBackToBackTradeEvent]).map { msg =>
          KafkaMessages.producerMsg(msg)
        } ~> sourcesAndSinks.eudsFinraTraceSink

        ClosedShape
      }).run()

      // Signals readiness only after run() has materialized the graph.
      onInitialized()
    }
  }

  /**
   * Staged IOI events and platform state share a handler whose keyed results go to the staged IOI
   * sink.
   */
  case class StagedIoisEventFlows(dao: EUDSDao, sourcesAndSinks: SourcesAndSinks, userContextCache: UserContextProvider)
                            (implicit val actorSystem: ActorSystem, val materializer: Materializer) extends LazyLogging {

    private val stagedIoisEventHandler = new StagedIOIEventHandler(actorSystem, dao, userContextCache, onInitialized, instrumentCache)

    def startFlows(): Unit = {

      RunnableGraph.fromGraph(GraphDSL.create() { implicit builder =>
        val merge = builder.add(Merge[ResponseEnvelope](2))

        sourcesAndSinks.platformStateSource.map(_.value).via(sourcesAndSinks.publishAcks) ~> merge
        sourcesAndSinks.stagedIoiSource.filterNot(shouldDiscard).map(_.value).via(sourcesAndSinks.publishAcks) ~> merge

        merge.out.mapAsyncUnordered(parallelism)(stagedIoisEventHandler.handleStagedIOINotifications).mapConcat(identity).map { msg =>
          KafkaMessages.producerMsg(msg, msg.dataKey.get)
        } ~> sourcesAndSinks.eudsStagedIoiSink

        ClosedShape
      }).run()
    }
  }

  /**
   * The source is passed in, so one class serves both the session and the status topics.
   */
  case class SwarmSessionEventFlows(dao: EUDSDao, swarmSource: Source[KafkaMessages.ResponseEnvelopeConsumerRecord, _], userContextCache: UserContextProvider)
                              (implicit val actorSystem: ActorSystem, val materializer: Materializer) extends LazyLogging {

    private val swarmSessionEventHandler = new SwarmSessionEventHandler(actorSystem, dao, onInitialized, instrumentCache)

    def startFlows(): Unit = {

      RunnableGraph.fromGraph(GraphDSL.create() { implicit builder =>
        val merge = builder.add(Merge[ResponseEnvelope](1))

        swarmSource.filterNot(shouldDiscard).map(_.value).via(sourcesAndSinks.publishAcks) ~> merge

        // No outgoing messages here so we end with a Sink.ignore
        merge.out.mapAsyncUnordered(parallelism)(swarmSessionEventHandler.handleSwarmNotifications).mapConcat(identity).map { case msg =>
          KafkaMessages.producerMsg(msg, msg.dataKey.get)
        } ~> Sink.ignore

        ClosedShape
      }).run()
    }
  }

  /**
   * The most involved graph. Final trades, platform state and B2B trades are handled together; STP
   * status is handled separately with its ack delayed; all handler results are split between the
   * trade state and FINRA sinks; and final trades also drive TCR creation.
   */
  case class TradeEventFlows(dao: EUDSDao, sourcesAndSinks: SourcesAndSinks, contextProvider: UserContextProvider, enableStpPollingFix: Boolean)
                       (implicit val actorSystem: ActorSystem, val materializer: Materializer) extends LazyLogging {

    /**
     * Handles both the merged trade inputs and the STP status path, so its state is shared across
     * the two.
     */
    private val tradeEventHandler = new TradeEventHandler(actorSystem, dao, onInitialized, instrumentCache, instrumentDataClient, enableStpPollingFix)
    private val fixTcrHandler = new FixTcrHandler(launchDarklyFeatureSwitches, contextProvider)

    def startFlows(): Unit = {

      RunnableGraph.fromGraph(GraphDSL.create() { implicit builder =>
        // Fans the combined handler results out to the trade-state and FINRA branches.
        val tradeHandlerOutputs: UniformFanOutShape[ResponseEnvelope, ResponseEnvelope] = builder.add(Broadcast[ResponseEnvelope](2))
        // Joins the results of the main handler path and the STP status path before the fan-out.
        val tradeHandlerInputs: UniformFanInShape[ResponseEnvelope, ResponseEnvelope] = builder.add(Merge[ResponseEnvelope](2))

        // Three inputs: platform state, final trades and B2B trades.
        val mergeTradeHandlerInputs = builder.add(Merge[ResponseEnvelope](3))

        // Sends each final trade both to the handler and to the TCR path; Broadcast waits for
        // both, so a slow TCR path also slows trade handling.
        val finalTradesBroadcast: UniformFanOutShape[ResponseEnvelope, ResponseEnvelope] = builder.add(Broadcast[ResponseEnvelope](2))

        // "final" state trade events, fed to the trade handler and used for TCR creation
        sourcesAndSinks.finalTradeSource.map(_.value).via(sourcesAndSinks.publishAcks) ~> finalTradesBroadcast

        sourcesAndSinks.platformStateSource.map(_.value).via(sourcesAndSinks.publishAcks) ~> mergeTradeHandlerInputs

        finalTradesBroadcast.out(0) ~> mergeTradeHandlerInputs

        // B2B trades are acked on read and handled by the same handler, but not checked with
        // shouldDiscard.
        sourcesAndSinks.finraB2BTradeSource.map(_.value).via(sourcesAndSinks.publishAcks) ~> mergeTradeHandlerInputs

        // mapAsync(1) handles STP status one at a time in order, and the ack is published only
        // after the handler's future completes, through ackFlowWithContext.
        sourcesAndSinks.stpTradeStatusSource.map(_.value).mapAsync(1) { res: ResponseEnvelope =>
          tradeEventHandler.handleTradeNotifications(res).map(x => (x, res))
        }.via(ackFlowWithContext).withAttributes(ActorAttributes.supervisionStrategy(Supervision.resumingDecider)).mapConcat(identity) ~> tradeHandlerInputs

        // True only for envelopes carrying a TradeEvent that BizUtils calls pending; envelopes of
        // any other type count as not pending.
        val pendingTradesFilter: ResponseEnvelope => Boolean = r => r.maybeForDataType[TradeEvent].exists(BizUtils.isPendingTrade)

        logger.info("Running with tradesHandlerParallelism={}", tradesHandlerParallelism)

        // Results are flattened, so one input may yield several outgoing envelopes or none.
        mergeTradeHandlerInputs.out.mapAsyncUnordered(tradesHandlerParallelism)(tradeEventHandler.handleTradeNotifications).mapConcat(identity) ~> tradeHandlerInputs

        tradeHandlerInputs.out ~> tradeHandlerOutputs

        // Only BlotterTradeEvent results reach the trade-state sink, keyed by dataKey, which must
        // be present.
        fanOut2flow(tradeHandlerOutputs).filter(_.hasDataType[BlotterTradeEvent]).map { msg =>
          KafkaMessages.producerMsg(msg, msg.dataKey.get)
        } ~> sourcesAndSinks.eudsTradesStateSink

        // This branch selects the events that isFinraTraceEvent accepts, logs each at info, and
        // produces them without an explicit key.
        fanOut2flow(tradeHandlerOutputs).filter(isFinraTraceEvent).map { x: ResponseEnvelope =>
          logger.info(s"Sending FINRA TRACE event: ${x}")
          x
        }.map { msg =>
          KafkaMessages.producerMsg(msg)
        } ~> sourcesAndSinks.eudsFinraTraceSink

        // TCRs from non-pending final trades
        finalTradesBroadcast.out(1).filterNot(pendingTradesFilter).mapAsyncUnordered(parallelism)(fixTcrHandler.handleTradeEventNotifications).mapConcat(identity).map{ x: ResponseEnvelope =>
          logger.info(s"Sending TCR event:: ${x}")
          x
        }.map { msg =>
          KafkaMessages.producerMsg(msg)
        } ~> sourcesAndSinks.tcrsSink

        ClosedShape
      }).run()
    }
  }

  /**
   * The handler is passed in from startFlows, so each scope keeps its own LimitUsageEventHandler
   * instance.
   */
  case class UsageEventFlows(usageSource: Source[KafkaMessages.ResponseEnvelopeConsumerRecord, _], limitUsageEventHandler: LimitUsageEventHandler, dao: EUDSDao, userContextCache: UserContextProvider)
                       (implicit val actorSystem: ActorSystem, val materializer: Materializer) extends LazyLogging {

    def startFlows(): Unit = {

      RunnableGraph.fromGraph(GraphDSL.create() { implicit builder =>
        val merge = builder.add(Merge[ResponseEnvelope](1))

        usageSource.filterNot(shouldDiscard).map(_.value).via(sourcesAndSinks.publishAcks) ~> merge

        // Results are flattened and mapped, then discarded at Sink.ignore; the handler's side
        // effects are what remain.
        merge.out.mapAsyncUnordered(parallelism)(limitUsageEventHandler.handleLimitsNotifications).mapConcat(identity).map { case msg =>
          KafkaMessages.producerMsg(msg, msg.dataKey.get)
        } ~> Sink.ignore

        ClosedShape
      }).run()
    }
  }

  /**
   * Watch-item requests are acked, handled for their side effects, and the results are discarded.
   */
  case class WatchItemEventFlows(dao: EUDSDao, sourcesAndSinks: SourcesAndSinks, userContextCache: UserContextProvider)
                           (implicit val actorSystem: ActorSystem, val materializer: Materializer) extends LazyLogging {

    private val watchItemEventHandler = new WatchItemEventHandler(actorSystem, dao, onInitialized)

    def startFlows(): Unit = {

      RunnableGraph.fromGraph(GraphDSL.create() { implicit builder =>
        val merge = builder.add(Merge[RequestEnvelope](1))

        // Watch-item records are checked with shouldDiscard and acked before the handler sees
        // them.
        sourcesAndSinks.watchItemSource.filterNot(shouldDiscard).map(_.value).via(sourcesAndSinks.publishAcks) ~> merge

        merge.out.mapAsyncUnordered(parallelism)(watchItemEventHandler.handleWatchItemNotifications).mapConcat(identity).map { msg =>
          KafkaMessages.producerMsg(msg, msg.dataKey.get)
        } ~> Sink.ignore

        ClosedShape
      }).run()
    }
  }

}
