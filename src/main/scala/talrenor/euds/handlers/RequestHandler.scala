/*
 * Answers query, archive and republish requests by routing each input to a per-topic method that
 * reads data through the DAO and wraps the result in a final response envelope. Order and staged
 * IOI results pass through direction and quantity masking, and trades, orders, staged IOIs, fills
 * and attributed actions are swapped for a topic-specific error response when their serialized
 * size reaches the configured limit. Platform state events carry no request; they only update the
 * stored state. Republish requests and negotiation queries read that stored state, so its trading
 * dates stay empty until the first state event has been handled.
 */
package talrenor.euds.handlers

import com.typesafe.scalalogging.StrictLogging
import org.apache.pekko.actor.ActorSystem
import talrenor.attributed.message.BlotterAttributedUserEvent
import talrenor.core.biz.provider.UserContextProvider
import talrenor.core.biz.AttributedCache
import talrenor.core.entity._
import talrenor.core.message.{RequestedTopic, _}
import talrenor.spok.message._
import talrenor.core.pubsub.EudsTopicsConstants._
import talrenor.euds.EudsConfig.config
import talrenor.euds.common.masking.MaskingFacade
import talrenor.euds.dao.EUDSDao
import talrenor.core.message.RequestedTopicPayloadSession
import talrenor.message.core.ResponseStatusHelpers
import talrenor.watchitem.message.IOIArchiveRequest
import scalapb.GeneratedMessage

import scala.concurrent.{ExecutionContext, Future}
import scala.util.control.NonFatal

/**
  * Handles incoming requests, retrieves data and builds the responses.
  *
  * @param dao db logic
  */
