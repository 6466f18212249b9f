package talrenor.euds.dao

/**
  * caseclass to capture the fields of a user entitlement.
  */
case class UserEntitlement(isOpsAdmin: Boolean, isTrader: Boolean, entityType: String, restrictingValue: Int)
