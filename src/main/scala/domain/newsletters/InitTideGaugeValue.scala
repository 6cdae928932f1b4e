/*
 * Reads one database row of six nullable columns into InitTideGaugeValue with Anorm and gives the
 * class a Play JSON Format, so a row can be parsed and sent out as JSON.
 */
package domain.newsletters

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.{RowParser, SqlParser, ~}
import play.api.libs.json.Format

case class InitTideGaugeValue(
    amCoeff: Option[Int],
    pmCoeff: Option[Int],
    amHighSea: Option[String],
    pmHighSea: Option[String],
    amLowSea: Option[String],
    pmLowSea: Option[String]
)

object InitTideGaugeValue {
  /**
   * Despite its name this is a full Format, so it also reads JSON back into the class.
   */
  implicit val writes: Format[InitTideGaugeValue] = Jsonx.formatCaseClass[InitTideGaugeValue]

  val initValueParser: RowParser[InitTideGaugeValue] = {
    // Each column is read as an Option, so a NULL value becomes None instead of failing the parse.
    SqlParser.get[Option[Int]]("coefficient_matin") ~
      SqlParser.get[Option[Int]]("coefficient_soir") ~
      SqlParser.get[Option[String]]("heure_pm_matin") ~
      SqlParser.get[Option[String]]("heure_pm_soir") ~
      SqlParser.get[Option[String]]("heure_bm_matin") ~
      SqlParser
        .get[Option[String]]("heure_bm_soir") map {
      // The pattern follows the chain's column order, so the heure_pm columns land in the HighSea
      // fields and the heure_bm columns in the LowSea fields.
      case amCoeff ~ pmCoeff ~ amHighSea ~ pmHighSea ~ amLowSea ~ pmLowSea =>
        InitTideGaugeValue(amCoeff, pmCoeff, amHighSea, pmHighSea, amLowSea, pmLowSea)

    }
  }
}
