// Stand-in for the platform's message envelopes (talrenor.core.message): envelopes, their extractors and wire form.
package talrenor.core.message

import com.google.protobuf.any.{Any => PbAny}
import scalapb.{GeneratedMessage, GeneratedMessageCompanion}

import java.util.UUID
import scala.collection.concurrent.TrieMap
import scala.reflect.ClassTag
import scala.util.Try

trait Traceable {
  def topic: String
  def traceId: String
  def eventId: String
}

case class ValidatedUserSessionKey(userId: Int, maybeTeamId: Option[Int])

case class RequestEnvelope(topic: String,
                           traceId: String,
                           eventId: String,
                           session: Option[ValidatedUserSessionKey],
                           data: Option[GeneratedMessage]) extends Traceable {

  def makeResponse(payload: GeneratedMessage, isLast: Boolean = false): ResponseEnvelope =
    ResponseEnvelope(topic, traceId, UUID.randomUUID.toString, Some(payload), isLast)

  def makeError(msg: String): ResponseEnvelope =
    ResponseEnvelope(topic, traceId, UUID.randomUUID.toString, None, isLast = true, error = Some(msg))

  def makeResponseStatus(success: Boolean, message: String): Option[ResponseEnvelope] =
    Some(makeResponse(ResponseStatusMsg(success, Some(message)), isLast = true))

  def toProto: RequestEnvelopeMsg =
    RequestEnvelopeMsg(topic, traceId, eventId, session.map(s => UserSessionMsg(s.userId, s.maybeTeamId)), data.map(Payloads.pack))
}

object RequestEnvelope {
  def fromProto(m: RequestEnvelopeMsg): RequestEnvelope =
    RequestEnvelope(m.topic, m.traceId, m.eventId, m.session.map(s => ValidatedUserSessionKey(s.userId, s.teamId)),
      m.payload.map(Payloads.unpack))
}

case class ResponseEnvelope(topic: String,
                            traceId: String,
                            eventId: String,
                            data: Option[GeneratedMessage],
                            isLast: Boolean = false,
                            error: Option[String] = None,
                            key: Option[String] = None,
                            orderKey: Option[String] = None,
                            id: Option[String] = None,
                            rowKey: Option[String] = None) extends Traceable {

  /** The key the envelope is published under, from whichever key field is set. */
  def dataKey: Option[String] = key.orElse(orderKey).orElse(id).orElse(rowKey)

  def makeResponse(payload: GeneratedMessage): ResponseEnvelope = makeResponse(Some(payload))

  def makeResponse(maybePayload: Option[GeneratedMessage]): ResponseEnvelope =
    ResponseEnvelope(topic, traceId, UUID.randomUUID.toString, maybePayload)

  def maybeForDataType[T: ClassTag]: Option[T] = data.collect { case t: T => t }

  def hasDataType[T: ClassTag]: Boolean = maybeForDataType[T].isDefined

  def toProto: ResponseEnvelopeMsg =
    ResponseEnvelopeMsg(topic, traceId, eventId, data.map(Payloads.pack), Some(isLast), error, key, orderKey, id, rowKey)
}

object ResponseEnvelope {
  def fromProto(m: ResponseEnvelopeMsg): ResponseEnvelope =
    ResponseEnvelope(m.topic, m.traceId, m.eventId, m.payload.map(Payloads.unpack), m.getIsLast, m.error, m.key, m.orderKey, m.id, m.rowKey)
}

/** Packs payloads into google.protobuf.Any and back; the message class is found from the type URL's full name. */
object Payloads {
  private val companions = TrieMap.empty[String, Option[GeneratedMessageCompanion[_ <: GeneratedMessage]]]

  def pack(m: GeneratedMessage): PbAny = m match {
    case a: PbAny => a
    case _ => PbAny.pack(m)
  }

  /** A payload of a type that has no generated class stays a raw Any. */
  def unpack(a: PbAny): GeneratedMessage = {
    val fullName = a.typeUrl.substring(a.typeUrl.lastIndexOf('/') + 1)
    companions.getOrElseUpdate(fullName, companionOf(fullName)).map(_.parseFrom(a.value.newCodedInput())).getOrElse(a)
  }

  // "pkg.Outer.Inner" is class pkg.Outer$Inner: try the dots from the right as nesting separators.
  private def companionOf(fullName: String): Option[GeneratedMessageCompanion[_ <: GeneratedMessage]] =
    Iterator.iterate(fullName)(n => n.lastIndexOf('.') match {
      case -1 => null
      case i => n.substring(0, i) + "$" + n.substring(i + 1)
    }).takeWhile(_ != null).flatMap { className =>
      Try(Class.forName(className + "$").getField("MODULE$").get(null)).toOption.collect {
        case c: GeneratedMessageCompanion[_] => c.asInstanceOf[GeneratedMessageCompanion[_ <: GeneratedMessage]]
      }
    }.nextOption()
}

object ResponsePayload {
  def unapply(r: ResponseEnvelope): Option[GeneratedMessage] = r.data
}

object RequestedPayload {
  def unapply(r: RequestEnvelope): Option[GeneratedMessage] = r.data
}

object RequestedTopic {
  def unapply(r: RequestEnvelope): Option[String] = Some(r.topic)
}

object RequestedTopicPayloadSession {
  def unapply(r: RequestEnvelope): Option[(String, GeneratedMessage, ValidatedUserSessionKey)] =
    for (payload <- r.data; session <- r.session) yield (r.topic, payload, session)
}

object RequestedValidatedSession {
  def unapply(r: RequestEnvelope): Option[ValidatedUserSessionKey] = r.session
}

sealed abstract class ServiceGroup(val name: String)

object ServiceGroup {
  case object EUDS extends ServiceGroup("euds")
}

trait GuidUtils {
  implicit class GuidToUUID(g: String) {
    def toUUID: UUID = GuidUtils.toUUID(g)
  }
}

object GuidUtils {
  /** A string in UUID form is read as such; any other string maps to the name-based UUID of its bytes. */
  def toUUID(g: String): UUID =
    Try(UUID.fromString(g)).getOrElse(UUID.nameUUIDFromBytes(g.getBytes("UTF-8")))
}
