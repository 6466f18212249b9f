// Stand-in for the platform's string helpers (talrenor.core.util.alphanumeric.AlphanumericUtils).
package talrenor.core.util.alphanumeric

object AlphanumericUtils {
  /** Joins several names into one text column. */
  val StringSeparator: String = "|"
}
