/*
 * Event wrapping an immutable sequence of casts as cast input.
 */
package talrenor.euds

import talrenor.casts.message.Cast

import scala.collection.immutable

case class CastEvents(
  casts: immutable.Seq[Cast],
) extends CastInputEvent
