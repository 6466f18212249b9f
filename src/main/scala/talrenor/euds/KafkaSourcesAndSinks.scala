/*
 * Maps each abstract source and sink of SourcesAndSinks to one Kafka topic object, handing that
 * topic and a few boolean flags to the two injected factories. Inbound streams are Pekko Sources
 * of request or response envelope consumer records built by consumerFactory, and the eight
 * outbound streams are Sinks of response envelope producer messages built by producerFactory's
 * makeResponseEnvelopeProducer. The class keeps no state beyond the two factories, and no member
 * reads another, so members may be read in any order. Flags left out of a call take whatever
 * defaults the factory declares.
 */
package talrenor.euds

import talrenor.common.pubsub.kafka.topics.{AttributedStateeventLogIngress, CastsEventsIngress, Casts_marketsEventsIngress, Casts_markets_viewsEventsIngress, LimitsPlacementLogIngress, MamNotificationsHistoryLogIngress, MicroswarmOrderbookLogIngress, MicroswarmOrdersResponseIngress, MicroswarmSessionInfoLogIngress, MicroswarmTradingRequestIngress, OmniFwikResponseStpTradeStatusIngress, OmniGumAccountlimitLogIngress, OmniGumFirmlimitLogIngress, OmniGumRelationshipLimitLogIngress, OmniGumUserlimitLogIngress, OmniSessionResponseEgress, PlatformStateLogIngress, PostswarmFinraB2bTradesLogIngress, PostswarmSwarmstatusLogIngress, PostswarmTradesLogIngress, Rejected_cast_requestEventsIngress, SauceRawMidLogIngress, SpokEudsAttributedActionsEgress, SpokEudsFillsLogEgress, SpokEudsFinraTraceFixResponseIngress, SpokEudsFinraTraceResponseEgress, SpokEudsOrdersLogEgress, SpokEudsRequestIngress, SpokEudsStagedioisLogEgress, SpokEudsTcrsResponseEgress, SpokEudsTradesLogEgress, SpokFillsResponseIngress, SpokIoistagingStatusResponseIngress, SpokUsageAccountLogIngress, SpokUsageFirmLogIngress, SpokUsageRelationshipLogIngress, SpokUsageUserLogIngress, SpokWatchitemRequestIngress}
import talrenor.core.pubsub.{KafkaAckPublisher, KafkaConsumerFactory, KafkaProducerFactory}
import talrenor.core.pubsub.KafkaMessages.{RequestEnvelopeConsumerRecord, ResponseEnvelopeConsumerRecord, ResponseEnvelopeProducerMessage}
import org.apache.pekko.NotUsed
import org.apache.pekko.stream.scaladsl.{Sink, Source}

/**
 * Every source and sink is a def, so each access calls the factory again. A caller that reads the same
 * member twice makes two separate factory calls.
 */
