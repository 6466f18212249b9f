// Stand-in for the platform's Slick helpers (talrenor.core.util.postgres.SlickUtils): java.time parameter binders for plain SQL.
package talrenor.core.util.postgres

import java.sql.{Date, Timestamp, Types}
import java.time.{LocalDate, LocalDateTime}

import slick.jdbc.SetParameter

object SlickUtils {
  /** null is bound as SQL NULL. */
  implicit val slickDateSetter: SetParameter[LocalDate] =
    SetParameter((d, pp) => if (d == null) pp.setNull(Types.DATE) else pp.setDate(Date.valueOf(d)))

  implicit val slickOptionDateSetter: SetParameter[Option[LocalDate]] =
    SetParameter((d, pp) => pp.setDateOption(d.map(Date.valueOf)))

  implicit val slickOptionDateTimeSetter: SetParameter[Option[LocalDateTime]] =
    SetParameter((d, pp) => pp.setTimestampOption(d.map(Timestamp.valueOf)))
}
