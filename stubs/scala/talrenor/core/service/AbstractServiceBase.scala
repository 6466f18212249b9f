// Stand-in for the platform's service base class (talrenor.core.service): actor system, Kafka factories, readiness.
package talrenor.core.service

import com.typesafe.scalalogging.LazyLogging
import org.apache.pekko.actor.ActorSystem
import talrenor.common.postgres.{DatabaseWrapper, PostgresAccess}
import talrenor.core.message.ServiceGroup
import talrenor.core.pubsub.{KafkaConsumerFactory, KafkaProducerFactory}

import java.util.concurrent.atomic.AtomicInteger

/**
 * The service is ready once makeServiceReady() has been called serviceReadyCallbacksToWaitFor times.
 */
abstract class AbstractServiceBase(serviceGroup: ServiceGroup,
                                   apiTopics: List[String],
                                   serviceReadyCallbacksToWaitFor: Int,
                                   postgresAccess: Option[PostgresAccess] = None) extends LazyLogging {

  val actorSystem: ActorSystem = ActorSystem(serviceGroup.name)
  val consumerFactory: KafkaConsumerFactory = new KafkaConsumerFactory(actorSystem)
  val producerFactory: KafkaProducerFactory = new KafkaProducerFactory(actorSystem)

  private val readyCallbacksLeft = new AtomicInteger(serviceReadyCallbacksToWaitFor)

  def makeServiceReady(): Unit = {
    val left = readyCallbacksLeft.decrementAndGet()
    if (left == 0) logger.info(s"Service ${serviceGroup.name} is ready, serving ${apiTopics.mkString(", ")}")
    else if (left > 0) logger.debug(s"Service ${serviceGroup.name}: waiting for $left more ready callbacks")
  }

  def isReady: Boolean = readyCallbacksLeft.get <= 0

  def createDb(): DatabaseWrapper =
    postgresAccess.map(_.db).getOrElse(throw new IllegalStateException(s"${serviceGroup.name} has no database access"))

  def onServiceStart(): Unit = ()

  def startService(): Unit = {
    logger.info(s"Starting service ${serviceGroup.name}")
    onServiceStart()
  }
}
