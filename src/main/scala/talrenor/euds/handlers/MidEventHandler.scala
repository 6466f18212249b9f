package talrenor.euds.handlers

import talrenor.core.entity.{Rational => RationalCore}
import talrenor.core.message.{ResponseEnvelope, ResponsePayload, SnapshotComplete}
import talrenor.core.util.number.RationalUtils
import talrenor.euds.FvmpCache
import talrenor.sauce.message.MidTriggerMessage

case class Fvmp(price: Option[RationalCore],
                spread: Option[RationalCore])

/**
  * Converts MidEvents into FvmpCache
  * (emits nothing for MidEvents until initialized)
  */
class MidEventHandler extends RationalUtils {

  private var fvmpMap: Map[Int, Fvmp] = Map.empty[Int, Fvmp]
  private var isInitialized: Boolean = false

  def handleMids(re: ResponseEnvelope): List[FvmpCache] = re match {
    case ResponsePayload(e: MidTriggerMessage) =>
      // A newer mid for an instrument replaces the older one. Entries are never removed.
      fvmpMap += (e.getInstrumentId -> Fvmp(
        price = e.priceMid.map(_.toRational),
        spread = e.spreadMid.map(_.toRational)))
      // Each emission carries the whole map, not just this instrument.
      if (isInitialized) FvmpCache(fvmpMap) :: Nil else List.empty[FvmpCache]

    // A SnapshotComplete without a timestamp falls through to the default case and does not
    // initialize.
    case ResponsePayload(SnapshotComplete(Some(_), _)) =>
      logger.info("handleMids received SnapshotComplete()")
      isInitialized = true
      FvmpCache(fvmpMap) :: Nil

    case x =>
      logger.info("handleMids received an unexpected message: {}", x)
      List.empty[FvmpCache]
  }
}
