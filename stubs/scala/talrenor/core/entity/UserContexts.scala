// Stand-in for the platform's user entities (talrenor.core.entity): user contexts, trader/team ids, Rational.
package talrenor.core

import talrenor.gum.message.{User, UserEntity}

package object entity {
  type Rational = scala.math.BigDecimal
}

package entity {

  sealed trait UserContext {
    def user: User
  }

  case class TrumidUserContext(user: User, canViewAttributedTrades: Boolean) extends UserContext

  case class CounterpartyUserContext(user: User, counterpartyId: Int) extends UserContext

  case class TradingFirmUserContext(user: User, firmId: Int) extends UserContext

  /** A trader (or salesperson, admin...) of a trading account; tradingUser is its gum record. */
  case class TradingAccountUserContext(user: User, tradingUser: UserEntity) extends UserContext {
    def userId: Int = tradingUser.id
    def accountId: Int = tradingUser.getAccountId
    def firmId: Int = tradingUser.getFirmId
    def counterpartyId: Int = tradingUser.getCounterpartyId
    def maybeTeamId: Option[Int] = tradingUser.teamId
    def isOpsAdmin: Boolean = tradingUser.getIsOpsAdmin
    def isSalesperson: Boolean = tradingUser.getIsSalesperson
    def canViewAttributedNegotiations: Boolean = tradingUser.getCanViewAttributedNegotiations
    def isAttributedDealer: Boolean = tradingUser.getIsAttributedDealer
    def isTrader: Boolean = tradingUser.getIsTrader
    def name: String = s"${user.getFirstName} ${user.getLastName}".trim
  }

  sealed trait TraderOrTeam

  case class TraderId(id: Int) extends TraderOrTeam

  case class TeamId(id: Int) extends TraderOrTeam
}
