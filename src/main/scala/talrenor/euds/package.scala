/*
 * Provides a predicate that is true only for envelopes whose payload is a
 * BlotterBackToBackTradeEvent.
 */
package talrenor

import talrenor.core.message.{ResponsePayload, ResponseEnvelope}
import talrenor.spok.message.BlotterBackToBackTradeEvent

package object euds {

  def isFinraTraceEvent(r: ResponseEnvelope): Boolean = r match {
    case ResponsePayload(_: BlotterBackToBackTradeEvent) => true
    case _ => false
  }

}
