/*
 * A JSON-serializable record of four fields, one an optional job execution id and three plain
 * strings, with Play JSON formats derived by Jsonx.
 */
package domain.newsletters

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.{Format, Writes}

case class GenerateModelPdf(jobExecutionId: Option[Long],
                            outFile: String,
                            pdfJsonString: String,
                            fileNameJasper: String
                           )

object GenerateModelPdf {
  /**
   * The same Jsonx-derived format is exposed as both a Writes and a full read-write Format.
   */
  implicit val generateModelPdfWrites: Writes[GenerateModelPdf] = Jsonx.formatCaseClassUseDefaults[GenerateModelPdf]
  implicit val generateModelPdfRead: Format[GenerateModelPdf] = Jsonx.formatCaseClassUseDefaults[GenerateModelPdf]
}
