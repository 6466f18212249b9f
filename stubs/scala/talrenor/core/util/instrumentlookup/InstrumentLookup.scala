// Stand-in for the platform's instrument lookup interface (talrenor.core.util.instrumentlookup.InstrumentLookup).
package talrenor.core.util.instrumentlookup

trait InstrumentLookup[T] {
  def getInstrumentById(id: Int): Option[T]

  def getInstrumentOrBenchmarkByVersionId(versionId: Int): Option[T]
}
