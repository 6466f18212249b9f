/*
 * Wires the service together: it reads the configured service modes, builds the Kafka-backed
 * caches and an instrument cache, and starts the processing flows once both have reported in.
 * onServiceStart starts loading both. Each one calls onInitialize when it is ready, and a shared
 * atomic counter lets only the second call build the Postgres DAO and Flows. Modes that are not
 * configured have their ready callbacks fired up front, so readiness can still be reached.
 */
package talrenor.euds

import talrenor.core.biz.{CacheFactory, InstrumentFlows, InstrumentKafkaEnpoints}
import talrenor.core.biz.provider.{AttributedEndpointsProvider, CacheEndpointsProvider, GumEndpointsProvider}
import talrenor.core.message.ServiceGroup
import talrenor.core.service.AbstractServiceBase
import talrenor.euds.dao.{EudsPostgresAccess, PostgresDao}
import talrenor.euds.client.GrpcInstrumentDataClientImpl
import org.apache.pekko.stream.Materializer

import java.util.concurrent.atomic.AtomicInteger
import scala.concurrent.ExecutionContext
import scala.jdk.CollectionConverters._

/*
 * Entry point of the EUDS service: loads the caches and, once they are initialized, starts the flows
 * for the configured service modes.
 */
object Main extends AbstractServiceBase(
  ServiceGroup.EUDS,
  EudsTopics.topicDefinitions.map(_.apiTopic),
  serviceReadyCallbacksToWaitFor = EudsServiceMode.serviceReadyCallbacksToWaitFor + 1,
  postgresAccess = Some(EudsPostgresAccess)
) with App {
  logger.info("EntityCache and AttributedCache initialized")

  /**
   * Names are mapped through EudsServiceMode.fromName into a Set, so a name listed twice yields
   * one mode.
   */
  private val serviceModes: Set[EudsServiceMode] = EudsConfig.config.getStringList("service-modes").asScala.toSet.map(EudsServiceMode.fromName)

  private val notStartedServiceModes = EudsServiceMode.modes -- serviceModes
  // Fires makeServiceReady for every known mode absent from the configuration.
  EudsServiceMode.callCallbacksForTheseNotStartedServices(
    notStartedServiceModes,
    makeServiceReady
  )

  logger.info(s"Starting with serviceModes=$serviceModes")

  private val launchDarklyFeatureSwitches = new LaunchDarklyFeatureSwitches()
  logger.info(s"Starting starting with enable-spot-on-behalf = {}", launchDarklyFeatureSwitches.toString)

  val requestHandlingMode = serviceModes.contains(RequestHandlingMode)

  /**
   * Attributed endpoints are loaded only when RequestHandlingMode is among the configured modes.
   * Otherwise only Gum endpoints are loaded.
   */
  private val endpointsProvider: Set[CacheEndpointsProvider] = if (requestHandlingMode) {
    logger.info("Starting with GumEndpointsProvider and AttributedEndpointsProvider")
    Set(GumEndpointsProvider, AttributedEndpointsProvider)
  } else {
    logger.info("Starting with only GumEndpointsProvider")
    Set(GumEndpointsProvider)
  }

  /**
   * onInitialize is handed in as the completion callback, so finishing the cache load counts
   * toward the two-step counter.
   */
  private val cacheFactory = new CacheFactory(endpointsProvider, consumerFactory, producerFactory, enableLogCompactedTopics = true, onInitialize, materializer = Materializer.matFromSystem(actorSystem))

  /**
   * Requests are passed through unchanged by the identity function. Completion is reported through
   * the same onInitialize callback.
   */
  private val instrumentCache = new talrenor.common.util.instrumentcache.InstrumentCache[talrenor.secmaster.message.InstrumentRefData](
    enableLogCompactedTopics = true,
    req => req,
    onInitialize)

  // The caches and the instrument cache need to be initialized before the flows can be started.
  private val uninitializedCachesCount = new AtomicInteger(2)

  /**
   * One client instance is shared by the DAO and the flows.
   */
  private val instrumentDataClient = new GrpcInstrumentDataClientImpl()(actorSystem)

  startService()

  /**
   * Loading is started here rather than in the constructor. Both loads report back through
   * onInitialize.
   */
  override def onServiceStart(): Unit = {
    cacheFactory.loadCachesFromKafka()
    initializeInstrumentCache()
  }

  private def initializeInstrumentCache(): Unit = {
    logger.info(s"Initializing instrument cache")
    val instrumentEndpoints = new InstrumentKafkaEnpoints(consumerFactory, producerFactory)
    new InstrumentFlows(instrumentCache, instrumentEndpoints).start()
  }

  private def onInitialize(): Unit = {
    // decrementAndGet is atomic, so only the call that takes the counter from 1 to 0 starts the
    // flows, even across threads. For example, 2→1 does nothing and 1→0 starts the flows. Any
    // later call drives the counter negative and is ignored.
    if (uninitializedCachesCount.decrementAndGet() == 0) {
      implicit val ec: ExecutionContext = actorSystem.dispatcher
      val postgresAccess = createDb()
      // The same postgresAccess backs both the DAO and the flows' db.
      new Flows(
        dao = new PostgresDao(
          dbOverride = Some(postgresAccess),
          instrumentMetadataProvider = new GrpcInstrumentMetadataProvider()(actorSystem),
          instrumentDataClient = instrumentDataClient,
        ),
        sourcesAndSinks = new KafkaSourcesAndSinks(consumerFactory, producerFactory),
        userContextCache = cacheFactory.entityCache,
        db = postgresAccess,
        attributedCache = cacheFactory.attributedCache,
        instrumentCache = instrumentCache,
        instrumentDataClient = instrumentDataClient,
        onInitialized = makeServiceReady,
        discardedKeysByTopic = EudsConfig.ignoredKafkaKeys,
        enableStpPollingFix = EudsConfig.enableStpPollingFix,
        launchDarklyFeatureSwitches = launchDarklyFeatureSwitches)(actorSystem, Materializer.matFromSystem(actorSystem), ec).startFlows(serviceModes)
      // The base class waits for one ready callback more than the service modes declare. This call
      // is made in addition to the onInitialized callback handed to Flows.
      makeServiceReady()
    }
  }
}
