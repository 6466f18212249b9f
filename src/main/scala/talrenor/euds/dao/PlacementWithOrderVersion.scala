/*
 * Pairs a Placement with an Int orderVersion as one immutable, value-compared record.
 */
package talrenor.euds.dao

import talrenor.limits.message.Placement

case class PlacementWithOrderVersion(placement: Placement, orderVersion: Int)
