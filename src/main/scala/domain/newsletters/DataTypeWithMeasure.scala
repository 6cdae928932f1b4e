/*
 * Pairs a data type name with an optional measure, with play-json codecs derived by Jsonx from the
 * case class fields.
 */
package domain.newsletters

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.{Format, Writes}

case class DataTypeWithMeasure(
  dataType: String,
  measure: Option[String]
)

object DataTypeWithMeasure {
  implicit val dataTypeWithMeasureWrites: Writes[DataTypeWithMeasure] = Jsonx.formatCaseClass[DataTypeWithMeasure]
  /**
   * Format supplies reading as well as writing.
   */
  implicit val dataTypeWithMeasureRead: Format[DataTypeWithMeasure] = Jsonx.formatCaseClass[DataTypeWithMeasure]
}
