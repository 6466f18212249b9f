/*
 * Immutable value holding one Boolean flag, isAllOrNothing, with case-class equality and copy.
 */
package talrenor.euds.dao

case class PlacementSpecificFields(isAllOrNothing: Boolean)
