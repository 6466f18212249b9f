package talrenor.euds

trait EudsServiceMode {
  val name: String
}

object EudsServiceMode {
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

  /**
   * Names are upper-cased so lookups ignore case; two modes whose names differ only in case would
   * collide, and toMap keeps only one of them.
   */
  val modeNames: Map[String, EudsServiceMode] = modes.map(mode =>
    (mode.name.toUpperCase, mode)
  ).toMap

  /**
   * An unknown name throws NoSuchElementException rather than returning an Option.
   */
  def fromName(name: String): EudsServiceMode = modeNames(name.toUpperCase)

  /**
   * With the 22 modes listed this is 23.
   */
  def serviceReadyCallbacksToWaitFor: Int = modes.size + 1 // 1 extra for SwarmSessionEventsMode

  def callCallbacksForTheseNotStartedServices(notStartedServiceModes: Set[EudsServiceMode]
    , onInitialized: () => Unit): Unit = {
    // Calls onInitialized once per mode and twice for SwarmSessionEventsMode, matching
    // serviceReadyCallbacksToWaitFor when every mode is passed. An empty set calls nothing.
    notStartedServiceModes.foreach({ mode =>
      onInitialized()
      if (mode == SwarmSessionEventsMode) onInitialized() // SwarmSessionEventsMode has an extra callback to call
    })
  }
}
