// Stand-in for the platform's enum lookup builder (talrenor.core.util.data.EnumMap): enum name -> ScalaPB enum value.
package talrenor.core.util.data

import scalapb.{GeneratedEnum, GeneratedEnumCompanion}

object EnumMap {
  def toMap[K >: String, E <: GeneratedEnum](companion: GeneratedEnumCompanion[E]): Map[K, E] =
    companion.values.map(e => (e.name: K) -> e).toMap
}
