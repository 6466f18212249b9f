/*
 * Bundles one fill event with its own event id and optional reference data for persistFills.
 */
package talrenor.euds.dao

import talrenor.microswarm.message.FillEvent
import talrenor.secmaster.message.{InstrumentRefData, USTBenchmark}

case class FillData(eventId: String,
                    fillEvent: FillEvent,
                    maybeInstrumentRefData: Option[InstrumentRefData],
                    maybeUstBenchmark: Option[USTBenchmark])
