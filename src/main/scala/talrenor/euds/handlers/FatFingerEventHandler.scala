/*
 * Saves fat-finger confirmations from incoming order requests through the DAO and never emits
 * follow-up envelopes. Add and cancel-new requests are saved only when their confirmation is
 * defined, while plain cancels and other payloads are logged and skipped. Compound requests apply
 * the same rule to each action, and their result waits for every save.
 */
package talrenor.euds.handlers

import talrenor.core.message.{RequestEnvelope, RequestedPayload}
import talrenor.microswarm.message._
import talrenor.euds.dao.EUDSDao
import org.apache.pekko.actor.ActorSystem

import scala.concurrent.{ExecutionContextExecutor, Future}

class FatFingerEventHandler(val actorSystem: ActorSystem, dao: EUDSDao, val onInitialized: () => Unit) extends EudsHandler {
  makeReady

  /**
   * Implicit executor for the Future maps below; it is read from the actor system's dispatcher on
   * each use.
   */
  implicit private def ec: ExecutionContextExecutor = actorSystem.dispatcher

  def handleFatFingerNotifications(requestEnvelope: RequestEnvelope): Future[List[RequestEnvelope]] = {
    logger.info(s"EUDS: received handleFatFingerNotifications: $requestEnvelope")

    requestEnvelope match {
      case r@RequestedPayload(addOrderRequest: AddOrderRequest) =>
        logger.info("Handling AddOrderRequest-FatFinger event for : {}", addOrderRequest.getOrderId)
        // Without a confirmation the DAO is not called, and the Future completes at once with an
        // empty list.
        if (addOrderRequest.fatFingerConfirmation.isDefined) {
          dao.persistOrderRequestFatFinger(r.traceId.toString, r.eventId.toString, addOrderRequest).map(_ => List.empty)
        } else {
          Future.successful(List.empty)
        }

      case r@RequestedPayload(cancelNewRequest: CancelNewOrderRequest) =>
        logger.info("Handling CancelNewOrderRequest-FatFinger event for : {}", cancelNewRequest.getOrderId)
        if (cancelNewRequest.fatFingerConfirmation.isDefined) {
          dao.persistCancelNewOrderRequestFatFinger(r.traceId.toString, r.eventId.toString, cancelNewRequest).map(_ => List.empty)
        } else {
          Future.successful(List.empty)
        }
      case RequestedPayload(cancelOrderRequest: CancelOrderRequest) =>
        logger.info("CancelOrderRequest for {} has no FatFinger info, ignoring...", cancelOrderRequest.getOrderId)
        Future.successful(List.empty)
      case r@RequestedPayload(compoundOrderRequest: CompoundOrderRequest) =>
        // Each action's save starts as soon as it is mapped, so the saves of one compound request
        // run concurrently.
        val results = compoundOrderRequest.actions.map(_.actionType).map {
          case CompoundOrderAction.ActionType.AddOrderRequest(value) if value.fatFingerConfirmation.isDefined => dao.persistOrderRequestFatFinger(r.traceId.toString, r.eventId.toString, value).map(_ => List.empty)
          case CompoundOrderAction.ActionType.CancelNewOrderRequest(value) if value.fatFingerConfirmation.isDefined => dao.persistCancelNewOrderRequestFatFinger(r.traceId.toString, r.eventId.toString, value).map(_ => List.empty)
          case CompoundOrderAction.ActionType.CancelOrderRequest(cancelOrderRequest) =>
            logger.info("CancelOrderRequest for {} has no FatFinger info, ignoring...", cancelOrderRequest.getOrderId)
            Future.successful(List.empty)
          // Also catches add and cancel-new actions that lack a confirmation.
          case _ =>
            logger.debug(s"EUDS: Unhandled handleFatFingerNotifications CompoundOrderRequest event: $requestEnvelope")
            Future.successful(List.empty)
        }
        // Every element is empty, so the result is an empty list, but it completes only after
        // every save finishes and fails if any save fails.
        Future.sequence(results).map(_.flatten.toList)
      case _ =>
          logger.info(s"EUDS: unhandled event: $requestEnvelope")
          Future.successful(List.empty)
    }
  }
}
