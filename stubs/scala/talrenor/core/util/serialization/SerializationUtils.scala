// Stand-in for the platform's serialization helpers (talrenor.core.util.serialization.SerializationUtils): ScalaPB messages to JSON text.
package talrenor.core.util.serialization

import java.util.Base64

import scalapb.GeneratedMessage
import scalapb.descriptors._

object SerializationUtils {
  /** A JSON array of the messages; fields by proto name, unset fields left out, enums by name. */
  def toJson(messages: Seq[GeneratedMessage]): String = messages.map(m => json(m.toPMessage)).mkString("[", ",", "]")

  private def json(v: PValue): String = v match {
    case PMessage(fields) =>
      fields.toSeq.filter(_._2 != PEmpty).sortBy(_._1.number)
        .map { case (fd, fv) => quote(fd.name) + ":" + json(fv) }.mkString("{", ",", "}")
    case PRepeated(values) => values.map(json).mkString("[", ",", "]")
    case PString(s) => quote(s)
    case PEnum(e) => quote(e.name)
    case PByteString(b) => quote(Base64.getEncoder.encodeToString(b.toByteArray))
    case PInt(x) => x.toString
    case PLong(x) => x.toString
    case PFloat(x) => x.toString
    case PDouble(x) => x.toString
    case PBoolean(x) => x.toString
    case PEmpty => "null"
  }

  private def quote(s: String): String = s.flatMap {
    case '"' => "\\\""
    case '\\' => "\\\\"
    case c if c < ' ' => f"\\u${c.toInt}%04x"
    case c => c.toString
  }.mkString("\"", "", "\"")
}
