/*
 * Maps rows of tide gauge model links, read from SQL with anorm and exchanged as JSON, plus a
 * separate parser for a date and morning coefficient.
 */
package domain.newsletters

import org.joda.time.DateTime
import anorm.{~, Macro, RowParser}
import anorm.SqlParser.get
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import play.api.libs.json.Format

case class CmsTideGaugeModel(
                              modelId: Int,
                              tideGaugeId: Option[Int],
                              stationCode: Option[Int],
                              order: Option[Int])

object CmsTideGaugeModel {
  implicit val cmsTideGaugeModelRead: Format[CmsTideGaugeModel] = Jsonx.formatCaseClass[CmsTideGaugeModel]

  /**
   * Yields (datemaree, coefficient_matin) pairs, unrelated to the case class.
   */
  val initValueParser: RowParser[(DateTime, Float)] = {
    get[DateTime]("datemaree") ~
      get[Float]("coefficient_matin") map {
      case date ~ tideCoef =>
        date -> tideCoef
    }
  }

  implicit val parser: RowParser[CmsTideGaugeModel] =
    // Column names bind to fields by position; the Option fields become None on SQL NULL.
    Macro.parser[CmsTideGaugeModel](
      "idModele",
      "maregrapheid",
      "codeStation",
      "ordre")

}
