/*
 * Declares, without implementing, a set of Pekko stream endpoints: Sources emitting consumed
 * request or response envelope records, and Sinks accepting response envelope producer messages. A
 * concrete class mixing in this trait, alongside AckPublisher, supplies each one.
 */
package talrenor.euds

import talrenor.core.pubsub.AckPublisher
import talrenor.core.pubsub.KafkaMessages.{RequestEnvelopeConsumerRecord, ResponseEnvelopeConsumerRecord, ResponseEnvelopeProducerMessage}

import org.apache.pekko.NotUsed
import org.apache.pekko.stream.scaladsl.{Sink, Source}

/**
 * Every member is an abstract def, so an implementation may return a fresh stream or a shared one
 * per call; callers should not assume either.
 */
trait SourcesAndSinks extends AckPublisher {

  /**
   * Only three sources carry RequestEnvelopeConsumerRecord: this one, fatFingerSource and
   * watchItemSource; all others yield ResponseEnvelopeConsumerRecord.
   */
  def eudsRequestsSource: Source[RequestEnvelopeConsumerRecord, _]

  /**
   * Every sink in this trait takes ResponseEnvelopeProducerMessage and materializes NotUsed, so
   * running a graph into one gives no completion value to await.
   */
  def eudsResponsesAndNotificationsSink: Sink[ResponseEnvelopeProducerMessage, NotUsed]

  def swarmOrderSource: Source[ResponseEnvelopeConsumerRecord, _]

  def platformStateSource: Source[ResponseEnvelopeConsumerRecord, _]

  def swarmFillSource: Source[ResponseEnvelopeConsumerRecord, _]

  def swarmSessionSource: Source[ResponseEnvelopeConsumerRecord, _]

  def stagedIoiSource: Source[ResponseEnvelopeConsumerRecord, _]

  def orderBookSource: Source[ResponseEnvelopeConsumerRecord, _]

  def placementSource: Source[ResponseEnvelopeConsumerRecord, _]

  def eudsOrdersStateSink: Sink[ResponseEnvelopeProducerMessage, NotUsed]

  def eudsAttributedOrdersStateSink: Sink[ResponseEnvelopeProducerMessage, NotUsed]

  def eudsFillsStateSink: Sink[ResponseEnvelopeProducerMessage, NotUsed]

  def eudsTradesStateSink: Sink[ResponseEnvelopeProducerMessage, NotUsed]

  def tcrsSink: Sink[ResponseEnvelopeProducerMessage, NotUsed]

  def eudsStagedIoiSink: Sink[ResponseEnvelopeProducerMessage, NotUsed]

  def eudsFinraTraceSink: Sink[ResponseEnvelopeProducerMessage, NotUsed]

  def eudsFinraTraceFixSource: Source[ResponseEnvelopeConsumerRecord, _]

  def fatFingerSource: Source[RequestEnvelopeConsumerRecord, _]

  def notificationSource: Source[ResponseEnvelopeConsumerRecord, _]

  def firmLimitSource: Source[ResponseEnvelopeConsumerRecord, _]

  def accountLimitSource: Source[ResponseEnvelopeConsumerRecord, _]

  def userLimitSource: Source[ResponseEnvelopeConsumerRecord, _]

  def relationshipLimitSource: Source[ResponseEnvelopeConsumerRecord, _]

  def firmLimitUsageSource: Source[ResponseEnvelopeConsumerRecord, _]

  def accountLimitUsageSource: Source[ResponseEnvelopeConsumerRecord, _]

  def userLimitUsageSource: Source[ResponseEnvelopeConsumerRecord, _]

  def relationshipLimitUsageSource: Source[ResponseEnvelopeConsumerRecord, _]

  def swarmStatusSource: Source[ResponseEnvelopeConsumerRecord, _]

  def watchItemSource: Source[RequestEnvelopeConsumerRecord, _]

  def finalTradeSource: Source[ResponseEnvelopeConsumerRecord, _]

  def finraB2BTradeSource: Source[ResponseEnvelopeConsumerRecord, _]

  def attributedTradesStateEventsSource: Source[ResponseEnvelopeConsumerRecord, _]

  /**
   * These three cast sources fix their materialized value to NotUsed, while every other source
   * leaves it as a wildcard.
   */
  def castsEventsSource : Source[ResponseEnvelopeConsumerRecord, NotUsed]

  def castMarketsEventsSource : Source[ResponseEnvelopeConsumerRecord, NotUsed]

  def castMarketViewsEventsSource : Source[ResponseEnvelopeConsumerRecord, NotUsed]

  def rejectedCastRequestsSource : Source[ResponseEnvelopeConsumerRecord, _]

  def midSource : Source[ResponseEnvelopeConsumerRecord, _]

  def stpTradeStatusSource : Source[ResponseEnvelopeConsumerRecord, _]
}
