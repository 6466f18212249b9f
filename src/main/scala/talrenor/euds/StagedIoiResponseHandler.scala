/*
 * Turns staged IOI topic data into per-user blotter replies: snapshot entries and live responses
 * pass through one filter that keeps BlotterStagedIoiEvent payloads whose test flag matches the
 * user's, then masks direction and quantity. Snapshots become batched replies, live responses
 * single-event replies.
 */
package talrenor.euds

import talrenor.core.biz.access.{TopicResponseHandler, TopicResponseHandlerFactory}
import talrenor.core.biz.provider.UserContextProvider
import talrenor.core.entity.UserContext
import talrenor.core.message.{RequestEnvelope, RequestedValidatedSession, ResponseEnvelope, ResponsePayload}
import talrenor.euds.common.masking.{MaskingDirectionDisplayHelper, MaskingFacade, MaskingQuantityDisplayHelper}
import talrenor.spok.message.{BlotterStagedIoiEvent, BlotterStagedIoiEvents}
import org.apache.pekko.actor.ActorRef

class StagedIoiResponseHandler(userId: Int,
                               userContext: UserContext,
                               originatingRequest: RequestEnvelope,
                               replyTo: ActorRef,
                               override val contextProvider: UserContextProvider)
  extends TopicResponseHandler(originatingRequest, replyTo) with MaskingQuantityDisplayHelper with MaskingDirectionDisplayHelper {

  private val maskingFacade: MaskingFacade = new MaskingFacade(contextProvider)
  private val isTestUser: Boolean = userContext.user.getIsForTest

  /**
   * Non-envelope entries and filtered-out events are dropped before batching; with a batch size of
   * 100, 250 surviving events give three replies of 100, 100 and 50, and an empty snapshot gives
   * none.
   */
  override def handleSnapshot: PartialFunction[Seq[AnyRef], Seq[ResponseEnvelope]] = {
    case snapshot: Seq[AnyRef] => val stagedIois = snapshot.flatMap {
      case envelope: ResponseEnvelope => getBlotterStagedIoiEventOption(envelope)
      case _ => None
    }
      stagedIois.grouped(EudsConfig.ordersBatchSize).map(batch => originatingRequest.makeResponse(new BlotterStagedIoiEvents(batch))).toSeq
  }

  private def getBlotterStagedIoiEventOption(response: ResponseEnvelope): Option[BlotterStagedIoiEvent] = {
    response match {
      // A None from masking also drops the event.
      case ResponsePayload(event: BlotterStagedIoiEvent) if isTestUser == event.getIsForTest => maskingFacade.maskDirectionAndQuantity(event, Some(userContext))
      case _ => None
    }
  }

  override def handleResponse(response: ResponseEnvelope): Option[ResponseEnvelope] = {
    // The reply is made from the incoming response, not the originating request, and wraps exactly
    // one event.
    val results = getBlotterStagedIoiEventOption(response).flatMap(e => Some(response.makeResponse(new BlotterStagedIoiEvents(List(e)))))
    logger.debug(s"handleResponse for $userId :  $response  =>  emitting event: ${results.getOrElse(None)}")
    results
  }
}

object StagedIoiResponseHandlerFactory extends TopicResponseHandlerFactory {
  override def create(request: RequestEnvelope, contextProvider: UserContextProvider, replyTo: ActorRef): TopicResponseHandler = {
    // Throws a MatchError if the request is not a validated session, and the get below throws if
    // no user context exists.
    val RequestedValidatedSession(session) = request
    new StagedIoiResponseHandler(session.userId, contextProvider.getUserContext(session.userId).get, request, replyTo, contextProvider)
  }
}
