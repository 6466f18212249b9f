/*
 * Converts topic messages into BlotterTradeEvents replies for one user's request: a snapshot
 * becomes batched replies built from the originating request, and each live update becomes at most
 * one single-event reply. Both paths pick events via the inherited getBlotterTradeEventOption.
 */
package talrenor.euds

import talrenor.core.biz.access.TopicResponseHandler
import talrenor.core.biz.provider.UserContextProvider
import talrenor.core.message.{RequestEnvelope, ResponseEnvelope}
import talrenor.core.util.number.RationalUtils
import talrenor.core.util.treasury.TreasuryPriceUtils
import talrenor.spok.message.{BlotterTradeEvents, RequestAccessType}
import org.apache.pekko.actor.ActorRef

class TradesResponseHandler(
   val userId: Int,
   val maybeRequestAccessType: Option[RequestAccessType],
   val contextProvider: UserContextProvider,
   originatingRequest: RequestEnvelope,
   replyTo: ActorRef
) extends TopicResponseHandler(originatingRequest, replyTo)
  with TradesResponseHandlerLogic
  with TreasuryPriceUtils
  with RationalUtils {

  override def handleSnapshot: PartialFunction[Seq[AnyRef], Seq[ResponseEnvelope]] = {
    case seq: Seq[AnyRef] =>
      // Non-envelope items and envelopes for which the lookup yields None are silently dropped.
      val trades = seq.flatMap {
        case o: ResponseEnvelope =>
          getBlotterTradeEventOption(o)
        case _ =>
          None
      }

      // E.g. 250 trades with a batch size of 100 give replies of 100, 100 and 50; no trades give
      // no replies.
      trades
        .grouped(EudsConfig.tradesBatchSize)
        .map { batch =>
          originatingRequest.makeResponse(BlotterTradeEvents(batch))
        }.toSeq
  }

  override def handleResponse(response: ResponseEnvelope): Option[ResponseEnvelope] = {
    logger.info(s"TradesResponseHandler-handlingResponse for $userId :  $response")

    getBlotterTradeEventOption(response)
      .map { tradeEvent =>
        response.makeResponse(BlotterTradeEvents(tradeEvent :: Nil))
      }
  }

}
