// Stand-in for the platform's API topic names and topic types (talrenor.core.pubsub).
package talrenor.core.pubsub

sealed trait TopicType

object TopicType {
  case object RequestForStream extends TopicType
  case object RequestResponse extends TopicType
}

/** The API topics EUDS serves; requests carry one of these as their topic. */
object EudsTopicsConstants {
  val StreamTodaysTrades = "StreamTodaysTrades"
  val StreamTodaysOrders = "StreamTodaysOrders"
  val StreamTodaysAttributedActions = "StreamTodaysAttributedActions"
  val StreamTodaysFills = "StreamTodaysFills"
  val StreamTodaysStagedIois = "StreamTodaysStagedIois"
  val GetTradesByQuery = "GetTradesByQuery"
  val GetOrdersByQuery = "GetOrdersByQuery"
  val GetStagedIoisByQuery = "GetStagedIoisByQuery"
  val GetFillsByQuery = "GetFillsByQuery"
  val GetNotificationsByQuery = "GetNotificationsByQuery"
  val GetAttributedActionsByQuery = "GetAttributedActionsByQuery"
  val GetSalesNegotiationsByQuery = "GetSalesNegotiationsByQuery"
  val ArchiveIois = "ArchiveIois"
  val RepublishUnconfirmedB2b = "RepublishUnconfirmedB2b"

  val eudsTopics: List[String] = List(StreamTodaysTrades, StreamTodaysOrders, StreamTodaysAttributedActions,
    StreamTodaysFills, StreamTodaysStagedIois, GetTradesByQuery, GetOrdersByQuery, GetStagedIoisByQuery, GetFillsByQuery,
    GetNotificationsByQuery, GetAttributedActionsByQuery, GetSalesNegotiationsByQuery, ArchiveIois, RepublishUnconfirmedB2b)
}

/** The watch item request topics. */
object WatchItemTopicsConstants {
  val WatchItemFollow = "WatchItemFollow"
  val InstrumentWatchItemsUpload = "InstrumentWatchItemsUpload"
  val WatchItemUnfollow = "WatchItemUnfollow"
  val WatchItemTypeUnfollow = "WatchItemTypeUnfollow"
}
