package talrenor.euds.dao

/**
 * Singleton instance of the ContextHelper trait, usable without mixing it in.
 */
object ContextHelper extends ContextHelper {

}
