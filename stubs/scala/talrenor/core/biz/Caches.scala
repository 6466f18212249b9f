// Stand-in for the platform's Kafka-loaded caches (talrenor.core.biz): entity and attributed caches, instrument loading.
package talrenor.core.biz

import com.typesafe.scalalogging.LazyLogging
import org.apache.pekko.stream.Materializer
import talrenor.common.pubsub.kafka.topics.{Ingress, SecmasterInstrumentsLogIngress}
import talrenor.common.util.instrumentcache.InstrumentCache
import talrenor.core.biz.provider.{CacheEndpointsProvider, UserContextProvider}
import talrenor.core.entity._
import talrenor.core.message.ResponseEnvelope
import talrenor.core.pubsub.{KafkaConsumerFactory, KafkaProducerFactory}
import talrenor.gum.message.{AttributedRelationship, CounterpartyEntity, UserEntity, UserKind}

import scala.collection.concurrent.TrieMap

trait AttributedCache {
  def getApprovedAttributedRelationship(clientTraderId: Int, dealerAccountId: Int): Option[AttributedRelationship]
}

class KafkaAttributedCache extends AttributedCache {
  private val relationships = TrieMap.empty[(Int, Int), AttributedRelationship]

  def update(r: AttributedRelationship): Unit = relationships.put((r.clientTraderId, r.dealerAccountId), r)

  override def getApprovedAttributedRelationship(clientTraderId: Int, dealerAccountId: Int): Option[AttributedRelationship] =
    relationships.get((clientTraderId, dealerAccountId)).filter(_.getApproved)
}

class EntityCache extends UserContextProvider {
  private val users = TrieMap.empty[Int, UserEntity]
  private val counterparties = TrieMap.empty[Int, CounterpartyEntity]

  def update(u: UserEntity): Unit = users.put(u.id, u)

  def update(c: CounterpartyEntity): Unit = counterparties.put(c.id, c)

  private def context(u: UserEntity): UserContext = u.kind match {
    case UserKind.TRUMID_USER => TrumidUserContext(u.getUser, u.getCanViewAttributedTrades)
    case UserKind.COUNTERPARTY_USER => CounterpartyUserContext(u.getUser, u.getCounterpartyId)
    case UserKind.TRADING_FIRM_USER => TradingFirmUserContext(u.getUser, u.getFirmId)
    case _ => TradingAccountUserContext(u.getUser, u)
  }

  override def getUserContext(userId: Int): Option[UserContext] = users.get(userId).map(context)

  override def getName(userId: Int): Option[String] =
    users.get(userId).map(u => s"${u.getUser.getFirstName} ${u.getUser.getLastName}".trim)

  override def getTrumidUserContext(userId: Int): Option[TrumidUserContext] =
    getUserContext(userId).collect { case c: TrumidUserContext => c }

  override def getTradingAccountUserContext(traderId: Int): Option[TradingAccountUserContext] =
    getUserContext(traderId).collect { case c: TradingAccountUserContext => c }

  override def areSameUserOrOnSameTeam(a: Int, b: Int): Boolean = a == b || {
    val teamA = getTradingAccountUserContext(a).flatMap(_.maybeTeamId)
    teamA.isDefined && teamA == getTradingAccountUserContext(b).flatMap(_.maybeTeamId)
  }

  // The dealer side of the pair is whichever of the two is an attributed dealer.
  override def getClientTraderIdAndDealerAccountId(userId: Int, participantId: Int): Option[(Int, Int)] =
    for {
      user <- getTradingAccountUserContext(userId)
      participant <- getTradingAccountUserContext(participantId)
    } yield if (user.isAttributedDealer) (participant.userId, user.accountId) else (user.userId, participant.accountId)

  private def tradingAccountUsers: Seq[TradingAccountUserContext] =
    users.values.toSeq.map(context).collect { case c: TradingAccountUserContext => c }

  override def getAccountId(traderOrTeam: TraderOrTeam): Option[Int] = traderOrTeam match {
    case TraderId(id) => getTradingAccountUserContext(id).map(_.accountId)
    case TeamId(id) => tradingAccountUsers.find(_.maybeTeamId.contains(id)).map(_.accountId)
  }

  override def getTradingAccountUsersForAccount(accountId: Int): Seq[TradingAccountUserContext] =
    tradingAccountUsers.filter(_.accountId == accountId)

  override def getCounterpartyForId(cptyId: Int): Option[CounterpartyEntity] = counterparties.get(cptyId)
}

/**
 * Builds the entity and attributed caches and fills them from the providers' topics, read from the beginning;
 * records published later keep updating them. onInitialized is called once all topics have caught up.
 */
class CacheFactory(endpointsProviders: Set[CacheEndpointsProvider],
                   consumerFactory: KafkaConsumerFactory,
                   producerFactory: KafkaProducerFactory,
                   enableLogCompactedTopics: Boolean,
                   onInitialized: () => Unit,
                   materializer: Materializer) extends LazyLogging {

  val entityCache: EntityCache = new EntityCache
  val attributedCache: KafkaAttributedCache = new KafkaAttributedCache

  private def update(envelope: ResponseEnvelope): Unit = envelope.data.foreach {
    case u: UserEntity => entityCache.update(u)
    case c: CounterpartyEntity => entityCache.update(c)
    case r: AttributedRelationship => attributedCache.update(r)
    case other => logger.warn(s"Ignoring cache record ${other.getClass.getName} on ${envelope.topic}")
  }

  def loadCachesFromKafka(): Unit = {
    val topics: Seq[Ingress] = endpointsProviders.toSeq.flatMap(_.topics)
    consumerFactory.follow(topics, update, () => {
      logger.info(s"Caches loaded from ${topics.mkString(", ")}")
      onInitialized()
    })(materializer)
  }
}

class InstrumentKafkaEnpoints(val consumerFactory: KafkaConsumerFactory, producerFactory: KafkaProducerFactory) {
  val topic: Ingress = SecmasterInstrumentsLogIngress
}

/** Fills the instrument cache with the InstrumentRefData and USTBenchmark records of the instrument topic. */
class InstrumentFlows[T](cache: InstrumentCache[T], endpoints: InstrumentKafkaEnpoints) {
  def start(): Unit =
    endpoints.consumerFactory.follow(Seq(endpoints.topic), _.data.foreach(cache.update), () => cache.initialized()
    )(Materializer.matFromSystem(endpoints.consumerFactory.system))
}
