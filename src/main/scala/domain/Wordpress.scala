package domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * WordPress's REST shapes: a title or a content is an object holding its HTML as "rendered".
 */
object Wordpress {
  case class Rendered(rendered: String)

  implicit val renderedFormat: Format[Rendered] = Jsonx.formatCaseClass[Rendered]
}
