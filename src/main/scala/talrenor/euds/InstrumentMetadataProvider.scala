/*
 * Looks up reference metadata for an instrument id and returns it as a Future. The trait is
 * sealed, so its three implementations are those shown. The gRPC one sends a request to the
 * reference-data service. One stub succeeds at once with a fixed credit rating, and the other
 * fails at once.
 */
package talrenor.euds

import com.typesafe.scalalogging.LazyLogging
import io.grpc.Status
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.grpc.GrpcServiceException
import trumid.ats.common.proto.InstrumentId
import trumid.ats.secmaster.refdata.proto.{GetInstrumentMetadataRequest, InstrumentMetadataOptions, InstrumentMetadataResponse, RefDataServiceClient}
import trumid.common.grpc.client.GrpcClientSettings
import trumid.labs.creditratings.retrieval.proto.CreditRating

import scala.concurrent.Future

sealed trait InstrumentMetadataProvider {
  def getInstrumentMetadataFromId(instrumentId: Int): Future[InstrumentMetadataResponse]

}

class GrpcInstrumentMetadataProvider(implicit system: ActorSystem) extends InstrumentMetadataProvider with LazyLogging {
  /**
   * The client is created once per provider from the settings named "refdata", using the implicit
   * ActorSystem.
   */
  private val refDataClient = RefDataServiceClient(GrpcClientSettings("refdata"))

  override def getInstrumentMetadataFromId(instrumentId: Int) = {
    // Only credit ratings are requested, so other metadata options are not asked for.
    val metadataOptions = Seq(InstrumentMetadataOptions.CREDIT_RATINGS)
    val request = GetInstrumentMetadataRequest(InstrumentId(instrumentId), metadataOptions)
    refDataClient.getInstrumentMetadata(request)
  }
}

// Use this if you want a stubbed InstrumentMetadataProvider
class StubbedInstrumentMetadataProvider(expectedCreditRatingReply: CreditRating) extends InstrumentMetadataProvider {
  override def getInstrumentMetadataFromId(instrumentId: Int): Future[InstrumentMetadataResponse] = {
    // The requested id is echoed back with the fixed rating, and no network call is made.
    Future.successful(InstrumentMetadataResponse(instrumentId, Some(expectedCreditRatingReply)))
  }
}

class StubbedFailedInstrumentMetadataProvider() extends InstrumentMetadataProvider {
  override def getInstrumentMetadataFromId(instrumentId: Int): Future[InstrumentMetadataResponse] = {
    // Completes at once with a UNAVAILABLE gRPC error, whatever the id.
    Future.failed(new GrpcServiceException(Status.UNAVAILABLE))
  }
}
