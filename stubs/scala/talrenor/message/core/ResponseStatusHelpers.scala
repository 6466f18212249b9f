// Stand-in for the platform's response status helpers (talrenor.message.core).
package talrenor.message.core

import talrenor.core.message.ResponseStatusMsg

object ResponseStatusHelpers {
  val successStatus: ResponseStatusMsg = ResponseStatusMsg(success = true)
}
