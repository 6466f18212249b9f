/*
 * Turns order notifications into persisted order records and replies for client subscriptions. A
 * PlatformStateEvent only calls makeReady. For a SwarmOrderEvent that carries an order status
 * event, the status event is persisted first. Only if the status counts as accepted and a swarm
 * order is present does the handler persist the order, read it back by id and version, and reply
 * with a single response tagged with an orderId_version key. Every other case logs and completes
 * with an empty list, so nothing is published.
 */
package talrenor.euds.handlers

import org.apache.pekko.actor.ActorSystem
import talrenor.common.pubsub.kafka.topics.KafkaTopicsConstants._
import talrenor.core.message.PlatformStateEvent
import talrenor.core.message.ResponsePayload
import talrenor.core.message.ResponseEnvelope
import talrenor.core.util.instrumentlookup.InstrumentLookup
import talrenor.euds.dao.EUDSDao
import talrenor.microswarm.message.SwarmOrderEvent
import talrenor.secmaster.message.InstrumentRefData
import talrenor.spok.message.OrdersQueryResponse
import talrenor.core.util.collection.CollectionUtils.Implicits.makeList
import talrenor.core.util.instrumentlookup.BenchmarkLookup

import scala.util.control.NonFatal
import scala.util.{Failure, Success}

import scala.concurrent.{ExecutionContextExecutor, Future}

/**
 * PUSH HandlerS
 * Consume downstream notifications
 */
class OrderEventHandler
(
  val actorSystem: ActorSystem
, dao: EUDSDao
, val onInitialized: () => Unit
, instrumentCache: InstrumentLookup[InstrumentRefData]
  with BenchmarkLookup[InstrumentRefData]
)
  extends EudsHandler {
  /**
   * The actor system's dispatcher runs the Future callbacks chained below.
   */
  implicit private def ec: ExecutionContextExecutor = actorSystem.dispatcher

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // OrderEventNotifications
  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  // Primary event for new orders [and order amendments?] which feeds UI client subscriptions
  def handleOrderNotifications(responseEnvelope: ResponseEnvelope): Future[List[ResponseEnvelope]] = {
    logger.info("EUDS: received handleOrderNotifications: {}", responseEnvelope)

    responseEnvelope match {
      // This is checked before the SwarmOrderEvent match, and the handler returns at once, so a
      // platform state event is never treated as an order event.
      case ResponsePayload(_: PlatformStateEvent) =>
        makeReady
        return Future.successful(List.empty) // No ResponseEnvelopes to return
      case _ =>
    }

    responseEnvelope match {
      case ResponsePayload(response: SwarmOrderEvent) =>
        // An event counts as accepted unless its status type is unknown, rejected or
        // amend-rejected. For example, a rejected status still has its status event persisted with
        // accepted = false, but the order itself is not persisted.
        val accepted = !response.getOrderStatusEvent.getStatusType.isOrderStatusTypeUnknown &&
          !response.getOrderStatusEvent.getStatusType.isOrderRejected && !response.getOrderStatusEvent.getStatusType.isOrderAmendRejected

        response.orderStatusEvent match {

          //////////////////////////
          // Microswarm OrderStatusEvent
          //////////////////////////
          case Some(ose) =>
            val eventId = responseEnvelope.eventId.toString
            val result = dao.persistOrderStatusEvent(
              responseEnvelope.traceId.toString,
              responseEnvelope.eventId.toString,
              response.getSwarmOrder,
              response.getOrderStatusEvent,
              accepted
            )

            // The recover turns a failed status-event write into a logged success. That lets the
            // flatMap below still try to persist the order.
            val finalResult =
              result.map { _ =>
                logger.info("DAO Successfully persisted OrderStatusEvent {} with eventId {}", ose.orderId, eventId)
              } recover { case NonFatal(ex) =>
                logger.error(s"DAO Failed persisting OrderStatusEvent ${ose.orderId} " +
                  s" with eventId $eventId because of : ", ex)
              }

            return finalResult.flatMap(_ => {
              response.swarmOrder match {
                case Some(order) if accepted =>
                  //////////////////////////
                  // Microswarm SwarmOrder
                  //////////////////////////
                  logger.info("Persisting order for eventId: {}", responseEnvelope.eventId)
                  // This runs only after the status-event step has completed.
                  val eventualSavedOrderEvent = dao.persistOrder(
                    responseEnvelope.traceId.toString,
                    responseEnvelope.eventId.toString,
                    response,
                    instrumentCache
                  )

                  eventualSavedOrderEvent.flatMap(orderEvent => {
                    val order = orderEvent.getSwarmOrder
                    // The key comes from the order the DAO returned, not the incoming one. For
                    // example, orderId 42 at version 3 gives "42_3".
                    val orderKey = s"${order.getOrderId}_${order.getVersion}"
                    val retrievedOrder = dao.getOrder(order.getOrderId, order.getVersion)
                    // This callback only logs. The result the caller gets is the separate mapping
                    // below.
                    retrievedOrder.onComplete {
                      case Success(_) => logger.info("Stored/retrieved order {}", orderKey)
                      case Failure(e) => logger.error(s"Error retrieving stored order $orderKey", e)
                    }
                    retrievedOrder.map { queryResponse =>
                      // Only the first order in the query response is used. If the query finds
                      // nothing, the result is an empty list.
                      queryResponse.orders.headOption match {
                        case None => List.empty
                        case resp @ Some(_) =>
                          // The reply is made from the original envelope, with the retrieved order
                          // as payload and orderKey set so the stored version can be identified.
                          responseEnvelope
                            .makeResponse(resp)
                            .copy(orderKey = Some(orderKey))
                      }
                    }
                  })

                // This covers both a missing swarm order and a present one that was not accepted.
                // The status event was already persisted either way.
                case _ =>
                  logger.info("EUDS: Unhandled Empty SwarmOrderEvent: topic: {}: event: {}", MicroswarmOrdersResponse, response)
                  Future.successful(List.empty)
              }
            })
          //TODO: Since order new event comes in, but not accepted, reject it?

          //////////////////////////
          // Microswarm OrderEvent -- null ose
          //////////////////////////
          case _ =>
            // This is reached when orderStatusEvent is None. Nothing is persisted here.
            logger.info("EUDS: Unhandled Empty SwarmOrderEvent: topic: {}: event: {}", MicroswarmOrdersResponse, response)
            return Future.successful(List.empty) // For example, order status update that has null ose (which is not accepted)
        }
      case _ =>
    }

    //////////////////////////
    // Unknown/invalid state
    //////////////////////////
    logger.error("EUDS: Unhandled event: {}", responseEnvelope)
    // Only payloads that are neither PlatformStateEvent nor SwarmOrderEvent get here.
    Future.successful(List.empty)
  }
}
