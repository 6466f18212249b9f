// Stand-in for the platform's collection helpers (talrenor.core.util.collection.CollectionUtils).
package talrenor.core.util.collection

import scala.language.implicitConversions

object CollectionUtils {
  implicit class BoolToOption(b: Boolean) {
    def toOption[A](a: => A): Option[A] = if (b) Some(a) else None
  }

  object Implicits {
    implicit def makeList[T](t: T): List[T] = List(t)
  }
}
