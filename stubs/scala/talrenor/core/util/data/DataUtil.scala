// Stand-in for the platform's DAO data helpers (talrenor.core.util.data.DataUtil).
package talrenor.core.util.data

import talrenor.core.message.Rational
import talrenor.core.util.number.RationalUtils

trait DataUtil extends RationalUtils {
  def bigDecimalToRational(v: BigDecimal): Rational = v.toProto

  def bigDecimalToRational(v: Option[BigDecimal]): Option[Rational] = v.map(_.toProto)

  /** Escapes regex metacharacters so that the text matches literally in a PostgreSQL ~ / ~* pattern. */
  def escapeSqlPattern(s: String): String = s.flatMap(c => if ("\\.^$|?*+()[]{}".indexOf(c) >= 0) "\\" + c else c.toString)
}
