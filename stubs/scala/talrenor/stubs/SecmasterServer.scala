// Stand-in for the secmaster gRPC services EUDS calls (InstrumentDataService, RefDataService), answering from a data file.
package talrenor.stubs

import com.typesafe.config.ConfigFactory
import com.typesafe.scalalogging.StrictLogging
import io.grpc.Status.NOT_FOUND
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.grpc.GrpcServiceException
import org.apache.pekko.grpc.scaladsl.ServiceHandler
import org.apache.pekko.http.scaladsl.Http
import talrenor.secmaster.message.USTBenchmark
import talrenor.stubs.secmaster.SecmasterData
import trumid.ats.secmaster.instrumentdata.proto._
import trumid.ats.secmaster.refdata.proto._

import java.nio.file.{Files, Paths}
import scala.concurrent.Future
import scala.util.{Failure, Success}

/** Usage: SecmasterServer DATA_FILE [PORT]; DATA_FILE is a SecmasterData message (stubs/proto/stubs/secmaster_data.proto) in text format. */
object SecmasterServer extends StrictLogging {
  def main(args: Array[String]): Unit = {
    val data = SecmasterData.fromAscii(Files.readString(Paths.get(args(0))))
    val port = args.lift(1).fold(50051)(_.toInt)
    implicit val system: ActorSystem = ActorSystem("secmaster",
      ConfigFactory.parseString("pekko.http.server.preview.enable-http2 = on").withFallback(ConfigFactory.load()))
    import system.dispatcher

    val byId = data.instruments.flatMap(i => i.instrumentId.map(_ -> i)).toMap
    val byVersionId = data.instruments.flatMap(i => i.instrumentVersionId.map(_ -> i)).toMap
    val benchmarks = data.ustBenchmarkIds.flatMap(id => byId.get(id).map(i => id -> USTBenchmark(i.bondInfo, i.ustBenchmarkTenor))).toMap
    val ratings = data.ratings.map(r => r.instrumentId -> r.rating).toMap
    def found[K, V, R](m: Map[K, V], k: K)(f: V => R): Future[R] =
      m.get(k).fold[Future[R]](Future.failed(new GrpcServiceException(NOT_FOUND.withDescription(s"no entry $k"))))(v => Future.successful(f(v)))

    val instrumentData = InstrumentDataServiceHandler.partial(new InstrumentDataService {
      def getInstrumentById(in: GetInstrumentByIdRequest) = found(byId, in.instrumentId)(GetInstrumentByIdResponse(_))
      def getInstrumentByVersionId(in: GetInstrumentByVersionIdRequest) = found(byVersionId, in.instrumentVersionId)(GetInstrumentByVersionIdResponse(_))
      def getBenchmarkByInstrumentId(in: GetBenchmarkByInstrumentIdRequest) = found(benchmarks, in.instrumentId)(GetBenchmarkByInstrumentIdResponse(_))
    })
    val refData = RefDataServiceHandler.partial(new RefDataService {
      def getInstrumentMetadata(in: GetInstrumentMetadataRequest) = found(byId, in.instrumentId.id)(_ => InstrumentMetadataResponse(in.instrumentId.id,
        if (in.metadataOptions.contains(InstrumentMetadataOptions.CREDIT_RATINGS)) ratings.get(in.instrumentId.id) else None))
    })
    Http().newServerAt("localhost", port).bind(ServiceHandler.concatOrNotFound(instrumentData, refData)).onComplete {
      case Success(b) => logger.info(s"secmaster stand-in serving ${byId.size} instruments from ${args(0)} on ${b.localAddress}")
      case Failure(e) => logger.error(s"secmaster stand-in could not bind port $port", e); sys.exit(1)
    }
  }
}
