/*
 * Decides whether a blotter trade event carried in a response is shown to one user, and which of
 * its fields survive. getBlotterTradeEventOption unwraps the payload, checks its test flag against
 * the user's, looks up the user's context and picks a branch by context type. Each branch either
 * drops the event or returns a copy with columns set to None and a display price added. The
 * abstract vals must already be set when this trait initialises, since isTestUser reads them at
 * that point.
 */
package talrenor.euds

import talrenor.core.biz.provider.UserContextProvider
import talrenor.core.entity._
import talrenor.core.message.{ResponseEnvelope, ResponsePayload}
import talrenor.core.util.number.RationalUtils
import talrenor.core.util.treasury.TreasuryPriceUtils
import talrenor.spok.message.{BlotterTradeEvent, RequestAccessType}

//Trades response logic
trait TradesResponseHandlerLogic extends TreasuryPriceUtils with RationalUtils {

  val userId: Int
  val maybeRequestAccessType: Option[RequestAccessType]
  val contextProvider: UserContextProvider

  /**
   * Computed once at construction; a user with no context counts as non-test.
   */
  private val isTestUser: Boolean = contextProvider.getUserContext(userId) exists (_.user.getIsForTest)

  protected def getBlotterTradeEventOption(response: ResponseEnvelope): Option[BlotterTradeEvent] =
    response match {
      // Test and live data are kept apart: an event passes only when its test flag equals the
      // user's, so a non-test user never sees test trades.
      case ResponsePayload(bte: BlotterTradeEvent) if bte.getIsForTest == isTestUser =>
        contextProvider.getUserContext(userId).flatMap { user =>
          // Lazy so the protocol check runs only in the branches that read it.
          lazy val isTradeAttributed = bte.tradingProtocol.exists(_.isAttributedProtocol)

          user match {
            //trumid user sees attributed trades only with the permission
            case TrumidUserContext(_, canViewAttributedTrades) if !isTradeAttributed || canViewAttributedTrades =>
              Some(addDisplayPrice(applyTrumidColumnFiltering(bte)))

            // Counterparty and firm users see only their own trades, with the standard columns
            // hidden plus reference and uti.
            case CounterpartyUserContext(_, counterpartyId) if bte.getCptyId == counterpartyId =>
              val standardFilteredTrade = applyStandardColumnFiltering(bte)
              Some(addDisplayPrice(applyCounterpartyAndFirmColumnFiltering(standardFilteredTrade)))
            case TradingFirmUserContext(_, firmId) if bte.getFirmId == firmId =>
              val standardFilteredTrade = applyStandardColumnFiltering(bte)
              Some(addDisplayPrice(applyCounterpartyAndFirmColumnFiltering(standardFilteredTrade)))

            case userContext: TradingAccountUserContext if bte.getAccountId == userContext.accountId =>
              //general filtering logic for trade displaying on trading blotter
              val requestAccessType = maybeRequestAccessType getOrElse RequestAccessType.BASED_ON_USER_CONTEXT
              val isOpsAdmin = userContext.isOpsAdmin
              val isSalesperson = userContext.isSalesperson
              val canViewAttributedNegotiations = userContext.canViewAttributedNegotiations
              val maybeSessionDeskId = bte.deskId
              val desksDataFilter = userContext.tradingUser.desksDataFilter
              // True only when the event has a desk that is outside the user's filter; an event
              // with no desk gives false.
              val notMatchingDesk = !maybeSessionDeskId.forall(desksDataFilter.contains(_))

              // A salesperson request is restricted when neither the user nor anyone they back up
              // is in the trade's sales coverage. Example: user 7 backs up user 9 and the coverage
              // is {9}, so there is no restriction.
              def isRestrictedForSalesperson: Boolean = {
                val salesPersonIds = getSalesPersonIds(bte)
                // Backed-up users are the users of the caller's own account whose salesBackupIds
                // contain this userId; an unknown account gives none.
                val backedUpSalesPersons =
                  contextProvider
                    .getAccountId(TraderId(userId))
                    .map(accountId => contextProvider.getTradingAccountUsersForAccount(accountId))
                    .getOrElse(Seq.empty)
                    .filter(_.tradingUser.salesBackupIds.contains(userId))
                    .map(_.userId)
                val isSalespersonRequest = (requestAccessType.isSalesperson || isOpsAdmin) && isSalesperson

                isSalespersonRequest &&
                  !salesPersonIds.contains(userId) && // userId isn't in the trade's SalesCoverage
                  !backedUpSalesPersons.exists(salesPersonIds.contains) // nor is any salesperson backed up by userId
              }

              // Unlike notMatchingDesk, an event with no desk gives true here. Example: deskId
              // None gives true here but false above; deskId Some(5) with filter {3} gives true in
              // both.
              def notMatchingDeskOrNotAttributedTrade: Boolean =
                !desksDataFilter.exists(maybeSessionDeskId.contains(_))

              def isAllowedTrader: Boolean =
                // The isDefined check stops a trade with no team from matching a user with no team
                // through None == None.
                bte.traderId.contains(userId) || (bte.teamId.isDefined && bte.teamId == userContext.maybeTeamId)

              // The tuple is (salesperson, ops admin, can view attributed negotiations); every
              // combination with salesperson false is unrestricted, except an ops admin who is an
              // attributed dealer.
              val isRestrictedAdminUser = (isSalesperson, isOpsAdmin, canViewAttributedNegotiations) match {
                //SalespersonOpsAdmin with canViewAttributedNegotiations permission
                case (true, true, true) => isRestrictedForSalesperson && notMatchingDesk

                //SalespersonOpsAdmin without canViewAttributedNegotiations permission
                case (true, true, false) => isRestrictedForSalesperson && isTradeAttributed

                case (true, false, true) =>
                  isRestrictedForSalesperson && notMatchingDeskOrNotAttributedTrade

                case (true, false, false) => isRestrictedForSalesperson
                // A non-dealer ops admin falls through to the next case and is not restricted.
                case (false, true, _) if userContext.isAttributedDealer => notMatchingDesk

                case (false, _, _) => false
              }

              // Plain requests need the user to own the trade or share its team; salesperson and
              // admin-centre requests need no restriction; any other access type gets nothing.
              val result =
                if (requestAccessType == RequestAccessType.BASED_ON_USER_CONTEXT && isAllowedTrader) Some(bte)
                else if (requestAccessType == RequestAccessType.SALESPERSON && !isRestrictedAdminUser) Some(bte)
                else if (requestAccessType == RequestAccessType.ADMIN_CENTER && !isRestrictedAdminUser) Some(bte)
                else None

              // Here the display price is added before the standard columns are hidden, the
              // reverse of the other branches.
              result
                .map(addDisplayPrice)
                .map(applyStandardColumnFiltering)
            case _ => None
          }
        }
      case _ => None
    }

