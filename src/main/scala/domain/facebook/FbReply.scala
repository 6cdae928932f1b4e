/*
 * Models a Facebook reply whose id, error and message are all optional, with derived JSON formats
 * and a separate reader returning the three fields as a tuple.
 */
package domain.facebook

import play.api.libs.functional.syntax._
import play.api.libs.json.{Json, Reads, Writes, __}

/**
  * Reply from Facebook, e.g. { "id": "<post id>" }
  */
case class FbReply(val id:Option[String], val error:Option[String], val message:Option[String])
object FbReply{
  implicit val reads: Reads[FbReply] = Json.reads[FbReply]
  implicit val writes: Writes[FbReply] = Json.writes[FbReply]

  /**
   * A missing or null field becomes None; here error must be a number.
   */
  val resultPublish: Reads[Tuple3[Option[String], Option[Int], Option[String]]] = (
    (__ \ "id").readNullable[String] and
      (__ \ "error").readNullable[Int] and
      (__ \ "message").readNullable[String]
    ).tupled
}
