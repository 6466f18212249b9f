// Stand-in for the platform's date conversions (talrenor.core.util.date.LocalDateUtils): DateYMD <-> LocalDate <-> java.sql.Date.
package talrenor.core.util.date

import java.time.LocalDate

import talrenor.core.message.DateYMD

trait LocalDateUtils {

  implicit class DateYMDToLocalDate(d: DateYMD) {
    def toLocalDate: LocalDate = LocalDate.of(d.getYear, d.getMonth, d.getDay)
  }

  implicit class LocalDateToDateYMD(d: LocalDate) {
    def toProto: DateYMD = DateYMD(year = Some(d.getYear), month = Some(d.getMonthValue), day = Some(d.getDayOfMonth))
  }

  def jDateToProtoDate(d: Option[java.sql.Date]): Option[DateYMD] = d.map(_.toLocalDate.toProto)

  def dbDateToCoreDateYMDProto(d: Option[java.sql.Date]): Option[DateYMD] = jDateToProtoDate(d)

  /** null stays null (bound as SQL NULL). */
  def ymdToLocalDate(d: DateYMD): LocalDate = if (d == null) null else d.toLocalDate
}
