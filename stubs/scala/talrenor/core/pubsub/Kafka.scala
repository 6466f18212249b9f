// Stand-in for the platform's Kafka plumbing (talrenor.core.pubsub), handing on to pekko-connectors-kafka.
package talrenor.core.pubsub

import com.typesafe.scalalogging.LazyLogging
import org.apache.kafka.clients.consumer.{ConsumerConfig, ConsumerRecord}
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.serialization.{ByteArrayDeserializer, ByteArraySerializer, Deserializer, StringSerializer}
import org.apache.pekko.NotUsed
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.kafka.scaladsl.{Consumer, Producer}
import org.apache.pekko.kafka.{ConsumerSettings, ProducerSettings, Subscriptions}
import org.apache.pekko.stream.Materializer
import org.apache.pekko.stream.scaladsl.{Flow, Sink, Source}
import talrenor.common.pubsub.kafka.topics.{AcksEgress, Egress, Ingress}
import talrenor.core.message._

import java.util.UUID
import scala.jdk.CollectionConverters._

object KafkaMessages {
  type RequestEnvelopeConsumerRecord = ConsumerRecord[Array[Byte], RequestEnvelope]
  type ResponseEnvelopeConsumerRecord = ConsumerRecord[Array[Byte], ResponseEnvelope]

  /** A response envelope with the record key it is published under. */
  final case class ResponseEnvelopeProducerMessage(key: String, envelope: ResponseEnvelope)

  def producerMsg(msg: ResponseEnvelope): ResponseEnvelopeProducerMessage = producerMsg(msg, msg.dataKey.getOrElse(msg.eventId))

  def producerMsg(msg: ResponseEnvelope, key: String): ResponseEnvelopeProducerMessage = ResponseEnvelopeProducerMessage(key, msg)
}

import KafkaMessages._

object KafkaSettings {
  def bootstrapServers(system: ActorSystem): String = system.settings.config.getString("talrenor.kafka.bootstrap-servers")
}

/**
 * Consumers read their topic from the beginning: every materialization joins a fresh consumer group with
 * auto.offset.reset=earliest. Records without a value (tombstones) are skipped.
 */
class KafkaConsumerFactory(val system: ActorSystem) extends LazyLogging {

  private def settings[V](parse: Array[Byte] => V): ConsumerSettings[Array[Byte], V] =
    ConsumerSettings(system, new ByteArrayDeserializer, new Deserializer[V] {
      override def deserialize(topic: String, data: Array[Byte]): V = if (data == null) null.asInstanceOf[V] else parse(data)
    }).withBootstrapServers(KafkaSettings.bootstrapServers(system))
      .withProperty(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest")
      .withProperty(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false")

  private val requestSettings = settings(b => RequestEnvelope.fromProto(RequestEnvelopeMsg.parseFrom(b)))
  private val responseSettings = settings(b => ResponseEnvelope.fromProto(ResponseEnvelopeMsg.parseFrom(b)))

  private def fromBeginning[V](s: ConsumerSettings[Array[Byte], V], topics: Seq[Ingress]): Source[ConsumerRecord[Array[Byte], V], NotUsed] =
    Source.fromMaterializer { (_, _) =>
      Consumer.plainSource(s.withGroupId(s"${system.name}-${UUID.randomUUID}"), Subscriptions.topics(topics.map(_.name): _*))
    }.filter(_.value != null).mapMaterializedValue(_ => NotUsed)

  def makeRequestEnvelopeConsumer(topic: Ingress,
                                  withConcurrentSupport: Boolean = false,
                                  partitionByAssertedMsgKey: Boolean = false): Source[RequestEnvelopeConsumerRecord, NotUsed] =
    fromBeginning(requestSettings, Seq(topic))

  def makeResponseEnvelopeConsumer(topic: Ingress,
                                   withConcurrentSupport: Boolean = false,
                                   ordered: Boolean = false,
                                   replayable: Boolean = false): Source[ResponseEnvelopeConsumerRecord, NotUsed] =
    fromBeginning(responseSettings, Seq(topic))

  /**
   * Feeds every envelope of the topics, from the beginning and then as they arrive, to onRecord. onCaughtUp is
   * called once, when the records up to the end offsets found at the start have been fed (at once for empty topics).
   */
  def follow(topics: Seq[Ingress], onRecord: ResponseEnvelope => Unit, onCaughtUp: () => Unit)(implicit mat: Materializer): Unit = {
    var remaining = endOffsets(topics).filter(_._2 > 0)
    logger.info(s"Loading ${topics.mkString(", ")} up to offsets $remaining")
    if (remaining.isEmpty) onCaughtUp()
    fromBeginning(responseSettings, topics).runForeach { record =>
      onRecord(record.value)
      val tp = new TopicPartition(record.topic, record.partition)
      if (remaining.get(tp).exists(record.offset + 1 >= _)) {
        remaining -= tp
        if (remaining.isEmpty) onCaughtUp()
      }
    }.failed.foreach(e => logger.error(s"Reading ${topics.mkString(", ")} failed", e))(mat.executionContext)
  }

  private def endOffsets(topics: Seq[Ingress]): Map[TopicPartition, Long] = {
    val consumer = responseSettings.withGroupId(s"${system.name}-offsets").createKafkaConsumer()
    try {
      val partitions = topics.flatMap(t => Option(consumer.partitionsFor(t.name)).map(_.asScala).getOrElse(Nil))
        .map(p => new TopicPartition(p.topic, p.partition))
      consumer.endOffsets(partitions.asJava).asScala.map { case (tp, offset) => tp -> offset.longValue }.toMap
    } finally consumer.close()
  }
}

/** Producers publish with the key given; all of them share one Kafka producer. */
class KafkaProducerFactory(system: ActorSystem) {

  private val baseSettings = ProducerSettings(system, new StringSerializer, new ByteArraySerializer)
    .withBootstrapServers(KafkaSettings.bootstrapServers(system))
  private lazy val settings = baseSettings.withProducer(baseSettings.createKafkaProducer()).withCloseProducerOnStop(false)

  private def sink: Sink[ProducerRecord[String, Array[Byte]], NotUsed] =
    Producer.plainSink(settings).mapMaterializedValue(_ => NotUsed)

  def makeResponseEnvelopeProducer(topic: Egress): Sink[ResponseEnvelopeProducerMessage, NotUsed] =
    Flow[ResponseEnvelopeProducerMessage]
      .map(m => new ProducerRecord(topic.name, m.key, m.envelope.toProto.toByteArray))
      .to(sink)

  /** Publishes an AckMsg for each envelope on AcksEgress, keyed by the envelope's event id. */
  def acks[T <: Traceable]: Sink[T, NotUsed] =
    Flow[T].map(t => new ProducerRecord(AcksEgress.name, t.eventId, AckMsg(t.topic, t.traceId, t.eventId).toByteArray)).to(sink)
}

trait AckPublisher {
  def publishAcks[T <: Traceable]: Flow[T, T, NotUsed]
}

trait KafkaAckPublisher extends AckPublisher {
  def producerFactory: KafkaProducerFactory

  override def publishAcks[T <: Traceable]: Flow[T, T, NotUsed] = Flow[T].alsoTo(producerFactory.acks[T])
}
