/*
 * Carries optional insert, delete and update counts, with a JSON format derived for them.
 */
package domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class RPCResult(insert: Option[Int], delete: Option[Int], update: Option[Int])
object RPCResult {
  /**
   * Macro-derived format whose JSON keys follow the field names.
   */
  implicit val rpcResultFormat: Format[RPCResult] = Jsonx.formatCaseClass[RPCResult]
}
