package talrenor.euds.dao

import talrenor.core.entity.{CounterpartyUserContext, TradingAccountUserContext, TradingFirmUserContext, TrumidUserContext, UserContext}

/**
 * Resolves what a user may see. Trumid, counterparty and firm logins are ops admins of their
 * legal entity; trading account users carry their own flags and see their account.
 * restrictingValue is the id of that entity (0 for Trumid), read by the SQL as p_restrictingValue.
 */
trait ContextHelper {
  def createContextTuple(user: UserContext): UserEntitlement = user match {
    case _: TrumidUserContext => UserEntitlement(isOpsAdmin = true, isTrader = false, "TRUMID", 0)
    case c: CounterpartyUserContext => UserEntitlement(isOpsAdmin = true, isTrader = false, "COUNTERPARTY", c.counterpartyId)
    case f: TradingFirmUserContext => UserEntitlement(isOpsAdmin = true, isTrader = false, "FIRM", f.firmId)
    case a: TradingAccountUserContext => UserEntitlement(a.isOpsAdmin, a.isTrader, "ACCOUNT", a.accountId)
  }
}

/**
 * Singleton instance of the ContextHelper trait, usable without mixing it in.
 */
object ContextHelper extends ContextHelper {

}
