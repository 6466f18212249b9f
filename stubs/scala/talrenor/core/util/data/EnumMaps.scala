// Stand-in for the platform's name -> enum lookups (talrenor.core.util.data.*Map objects).
package talrenor.core.util.data

import talrenor.attributed.message.SessionState
import talrenor.core.message.TradingProtocol
import talrenor.microswarm.message.{OrderLegType, OrderPathSourceType, OrderProductType, OrderStatusType, SwarmPhase}
import talrenor.spok.message.{BuySell, HedgeOrSpot, PricingConvention}

object BuySellMap { val buySellMap: Map[String, BuySell] = EnumMap.toMap(BuySell) }

object HedgeOrSpotMap { val hedgeOrSpotMap: Map[String, HedgeOrSpot] = EnumMap.toMap(HedgeOrSpot) }

object OrderLegTypeMap { val orderLegTypeMap: Map[String, OrderLegType] = EnumMap.toMap(OrderLegType) }

object OrderPathSourceTypeMap { val orderPathSourceTypeMap: Map[String, OrderPathSourceType] = EnumMap.toMap(OrderPathSourceType) }

object OrderProductTypeMap { val orderProductTypeMap: Map[String, OrderProductType] = EnumMap.toMap(OrderProductType) }

object OrderStatusTypeMap { val orderStatusTypeMap: Map[String, OrderStatusType] = EnumMap.toMap(OrderStatusType) }

object PricingConventionMap { val pricingConventionMap: Map[String, PricingConvention] = EnumMap.toMap(PricingConvention) }

object SessionStateMap { val sessionStateMap: Map[String, SessionState] = EnumMap.toMap(SessionState) }

object SwarmPhaseMap { val swarmPhaseMap: Map[String, SwarmPhase] = EnumMap.toMap(SwarmPhase) }

object TradingProtocolMap { val tradingProtocolMap: Map[String, TradingProtocol] = EnumMap.toMap(TradingProtocol) }
