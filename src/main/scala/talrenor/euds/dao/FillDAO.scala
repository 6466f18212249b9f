/*
 * Builds Slick database actions that read fill events as `BlotterFillEvent` rows. One action looks
 * fills up by id through a database function. The other first derives restrictions from the user
 * context and returns an empty result when there is no user or no restricting clause.
 */
package talrenor.euds.dao

import talrenor.core.entity.UserContext
import talrenor.core.util.data.DataUtil
import talrenor.core.util.date.LocalDateUtils
import talrenor.core.util.number.RationalPriceUtils
import talrenor.core.util.postgres.ExtendedSlickPostgresDriver.plainAPI._
import talrenor.euds.common.fills.FillsRequestQueryAction._
import talrenor.spok.message.{BlotterFillEvent, FillsQueryRequest}

import slick.dbio.SuccessAction

trait FillDAO extends RationalPriceUtils with LocalDateUtils with DataUtil with EudsDaoUtils {

  /**
   * All ids go to `euds.query_fills` as one bound parameter, so the whole lookup is a single
   * database call.
   */
  protected def createQueryByFillIdAction(fillIds: Seq[String]) = {
    sql"""select * from euds.query_fills(p_fillIds := $fillIds);""".as[BlotterFillEvent]
  }

  /**
   * Every path yields a database action of fill events, so callers can compose it the same way
   * whether or not a query actually runs.
   */
  protected def createFillQueryAction(maybeUserContext: Option[UserContext], query: FillsQueryRequest) = {
    maybeUserContext match {
      case Some(user) =>
        // The context tuple is marked implicit so the calls below that need it find it in scope;
        // its `restrictingValue` is also passed explicitly.
        implicit val eUser = ContextHelper.createContextTuple(user)
        val (maybeRestrictingClause, canViewAttributed) = generateUserRequestRestrictions(user, eUser)
        maybeRestrictingClause match {
          case Some(restrictingClause) =>
            createFillsRequestQueryAction(canViewAttributed, restrictingClause, eUser.restrictingValue, query)
          case _ =>
            // User is not explicitly forbidden to see this entity, but no restricting clause had been defined => return empty set
            SuccessAction(List.empty[BlotterFillEvent])
        }
      // With no user context at all, nothing is queried and the result is an empty list.
      case _ => SuccessAction(List.empty[BlotterFillEvent])
    }
  }

}
