package talrenor.euds

import com.typesafe.config.{Config, ConfigFactory}

import scala.jdk.CollectionConverters._

/**
 * The service's settings, read once from application.conf (and its overrides).
 */
object EudsConfig {
  val config: Config = ConfigFactory.load()

  /** Kafka topic name to the record keys dropped before handling. */
  val ignoredKafkaKeys: Map[String, Set[String]] = config.getConfig("ignored-kafka-keys").root.asScala.map {
    case (topic, keys) => topic -> keys.unwrapped.asInstanceOf[java.util.List[String]].asScala.toSet
  }.toMap
  /** When true, the STP trade lookup only matches FINAL trades. */
  val enableStpPollingFix: Boolean = config.getBoolean("enable-stp-polling-fix")
  val dbMaxRetries: Int = config.getInt("db.max-retries")
  val dbRetryInterval: Long = config.getLong("db.retry-interval-ms")
  /** Counterparties whose final trades produce FIX TCRs. */
  val ssgmIds: Set[Integer] = config.getIntList("fix-tcr.ssgm-ids").asScala.toSet
  val efieAtsId: Int = config.getInt("fix-tcr.efie-ats-id")
  val ordersBatchSize: Int = config.getInt("batch-sizes.orders")
  val tradesBatchSize: Int = config.getInt("batch-sizes.trades")
  val fillsBatchSize: Int = config.getInt("batch-sizes.fills")
  val attributedBatchSize: Int = config.getInt("batch-sizes.attributed")
}
