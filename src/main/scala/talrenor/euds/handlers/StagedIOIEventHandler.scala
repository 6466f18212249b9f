/*
 * Reacts to staged-IOI notifications. A platform state event triggers makeReady. A StagedIoi that
 * carries both an order and a status is persisted through the DAO, read back by order id and
 * version, and answered with a response envelope keyed by that order. Every other payload, and any
 * staged IOI missing its order or status, is logged and yields an empty list. All asynchronous
 * steps run on the actor system's dispatcher.
 */
package talrenor.euds.handlers

import talrenor.common.pubsub.kafka.topics.KafkaTopicsConstants.MicroswarmOrdersResponse
import talrenor.core.biz.provider.UserContextProvider
import talrenor.core.message.{PlatformStateEvent, ResponseEnvelope, ResponsePayload}
import talrenor.core.util.collection.CollectionUtils.Implicits._
import talrenor.core.util.instrumentlookup.InstrumentLookup
import talrenor.euds.dao.EUDSDao
import talrenor.ioistaging.message.StagedIoi
import talrenor.secmaster.message.InstrumentRefData
import talrenor.spok.message.StagedIoiQueryResponse
import org.apache.pekko.actor.ActorSystem

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

class StagedIOIEventHandler(
    val actorSystem: ActorSystem,
    dao: EUDSDao,
    userContextCache: UserContextProvider,
    val onInitialized: () => Unit,
    instrumentCache: InstrumentLookup[InstrumentRefData]
) extends EudsHandler {
  /**
   * This is a def, so the dispatcher is read from actorSystem on each use; it runs every map,
   * flatMap and onComplete below.
   */
  implicit private def ec: ExecutionContext = actorSystem.dispatcher

  def handleStagedIOINotifications(
      responseEnvelope: ResponseEnvelope
  ): Future[List[ResponseEnvelope]] = {
    logger.info(s"EUDS: received handleStagedIOINotifications: $responseEnvelope")

    responseEnvelope match {
      // A platform state event carries nothing to store; it only triggers makeReady and produces
      // no replies.
      case ResponsePayload(_: PlatformStateEvent) =>
        makeReady
        Future.successful(List.empty)

      case ResponsePayload(payload: StagedIoi) =>
        (payload.order, payload.status) match {
          // Both order and status must be present; a StagedIoi lacking either falls to the
          // catch-all case below and is only logged.
          case (Some(_), Some(_)) =>
            logger.info(s"Persisting StagedIOI for eventId: ${responseEnvelope.eventId}")
            // look up isForTest from the trader's user context
            val isForTest = payload.order
              .flatMap(_.traderId)
              .flatMap(userId => userContextCache.getUserContext(userId))
              .flatMap(_.user.isForTest)

            // isForTest is None when the order has no trader id, the trader has no cached user
            // context, or the user leaves the flag unset; the DAO receives it as it is.
            val eventualSavedStagedIoiEvent =
              dao.persistStagedIoi(responseEnvelope.traceId.toString, responseEnvelope.eventId.toString, payload, isForTest, instrumentCache)
            eventualSavedStagedIoiEvent
              .flatMap { stagedIoiSeq =>
                // Only the first persisted record is used; an empty result means nothing was
                // stored, so no response is sent.
                stagedIoiSeq.headOption match {
                  case Some(stagedIoi) =>
                    val order    = stagedIoi.getOrder
                    // For example, order id X at version 3 gives the key X_3, which is used in the
                    // logs and as the response's orderKey.
                    val orderKey = s"${order.getOrderId}_${order.getVersion}"

                    // Reads back the record just persisted, by its id and version, so the response
                    // reflects what was actually stored.
                    val retrievedStagedIoi = dao.getStagedIoi(order.getOrderId, order.getVersion)
                    // This callback only logs; it does not change the future returned below, which
                    // still fails if the read fails.
                    retrievedStagedIoi.onComplete {
                      case Success(_) =>
                        logger.info(s"Successfully Stored/retrieved StagedIoi $orderKey")
                      case Failure(e) =>
                        logger.error(s"Error retrieving stored StagedIoi $orderKey", e)
                    }
                    retrievedStagedIoi
                      .map({
                        // If the read returns no orders for this key, the result is an empty list
                        // rather than an error.
                        case StagedIoiQueryResponse(_, Seq(), _, _) =>
                          List.empty

                        case StagedIoiQueryResponse(_, orders, _, _) =>
                          // respond with the orderKey that was created/updated
                          responseEnvelope.makeResponse(orders.headOption).copy(orderKey = Some(orderKey))
                      })

                  case None =>
                    logger.info(s"Failed to store StagedIOI for eventId: ${responseEnvelope.eventId}")
                    Future.successful(List.empty)
                }
              }

          case _ =>
            logger.info(s"EUDS: Unhandled Empty StagedIoiEvent: topic: $MicroswarmOrdersResponse: event: $payload")
            Future.successful(List.empty)
        }

      case _ =>
        logger.error(s"EUDS: Unhandled event: $responseEnvelope")
        Future.successful(List.empty)
    }
  }
}
