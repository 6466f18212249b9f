// Stand-in for the platform's trade business helpers (talrenor.core.util.biz.BizUtils).
package talrenor.core.util.biz

import talrenor.spok.message.TradeEvent

object BizUtils {
  /** A trade is pending until its FINAL version arrives. */
  def isPendingTrade(t: TradeEvent): Boolean = !t.tradeType.isFinal

  /** A pending trade whose final version waits for a delayed (deferred) spot. */
  def isDeferredSpotPendingTrade(t: TradeEvent): Boolean = isPendingTrade(t) && t.getIsDelayedSpotFinal
}
