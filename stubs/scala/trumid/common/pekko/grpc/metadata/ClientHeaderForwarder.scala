// Stand-in for the platform's gRPC header forwarding (trumid.common.pekko.grpc.metadata).
package trumid.common.pekko.grpc.metadata

import org.apache.pekko.grpc.scaladsl.SingleResponseRequestBuilder

import scala.concurrent.Future

/** Runs gRPC calls with the caller's headers forwarded; this service receives no gRPC calls, so there are none to add. */
object ClientHeaderForwarder {
  final class Invoker {
    def invoke[Req, Res](b: SingleResponseRequestBuilder[Req, Res])(req: Req): Future[Res] = b.invoke(req)
  }

  def withInvokable[Res](f: Invoker => Future[Res]): Future[Res] = f(new Invoker)
}