class KafkaSourcesAndSinks(val consumerFactory: KafkaConsumerFactory, val producerFactory: KafkaProducerFactory) extends SourcesAndSinks with KafkaAckPublisher {
  //sources
  override def eudsRequestsSource: Source[RequestEnvelopeConsumerRecord, NotUsed] = consumerFactory.makeRequestEnvelopeConsumer(SpokEudsRequestIngress, withConcurrentSupport = true, partitionByAssertedMsgKey = true)
  /**
   * Only the topic is passed, so this consumer runs on the factory's default flags, unlike the
   * concurrent, ordered log sources further down.
   */
  override def swarmOrderSource: Source[ResponseEnvelopeConsumerRecord, NotUsed] = consumerFactory.makeResponseEnvelopeConsumer(MicroswarmOrdersResponseIngress)
  /**
   * Fills arrive on a response topic and are read with the same default flags as swarmOrderSource.
   */
  override def swarmFillSource: Source[ResponseEnvelopeConsumerRecord, NotUsed] = consumerFactory.makeResponseEnvelopeConsumer(SpokFillsResponseIngress)
  /**
   * The log sources that set withConcurrentSupport and ordered together are this one,
   * swarmSessionSource, orderBookSource, notificationSource, swarmStatusSource and the limit and
   * usage sources. The other response sources pass no flags, apart from placementSource and
   * midSource.
   */
  override def platformStateSource: Source[ResponseEnvelopeConsumerRecord, NotUsed] = consumerFactory.makeResponseEnvelopeConsumer(PlatformStateLogIngress, withConcurrentSupport = true, ordered = true)
  /**
   * Session info takes the same concurrent, ordered pair as platformStateSource, so a change to
   * one of these flags here would set this source apart from that group.
   */
  override def swarmSessionSource: Source[ResponseEnvelopeConsumerRecord, NotUsed] = consumerFactory.makeResponseEnvelopeConsumer(MicroswarmSessionInfoLogIngress, withConcurrentSupport = true, ordered = true)
  /**
   * Although it sits among the log sources, this is a response topic read with defaults and
   * carries no ordering flag.
   */
  override def stagedIoiSource: Source[ResponseEnvelopeConsumerRecord, NotUsed]  = consumerFactory.makeResponseEnvelopeConsumer(SpokIoistagingStatusResponseIngress)
  override def orderBookSource: Source[ResponseEnvelopeConsumerRecord, NotUsed] = consumerFactory.makeResponseEnvelopeConsumer(MicroswarmOrderbookLogIngress, withConcurrentSupport = true, ordered = true)
  /**
   * Unlike the other ordered log sources, this one sets replayable and leaves
   * withConcurrentSupport at the factory default; midSource is the only other member that sets
   * replayable.
   */
  override def placementSource: Source[ResponseEnvelopeConsumerRecord, NotUsed] = consumerFactory.makeResponseEnvelopeConsumer(LimitsPlacementLogIngress, ordered = true, replayable = true)
  //sinks
  override def eudsResponsesAndNotificationsSink: Sink[ResponseEnvelopeProducerMessage, NotUsed] = producerFactory.makeResponseEnvelopeProducer(OmniSessionResponseEgress)
  /**
   * Each state log of orders, fills, trades and staged IOIs, plus the attributed actions, has its
   * own egress topic, so a consumer of one log never sees messages written to another.
   */
  override def eudsOrdersStateSink: Sink[ResponseEnvelopeProducerMessage, NotUsed] = producerFactory.makeResponseEnvelopeProducer(SpokEudsOrdersLogEgress)
  override def eudsAttributedOrdersStateSink: Sink[ResponseEnvelopeProducerMessage, NotUsed] = producerFactory.makeResponseEnvelopeProducer(SpokEudsAttributedActionsEgress)
  override def eudsFillsStateSink: Sink[ResponseEnvelopeProducerMessage, NotUsed] = producerFactory.makeResponseEnvelopeProducer(SpokEudsFillsLogEgress)
  override def eudsTradesStateSink: Sink[ResponseEnvelopeProducerMessage, NotUsed] = producerFactory.makeResponseEnvelopeProducer(SpokEudsTradesLogEgress)
  /**
   * TCRS output goes to a response topic rather than a log topic, yet uses the same response
   * envelope producer as the state sinks.
   */
  override def tcrsSink: Sink[ResponseEnvelopeProducerMessage, NotUsed] = producerFactory.makeResponseEnvelopeProducer(SpokEudsTcrsResponseEgress)
  override def eudsStagedIoiSink: Sink[ResponseEnvelopeProducerMessage, NotUsed] = producerFactory.makeResponseEnvelopeProducer(SpokEudsStagedioisLogEgress)
  //finra trace
  override def eudsFinraTraceSink: Sink[ResponseEnvelopeProducerMessage, NotUsed] = producerFactory.makeResponseEnvelopeProducer(SpokEudsFinraTraceResponseEgress)
  /**
   * The finra trace section has one outbound sink and this one inbound source of fix responses,
   * read as response envelopes with default flags.
   */
  override def eudsFinraTraceFixSource: Source[ResponseEnvelopeConsumerRecord, NotUsed] = consumerFactory.makeResponseEnvelopeConsumer(SpokEudsFinraTraceFixResponseIngress)
  
  /**
   * One of the three request envelope sources; like watchItemSource it sets withConcurrentSupport
   * only, while eudsRequestsSource also partitions by the asserted message key.
   */
  override def fatFingerSource: Source[RequestEnvelopeConsumerRecord, NotUsed] = consumerFactory.makeRequestEnvelopeConsumer(MicroswarmTradingRequestIngress, withConcurrentSupport = true)
  /**
   * Notification history uses the same concurrent, ordered flags as platformStateSource.
   */
  override def notificationSource: Source[ResponseEnvelopeConsumerRecord, NotUsed] = consumerFactory.makeResponseEnvelopeConsumer(MamNotificationsHistoryLogIngress, withConcurrentSupport = true, ordered = true)
  // Limit Gum Configuration
  override def firmLimitSource: Source[ResponseEnvelopeConsumerRecord, NotUsed] = consumerFactory.makeResponseEnvelopeConsumer(OmniGumFirmlimitLogIngress, withConcurrentSupport = true, ordered = true)
  override def accountLimitSource: Source[ResponseEnvelopeConsumerRecord, NotUsed] = consumerFactory.makeResponseEnvelopeConsumer(OmniGumAccountlimitLogIngress, withConcurrentSupport = true, ordered = true)
  override def userLimitSource: Source[ResponseEnvelopeConsumerRecord, NotUsed] = consumerFactory.makeResponseEnvelopeConsumer(OmniGumUserlimitLogIngress, withConcurrentSupport = true, ordered = true)
  /**
   * The materialized type is the wildcard rather than NotUsed, so code that runs this source
   * cannot statically rely on a NotUsed materialized value; relationshipLimitUsageSource,
   * rejectedCastRequestsSource and stpTradeStatusSource declare the same wildcard.
   */
  override def relationshipLimitSource: Source[ResponseEnvelopeConsumerRecord, _] = consumerFactory.makeResponseEnvelopeConsumer(OmniGumRelationshipLimitLogIngress, withConcurrentSupport = true, ordered = true)
  
