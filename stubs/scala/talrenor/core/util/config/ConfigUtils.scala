// Stand-in for the platform's config helper trait (talrenor.core.util.config.ConfigUtils); EUDS uses none of its members.
package talrenor.core.util.config

trait ConfigUtils
