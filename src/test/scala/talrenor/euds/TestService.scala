/*
 * Runs the service in-process for the tests. The lazy val started forces the test database, loads
 * the entity and instrument caches from Kafka, and waits for both to signal loaded. It then starts
 * Flows in every mode and marks the service ready; start() only forces started, so repeated calls
 * start the service once. publish and request write protobuf envelopes to the local broker, while
 * read and eventually poll against deadlines to observe results.
 */
package talrenor.euds

import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord}
import org.apache.kafka.common.serialization.{ByteArrayDeserializer, ByteArraySerializer, StringDeserializer, StringSerializer}
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.stream.Materializer
import scalapb.GeneratedMessage
import talrenor.common.util.instrumentcache.InstrumentCache
import talrenor.core.biz.{CacheFactory, InstrumentFlows, InstrumentKafkaEnpoints}
import talrenor.core.biz.provider.{AttributedEndpointsProvider, GumEndpointsProvider}
import talrenor.core.message._
import talrenor.core.service.AbstractServiceBase
import talrenor.euds.client.GrpcInstrumentDataClientImpl
import talrenor.euds.dao.{EudsPostgresAccess, PostgresDao}
import talrenor.secmaster.message.InstrumentRefData

import java.time.Duration
import java.util.{Properties, UUID}
import java.util.concurrent.{CountDownLatch, TimeUnit}
import scala.concurrent.ExecutionContext
import scala.jdk.CollectionConverters._

/**
 * The service as Main joins it, for the tests: the caches loaded from Kafka, then Flows with all modes over
 * KafkaSourcesAndSinks on the broker and PostgresDao on the test database. Started once per JVM.
 */
object TestService extends AbstractServiceBase(
  ServiceGroup.EUDS,
  EudsTopics.topicDefinitions.map(_.apiTopic),
  serviceReadyCallbacksToWaitFor = EudsServiceMode.serviceReadyCallbacksToWaitFor + 1,
  postgresAccess = Some(EudsPostgresAccess)) {

  implicit val system: ActorSystem = actorSystem
  implicit val ec: ExecutionContext = actorSystem.dispatcher
  /**
   * Counted down once by the CacheFactory load callback and once by the InstrumentCache callback;
   * started waits on it before building Flows.
   */
  private val loaded = new CountDownLatch(2)
  val cacheFactory = new CacheFactory(Set(GumEndpointsProvider, AttributedEndpointsProvider), consumerFactory, producerFactory,
    enableLogCompactedTopics = true, () => loaded.countDown(), materializer = Materializer.matFromSystem(actorSystem))
  val instrumentCache = new InstrumentCache[InstrumentRefData](enableLogCompactedTopics = true, req => req, () => loaded.countDown())
  /**
   * Lazy, so the PostgresDao is first built when started passes it to Flows, after TestDb.db has
   * recreated the database.
   */
  lazy val dao = new PostgresDao(dbOverride = Some(TestDb.db), instrumentMetadataProvider = new GrpcInstrumentMetadataProvider(),
    instrumentDataClient = new GrpcInstrumentDataClientImpl())

  private lazy val started: Unit = {
    TestDb.db
    cacheFactory.loadCachesFromKafka()
    new InstrumentFlows(instrumentCache, new InstrumentKafkaEnpoints(consumerFactory, producerFactory)).start()
    // await returns false after 60 seconds instead of throwing, so startup goes on even if a cache
    // has not reported loaded.
    loaded.await(60, TimeUnit.SECONDS)
    new Flows(dao, new KafkaSourcesAndSinks(consumerFactory, producerFactory), cacheFactory.entityCache, TestDb.db,
      cacheFactory.attributedCache, instrumentCache, new GrpcInstrumentDataClientImpl(), makeServiceReady,
      EudsConfig.ignoredKafkaKeys, EudsConfig.enableStpPollingFix, new LaunchDarklyFeatureSwitches()).startFlows(EudsServiceMode.modes)
    // serviceReadyCallbacksToWaitFor is the modes' count plus one; this call supplies that extra
    // callback.
    makeServiceReady()
  }

  def start(): Unit = started

  /**
   * Lazy and bound to the broker at localhost:9092.
   */
  private lazy val producer = {
    val p = new Properties()
    p.put("bootstrap.servers", "localhost:9092")
    new KafkaProducer[String, Array[Byte]](p, new StringSerializer, new ByteArraySerializer)
  }

  def publish(topic: String, key: String, bytes: Array[Byte]): Unit =
    // get() blocks until the broker acknowledges, so the record is written before publish returns,
    // and a send failure throws here.
    producer.send(new ProducerRecord(topic, key, bytes)).get()

  /** Publishes the payload in a new response envelope; returns the envelope. */
  def publish(topic: String, key: String, payload: GeneratedMessage): ResponseEnvelope = {
    // Fresh random UUIDs fill both id fields of each envelope; the record key is passed
    // separately.
    val envelope = ResponseEnvelope(topic, UUID.randomUUID.toString, UUID.randomUUID.toString, Some(payload))
    publish(topic, key, envelope.toProto.toByteArray)
    envelope
  }

  /** Publishes a request with the payload from the user's validated session; returns the request. */
  def request(topic: String, apiTopic: String, payload: GeneratedMessage, userId: Int, teamId: Option[Int] = None): RequestEnvelope = {
    val envelope = RequestEnvelope(apiTopic, UUID.randomUUID.toString, UUID.randomUUID.toString,
      Some(ValidatedUserSessionKey(userId, teamId)), Some(payload))
    // Keyed by the envelope's event id rather than by a caller-chosen key.
    publish(topic, envelope.eventId, envelope.toProto.toByteArray)
    envelope
  }

  /** The (key, envelope) records of a topic from the beginning that match, once `done` holds for them or the time is up. */
  def read(topic: String, seconds: Int = 30)(matches: ResponseEnvelope => Boolean)
          (done: Seq[(String, ResponseEnvelope)] => Boolean = _.nonEmpty): Seq[(String, ResponseEnvelope)] = {
    val p = new Properties()
    p.put("bootstrap.servers", "localhost:9092")
    // A new random group with earliest reset makes each call read the topic from its start,
    // independent of offsets committed by other reads.
    p.put("group.id", s"test-${UUID.randomUUID}")
    p.put("auto.offset.reset", "earliest")
    val consumer = new KafkaConsumer[String, Array[Byte]](p, new StringDeserializer, new ByteArrayDeserializer)
    try {
      consumer.subscribe(List(topic).asJava)
      val deadline = System.currentTimeMillis + seconds * 1000L
      var found = Vector.empty[(String, ResponseEnvelope)]
      // done is checked before each poll, so the default returns as soon as one record matches.
      // Each poll may take up to 200 ms past the deadline. Non-matching records are discarded, and
      // whatever was found is returned even if done never held.
      while (!done(found) && System.currentTimeMillis < deadline)
        found ++= consumer.poll(Duration.ofMillis(200)).asScala
          .map(r => r.key -> ResponseEnvelope.fromProto(ResponseEnvelopeMsg.parseFrom(r.value))).filter(r => matches(r._2))
      found
    } finally consumer.close()
  }

  /** Waits until the value is defined, or the time is up. */
  def eventually[T](seconds: Int = 30)(value: => Option[T]): Option[T] = {
    // value is by-name and re-evaluated every 200 ms, about 150 tries with the default 30 seconds.
    // On timeout the result is None rather than an exception.
    val deadline = System.currentTimeMillis + seconds * 1000L
    var v = value
    while (v.isEmpty && System.currentTimeMillis < deadline) { Thread.sleep(200); v = value }
    v
  }
}
