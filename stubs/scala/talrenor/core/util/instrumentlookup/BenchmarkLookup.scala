// Stand-in for the platform's UST benchmark lookup interface (talrenor.core.util.instrumentlookup.BenchmarkLookup).
package talrenor.core.util.instrumentlookup

import talrenor.secmaster.message.{Tenor, USTBenchmark}

trait BenchmarkLookup[T] {
  def getBenchmark(tenor: Tenor): Option[USTBenchmark]
}
