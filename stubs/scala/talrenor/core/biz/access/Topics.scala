// Stand-in for the platform's API topic definitions and stream response handlers (talrenor.core.biz.access).
package talrenor.core.biz.access

import com.typesafe.scalalogging.LazyLogging
import org.apache.pekko.actor.ActorRef
import talrenor.common.pubsub.kafka.topics.Ingress
import talrenor.core.biz.provider.UserContextProvider
import talrenor.core.message.{RequestEnvelope, ResponseEnvelope}
import talrenor.core.pubsub.TopicType

/**
 * Serves one stream request: the host feeds it the stream topic's log as the snapshot, then each live record,
 * and sends what it returns to replyTo.
 */
abstract class TopicResponseHandler(originatingRequest: RequestEnvelope, replyTo: ActorRef) extends LazyLogging {
  def handleSnapshot: PartialFunction[Seq[AnyRef], Seq[ResponseEnvelope]]

  def handleResponse(response: ResponseEnvelope): Option[ResponseEnvelope]
}

trait TopicResponseHandlerFactory {
  def create(request: RequestEnvelope, contextProvider: UserContextProvider, replyTo: ActorRef): TopicResponseHandler
}

/** Who may use a topic; the gateway applies it. */
trait AccessChecker

/** The checker that EudsTopics names for its request topics. */
object DataAccessRefDataAdminChecker extends AccessChecker

case class StreamingDefinition(ingressName: Ingress, snapshot: Boolean, catchUp: Boolean = false)

sealed trait TransportTopicDefinition

object TransportTopicDefinition {
  /** Served from a log topic: snapshot of the log, then live records. */
  case class Streaming(definition: StreamingDefinition) extends TransportTopicDefinition

  /** Requests routed to the request topic of the service. */
  case class Request(routingKey: String) extends TransportTopicDefinition
}

case class TopicDefinition(name: String,
                           `type`: TopicType,
                           topicDefinition: TransportTopicDefinition,
                           responseHandlerFactory: Option[TopicResponseHandlerFactory] = None,
                           accessChecker: Option[AccessChecker] = None) {
  /** The name under which the topic is offered to clients. */
  def apiTopic: String = name
}

trait TopicDefinitionProvider {
  def topicDefinitions: List[TopicDefinition]
}
