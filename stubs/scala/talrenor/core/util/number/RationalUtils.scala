// Stand-in for the platform's Rational helpers (talrenor.core.util.number.RationalUtils): core.message.Rational <-> BigDecimal.
package talrenor.core.util.number

import java.math.{BigInteger, RoundingMode}

import com.typesafe.scalalogging.LazyLogging
import talrenor.core.message.Rational

trait RationalUtils extends LazyLogging {

  implicit class RationalMsgToBigDecimal(r: Rational) {
    def toRational: BigDecimal = BigDecimal(r.getNumerator) / BigDecimal(r.denominator.getOrElse(1L))
  }

  implicit class BigDecimalToRationalMsg(v: BigDecimal) {
    /** numerator / 10^scale, reduced; digits beyond what an int64 numerator holds are rounded off. */
    def toProto: Rational = {
      var d = v.bigDecimal.stripTrailingZeros
      if (d.scale < 0) d = d.setScale(0)
      while (d.scale > 18 || (d.scale > 0 && d.unscaledValue.bitLength > 63)) d = d.setScale(d.scale - 1, RoundingMode.HALF_EVEN)
      val num = d.unscaledValue
      val den = BigInteger.TEN.pow(d.scale)
      val g = num.gcd(den)
      Rational(Some(num.divide(g).longValueExact), Some(den.divide(g).longValueExact))
    }
  }
}
