// Stand-in for the platform's serialization helpers (talrenor.core.util.serialization.SerializationUtils): ScalaPB messages to JSON text.
package talrenor.core.util.serialization

import scalapb.GeneratedMessage
import scalapb.json4s.JsonFormat

object SerializationUtils {
  /** A JSON array of the messages (scalapb-json4s: unset fields left out, enums by name). */
  def toJson(messages: Seq[GeneratedMessage]): String = messages.map(JsonFormat.toJsonString(_)).mkString("[", ",", "]")
}
