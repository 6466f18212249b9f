// Stand-in for the platform's date constants (talrenor.core.util.date.DateUtils).
package talrenor.core.util.date

import java.time.{Instant, ZoneId, ZoneOffset}

object DateUtils {
  /** The zone of this machine: "today" and wall-clock times are taken in it. */
  val SYSTEM_TZ: ZoneId = ZoneId.systemDefault()

  val systemTZOffset: ZoneOffset = SYSTEM_TZ.getRules.getOffset(Instant.now())

  /** EUDS uses no member: DateYMD.toLocalDate comes from LocalDateUtils only. */
  object Implicits
}