  //here we select all salesperson ids from *.attributedTradeDetails.salesCoverageList
  private def getSalesPersonIds(trade: BlotterTradeEvent): Set[Int] =
    // Gives an empty set when there are no attributed details; coverage entries without a
    // salesperson id are skipped.
    trade.attributedTradeDetails.toSeq.flatMap(_.salesCoverageList).flatMap(_.salespersonId).toSet

  //hide trader, attribution, sales and client admin fields
  private def applyStandardColumnFiltering(bte: BlotterTradeEvent): BlotterTradeEvent = {
    bte.copy(
      traderFullname               = None
      , tradeNegotiationId         = None
      , aggregId                   = None
      , attributedTradeDetails     = None
      , allocatedTradeDetailsList  = None
      , respondedToStreaming       = None
      , attributedBackup           = None
      , salespersonPrimary         = None
      , salesTraderPrimary         = None
      , salespersonSecondary       = None
      , salesTraderSecondary       = None
      , accountRoleType            = None
      , clientSalesCoverageId      = None
      , squawkBoxNameAggreg        = None
      , acquiringSalesTraderList   = None
      , origSalesTraderList        = None
      , clientAdminAccountId       = None
      , clientAdminAccountName     = None
      , clientTeamId               = None
      , clientTeamName             = None
      , attributedTrade            = None
      , isBackup                   = None
      , salesPriceSpread           = None
      , cptyToCoverDD              = None
      , allToCoverDDAlgo           = None
    )

  }

  //show some fields for Counterparty and Firm with additional filtering (*.copy(fieldForHiding = None))
  private def applyCounterpartyAndFirmColumnFiltering(bte: BlotterTradeEvent): BlotterTradeEvent = {
    // Applied after the standard filtering for counterparty and firm users.
    bte.copy(
      reference                    = None
      , uti                        = None
    )
  }

  //show all fields for trumid user except uti
  private def applyTrumidColumnFiltering(bte: BlotterTradeEvent): BlotterTradeEvent = {

    // Trumid users keep every column but uti.
    bte.copy(
      uti                          = None
    )
  }
}
