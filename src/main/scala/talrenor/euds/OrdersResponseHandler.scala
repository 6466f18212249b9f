/*
 * Turns topic responses into masked BlotterOrderEvents replies for one user. The snapshot and live
 * paths both use getBlotterOrderEventOption, which drops payloads that are not a BlotterOrderEvent
 * and masks the rest with the user's context, fetched from the provider on each call. Snapshot
 * orders are batched, while each live update is sent on its own. The factory takes the user id
 * from the request's validated session.
 */
package talrenor.euds

import talrenor.core.biz.access.{TopicResponseHandler, TopicResponseHandlerFactory}
import talrenor.core.biz.provider.UserContextProvider
import talrenor.core.message.{RequestEnvelope, RequestedValidatedSession, ResponseEnvelope, ResponsePayload}
import talrenor.euds.common.masking.MaskingFacade
import talrenor.spok.message._
import org.apache.pekko.actor.ActorRef

class OrdersResponseHandler(userId: Int,
                            originatingRequest: RequestEnvelope,
                            replyTo: ActorRef,
                            contextProvider: UserContextProvider) extends TopicResponseHandler(originatingRequest, replyTo) {

  private val maskingFacade: MaskingFacade = new MaskingFacade(contextProvider)

  // Masked order events of the snapshot, sent in batches of the configured size
  override def handleSnapshot: PartialFunction[Seq[AnyRef], Seq[ResponseEnvelope]] = {
    case responses: Seq[AnyRef] =>
      val orders = responses.flatMap {
        case response: ResponseEnvelope => getBlotterOrderEventOption(response)
        case _ => None
      }
      // With a batch size of 100, for example, 250 orders become three responses of 100, 100 and
      // 50, and an empty snapshot yields no responses.
      orders.grouped(EudsConfig.ordersBatchSize)
        .map(x => originatingRequest.makeResponse(BlotterOrderEvents(x)))
        .toSeq
  }

  private def getBlotterOrderEventOption(response: ResponseEnvelope): Option[BlotterOrderEvent] =
    response match {
      case ResponsePayload(payload: BlotterOrderEvent) => maskingFacade.maskBlotterOrderEvent(payload, contextProvider.getUserContext(userId))
      case _ => None
    }

  override def handleResponse(response: ResponseEnvelope): Option[ResponseEnvelope] = {
    val results = getBlotterOrderEventOption(response)
      .flatMap(payload => Some(response.makeResponse(BlotterOrderEvents(List(payload)))))
    logger.debug(s"handleResponse for $userId :  $response  =>  emitting event: ${results.getOrElse(None)}")
    results
  }
}

object OrdersResponseHandlerFactory extends TopicResponseHandlerFactory {
  override def create(request: RequestEnvelope, contextProvider: UserContextProvider, replyTo: ActorRef): TopicResponseHandler = {
    // This pattern binding throws a MatchError if the request's extractor finds no validated
    // session.
    val RequestedValidatedSession(session) = request
    new OrdersResponseHandler(session.userId, request, replyTo, contextProvider)
  }
}
