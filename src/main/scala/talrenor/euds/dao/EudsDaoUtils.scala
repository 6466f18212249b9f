package talrenor.euds.dao

import talrenor.core.entity.{TradingAccountUserContext, TrumidUserContext, UserContext}

trait EudsDaoUtils {

  /**
   * The restricting clause (p_userType) and whether attributed rows may be shown. Ops admins are
   * restricted to their legal entity (TRUMID, COUNTERPARTY, FIRM or ACCOUNT), traders to their
   * account (TRADER); anyone else gets None, which means no rows.
   */
  def generateUserRequestRestrictions(user: UserContext, eUser: UserEntitlement): (Option[String], Boolean) = {
    val restrictingClause =
      if (eUser.isOpsAdmin) Some(eUser.entityType)
      else if (eUser.isTrader) Some("TRADER")
      else None
    val canViewAttributed = user match {
      case u: TrumidUserContext => u.canViewAttributedTrades
      case u: TradingAccountUserContext => u.canViewAttributedNegotiations
      case _ => false
    }
    (restrictingClause, canViewAttributed)
  }
}