  // Limit Usage Topics
  override def firmLimitUsageSource: Source[ResponseEnvelopeConsumerRecord, NotUsed] = consumerFactory.makeResponseEnvelopeConsumer(SpokUsageFirmLogIngress, withConcurrentSupport = true, ordered = true)
  /**
   * Each usage topic mirrors a limit configuration topic above (firm, account, user, relationship)
   * and is read with the same concurrent, ordered flags.
   */
  override def accountLimitUsageSource: Source[ResponseEnvelopeConsumerRecord, NotUsed] = consumerFactory.makeResponseEnvelopeConsumer(SpokUsageAccountLogIngress, withConcurrentSupport = true, ordered = true)
  override def userLimitUsageSource: Source[ResponseEnvelopeConsumerRecord, NotUsed] = consumerFactory.makeResponseEnvelopeConsumer(SpokUsageUserLogIngress, withConcurrentSupport = true, ordered = true)
  override def relationshipLimitUsageSource: Source[ResponseEnvelopeConsumerRecord, _] = consumerFactory.makeResponseEnvelopeConsumer(SpokUsageRelationshipLogIngress, withConcurrentSupport = true, ordered = true)

  /**
   * Swarm status joins the concurrent, ordered group even though it sits apart from the limit
   * sections.
   */
  override def swarmStatusSource: Source[ResponseEnvelopeConsumerRecord, NotUsed] = consumerFactory.makeResponseEnvelopeConsumer(PostswarmSwarmstatusLogIngress, withConcurrentSupport = true, ordered = true)

  //Watchitem topic
  override def watchItemSource: Source[RequestEnvelopeConsumerRecord, NotUsed] = consumerFactory.makeRequestEnvelopeConsumer(SpokWatchitemRequestIngress, withConcurrentSupport = true)

  //Trade topic
  override def finalTradeSource: Source[ResponseEnvelopeConsumerRecord, NotUsed] = consumerFactory.makeResponseEnvelopeConsumer(PostswarmTradesLogIngress)

  /**
   * From the trade topics to the end of the class, every source reads with factory defaults, apart
   * from midSource.
   */
  override def finraB2BTradeSource: Source[ResponseEnvelopeConsumerRecord, NotUsed] = consumerFactory.makeResponseEnvelopeConsumer(PostswarmFinraB2bTradesLogIngress)

  override def attributedTradesStateEventsSource: Source[ResponseEnvelopeConsumerRecord, NotUsed] = consumerFactory.makeResponseEnvelopeConsumer(AttributedStateeventLogIngress)

  /**
   * Casts, cast markets and cast market views are three separate topics, each with its own
   * consumer, so an event on one never reaches the sources of the other two.
   */
  override def castsEventsSource: Source[ResponseEnvelopeConsumerRecord, NotUsed] = consumerFactory.makeResponseEnvelopeConsumer(CastsEventsIngress)

  override def castMarketsEventsSource: Source[ResponseEnvelopeConsumerRecord, NotUsed] = consumerFactory.makeResponseEnvelopeConsumer(Casts_marketsEventsIngress)

  override def castMarketViewsEventsSource: Source[ResponseEnvelopeConsumerRecord, NotUsed] = consumerFactory.makeResponseEnvelopeConsumer(Casts_markets_viewsEventsIngress)

  override def rejectedCastRequestsSource: Source[ResponseEnvelopeConsumerRecord, _] = consumerFactory.makeResponseEnvelopeConsumer(Rejected_cast_requestEventsIngress)
  
  /**
   * The only source that sets all three response flags, withConcurrentSupport, ordered and
   * replayable, at once.
   */
  override def midSource: Source[ResponseEnvelopeConsumerRecord, NotUsed] = consumerFactory.makeResponseEnvelopeConsumer(SauceRawMidLogIngress, withConcurrentSupport = true, ordered = true, replayable = true)

  //Stp trade status
  override def stpTradeStatusSource: Source[ResponseEnvelopeConsumerRecord, _] = consumerFactory.makeResponseEnvelopeConsumer(OmniFwikResponseStpTradeStatusIngress)
}
