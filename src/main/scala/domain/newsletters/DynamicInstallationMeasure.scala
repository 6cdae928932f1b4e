/*
 * Converts one installation's measure reading to and from JSON. Writing flattens the measure list
 * into top-level keys next to the name, date and comment.
 */
package domain.newsletters

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json._

case class DynamicInstallationMeasure(
                                   ouvrageName: Option[String],
                                   measureDate: Option[String],
                                   measureComment: Option[String],
                                   dataTypesWithMeasures: Seq[DataTypeWithMeasure]
                                   )
object DynamicInstallationMeasure {
  // Each data type becomes its own top-level field, next to the fixed ones
  implicit val dynamicInstallationMeasureWrites: Writes[DynamicInstallationMeasure] = new Writes[DynamicInstallationMeasure] {
    // Data-type keys are merged after the fixed fields, so a later entry replaces an earlier one
    // with the same key; two entries with dataType "temp" keep only the last measure.
    override def writes(dynamicInstallationMeasure: DynamicInstallationMeasure): JsValue =
      Json.obj("ouvrageName" -> dynamicInstallationMeasure.ouvrageName,
               "measureDate" -> dynamicInstallationMeasure.measureDate,
               "measureComment" -> dynamicInstallationMeasure.measureComment) ++
        dynamicInstallationMeasure.dataTypesWithMeasures.foldLeft(Json.obj())( (acc, dtMeasure) =>
          acc ++ Json.obj(dtMeasure.dataType -> dtMeasure.measure)
        )
  }
  /**
   * Derived from the case-class fields, so input needs a dataTypesWithMeasures field, not the
   * flattened keys that writes produces.
   */
  implicit val dynamicInstallationMeasureRead: Reads[DynamicInstallationMeasure] = Jsonx.formatCaseClass[DynamicInstallationMeasure]
}
