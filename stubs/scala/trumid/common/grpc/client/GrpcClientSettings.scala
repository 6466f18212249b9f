// Stand-in for the platform's gRPC client settings factory (trumid.common.grpc.client).
package trumid.common.grpc.client

import org.apache.pekko.actor.ClassicActorSystemProvider
import org.apache.pekko.grpc.{GrpcClientSettings => PekkoGrpcClientSettings}

object GrpcClientSettings {
  /** The settings of client `clientName` under pekko.grpc.client."clientName" (host, port, use-tls). */
  def apply(clientName: String)(implicit sys: ClassicActorSystemProvider): PekkoGrpcClientSettings =
    PekkoGrpcClientSettings.fromConfig(clientName)
}
