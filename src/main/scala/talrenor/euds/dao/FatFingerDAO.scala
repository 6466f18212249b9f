/*
 * Builds, without running, a plain-SQL action that records a fat-finger confirmation through a
 * database function.
 */
package talrenor.euds.dao

import com.typesafe.scalalogging.LazyLogging
import talrenor.core.util.data.DataUtil
import talrenor.core.util.postgres.ExtendedSlickPostgresDriver.plainAPI._
import talrenor.microswarm.message.FatFingerConfirmation
import slick.dbio.{DBIOAction, Effect, NoStream}

import scala.concurrent.ExecutionContext.Implicits.global

trait FatFingerDAO extends DataUtil with LazyLogging with ContextHelper {

  /**
   * The Int rows returned by the function are discarded, so the action yields only Unit or fails.
   */
  protected def createFatFingerInsertAction(traceId: String, eventId: String, orderId: String, ffc: FatFingerConfirmation, sourceOrderId: Option[String], omsOrderId: Option[String])
  : DBIOAction[Unit, NoStream, Effect] = {
    // Interpolated values become bind parameters, with the optional ids binding as nullable.
    sql"""select * from euds.insert_fat_finger(${traceId}, ${eventId}, ${orderId}, ${ffc.getFatFingerType.name}, ${ffc.getUserDisplayMessage},
          ${sourceOrderId}, ${omsOrderId});
       """.as[Int]
      .map(_ => ())
  }

}
