/*
 * Filters attributed action events down to those one user may view and wraps them in
 * BlotterAttributedActionEvents responses, for both snapshots and live updates. The shared logic
 * pulls an event out of a ResponsePayload. It keeps the event only when the user's context exists,
 * its test flag equals the event's, and that context is a TrumidUserContext that can view
 * attributed trades. Snapshots run every ResponseEnvelope through this filter and batch the
 * survivors, while each live response becomes a one-event batch. The factory builds a handler
 * bound to a validated session's user id.
 */
package talrenor.euds

import talrenor.core.biz.access.{TopicResponseHandler, TopicResponseHandlerFactory}
import talrenor.core.biz.provider.UserContextProvider
import talrenor.core.entity.TrumidUserContext
import talrenor.core.message._
import talrenor.spok.message.{BlotterAttributedActionEvent, BlotterAttributedActionEvents}
import org.apache.pekko.actor.ActorRef

trait AttributedActionsResponseHandlerLogic {
  val userId: Int
  val contextProvider: UserContextProvider
  /**
   * Gives None for any response that is not a ResponsePayload with a BlotterAttributedActionEvent,
   * when no context exists for userId, when the test flags differ (a test user never sees a
   * non-test event), or when viewing attributed trades is not allowed.
   */
  protected def getBlotterAttributedActionEventOption(response: ResponseEnvelope): Option[BlotterAttributedActionEvent] = {
    PartialFunction.condOpt(response)
    { case ResponsePayload(blotterAttributedActionEvent: BlotterAttributedActionEvent) =>
      blotterAttributedActionEvent
    }.flatMap { blotterAttributedActionEvent =>
      contextProvider
        .getUserContext(userId)
        .filter(_.user.getIsForTest == blotterAttributedActionEvent.getIsForTest)
        .collect({ case ctx: TrumidUserContext if ctx.canViewAttributedTrades => blotterAttributedActionEvent })
    }
  }
}

/**
  * Forwards the attributed action events the user may view, batching snapshots.
  */
class AttributedActionsResponseHandler(val userId: Int
  , val contextProvider: UserContextProvider
  , originatingRequest: RequestEnvelope
  , replyTo: ActorRef
) extends TopicResponseHandler(originatingRequest, replyTo) with AttributedActionsResponseHandlerLogic {
  import EudsConfig._

  override def handleSnapshot: PartialFunction[Seq[AnyRef], Seq[ResponseEnvelope]] = {
    case msgs: Seq[AnyRef] => {
      // Drops non-envelope messages and events the user may not view, so the result can be shorter
      // than msgs.
      val attributedActions: Seq[BlotterAttributedActionEvent] = msgs
        .flatMap(PartialFunction.condOpt(_) {
          case response: ResponseEnvelope => response
        }.flatMap(getBlotterAttributedActionEventOption))
      // With a batch size of 100 and 250 visible events, this gives three responses of 100, 100
      // and 50; no visible events gives an empty Seq.
      attributedActions
        .grouped(attributedBatchSize)
        .map(batch => originatingRequest.makeResponse(BlotterAttributedActionEvents(batch)))
        .toSeq
    }
  }

  override def handleResponse(response: ResponseEnvelope): Option[ResponseEnvelope] = {
    // A None means nothing is forwarded for this response.
    getBlotterAttributedActionEventOption(response)
      .map(attributedActionEvent => response.makeResponse(BlotterAttributedActionEvents(Seq(attributedActionEvent))))
  }
}

object AttributedActionsResponseHandlerFactory extends TopicResponseHandlerFactory {

  override def create(request: RequestEnvelope, contextProvider: UserContextProvider, replyTo: ActorRef): TopicResponseHandler = request match {
    // Only requests matching RequestedValidatedSession are handled; the session's userId fixes
    // whose permissions filter the events.
    case rvs @ RequestedValidatedSession(session) => {
      new AttributedActionsResponseHandler(session.userId, contextProvider, rvs, replyTo)
    }
  }
}
