/*
 * Persists incoming placement events and answers each one with the stored order read back from
 * storage. For a Placement payload, the trader's user context is looked up, the placement is
 * persisted through the DAO, and the returned version is used to fetch that exact order version.
 * That order is wrapped in a response tagged with an orderId_version key. Other payloads, or a
 * missing user context, give an empty list rather than a failed Future.
 */
package talrenor.euds.handlers

import org.apache.pekko.actor.ActorSystem
import talrenor.core.util.instrumentlookup.{BenchmarkLookup, InstrumentLookup}
import talrenor.euds.dao.EUDSDao
import talrenor.core.biz.provider.UserContextProvider
import talrenor.limits.message.Placement
import talrenor.core.message.{ResponseEnvelope, ResponsePayload}
import talrenor.secmaster.message.InstrumentRefData
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

class PlacementEventHandler(val actorSystem: ActorSystem,
                            dao: EUDSDao,
                            userContextCache: UserContextProvider,
                            override val onInitialized: () => Unit,
                            instrumentCache: InstrumentLookup[InstrumentRefData] with BenchmarkLookup[InstrumentRefData]
                           ) extends EudsHandler {

  /**
   * Futures built below, including the onComplete logging, run on the actor system's dispatcher.
   */
  implicit private def ec: ExecutionContext = actorSystem.dispatcher

  makeReady

  def handlePlacementNotifications(responseEnvelope: ResponseEnvelope): Future[List[ResponseEnvelope]] = {
    logger.debug(s"EUDS: received handlePlacementNotifications: $responseEnvelope")
    responseEnvelope match {
      case ResponsePayload(placement: Placement) =>
        // A None here means nothing is persisted and the None branch below logs and returns an
        // empty list.
        val maybeUserContext = userContextCache.getTradingAccountUserContext(placement.getTraderId)
        val result = maybeUserContext.map { userContext =>
          dao.persistPlacement(responseEnvelope.traceId.toString, responseEnvelope.eventId.toString, placement, userContext, instrumentCache)
        }
        result match {
          case Some(result) =>
            result.flatMap { storedPlacementWithVersionNumber =>
              val orderId = placement.getPlacementId
              val orderVersion = storedPlacementWithVersionNumber.orderVersion
              // For example, placement id P1 stored as version 3 gives the key "P1_3".
              val orderKey = s"${orderId}_$orderVersion"
              val retrievedOrder = dao.getOrder(orderId, orderVersion)
              // This callback only logs; the result comes from the map below, so a retrieval
              // failure still fails the returned Future.
              retrievedOrder.onComplete {
                case Success(_) => logger.debug(s"Stored/retrieved order $orderKey")
                case Failure(e) => logger.error(s"Error retrieving stored order $orderKey", e)
              }
              retrievedOrder.map{ response =>
                if (response.orders.isEmpty) {
                  List.empty
                }
                else {
                  // Only the first returned order is used if several come back.
                  List(responseEnvelope.makeResponse(response.orders.headOption).copy(orderKey = Some(orderKey)))
                }
              }
            }
          case None =>
            logger.error(s"EUDS: Unable to get tradingAccountUserContext for user ${placement.getTraderId} : $placement")
            Future.successful(List.empty)
        }
      case e =>
        logger.warn(s"EUDS: Unhandled handlePlacementNotifications event: $e")
        Future.successful(List.empty)
    }
  }

}
