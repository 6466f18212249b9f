/*
 * Builds Slick plain-SQL insert actions that each add one row to a table in the euds schema for a
 * firm, account, user or relationship limit, or for a usage message, tagged with the given traceId
 * and eventId. Nothing touches the database when a method is called: each returns an unexecuted
 * action that the caller runs or sequences with others. Every statement lists values by position,
 * with DEFAULT for columns the database fills, so the order of interpolated values must match the
 * table's column order. Each action drops its result through map, which needs the implicit global
 * ExecutionContext imported here.
 */
package talrenor.euds.dao

import java.sql.Timestamp

import com.typesafe.scalalogging.LazyLogging
import talrenor.core.util.data.DataUtil
import talrenor.core.util.postgres.ExtendedSlickPostgresDriver.plainAPI._
import talrenor.limits.message._

import scala.concurrent.ExecutionContext.Implicits.global

trait LimitsDAO extends DataUtil with LazyLogging {

  /**
   * modifiedOn is epoch milliseconds, wrapped in a java.sql.Timestamp. A None tradingProtocol
   * binds as SQL NULL, otherwise its value is bound. The second DEFAULT sits between firmName and
   * sourceName.
   */
  protected def createFirmLimitInsertAction(traceId: String, eventId: String, fl: FirmLimit) =
    sql"""insert into euds.firm_limit values(DEFAULT, $traceId, $eventId,
          ${fl.getFirmId}, ${fl.getDailyNotionalLimit}, ${fl.getMaxOrderSize},
          ${fl.getSourceId}, ${fl.modifiedBy}, ${new Timestamp(fl.getModifiedOn)},
          ${fl.isArchived}, ${fl.firmName}, DEFAULT, ${fl.sourceName},
          ${fl.getDv01Limit}, ${fl.tradingProtocol.map(_.value)});""".as[Int].map(_ => ())

  /**
   * Each directional figure is an Option inside an optional limit, and flatMap flattens both
   * levels. If notionalDirectionalLimit is None, all four notional buy and sell columns are NULL.
   * Values run as notional buy limit and release, then dv01 buy limit and release, then the same
   * four for sell.
   */
  protected def createAccountLimitInsertAction(traceId: String, eventId: String, al: AccountLimit) =
    sql"""insert into euds.account_limit values(DEFAULT, $traceId, $eventId,
          ${al.getAccountId}, ${al.getDailyNotionalLimit}, ${al.getMaxOrderSize},
          ${al.getSourceId}, ${al.modifiedBy}, ${new Timestamp(al.getModifiedOn)},
          ${al.isArchived}, ${al.accountName}, ${al.counterpartyAccountNumber}, ${al.sourceName}, DEFAULT, ${al.getDv01Limit},
          ${al.tradingProtocol.map(_.value)}, ${al.notionalDirectionalLimit.flatMap(_.buyLimit)}, ${al.notionalDirectionalLimit.flatMap(_.buyRelease)}, ${al.dv01DirectionalLimit.flatMap(_.buyLimit)}, ${al.dv01DirectionalLimit.flatMap(_.buyRelease)}, ${al.notionalDirectionalLimit.flatMap(_.sellLimit)}, ${al.notionalDirectionalLimit.flatMap(_.sellRelease)}, ${al.dv01DirectionalLimit.flatMap(_.sellLimit)}, ${al.dv01DirectionalLimit.flatMap(_.sellRelease)});""".as[Int].map(_ => ())

  /**
   * Four user identity fields precede sourceName, and the second DEFAULT comes after sourceName,
   * unlike the firm insert. The directional columns follow the same buy-then-sell order as the
   * account insert.
   */
  protected def createUserLimitInsertAction(traceId: String, eventId: String, ul: UserLimit) =
    sql"""insert into euds.user_limit values(DEFAULT, $traceId, $eventId,
          ${ul.getUserId}, ${ul.getDailyNotionalLimit}, ${ul.getMaxOrderSize},
          ${ul.getSourceId}, ${ul.modifiedBy}, ${new Timestamp(ul.getModifiedOn)},
          ${ul.isArchived}, ${ul.userFirstName}, ${ul.userLastName}, ${ul.userEmail}, ${ul.userAccountName},
          ${ul.sourceName}, DEFAULT, ${ul.getDv01Limit}, ${ul.tradingProtocol.map(_.value)}, ${ul.notionalDirectionalLimit.flatMap(_.buyLimit)}, ${ul.notionalDirectionalLimit.flatMap(_.buyRelease)}, ${ul.dv01DirectionalLimit.flatMap(_.buyLimit)}, ${ul.dv01DirectionalLimit.flatMap(_.buyRelease)}, ${ul.notionalDirectionalLimit.flatMap(_.sellLimit)}, ${ul.notionalDirectionalLimit.flatMap(_.sellRelease)}, ${ul.dv01DirectionalLimit.flatMap(_.sellLimit)}, ${ul.dv01DirectionalLimit.flatMap(_.sellRelease)});""".as[Int].map(_ => ())

