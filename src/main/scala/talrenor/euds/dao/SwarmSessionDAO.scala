/*
 * Builds Slick plain-SQL actions over the euds.swarm_session table: one inserts a swarm session
 * together with optional instrument reference data, one stores a cancel reason on a swarm's latest
 * session, and one reads every session row for a swarm id. Rows are turned into SwarmSessionInfo
 * by the implicit GetResult, which reads columns by position. The select list and the reader must
 * therefore keep the same column order. Actions are only built here; the caller runs them against
 * a database.
 */
package talrenor.euds.dao

import com.typesafe.scalalogging.LazyLogging
import talrenor.core.util.data.DataUtil
import talrenor.core.util.postgres.ExtendedSlickPostgresDriver.plainAPI._
import slick.jdbc.{GetResult, PositionedResult}

import scala.concurrent.ExecutionContext.Implicits.global

import talrenor.microswarm.message._
import talrenor.postswarm.message._
import talrenor.secmaster.message.InstrumentRefData
import talrenor.spok.message.NetInfo

trait SwarmSessionDAO extends DataUtil with LazyLogging with ContextHelper {
  
  /**
   * Reads 16 columns in a fixed order: the first 13 fill the fields below, and the last three go
   * to addNetDetails. Adding, removing or reordering a column in the select without changing this
   * reader shifts every later value into the wrong field.
   */
  implicit val queryResult2SwarmSessionInfoTransformer =
    GetResult (
    r =>  {
      val info = SwarmSessionInfo(
        instrumentId = r.nextIntOption,
        instrumentVersionId = r.nextIntOption,
        swarmPhaseId = r.nextStringOption,
        phaseEndTimestamp = r.nextTimestampOption.map(_.getTime),
        swarmId = r.nextStringOption,
        midPhasePrice = bigDecimalToRational(r.nextBigDecimalOption),
        swarmStartTimestamp = r.nextTimestampOption.map(_.getTime),
        numMidBuyOrders = r.nextIntOption,
        numMidSellOrders = r.nextIntOption,
        markup = bigDecimalToRational(r.nextBigDecimalOption),
        initiatingActorId = r.nextIntOption,
        midPhaseExtensionTimestamp = r.nextTimestampOption.map(_.getTime),
        midPhaseExtensionSeconds = r.nextIntOption
      )
      
      // This must come after the 13 reads above, because PositionedResult moves forward with each
      // next call and the net columns come last.
      addNetDetails(info, r)
    })
  
  // Reads the trailing net_name, is_net_swarm and net_id columns into the session info
  private def addNetDetails(info: SwarmSessionInfo, r: PositionedResult): SwarmSessionInfo = {
    val netName = r.nextStringOption
    val isNetSwarm = r.nextBooleanOption
    val netId = r.nextStringOption
    // A NetInfo is built only when both columns are non-null; for example, net_id "n1" with a null
    // net_name gives None.
    val netInfo = netId.flatMap(id => netName.map(name => NetInfo(id, name)))
    // isNetSwarm is copied even when netInfo ends up as None.
    info.copy(isNetSwarm = isNetSwarm, netInfo = netInfo)
  }
  
  /**
   * The cusip, isin and bbg_id columns get null when there is no reference data or no bondInfo.
   * mid_buy_volume and mid_sell_volume always start at 0. The affected-row count is dropped.
   */
  protected def createSwarmSessionInsertWithRefDataAction(ssi: SwarmSessionInfo, maybeInstrumentRefData: Option[InstrumentRefData]) = sql"""INSERT INTO euds.swarm_session
    (
        swarm_id,
        swarm_type,
        swarm_phase,
        swarm_phase_id,
        instrument_id,
        instrument_version_id,
        cusip,
        isin,
        bbg_id,
        invitedtraderids,
        price_type,
        mid_phase_price,
        num_mid_buy_orders,
        num_mid_sell_orders,
        mid_buy_volume,
        mid_sell_volume,
        mid_user_last_trade,
        markup,
        swarm_start_timestamp,
        phase_end_timestamp,
        initiating_actor_id,
        mid_phase_extension_timestamp,
        mid_phase_extension_seconds,
        net_name,
        is_net_swarm,
        net_id
    )
    VALUES
    (
        ${ssi.getSwarmId},
        ${ssi.swarmType.map(_.name)},
        ${ssi.swarmPhase.map(_.name)},
        ${ssi.getSwarmPhaseId},
        ${ssi.getInstrumentId},
        ${ssi.getInstrumentVersionId},
        ${maybeInstrumentRefData.flatMap(_.bondInfo).flatMap(_.cusip)},
        ${maybeInstrumentRefData.flatMap(_.bondInfo).flatMap(_.isin)},
        ${maybeInstrumentRefData.flatMap(_.bondInfo).flatMap(_.bbGlobalId)},
        ${ssi.invitedTraderIds},
        ${ssi.priceType.map(_.name)},
        ${ssi.midPhasePrice.map(_.toRational)},
        ${ssi.getNumMidBuyOrders},
        ${ssi.getNumMidSellOrders},
        0,
        0,
        ${ssi.getMidUsedLastTrade},
        ${ssi.markup.map(_.toRational)},
        ${new java.sql.Timestamp(ssi.getSwarmStartTimestamp)},
        ${new java.sql.Timestamp(ssi.getPhaseEndTimestamp)},
        ${ssi.initiatingActorId},
        ${ssi.midPhaseExtensionTimestamp.map(new java.sql.Timestamp(_))},
        ${ssi.midPhaseExtensionSeconds},
        ${ssi.netInfo.map(_.name)},
        ${ssi.isNetSwarm},
        ${ssi.netInfo.map(_.id)}
    );""".as[Int].map(_ => ())
  
  /**
   * The swarm id is bound twice, so only the row with the highest swarm_number for that swarm is
   * updated. Earlier sessions keep their cancel_reason.
   */
  protected def createSwarmStatusUpdateAction(ss: SwarmStatus) = sql"""update euds.swarm_session set cancel_reason = ${ss.getCanceledReason} where swarm_id = ${ss.getSwarmId}
         and swarm_number = (select max(swarm_number) from euds.swarm_session where swarm_id = ${ss.getSwarmId})
       """.as[Int].map(_ => ())
  
  /**
   * The query returns one SwarmSessionInfo per matching row, in no set order, and an empty result
   * when the id has no rows.
   */
  protected def createSwarmSessionByIdAction(swarmId: String) = sql"""select instrument_id, instrument_version_id, swarm_phase_id, phase_end_timestamp,
         swarm_id, mid_phase_price, swarm_start_timestamp, num_mid_buy_orders, num_mid_sell_orders,
         markup, initiating_actor_id, mid_phase_extension_timestamp, mid_phase_extension_seconds,
         net_name, is_net_swarm, net_id
         from euds.swarm_session where swarm_id=$swarmId""".as[SwarmSessionInfo]
}
