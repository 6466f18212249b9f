// Stands in for the gateway's part of the stream topics: serves one StreamTodays* topic of EudsTopics to one user.
package talrenor.stubs

import org.apache.pekko.actor.{ActorRef, ActorSystem}
import org.apache.pekko.stream.Materializer
import talrenor.core.biz.CacheFactory
import talrenor.core.biz.access.TransportTopicDefinition.Streaming
import talrenor.core.biz.provider.GumEndpointsProvider
import talrenor.core.message.{RequestEnvelope, ResponseEnvelope, ValidatedUserSessionKey}
import talrenor.core.pubsub.{KafkaConsumerFactory, KafkaProducerFactory}
import talrenor.euds.EudsTopics

import java.util.UUID
import java.util.concurrent.CountDownLatch
import scala.collection.mutable.ArrayBuffer

/**
 * Usage: GatewayExample USER_ID [TEAM_ID] STREAM_TOPIC. Prints, in protobuf text format, the handler's answers to the
 * topic's log read from the beginning (the snapshot, up to the end offsets at start), then to each live record.
 */
object GatewayExample {
  def main(args: Array[String]): Unit = {
    val system = ActorSystem("gateway")
    implicit val mat: Materializer = Materializer.matFromSystem(system)
    val consumerFactory = new KafkaConsumerFactory(system)
    val request = RequestEnvelope(args.last, UUID.randomUUID.toString, UUID.randomUUID.toString,
      Some(ValidatedUserSessionKey(args(0).toInt, if (args.length > 2) Some(args(1).toInt) else None)), None)
    val definition = EudsTopics.topicDefinitions.find(_.name == request.topic).getOrElse(sys.error(s"No topic ${request.topic}"))
    val Streaming(streaming) = definition.topicDefinition

    val loaded = new CountDownLatch(1)
    val caches = new CacheFactory(Set(GumEndpointsProvider), consumerFactory, new KafkaProducerFactory(system),
      enableLogCompactedTopics = true, () => loaded.countDown(), mat)
    caches.loadCachesFromKafka()
    loaded.await()

    val handler = definition.responseHandlerFactory.get.create(request, caches.entityCache, ActorRef.noSender)
    // The envelope in text format, its Any payload written out as the message it holds.
    def print(e: ResponseEnvelope): Unit = println(e.toProto.clearPayload.toProtoString + e.data.fold("")(d =>
      s"payload { [type.googleapis.com/${d.companion.scalaDescriptor.fullName}] {\n${d.toProtoString}} }\n"))
    val snapshot = ArrayBuffer.empty[ResponseEnvelope]
    var live = false
    consumerFactory.follow(Seq(streaming.ingressName), e => if (live) handler.handleResponse(e).foreach(print) else snapshot += e,
      () => { live = true; handler.handleSnapshot(snapshot.toSeq).foreach(print) })
  }
}