  /**
   * modifiedOn is optional here, so a Timestamp is built only when it is present; otherwise the
   * column is NULL.
   */
  protected def createRelationshipLimitInsertAction(traceId: String, eventId: String, rl: RelationshipLimit) =
    sql"""INSERT INTO euds.relationship_limit VALUES (DEFAULT, $traceId, $eventId, ${rl.assignorAccountId},
          ${rl.assigneeAccountId}, ${rl.dailyNotionalLimit}, ${rl.dv01Limit}, ${rl.isArchived}, ${rl.modifiedBy},
          ${rl.modifiedOn.map(new Timestamp(_))}, DEFAULT);""".as[Int].map(_ => ())

  /**
   * The second DEFAULT falls between peak usage and the dv01 usage figures, and no directional
   * columns are written.
   */
  protected def createFirmLimitUsageInsertAction(traceId: String, eventId: String, lu: LimitUsage) =
    sql"""insert into euds.firm_limit_usage values(DEFAULT, $traceId, $eventId,
          ${lu.getId}, ${lu.getUsage}, ${lu.getPeakUsage}, DEFAULT, ${lu.getDv01Usage}, ${lu.getDv01PeakUsage},
          ${lu.tradingProtocol.map(_.value)});"""
      .as[Int].map(_ => ())

  /**
   * The seven directional values all come from directionalUsage. When it is None, every one of
   * them, including sessionId, is NULL.
   */
  protected def createAccountLimitUsageInsertAction(traceId: String, eventId: String, lu: LimitUsage) =
    sql"""insert into euds.account_limit_usage values(DEFAULT, $traceId, $eventId,
          ${lu.getId}, ${lu.getUsage}, ${lu.getPeakUsage}, DEFAULT, ${lu.getDv01Usage}, ${lu.getDv01PeakUsage},
          ${lu.tradingProtocol.map(_.value)}, ${lu.directionalUsage.flatMap(_.sessionId)}, ${lu.directionalUsage.flatMap(_.netNotionalUsage)}, ${lu.directionalUsage.flatMap(_.netDv01Usage)}, ${lu.directionalUsage.flatMap(_.buyNotionalAvailable)}, ${lu.directionalUsage.flatMap(_.buyDv01Available)}, ${lu.directionalUsage.flatMap(_.sellNotionalAvailable)}, ${lu.directionalUsage.flatMap(_.sellDv01Available)});"""
      .as[Int].map(_ => ())

  /**
   * Same column layout as the account usage insert, but the row goes to the user usage table.
   */
  protected def createUserLimitUsageInsertAction(traceId: String, eventId: String, lu: LimitUsage) =
    sql"""insert into euds.user_limit_usage values(DEFAULT, $traceId, $eventId,
          ${lu.getId}, ${lu.getUsage}, ${lu.getPeakUsage}, DEFAULT, ${lu.getDv01Usage}, ${lu.getDv01PeakUsage},
          ${lu.tradingProtocol.map(_.value)}, ${lu.directionalUsage.flatMap(_.sessionId)}, ${lu.directionalUsage.flatMap(_.netNotionalUsage)}, ${lu.directionalUsage.flatMap(_.netDv01Usage)}, ${lu.directionalUsage.flatMap(_.buyNotionalAvailable)}, ${lu.directionalUsage.flatMap(_.buyDv01Available)}, ${lu.directionalUsage.flatMap(_.sellNotionalAvailable)}, ${lu.directionalUsage.flatMap(_.sellDv01Available)});"""
      .as[Int].map(_ => ())

  /**
   * contraPartyId follows the id, no trading protocol is written, and DEFAULT is the last column.
   */
  protected def createRelationshipLimitUsageInsertAction(traceId: String, eventId: String, lu: LimitUsage) =
    sql"""INSERT INTO euds.relationship_limit_usage VALUES (DEFAULT, $traceId, $eventId, ${lu.id},
          ${lu.contraPartyId}, ${lu.usage}, ${lu.peakUsage}, ${lu.dv01Usage}, ${lu.dv01PeakUsage},
          DEFAULT);""".as[Int].map(_ => ())
}
