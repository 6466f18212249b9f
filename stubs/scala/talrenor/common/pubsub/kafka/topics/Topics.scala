// Stand-in for the platform's Kafka topic objects (talrenor.common.pubsub.kafka.topics): every topic name in one place.
package talrenor.common.pubsub.kafka.topics

sealed abstract class KafkaTopic(val name: String) {
  override def toString: String = name
}

/** A topic read by the service. */
abstract class Ingress(name: String) extends KafkaTopic(name)

/** A topic written by the service. */
abstract class Egress(name: String) extends KafkaTopic(name)

// Service inputs
object AttributedStateeventLogIngress extends Ingress("attributed.stateevent.log")
object CastsEventsIngress extends Ingress("casts.events")
object Casts_marketsEventsIngress extends Ingress("casts_markets.events")
object Casts_markets_viewsEventsIngress extends Ingress("casts_markets_views.events")
object LimitsPlacementLogIngress extends Ingress("limits.placement.log")
object MamNotificationsHistoryLogIngress extends Ingress("mam.notifications.history.log")
object MicroswarmOrderbookLogIngress extends Ingress("microswarm.orderbook.log")
object MicroswarmOrdersResponseIngress extends Ingress("microswarm.orders.response")
object MicroswarmSessionInfoLogIngress extends Ingress("microswarm.session.info.log")
object MicroswarmTradingRequestIngress extends Ingress("microswarm.trading.request")
object OmniFwikResponseStpTradeStatusIngress extends Ingress("omni.fwik.response.stp.trade.status")
object OmniGumAccountlimitLogIngress extends Ingress("omni.gum.accountlimit.log")
object OmniGumFirmlimitLogIngress extends Ingress("omni.gum.firmlimit.log")
object OmniGumRelationshipLimitLogIngress extends Ingress("omni.gum.relationship.limit.log")
object OmniGumUserlimitLogIngress extends Ingress("omni.gum.userlimit.log")
object PlatformStateLogIngress extends Ingress("platform.state.log")
object PostswarmFinraB2bTradesLogIngress extends Ingress("postswarm.finra.b2b.trades.log")
object PostswarmSwarmstatusLogIngress extends Ingress("postswarm.swarmstatus.log")
object PostswarmTradesLogIngress extends Ingress("postswarm.trades.log")
object Rejected_cast_requestEventsIngress extends Ingress("rejected_cast_request.events")
object SauceRawMidLogIngress extends Ingress("sauce.raw.mid.log")
object SpokEudsFinraTraceFixResponseIngress extends Ingress("spok.euds.finra.trace.fix.response")
object SpokEudsRequestIngress extends Ingress(KafkaTopicsConstants.SpokEudsRequest)
object SpokFillsResponseIngress extends Ingress("spok.fills.response")
object SpokIoistagingStatusResponseIngress extends Ingress("spok.ioistaging.status.response")
object SpokUsageAccountLogIngress extends Ingress("spok.usage.account.log")
object SpokUsageFirmLogIngress extends Ingress("spok.usage.firm.log")
object SpokUsageRelationshipLogIngress extends Ingress("spok.usage.relationship.log")
object SpokUsageUserLogIngress extends Ingress("spok.usage.user.log")
object SpokWatchitemRequestIngress extends Ingress("spok.watchitem.request")

// Cache inputs (entity, attributed and instrument caches)
object OmniGumEntitiesLogIngress extends Ingress("omni.gum.entities.log")
object AttributedRelationshipsLogIngress extends Ingress("attributed.relationships.log")
object SecmasterInstrumentsLogIngress extends Ingress("secmaster.instruments.log")

// Service outputs, and the same topics as read by the stream topics' hosts
object OmniSessionResponseEgress extends Egress("omni.session.response")
object SpokEudsOrdersLogEgress extends Egress("spok.euds.orders.log")
object SpokEudsOrdersLogIngress extends Ingress(SpokEudsOrdersLogEgress.name)
object SpokEudsAttributedActionsEgress extends Egress("spok.euds.attributed.actions")
object SpokEudsAttributedActionsIngress extends Ingress(SpokEudsAttributedActionsEgress.name)
object SpokEudsFillsLogEgress extends Egress("spok.euds.fills.log")
object SpokEudsFillsLogIngress extends Ingress(SpokEudsFillsLogEgress.name)
object SpokEudsTradesLogEgress extends Egress("spok.euds.trades.log")
object SpokEudsTradesLogIngress extends Ingress(SpokEudsTradesLogEgress.name)
object SpokEudsStagedioisLogEgress extends Egress("spok.euds.stagedioi.log")
object SpokEudsStagedioisLogIngress extends Ingress(SpokEudsStagedioisLogEgress.name)
object SpokEudsTcrsResponseEgress extends Egress("spok.euds.tcrs.response")
object SpokEudsFinraTraceResponseEgress extends Egress("spok.euds.finra.trace.response")

/** Where publishAcks writes the acks of received envelopes. */
object AcksEgress extends Egress("talrenor.acks")

object KafkaTopicsConstants {
  val SpokEudsRequest = "spok.euds.request"
  val MicroswarmOrdersResponse: String = MicroswarmOrdersResponseIngress.name
}
