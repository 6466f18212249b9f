/*
 * Builds a TradesResponseHandler for each topic request, taking the user id from the validated
 * session and the optional access type from the request payload.
 */
package talrenor.euds

import talrenor.core.biz.access.{TopicResponseHandler, TopicResponseHandlerFactory}
import talrenor.core.biz.provider.UserContextProvider
import talrenor.core.message.RequestEnvelope
import talrenor.core.message.RequestedValidatedSession
import talrenor.spok.message.RequestAccessTypeMessage
import org.apache.pekko.actor.ActorRef

object TradesResponseHandlerFactory extends TopicResponseHandlerFactory {
  override def create(request: RequestEnvelope, contextProvider: UserContextProvider, replyTo: ActorRef): TopicResponseHandler = {
    // Pattern binding: a request not matching RequestedValidatedSession throws a MatchError
    // instead of yielding a handler.
    val RequestedValidatedSession(session) = request
    val requestAccessType = request.data match {
      case Some(RequestAccessTypeMessage(maybeRequestAccessType, _)) => maybeRequestAccessType
      case _ => None
    }
    new TradesResponseHandler(session.userId, requestAccessType, contextProvider, request, replyTo)
  }
}
