/*
 * Turns each topic name in EudsTopicsConstants.eudsTopics into a TopicDefinition for the pub/sub
 * layer. Five named stream topics become RequestForStream topics, each fed from its own ingress
 * with a snapshot and paired with a response handler factory. All other names become
 * RequestResponse topics routed to the shared SpokEudsRequest key, and only the notifications
 * query also gets an access checker.
 */
package talrenor.euds

import talrenor.common.pubsub.kafka.topics._
import talrenor.core.biz.access._
import talrenor.core.pubsub.EudsTopicsConstants
import talrenor.core.pubsub.TopicType.{RequestForStream, RequestResponse}
import talrenor.core.pubsub.EudsTopicsConstants._

object EudsTopics extends TopicDefinitionProvider {

  /**
   * Built once when the object initialises; the output keeps the order and count of eudsTopics, so
   * a duplicated name yields two definitions.
   */
  override val topicDefinitions: List[TopicDefinition] = EudsTopicsConstants.eudsTopics.map(toTopicDefinition)

  /**
   * Capitalised case patterns are stable identifiers compared by equality with the imported
   * constants, so a name matching none of them reaches the default branch.
   */
  private def toTopicDefinition(topic: String) = topic match {
    case StreamTodaysTrades =>
      val topicDefinition = TransportTopicDefinition.Streaming(
        StreamingDefinition(ingressName = SpokEudsTradesLogIngress, snapshot = true)
      )
      TopicDefinition(
        name = topic,
        `type` = RequestForStream,
        topicDefinition = topicDefinition,
        responseHandlerFactory = Some(TradesResponseHandlerFactory)
      )
    case StreamTodaysOrders =>
      val topicDefinition = TransportTopicDefinition.Streaming(
        StreamingDefinition(ingressName = SpokEudsOrdersLogIngress, snapshot = true)
      )
      TopicDefinition(
        name = topic,
        `type` = RequestForStream,
        topicDefinition = topicDefinition,
        responseHandlerFactory = Some(OrdersResponseHandlerFactory)
      )
    // The only stream that also sets catchUp = true alongside snapshot.
    case StreamTodaysAttributedActions =>
      val topicDefinition = TransportTopicDefinition.Streaming(
        StreamingDefinition(ingressName = SpokEudsAttributedActionsIngress, snapshot = true, catchUp = true)
      )
      TopicDefinition(
        name = topic,
        `type` = RequestForStream,
        topicDefinition = topicDefinition,
        responseHandlerFactory = Some(AttributedActionsResponseHandlerFactory)
      )
    case StreamTodaysFills =>
      val topicDefinition = TransportTopicDefinition.Streaming(
        StreamingDefinition(ingressName = SpokEudsFillsLogIngress, snapshot = true)
      )
      TopicDefinition(
        name = topic,
        `type` = RequestForStream,
        topicDefinition = topicDefinition,
        responseHandlerFactory = Some(FillsResponseHandlerFactory)
      )
    case StreamTodaysStagedIois =>
      val topicDefinition = TransportTopicDefinition.Streaming(
        StreamingDefinition(ingressName = SpokEudsStagedioisLogIngress, snapshot = true)
      )
      TopicDefinition(
        name = topic,
        `type` = RequestForStream,
        topicDefinition = topicDefinition,
        responseHandlerFactory = Some(StagedIoiResponseHandlerFactory)
      )
    // Routed the same way as the default branch; the only difference is the
    // DataAccessRefDataAdminChecker gate.
    case GetNotificationsByQuery =>
      val topicDefinition = TransportTopicDefinition.Request(routingKey = KafkaTopicsConstants.SpokEudsRequest)
      TopicDefinition(
        name = topic,
        `type` = RequestResponse,
        topicDefinition = topicDefinition,
        accessChecker = Some(DataAccessRefDataAdminChecker)
      )
    // Any name not listed, including an unknown one, quietly becomes a plain request/response
    // topic with no handler factory or checker instead of raising a match error.
    case _ =>
      val topicDefinition = TransportTopicDefinition.Request(routingKey = KafkaTopicsConstants.SpokEudsRequest)
      TopicDefinition(
        name = topic,
        `type` = RequestResponse,
        topicDefinition = topicDefinition
      )
  }
}
