package talrenor.euds

import talrenor.common.featureswitch.{FeatureSwitch, LaunchDarklyBooleanFeatureSwitch}

//Add all the different Feature switches used for EU Datastream Proxy Here
case class LaunchDarklyFeatureSwitches(
  enableTracerPostswarmMessagesForFix: FeatureSwitch[Boolean] = new LaunchDarklyBooleanFeatureSwitch("enable-tracer-postswarm-messages-for-fix", initialValue = false)) {

  /**
   * Hand-written, so each newly added switch must also be listed here to be logged.
   */
  override def toString: String =
    s"LaunchDarklyFeatureSwitches(enable-tracer-postswarm-messages-for-fix=$enableTracerPostswarmMessagesForFix)"
}
