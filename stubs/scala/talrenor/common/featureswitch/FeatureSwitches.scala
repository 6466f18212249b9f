// Stand-in for the platform's LaunchDarkly feature switches (talrenor.common.featureswitch): a switch keeps its initial value.
package talrenor.common.featureswitch

trait FeatureSwitch[T] {
  def getValue: T
}

class LaunchDarklyBooleanFeatureSwitch(flagKey: String, initialValue: Boolean) extends FeatureSwitch[Boolean] {
  override def getValue: Boolean = initialValue

  override def toString: String = s"$flagKey=$getValue"
}
