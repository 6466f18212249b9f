/*
 * Routes watch-item follow, upload, unfollow and type-unfollow requests from validated user
 * sessions to DAO persistence calls, passing the envelope's trace id, event id and topic. Every
 * branch yields an empty response list. The follow and unfollow branches complete only when the
 * DAO Future does, while the upload and type-unfollow branches return at once.
 */
package talrenor.euds.handlers

import talrenor.core.message._
import talrenor.core.pubsub.WatchItemTopicsConstants
import talrenor.euds.dao.EUDSDao
import talrenor.watchitem.message._
import org.apache.pekko.actor.ActorSystem

import scala.concurrent.{ExecutionContext, Future}

class WatchItemEventHandler(val actorSystem: ActorSystem, dao: EUDSDao, val onInitialized: () => Unit) extends EudsHandler {
  /**
   * The actor system's dispatcher runs the map callbacks on the DAO Futures.
   */
  implicit private def ec: ExecutionContext = actorSystem.dispatcher
  makeReady

  // USERSESSION event handlers
  def handleWatchItemNotifications(requestEnvelope: RequestEnvelope): Future[List[ResponseEnvelope]] = {
    logger.info(s"EUDS: received handleWatchItemNotifications: $requestEnvelope")
    requestEnvelope match {
      case RequestedTopicPayloadSession(WatchItemTopicsConstants.WatchItemFollow, pl: WatchItem, session: ValidatedUserSessionKey) =>
        // only watch items with a USER source are persisted
        if (pl.getWatchItemSource == WatchItemSource.USER) {
          // Stamps the session's user onto the item as both the raw id and its string form; the
          // team stays None when the session has none.
          val watchItem = pl.copy(
            followedByPerson = Some(session.userId),
            followedByUser = Some(session.userId.toString),
            followedByTeam = session.maybeTeamId)
          val result = dao.persistFollowWatchItem(requestEnvelope.traceId.toString, requestEnvelope.eventId.toString, requestEnvelope.topic, watchItem)
          // A failed persist fails the returned Future, since the result is only mapped and not
          // recovered.
          result.map(_ => List.empty)
        } else
          Future.successful(List.empty)

      case RequestedTopicPayloadSession(WatchItemTopicsConstants.InstrumentWatchItemsUpload, pl: IntIdList, session: ValidatedUserSessionKey) =>
        // persisted without waiting for the result
        dao.persistUploadWatchItem(requestEnvelope.traceId.toString, requestEnvelope.eventId.toString, requestEnvelope.topic, pl.ids.toList, session.userId)
        // A failure of the upload persist never reaches this Future.
        Future.successful(List.empty)
      case RequestedTopicPayloadSession(WatchItemTopicsConstants.WatchItemUnfollow, pl: IntId, session: ValidatedUserSessionKey) =>
        val result = dao.persistUnFollowWatchItem(requestEnvelope.traceId.toString, requestEnvelope.eventId.toString, requestEnvelope.topic, pl, session.userId)
        result.map(_ => List.empty)

      case RequestedTopicPayloadSession(WatchItemTopicsConstants.WatchItemTypeUnfollow, pl: UnfollowRequest, session: ValidatedUserSessionKey) =>
        // persisted without waiting for the result
        dao.persistWatchItemTypeUnFollow(requestEnvelope.traceId.toString, requestEnvelope.eventId.toString, requestEnvelope.topic, pl.watchItemTypes.map(_.name).toList, session.userId)
        Future.successful(List.empty)
      // This catches any other topic, any payload type that doesn't match the topic, and any
      // session that isn't a ValidatedUserSessionKey.
      case _ =>
        logger.debug(s"EUDS: UNHandled handleWatchItemNotifications event: $requestEnvelope")
        Future.successful(List.empty)
    }
  }
}
