/*
 * Holds Fvmp values by instrument id as a CastInputEvent; unknown ids give None.
 */
package talrenor.euds

import talrenor.euds.handlers.Fvmp

trait CastInputEvent

case class FvmpCache(mids: Map[Int, Fvmp]) extends CastInputEvent {
  def maybeGetFvmpForInstrumentId(instrumentId: Int): Option[Fvmp] = mids.get(instrumentId)
}
