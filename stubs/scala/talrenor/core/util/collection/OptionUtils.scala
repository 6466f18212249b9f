// Stand-in for the platform's Option helpers (talrenor.core.util.collection.OptionUtils).
package talrenor.core.util.collection

object OptionUtils {
  def toOption(s: String): Option[String] = Option(s)
}
