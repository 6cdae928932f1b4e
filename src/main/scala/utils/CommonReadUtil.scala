/*
 * Reusable Play JSON readers that pull single named fields, or a user/id/mails triple, out of
 * message payloads.
 */
package utils

import play.api.libs.functional.syntax._
import play.api.libs.json.{Reads, __}

// scalastyle:off
object CommonReadUtil {

  val userReads: Reads[String] = (__ \ "user").read[String]
  /**
   * All three fields must be present with matching types or the read fails; the tuple is ordered
   * user, id, mails.
   */
  val mailsReads: Reads[Tuple3[String, Int, Seq[String]]] = ((__ \ "user").read[String] and
    (__ \ "id").read[Int] and
    (__ \ "mails").read[Seq[String]]).tupled
  val idReads: Reads[Int] = (__ \ "id").read[Int]
  val codeReads: Reads[String] = (__ \ "code").read[String]
  val errorReads: Reads[Int] = (__ \ "error").read[Int]
  val updateReads: Reads[Int] = (__ \ "update").read[Int]
  val insertReads: Reads[Int] = (__ \ "insert").read[Int]
  val deleteReads: Reads[Int] = (__ \ "delete").read[Int]

}
