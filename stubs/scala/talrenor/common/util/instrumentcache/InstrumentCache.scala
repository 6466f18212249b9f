// Stand-in for the platform's instrument cache (talrenor.common.util.instrumentcache), filled by InstrumentFlows.
package talrenor.common.util.instrumentcache

import talrenor.core.util.instrumentlookup.{BenchmarkLookup, InstrumentLookup, InstrumentLookupUtils}
import talrenor.secmaster.message.{InstrumentRefData, Tenor, USTBenchmark}

import scala.collection.concurrent.TrieMap

/** Instruments by id and version id (as f makes them), UST benchmarks by tenor. */
class InstrumentCache[T](enableLogCompactedTopics: Boolean, f: InstrumentRefData => T, onInitialized: () => Unit)
  extends InstrumentLookup[T] with BenchmarkLookup[T] {

  private val byId = TrieMap.empty[Int, T]
  private val byVersionId = TrieMap.empty[Int, T]
  private val benchmarks = TrieMap.empty[Tenor, USTBenchmark]

  def update(record: Any): Unit = record match {
    case i: InstrumentRefData =>
      val t = f(i)
      i.instrumentId.foreach(byId.put(_, t))
      i.instrumentVersionId.foreach(byVersionId.put(_, t))
    case b: USTBenchmark => b.tenor.foreach(benchmarks.put(_, b))
    case _ =>
  }

  /** Called once the instrument topic has been read up to its end. */
  def initialized(): Unit = onInitialized()

  override def getInstrumentById(id: Int): Option[T] = byId.get(id)

  override def getInstrumentOrBenchmarkByVersionId(versionId: Int): Option[T] =
    byVersionId.get(versionId).orElse(
      benchmarks.values.map(InstrumentLookupUtils.ustBenchmarkToInstrumentRefData).find(_.instrumentVersionId.contains(versionId)).map(f))

  override def getBenchmark(tenor: Tenor): Option[USTBenchmark] = benchmarks.get(tenor)
}
