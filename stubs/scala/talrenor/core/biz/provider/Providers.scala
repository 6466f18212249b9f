// Stand-in for the platform's cache endpoint and user context provider interfaces (talrenor.core.biz.provider).
package talrenor.core.biz.provider

import talrenor.common.pubsub.kafka.topics.{AttributedRelationshipsLogIngress, Ingress, OmniGumEntitiesLogIngress}
import talrenor.core.entity._
import talrenor.gum.message.CounterpartyEntity

/** Names the topics a cache is loaded from. */
sealed trait CacheEndpointsProvider {
  def topics: Seq[Ingress]
}

/** Gum users and counterparties (the entity cache). */
object GumEndpointsProvider extends CacheEndpointsProvider {
  val topics: Seq[Ingress] = Seq(OmniGumEntitiesLogIngress)
}

/** Attributed relationships (the attributed cache). */
object AttributedEndpointsProvider extends CacheEndpointsProvider {
  val topics: Seq[Ingress] = Seq(AttributedRelationshipsLogIngress)
}

trait TradingAccountUserContextProvider {
  def getTradingAccountUserContext(traderId: Int): Option[TradingAccountUserContext]

  def areSameUserOrOnSameTeam(a: Int, b: Int): Boolean
}

trait UserContextProvider extends TradingAccountUserContextProvider {
  def getUserContext(userId: Int): Option[UserContext]

  def getName(userId: Int): Option[String]

  def getTrumidUserContext(userId: Int): Option[TrumidUserContext]

  /** For a trader and the other participant of an attributed session: (client trader id, dealer account id). */
  def getClientTraderIdAndDealerAccountId(userId: Int, participantId: Int): Option[(Int, Int)]

  def getAccountId(traderOrTeam: TraderOrTeam): Option[Int]

  def getTradingAccountUsersForAccount(accountId: Int): Seq[TradingAccountUserContext]

  def getCounterpartyForId(cptyId: Int): Option[CounterpartyEntity]
}