class RequestHandler(
    val actorSystem: ActorSystem,
    dao: EUDSDao,
    userContextCache: UserContextProvider,
    attributedCache: AttributedCache,
    serializedSizeErrorLevel: Int = config.getInt("talrenor.kafka.serialized-size-error-level")
) extends StrictLogging {

  /**
   * A def, so the actor system's dispatcher is looked up on each use; every map and recover on DAO
   * futures in this class runs on it.
   */
  implicit private def ec: ExecutionContext = actorSystem.dispatcher

  private val MAX_PAYLOAD_ERROR = "Max payload size in kafka exceeded."

  private val maskingFacade = new MaskingFacade(userContextCache)
  /**
   * Written only by processInput when a PlatformStateEvent arrives and read by
   * republishUnconfirmedB2b and getSalesNegotiationsByQuery; each new event replaces the previous
   * one.
   */
  private var maybePlatformState: Option[PlatformStateEvent] = None

  /**
   * A team id on the session takes precedence, so a user on a team is queried as TeamId and only a
   * user without one as TraderId(userId).
   */
  private def getTraderOrTeam(session: ValidatedUserSessionKey): TraderOrTeam =
    session.maybeTeamId.map(TeamId(_)).getOrElse(TraderId(session.userId))

  /**
   * The try covers only exceptions thrown synchronously while dispatching and building the future;
   * a future that fails later is returned as is. When something is caught, a request envelope gets
   * a single "Internal error" reply and any other input gets no reply at all.
   */
  def handle(t: Traceable): Future[List[ResponseEnvelope]] = {
    try{
      processInput(t)
    } catch {
      case NonFatal(ex) =>
        logger.error("Error trying to handle input " + t, ex)
        t match {
          case r: RequestEnvelope => Future.successful(List(r.makeError("Internal error")))
          case _ => Future.successful(List.empty)
        }
    }
  }

  /**
   * Each query case matches only when the session is a ValidatedUserSessionKey and the payload has
   * the expected type for the topic; any other combination falls through to the final case and is
   * logged and dropped.
   */
  private def processInput(t: Traceable): Future[List[ResponseEnvelope]] = {
    t match {
      case r@RequestedTopicPayloadSession(GetTradesByQuery, payload: TradesQueryRequest, session: ValidatedUserSessionKey) =>
        getTradesByQuery(r, session.userId, payload)
      case r@RequestedTopicPayloadSession(GetOrdersByQuery, payload: OrdersQueryRequest, session: ValidatedUserSessionKey) =>
        getOrdersByQuery(r, session.userId, payload)
      case r@RequestedTopicPayloadSession(GetStagedIoisByQuery, payload: StagedIoiQueryRequest, session: ValidatedUserSessionKey) =>
        getStagedIoisByQuery(r, session, payload)
      case r@RequestedTopicPayloadSession(GetFillsByQuery, payload: FillsQueryRequest, session: ValidatedUserSessionKey) =>
        getFillsByQuery(r, session.userId, payload)
      case r@RequestedTopicPayloadSession(GetNotificationsByQuery, payload: NotificationsQueryRequest, session: ValidatedUserSessionKey) =>
        getNotificationsByQuery(r, session.userId, payload)
      case r @ RequestedTopicPayloadSession(GetAttributedActionsByQuery, payload: AttributedActionsQueryRequest, session: ValidatedUserSessionKey) =>
        getAttributedActionsByQuery(r, session.userId, payload)
      case r@RequestedTopicPayloadSession(GetSalesNegotiationsByQuery, payload: SalesNegotiationsQueryRequest, session: ValidatedUserSessionKey) =>
        getSalesNegotiationsByQuery(r, session, payload)
      case r@RequestedTopicPayloadSession(ArchiveIois, payload: IOIArchiveRequest, session: ValidatedUserSessionKey) =>
        archiveIois(r, session.userId, payload)
      case r @ RequestedTopic(RepublishUnconfirmedB2b) =>
        republishUnconfirmedB2b(r)
      // Produces no response: the event only replaces the stored platform state used for later
      // trading-date lookups.
      case ResponsePayload(update: PlatformStateEvent) =>
        maybePlatformState = Some(update)
        Future.successful(List[ResponseEnvelope]())
      case msg: Traceable =>
        logger.warn(s"Unhandled input: $msg")
        Future.successful(List.empty)
    }
  }

  private def getTradesByQuery(r: RequestEnvelope, userId: Int,
                       queryRequest: TradesQueryRequest): Future[List[ResponseEnvelope]] = {
    logger.info(s"EUDS: on topic $GetTradesByQuery received request: $queryRequest")
    val user = userContextCache.getUserContext(userId)
    logger.info(s"UserName=${userContextCache.getName(userId)}UserContext=$user")
    dao.getTradesByQuery(user, queryRequest) map { resp =>
      // The size check runs on the unmasked trades response; the closure is evaluated only when
      // the limit is reached, and it echoes the original query with the error text.
      val finalResponse = createFinalResponse(r, resp, () => {
        val errorResponse = TradesQueryResponse(request = Some(queryRequest), error = Some(MAX_PAYLOAD_ERROR))
        r.makeResponse(errorResponse, isLast = true)
      })
      List(finalResponse)
    }
  }

  private def getOrdersByQuery(r: RequestEnvelope, userId: Int,
                       queryRequest: OrdersQueryRequest): Future[List[ResponseEnvelope]] = {
    logger.info(s"EUDS: on topic $GetOrdersByQuery received request: $queryRequest")
    val user = userContextCache.getUserContext(userId)
    logger.info(s"UserName=${userContextCache.getName(userId)}UserContext=$user")
    dao.getOrdersByQuery(user, queryRequest) map { resp =>
      // Each order is replaced by whatever maskDirectionAndQuantity yields for this user,
      // flattened into a list, so an order can be dropped and the list can come back shorter than
      // the DAO returned it.
      val finalResponse = createFinalResponse(r, resp.copy(orders = resp.orders.flatMap(maskingFacade.maskDirectionAndQuantity(_, user).toList)), () => {
        val errorResponse = OrdersQueryResponse(request = Some(queryRequest), error = Some(MAX_PAYLOAD_ERROR))
        r.makeResponse(errorResponse, isLast = true)
      })
      List(finalResponse)
    }
  }

  private def getStagedIoisByQuery(r: RequestEnvelope, session: ValidatedUserSessionKey, queryRequest: StagedIoiQueryRequest): Future[List[ResponseEnvelope]] = {
    import session._
    logger.info(s"EUDS: on topic $GetStagedIoisByQuery received request: $queryRequest")
    val user = userContextCache.getUserContext(userId)
    logger.info(s"UserName=${userContextCache.getName(userId)}UserContext=$user")
    // Staged IOIs are looked up for the team or the trader, while masking is still applied with
    // the requesting user's own context.
    dao.getStagedIoisByQuery(getTraderOrTeam(session), user, queryRequest) map { resp =>
      val finalResponse = createFinalResponse(r, resp.copy(orders = resp.orders.flatMap(maskingFacade.maskDirectionAndQuantity(_, user).toList)), () => {
        val errorResponse = StagedIoiQueryResponse(request = Some(queryRequest), error = Some(MAX_PAYLOAD_ERROR))
        r.makeResponse(errorResponse, isLast = true)
      })
      List(finalResponse)
    }
  }

  private def getFillsByQuery(r: RequestEnvelope, userId: Int,
                       queryRequest: FillsQueryRequest): Future[List[ResponseEnvelope]] = {
    logger.info(s"EUDS: on topic $GetFillsByQuery received request: $queryRequest")
    val user = userContextCache.getUserContext(userId)
    logger.info(s"UserName=${userContextCache.getName(userId)}UserContext=$user")
    dao.getFillsByQuery(user, queryRequest) map { resp =>
      val finalResponse = createFinalResponse(r, resp, () => {
        val errorResponse = FillsQueryResponse(request = Some(queryRequest), error = Some(MAX_PAYLOAD_ERROR))
        r.makeResponse(errorResponse, isLast = true)
      })
      List(finalResponse)
    }
  }

  private def getNotificationsByQuery(r: RequestEnvelope, userId: Int,
                       queryRequest: NotificationsQueryRequest): Future[List[ResponseEnvelope]] = {
    logger.info(s"EUDS: on topic $GetNotificationsByQuery received request: $queryRequest")
    val user = userContextCache.getUserContext(userId)
    logger.info(s"UserName=${userContextCache.getName(userId)}UserContext=$user")
    // Unlike the other queries, notification results are sent without the serialized size check.
    dao.getNotificationsByQuery(user, queryRequest) map { response =>
      List(r.makeResponse(response, isLast = true))
    }
  }

  private def getAttributedActionsByQuery(r: RequestEnvelope,
                                          userId: Int,
                                          queryRequest: AttributedActionsQueryRequest): Future[List[ResponseEnvelope]] = {

    logger.info(s"EUDS: on topic $GetAttributedActionsByQuery received request: $queryRequest")
    val maybeUser = userContextCache.getTrumidUserContext(userId)
    maybeUser match {
      // Only a user found by this lookup and flagged canViewAttributedTrades is served; any other
      // user gets no reply at all, not an error response.
      case Some(trumidUser) if trumidUser.canViewAttributedTrades =>
        dao.getBlotterAttributedActionEventsByQuery(queryRequest).map { response =>
          val finalResponse = createFinalResponse(r, response, () => {
            val errorResponse = AttributedActionsQueryResponse(error = Some(MAX_PAYLOAD_ERROR))
            r.makeResponse(errorResponse, isLast = true)
          })
          List(finalResponse)
        }

      case _ =>
        logger.warn("Request for attributed actions by non-trumid user or trumid user that is not enable to view attributed trades: " + r)
        Future.successful(List.empty)
    }
  }

  private def archiveIois(r: RequestEnvelope, userId: Int,
                          archiveRequest: IOIArchiveRequest): Future[List[ResponseEnvelope]] = {
    logger.info(s"EUDS: on topic $ArchiveIois received request: $archiveRequest")
    // The archive result goes back unchecked for size, and a failed DAO future fails the returned
    // future.
    dao.archiveIois(userId, archiveRequest) map { response =>
      List(r.makeResponse(response, isLast = true))
    }
  }

  private def republishUnconfirmedB2b(r: RequestEnvelope): Future[List[ResponseEnvelope]] = {
    // A date in the request is used only if year, month and day are all non-empty; otherwise the
    // previous trading date from platform state is used. For example, a DateYMD with an empty day
    // and a stored state falls back to previousTradingDate, which may itself be None.
    val maybeDate = r.data match {
      case Some(date: DateYMD) if date.year.nonEmpty && date.month.nonEmpty && date.day.nonEmpty => Some(date)
      case _ if maybePlatformState.nonEmpty => maybePlatformState.flatMap(_.previousTradingDate)
      case _ => None
    }
    maybeDate.map { date =>
      dao.getBackToBackTradesForRepublish(date).map { trades =>
        // The success status envelope comes first, followed by one envelope per trade, so zero
        // trades still yields a one-element list holding just the status.
        val envelope = r.makeResponse(ResponseStatusHelpers.successStatus)
        envelope :: trades.toList.map(r.makeResponse(_))
      }
    }.getOrElse(Future.successful(r.makeResponseStatus(false, "No trade date retrieved from request or platform state").toList))
  }

  private def getSalesNegotiationsByQuery(r: RequestEnvelope,
                                          session: ValidatedUserSessionKey,
                                          queryRequest: SalesNegotiationsQueryRequest): Future[List[ResponseEnvelope]] = {
    import session._
    logger.info(s"EUDS: on topic $GetSalesNegotiationsByQuery received request: $queryRequest")

    val maybeUser = userContextCache.getUserContext(userId)
    // None until a platform state event has been handled, and the DAO calls below receive it as
    // is.
    val currentTradingDate = maybePlatformState.flatMap(_.tradingDate)

    maybeUser match {
      // Users of this kind with canViewAttributedTrades see negotiations without any account, desk
      // or trader filtering.
      case Some(user: TrumidUserContext) if user.canViewAttributedTrades =>
        dao.getTrumidNegotiationsByQuery(currentTradingDate, queryRequest)
          .map(responseEnvelopeForSalesNegotiationsQuery(r, _))
          .recover(errorResponseEnvelopeForSalesNegotiationsQuery(r, s"Failed to query negotiations for userId=$userId"))

      case Some(context: TradingAccountUserContext) =>
        val salesNegotiationsByQuery =
          // && binds tighter than ||, so this reads as: a salesperson whose request asks for
          // salesperson access, or an ops admin allowed to view attributed negotiations.
          if (context.isSalesperson && queryRequest.getRequestAccessType.isSalesperson || context.isOpsAdmin && context.canViewAttributedNegotiations) {
            dao.getSalesNegotiationsByQuery(
              userId = userId,
              accountId = context.accountId,
              isSalesperson = context.isSalesperson,
              canViewAttributedNegotiations = context.canViewAttributedNegotiations,
              desksDataFilter = context.tradingUser.desksDataFilter,
              currentTradingDate = currentTradingDate,
              query = queryRequest)
          } else if (context.isTrader) {
            // Uses the same team-before-trader rule as getTraderOrTeam.
            dao.getTraderNegotiationsByQuery(
              session.maybeTeamId.map(TeamId(_)).getOrElse(TraderId(userId)),
              currentTradingDate,
              queryRequest
            )
          } else {
            logger.warn(s"The requesting user is not permissioned to query negotiations: $r")
            // An empty Seq rather than no reply: this user still receives a successful response
            // with no results, whereas the final case below sends nothing.
            Future.successful(Seq.empty)
          }
        // filter for approved A/T Session if Trader
        salesNegotiationsByQuery.map { results =>
          // Only trader results are filtered, keeping the negotiations whose participant has an
          // approved attributed relationship with this user; salesperson and ops admin results
          // pass through untouched.
          val filteredResults = if (context.isTrader) results.filter(haveApprovedATSession(_, userId)) else results
          responseEnvelopeForSalesNegotiationsQuery(r, filteredResults)
        }.recover(errorResponseEnvelopeForSalesNegotiationsQuery(r, s"Failed to retrieve negotiations for userId=$userId accountId=${context.accountId} by query"))

      case _ =>
        logger.warn(s"The requesting user is not permissioned to query negotiations: $r")
        Future.successful(List.empty)
    }
  }

  /**
   * Always a single envelope marked as last, with no serialized size check.
   */
  private def responseEnvelopeForSalesNegotiationsQuery(reqEnv: RequestEnvelope, results: Seq[BlotterAttributedUserEvent]): List[ResponseEnvelope] = {
    val response = SalesNegotiationsQueryResponse(results = results)
    List(reqEnv.makeResponse(response, true))
  }

  /**
   * Used with recover so that a failed DAO future turns into an error response carrying the given
   * message; only the exception message is logged, not the stack trace.
   */
  private def errorResponseEnvelopeForSalesNegotiationsQuery(reqEnv: RequestEnvelope, failedToRetrieveErrorMsg: String): PartialFunction[Throwable, List[ResponseEnvelope]] = {
    case NonFatal(e) =>
      logger.error(s"$failedToRetrieveErrorMsg: ${e.getMessage}")
      val response = SalesNegotiationsQueryResponse(error = Some(failedToRetrieveErrorMsg))
      List(reqEnv.makeResponse(response, true))
  }

  /**
   * The envelope is built and serialized once only to measure it; the caller supplies the fallback
   * so the error payload keeps the right response type.
   */
  private def createFinalResponse(reqEnv: RequestEnvelope, resp: GeneratedMessage, onError: () => ResponseEnvelope): ResponseEnvelope = {
    val response = reqEnv.makeResponse(resp, true)

    // responses whose serialized size reaches the configured limit are replaced by an error response
    val bytes = response.toProto.toByteArray
    // The limit itself counts as too large: with a limit of 1000, a 1000-byte envelope is replaced
    // by the error response, while a 999-byte one is sent.
    if (bytes.length >= serializedSizeErrorLevel) {
      //error response
      onError()
    } else {
      response
    }
  }

  /**
   * True only when the event has a participant id, a client trader and dealer account pair is
   * found for this user and that id, and the attributed cache holds an approved relationship for
   * the pair; a miss at any step gives false and the event is dropped.
   */
  private def haveApprovedATSession(event: BlotterAttributedUserEvent, userId: Int): Boolean = {
    event.attributedUserEvent
      .flatMap(_.participant)
      .flatMap(_.id)
      .flatMap(userContextCache.getClientTraderIdAndDealerAccountId(userId, _))
      .exists {
        case (clientTraderId, dealerAccountId) =>
          attributedCache.getApprovedAttributedRelationship(clientTraderId, dealerAccountId).nonEmpty
      }
  }
}
