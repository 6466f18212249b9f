/*
 * Declares the service modes, each with a name, and gathers them into one set used for name lookup
 * and readiness counting. Names match without regard to case through a map keyed on upper-cased
 * names. The readiness total is the mode count plus one, because SwarmSessionEventsMode accounts
 * for two callbacks. callCallbacksForTheseNotStartedServices fires the callback on behalf of modes
 * that were not started, using the same per-mode count as that total.
 */
package talrenor.euds

trait EudsServiceMode {
  /**
   * Must be unique ignoring case, since modeNames keys on the upper-cased form and toMap keeps
   * only one entry per key.
   */
  val name: String
}

case object AccountLimitEventsMode extends EudsServiceMode { val name = "AccountLimitEventsMode" }
case object AccountLimitUsageEventsMode extends EudsServiceMode { val name = "AccountLimitUsageEventsMode" }
case object AttributedTradesMode extends EudsServiceMode { val name = "AttributedTradesMode" }
case object FatFingerEventsMode extends EudsServiceMode { val name = "FatFingerEventsMode" }
case object FillEventsMode extends EudsServiceMode { val name = "FillEventsMode" }
case object FinraTraceReportResponseEventsMode extends EudsServiceMode { val name = "FinraTraceReportResponseEventsMode" }
case object FirmLimitEventsMode extends EudsServiceMode { val name = "FirmLimitEventsMode" }
case object FirmLimitUsageEventsMode extends EudsServiceMode { val name = "FirmLimitUsageEventsMode" }
case object NotificationEventsMode extends EudsServiceMode { val name = "NotificationEventsMode" }
case object OrderBookEventsMode extends EudsServiceMode { val name = "OrderBookEventsMode" }
case object OrderEventsMode extends EudsServiceMode { val name = "OrderEventsMode" }
case object PlacementEventsMode extends EudsServiceMode { val name = "PlacementEventsMode" }
case object RejectedCastRequestsMode extends EudsServiceMode { val name = "RejectedCastRequestsMode" }
case object RelationshipLimitEventsMode extends EudsServiceMode { val name = "RelationshipLimitEventsMode" }
case object RelationshipLimitUsageEventsMode extends EudsServiceMode { val name = "RelationshipLimitUsageEventsMode" }
case object RequestHandlingMode extends EudsServiceMode { val name = "RequestHandlingMode" }
case object StagedIoiEventsMode extends EudsServiceMode { val name = "StagedIoiEventsMode" }
case object SwarmSessionEventsMode extends EudsServiceMode { val name = "SwarmSessionEventsMode" }
case object TradeEventsMode extends EudsServiceMode { val name = "TradeEventsMode" }
case object UserLimitEventsMode extends EudsServiceMode { val name = "UserLimitEventsMode" }
case object UserLimitUsageEventsMode extends EudsServiceMode { val name = "UserLimitUsageEventsMode" }
case object WatchItemEventsMode extends EudsServiceMode { val name = "WatchItemEventsMode" }

object EudsServiceMode {
  /**
   * A declared mode missing from this set cannot be found by fromName and is left out of the
   * readiness count.
   */
  val modes: Set[EudsServiceMode] = Set(
    AccountLimitEventsMode,
    AccountLimitUsageEventsMode,
    AttributedTradesMode,
    FatFingerEventsMode,
    FillEventsMode,
    FinraTraceReportResponseEventsMode,
    FirmLimitEventsMode,
    FirmLimitUsageEventsMode,
    NotificationEventsMode,
    OrderBookEventsMode,
    OrderEventsMode,
    PlacementEventsMode,
    RejectedCastRequestsMode,
    RelationshipLimitEventsMode,
    RelationshipLimitUsageEventsMode,
    RequestHandlingMode,
    StagedIoiEventsMode,
    SwarmSessionEventsMode,
    TradeEventsMode,
    UserLimitEventsMode,
    UserLimitUsageEventsMode,
    WatchItemEventsMode,
  )

  val modeNames: Map[String, EudsServiceMode] = modes.map(mode =>
    (mode.name.toUpperCase, mode)
  ).toMap

  /**
   * For example, "tradeeventsmode" resolves to TradeEventsMode; an unknown name makes the Map
   * apply throw NoSuchElementException.
   */
  def fromName(name: String): EudsServiceMode = modeNames(name.toUpperCase)

  /**
   * With the 22 modes listed above, this returns 23.
   */
  def serviceReadyCallbacksToWaitFor: Int = modes.size + 1 // 1 extra for SwarmSessionEventsMode

  def callCallbacksForTheseNotStartedServices(notStartedServiceModes: Set[EudsServiceMode]
    , onInitialized: () => Unit): Unit = {
    // Passing every mode calls onInitialized 23 times, matching serviceReadyCallbacksToWaitFor; an
    // empty set calls it zero times.
    notStartedServiceModes.foreach({ mode =>
      onInitialized()
      if (mode == SwarmSessionEventsMode) onInitialized() // SwarmSessionEventsMode has an extra callback to call
    })
  }
}
