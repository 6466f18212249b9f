package talrenor.euds.common.fills

import java.sql.Timestamp
import java.time.{LocalDate, LocalTime}

import talrenor.core.message.TradingProtocol
import talrenor.core.util.date.DateUtils
import talrenor.core.util.postgres.ExtendedSlickPostgresDriver.plainAPI._
import talrenor.euds.EudsConfig.config
import talrenor.spok.message.{BlotterFillEvent, FillsQueryRequest}
import slick.jdbc.GetResult

object FillsRequestQueryAction {

  /**
   * Reads a row of euds.query_fills: one row per fill side, whose id is the fill side id.
   */
  implicit val queryResultToBlotterFillEventTransformer: GetResult[BlotterFillEvent] = GetResult(r => BlotterFillEvent(
    id = r.nextStringOption(),
    isForTest = r.nextBooleanOption(),
    tradingProtocol = r.nextStringOption().flatMap(TradingProtocol.fromName),
    cptyId = r.nextIntOption(),
    firmId = r.nextIntOption(),
    accountId = r.nextIntOption(),
    traderId = r.nextIntOption(),
    teamId = r.nextIntOption()
  ))

  /**
   * Fills visible under the restricting clause, from the request's time range (today by default).
   * Attributed fills are left out unless canViewAttributed.
   */
  def createFillsRequestQueryAction(canViewAttributed: Boolean, restrictingClause: String, restrictingValue: Int, query: FillsQueryRequest) = {
    val fillQueryLimit = if (config.hasPath("queryLimits.fills")) config.getInt("queryLimits.fills") else 250
    sql"""select * from euds.query_fills(
        p_userType := $restrictingClause,
        p_restrictingValue := $restrictingValue,
        p_canViewAttributed := $canViewAttributed,
        p_tradeDateFrom := ${new Timestamp(query.tradeDateTsFrom.getOrElse(LocalDate.now().atTime(LocalTime.MIN).toInstant(DateUtils.systemTZOffset).toEpochMilli))},
        p_tradeDateTo := ${new Timestamp(query.tradeDateTsTo.getOrElse(LocalDate.now().atTime(LocalTime.MAX).toInstant(DateUtils.systemTZOffset).toEpochMilli))},
        p_rowLimit := $fillQueryLimit);
     """.as[BlotterFillEvent]
  }
}
