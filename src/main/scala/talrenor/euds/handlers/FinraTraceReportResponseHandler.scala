/*
 * Saves FINRA trace report responses through the DAO and sends nothing back. A matching payload
 * yields an empty list once saving completes. Any other payload is logged as an error and also
 * yields an empty list.
 */
package talrenor.euds.handlers

import org.apache.pekko.actor.ActorSystem
import talrenor.core.message.{ResponseEnvelope, ResponsePayload}
import talrenor.euds.dao.EUDSDao
import talrenor.spok.message.FinraTraceReportResponse

import scala.concurrent.{ExecutionContext, Future}

class FinraTraceReportResponseHandler(val actorSystem: ActorSystem,
                                      dao: EUDSDao,
                                      override val onInitialized: () => Unit) extends EudsHandler {

  implicit private def ec: ExecutionContext = actorSystem.dispatcher

  def handleFinraTraceReportResponse(responseEnvelope: ResponseEnvelope): Future[List[ResponseEnvelope]] = {
    logger.info(s"EUDS: received handleFinraTraceReportResponse: $responseEnvelope")
    responseEnvelope match {
      case ResponsePayload(finraTraceReportResponse: FinraTraceReportResponse) =>
        dao.persistFinraTraceReportResponse(finraTraceReportResponse).map(_ => List.empty)
      case _ =>
        logger.error(s"EUDS: Unhandled handleFinraTraceReportResponse mag: $responseEnvelope")
        Future successful List.empty
    }
  }

  // This is called during construction, so readiness does not wait for a platform state event.
  makeReady
}
