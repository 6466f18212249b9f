// Stand-in for the platform's instrument lookup helpers (talrenor.core.util.instrumentlookup.InstrumentLookupUtils).
package talrenor.core.util.instrumentlookup

import talrenor.secmaster.message.{InstrumentRefData, USTBenchmark}

object InstrumentLookupUtils {
  /** A benchmark as instrument ref data: its bond and its tenor. */
  def ustBenchmarkToInstrumentRefData(b: USTBenchmark): InstrumentRefData =
    InstrumentRefData(bondInfo = b.ustBond, ustBenchmarkTenor = b.tenor)
}
