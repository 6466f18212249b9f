package talrenor.euds.dao

import java.time.LocalDate

import talrenor.attributed.message.{AttributedSessionEvent, AttributedUserEvent, BlotterAttributedUserEvent}
import talrenor.core.entity.{TeamId, TraderId, TraderOrTeam}
import talrenor.core.message.DateYMD
import talrenor.core.util.date.{DateUtils, LocalDateUtils}
import talrenor.core.util.postgres.ExtendedSlickPostgresDriver.plainAPI._
import talrenor.gum.message.AttributedUser
import talrenor.spok.message.SalesNegotiationsQueryRequest
import slick.jdbc.GetResult

/**
 * Negotiations are the attributed sessions of the current trading day (today when there is no
 * platform trading date), one row each. attributedUserEvent is the other side of the session.
 */
trait SalesNegotiationsDAO extends LocalDateUtils {

  implicit val queryResultToBlotterAttributedUserEventTransformer: GetResult[BlotterAttributedUserEvent] = GetResult { r =>
    val session = AttributedSessionEvent(
      sessionId = r.nextStringOption(),
      instrumentId = r.nextIntOption(),
      sessionStartTimestamp = r.nextTimestampOption().map(_.getTime),
      sessionEndTimestamp = r.nextTimestampOption().map(_.getTime),
      isForTest = r.nextBooleanOption(),
      dealerDeskId = r.nextIntOption())
    val otherUser = AttributedUser(id = r.nextIntOption(), email = r.nextStringOption(), teamId = r.nextIntOption(), teamName = r.nextStringOption())
    BlotterAttributedUserEvent(session = Some(session), attributedUserEvent = Some(AttributedUserEvent(participant = Some(otherUser))))
  }

  /**
   * A session is kept when all is set, or it involves the trader or team, or it involves the
   * account and its dealer desk is one of desks. "My side" is the initiator when it matches the
   * trader, team or account; otherwise the recipient.
   */
  private def negotiationsQueryAction(all: Boolean, traderId: Option[Int], teamId: Option[Int], accountId: Option[Int],
                                      desks: Seq[Int], currentTradingDate: Option[DateYMD]) = {
    val day = java.sql.Date.valueOf(currentTradingDate.map(_.toLocalDate).getOrElse(LocalDate.now(DateUtils.SYSTEM_TZ)))
    sql"""
      SELECT s.session_id, s.instrument_id, s.session_start_ts, s.session_end_ts, s.is_for_test, s.dealer_desk_id,
        CASE WHEN m.mine THEN s.recipient_trader_id ELSE s.initiator_trader_id END,
        CASE WHEN m.mine THEN s.recipient_trader_email ELSE s.initiator_trader_email END,
        CASE WHEN m.mine THEN s.recipient_team_id ELSE s.initiator_team_id END,
        CASE WHEN m.mine THEN s.recipient_team_name ELSE s.initiator_team_name END
      FROM euds.attributed_sessions s,
        LATERAL (SELECT (s.initiator_trader_id = $traderId OR s.initiator_team_id = $teamId OR s.initiator_account_id = $accountId) IS TRUE AS mine) m
      WHERE CAST(s.session_start_ts AS date) = $day
        AND ($all
          OR s.initiator_trader_id = $traderId OR s.recipient_trader_id = $traderId
          OR s.initiator_team_id = $teamId OR s.recipient_team_id = $teamId
          OR ((s.initiator_account_id = $accountId OR s.recipient_account_id = $accountId) AND s.dealer_desk_id = ANY($desks)))
      ORDER BY s.session_start_ts;
    """.as[BlotterAttributedUserEvent]
  }

  /**
   * Authorized Trumid users get every session; others the sessions of their account whose dealer
   * desk is in desksDataFilter.
   */
  protected def createSalesNegotiationsQueryAction(userId: Option[Int], accountId: Option[Int], isSalesperson: Boolean,
    canViewAttributedNegotiations: Boolean, desksDataFilter: Seq[Int], currentTradingDate: Option[DateYMD],
    isAuthorizedTrumidUser: Boolean, query: SalesNegotiationsQueryRequest): DBIOAction[Seq[BlotterAttributedUserEvent], NoStream, Effect] =
    negotiationsQueryAction(isAuthorizedTrumidUser, None, None, accountId, desksDataFilter, currentTradingDate)

  protected def createTraderNegotiationsQueryAction(traderOrTeam: TraderOrTeam, currentTradingDate: Option[DateYMD],
    query: SalesNegotiationsQueryRequest): DBIOAction[Seq[BlotterAttributedUserEvent], NoStream, Effect] =
    traderOrTeam match {
      case TraderId(id) => negotiationsQueryAction(all = false, Some(id), None, None, Seq.empty, currentTradingDate)
      case TeamId(id) => negotiationsQueryAction(all = false, None, Some(id), None, Seq.empty, currentTradingDate)
    }
}
