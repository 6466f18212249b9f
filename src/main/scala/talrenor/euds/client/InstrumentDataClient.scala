/*
 * Fetches instrument reference data and treasury benchmarks asynchronously, by instrument id or
 * version id, behind one trait with two implementations. The gRPC implementation builds one
 * generated service client from the "instrument-data" client settings and sends each request
 * through ClientHeaderForwarder.withInvokable. The stubbed implementation answers from in-memory
 * maps, so callers can run without a server. A key missing from the stub's maps surfaces as a
 * failed Future carrying a NOT_FOUND gRPC status.
 */
package talrenor.euds.client

import com.typesafe.scalalogging.StrictLogging
import io.grpc.Status.NOT_FOUND
import talrenor.secmaster.message.{InstrumentRefData, USTBenchmark}
import trumid.ats.secmaster.instrumentdata.proto._
import trumid.common.grpc.client.GrpcClientSettings
import trumid.common.pekko.grpc.metadata.ClientHeaderForwarder
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.grpc.GrpcServiceException

import scala.concurrent.Future

trait InstrumentDataClient {

    def getInstrumentById( request: GetInstrumentByIdRequest ): Future[GetInstrumentByIdResponse]

    def getInstrumentByVersionId( request: GetInstrumentByVersionIdRequest ): Future[GetInstrumentByVersionIdResponse]

    def getBenchmarkByInstrumentId( request: GetBenchmarkByInstrumentIdRequest ): Future[GetBenchmarkByInstrumentIdResponse]
}

class GrpcInstrumentDataClientImpl( implicit actorSystem: ActorSystem ) extends InstrumentDataClient
    with StrictLogging {

    /**
     * Built once, when the class is constructed with the implicit ActorSystem, and shared by all
     * three methods.
     */
    private val instrumentDataServiceClient =
        InstrumentDataServiceClient( GrpcClientSettings( "instrument-data" ) )( actorSystem )

    override def getInstrumentById( request: GetInstrumentByIdRequest ): Future[GetInstrumentByIdResponse] =
        // Passes the generated call through ClientHeaderForwarder.withInvokable instead of calling
        // it directly; the other two methods follow the same pattern.
        ClientHeaderForwarder.withInvokable( _.invoke( instrumentDataServiceClient.getInstrumentById() )( request ) )

    override def getInstrumentByVersionId( request: GetInstrumentByVersionIdRequest ): Future[GetInstrumentByVersionIdResponse] =
        ClientHeaderForwarder.withInvokable( _.invoke( instrumentDataServiceClient.getInstrumentByVersionId() )( request ) )

    override def getBenchmarkByInstrumentId( request: GetBenchmarkByInstrumentIdRequest ): Future[GetBenchmarkByInstrumentIdResponse] =
        ClientHeaderForwarder.withInvokable( _.invoke( instrumentDataServiceClient.getBenchmarkByInstrumentId() )( request ) )
}

/**
 * benchmarks defaults to empty, so unless it is supplied every benchmark lookup fails with
 * NOT_FOUND.
 */
class StubbedInstrumentDataClient( data: Map[Int, InstrumentRefData], benchmarks: Map[Int, USTBenchmark] = Map.empty ) extends InstrumentDataClient {
    override def getInstrumentById( request: trumid.ats.secmaster.instrumentdata.proto.GetInstrumentByIdRequest ):
    Future[GetInstrumentByIdResponse] =
    data.get( request.instrumentId ) match {
        case Some( instrumentRefData ) => Future.successful( GetInstrumentByIdResponse( instrumentRefData ) )
        case None => Future.failed( new GrpcServiceException( NOT_FOUND ) )
    }

    override def getInstrumentByVersionId( request: trumid.ats.secmaster.instrumentdata.proto.GetInstrumentByVersionIdRequest ):
    Future[GetInstrumentByVersionIdResponse] =
    // Reads the same data map as getInstrumentById, so a key such as 7 answers both an instrument
    // id 7 request and a version id 7 request with the same record.
    data.get( request.instrumentVersionId ) match {
        case Some( instrumentRefData ) => Future.successful( GetInstrumentByVersionIdResponse( instrumentRefData ) )
        case None => Future.failed( new GrpcServiceException( NOT_FOUND ) )
    }

    override def getBenchmarkByInstrumentId( request: GetBenchmarkByInstrumentIdRequest ): Future[GetBenchmarkByInstrumentIdResponse] =
    benchmarks.get( request.instrumentId ) match {
        case Some( ustBenchmark ) => Future.successful( GetBenchmarkByInstrumentIdResponse( ustBenchmark ) )
        // A missing id gives a failed Future rather than a thrown exception or an empty response.
        case None => Future.failed( new GrpcServiceException( NOT_FOUND ) )
    }
}
