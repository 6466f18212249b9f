// Stand-in for the platform's treasury price helpers (talrenor.core.util.treasury.TreasuryPriceUtils): prices in 32nds.
package talrenor.core.util.treasury

import scala.math.BigDecimal.RoundingMode

import talrenor.core.util.number.RationalUtils
import talrenor.spok.message.{BlotterTradeEvent, HedgeOrSpot}

trait TreasuryPriceUtils extends RationalUtils {

  /** Treasury notation: handle, "-", 32nds, then the 1/256 remainder ("+" for a half 32nd), e.g. 99.515625 -> "99-16+". */
  def toTreasuryPrice(p: BigDecimal): String = {
    val in256ths = (p * 256).setScale(0, RoundingMode.HALF_UP).toLong
    val (handle, n32, n8) = (in256ths / 256, in256ths % 256 / 8, in256ths % 8)
    f"$handle-$n32%02d" + (if (n8 == 4) "+" else if (n8 == 0) "" else n8.toString)
  }

  /** displayPrice is the price as shown: 32nds for UST hedge trades, the plain decimal otherwise. */
  def addDisplayPrice(bte: BlotterTradeEvent): BlotterTradeEvent =
    bte.copy(displayPrice = bte.price.map(_.toRational).map { p =>
      if (bte.hedgeOrSpot.contains(HedgeOrSpot.UST_HEDGE)) toTreasuryPrice(p) else p.bigDecimal.toPlainString
    })
}
