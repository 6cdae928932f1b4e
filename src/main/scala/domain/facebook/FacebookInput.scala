/*
 * Holds a post's text, optional user and optional location id, with Play JSON reads and writes
 * derived from these fields.
 */
package domain.facebook

import play.api.libs.json.{Json, Reads, Writes}

case class FacebookInput(val content:String, val user:Option[String], val locationId:Option[String]=None)
object FacebookInput {
  implicit val reads: Reads[FacebookInput] = Json.reads[FacebookInput]
  implicit val writes: Writes[FacebookInput] = Json.writes[FacebookInput]
}
