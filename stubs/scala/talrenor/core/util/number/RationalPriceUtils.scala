// Stand-in for the platform's price helpers (talrenor.core.util.number.RationalPriceUtils).
package talrenor.core.util.number

import talrenor.core.message.{Price, Rational}

trait RationalPriceUtils extends RationalUtils {
  def bigDecimalToRationalMsg(v: BigDecimal): Rational = v.toProto

  def rationalMsgToPriceMsg(r: Rational): Price = Price(value = Some(r))
}
