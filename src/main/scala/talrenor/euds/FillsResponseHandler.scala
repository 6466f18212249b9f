/*
 * Decides which blotter fill events a user may see and wraps the visible ones into response
 * envelopes. The factory builds a handler from a validated session's user id. Snapshots are
 * filtered and split into batches, while each live response yields at most one single-fill
 * message. Both paths rely on the trait's filter, which compares the fill with the user's context
 * from the provider.
 */
package talrenor.euds

import com.typesafe.scalalogging.LazyLogging
import talrenor.core.biz.access.{TopicResponseHandler, TopicResponseHandlerFactory}
import talrenor.core.biz.provider.UserContextProvider
import talrenor.core.entity._
import talrenor.core.message.TradingProtocol.ATTRIBUTED_PROTOCOL
import talrenor.core.message._
import talrenor.spok.message.{BlotterFillEvent, BlotterFillEvents}
import org.apache.pekko.actor.ActorRef

/**
 * Creates a new [[FillsResponseHandler]].
 */
object FillsResponseHandlerFactory extends TopicResponseHandlerFactory {
  /**
   * Only a RequestedValidatedSession carrying a ValidatedUserSessionKey matches, so any other
   * request throws a MatchError.
   */
  override def create(request: RequestEnvelope,
                      contextProvider: UserContextProvider,
                      replyTo: ActorRef): TopicResponseHandler = request match {
    case RequestedValidatedSession(session: ValidatedUserSessionKey) => new FillsResponseHandler(session.userId, contextProvider, request, replyTo)
  }
}

class FillsResponseHandler(val userId: Int,
                           val contextProvider: UserContextProvider,
                           originatingRequest: RequestEnvelope,
                           replyTo: ActorRef) extends TopicResponseHandler(originatingRequest, replyTo) with FillsResponseHandlerLogic {
  override def handleSnapshot: PartialFunction[Seq[AnyRef], Seq[ResponseEnvelope]] = {
    case responses: Seq[AnyRef] =>
      // Non-envelope items are dropped, and fills the user may not see drop out through flatten.
      val fills = responses.collect { case envelope: ResponseEnvelope => getBlotterFillEventOption(envelope) }.flatten
      logger.info(s"Fills SNAPSHOT : ${fills.size}")
      // If the batch size is 100, then 250 fills give three responses of 100, 100 and 50, and an
      // empty snapshot gives none.
      fills.grouped(EudsConfig.fillsBatchSize)
        .map(batch => originatingRequest.makeResponse(BlotterFillEvents(batch)))
        .toSeq
  }

  override def handleResponse(response: ResponseEnvelope): Option[ResponseEnvelope] = {
    logger.info("FillsResponseHandler-handlingResponse for {} :  {}", userId, response)

    // Gives None when the fill is filtered out, so nothing is sent for that response.
    getBlotterFillEventOption(response) map (fillEvent => {
      response.makeResponse(BlotterFillEvents(Seq(fillEvent)))
    })
  }

}

trait FillsResponseHandlerLogic extends LazyLogging {

  val userId: Int
  val contextProvider: UserContextProvider

  protected def getBlotterFillEventOption(response: ResponseEnvelope) = {
    // A missing user context counts as not a test user, so test fills reach only test users and
    // other fills reach only other users.
    val isTestUser = contextProvider.getUserContext(userId).exists(_.user.getIsForTest)

    response match {
      case ResponsePayload(m: BlotterFillEvent) if (m.getIsForTest == isTestUser) =>

        def isFillAttributed(fillEvent: BlotterFillEvent) = fillEvent.tradingProtocol.contains(ATTRIBUTED_PROTOCOL)

        // collect gives None when the context is absent or when no case below matches.
        contextProvider.getUserContext(userId)
          .collect {
            // These users see attributed-protocol fills only if canViewAttributedTrades is set.
            case ctx: TrumidUserContext if !isFillAttributed(m) || ctx.canViewAttributedTrades => m
            case ctx: CounterpartyUserContext if m.getCptyId == ctx.counterpartyId              => m
            case ctx: TradingFirmUserContext if m.getFirmId == ctx.firmId                       => m
            // The account must match, and the fill must either carry this user as trader or carry
            // a defined team equal to the context's team.
            case ctx: TradingAccountUserContext if (m.getAccountId == ctx.accountId)
              && (m.traderId.contains(userId) || (m.teamId.isDefined && m.teamId == ctx.maybeTeamId)) => m
          }
      case _ =>
        logger.trace("NOT sending any FillEvents for {}.", userId)
        None
    }
  }

}
