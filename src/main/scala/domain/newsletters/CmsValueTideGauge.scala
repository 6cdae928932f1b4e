/*
 * Turns a database row of tide values linked to a CMS entry into a case class and converts it to
 * and from JSON. The row parser reads each column by name and builds the class in one step.
 */
package domain.newsletters

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json._

case class CmsValueTideGauge(cmsId: Int, tideGaugeId: Option[Int], stationCode: Option[Int], amCoeff: Option[Int], pmCoeff: Option[Int], amHighSea: Option[String], pmHighSea: Option[String], amLowSea: Option[String], pmLowSea: Option[String], order: Option[Int])

object CmsValueTideGauge {
  /**
   * The derived Format both writes and reads JSON, using the Scala field names as keys.
   */
  implicit val writes: Format[CmsValueTideGauge] = Jsonx.formatCaseClass[CmsValueTideGauge]
  implicit val parser: RowParser[CmsValueTideGauge] = {
    // Only cmsid is required: a null there fails the row, while SQL NULL in any other column
    // becomes None.
    get[Int]("cmsid") ~
      get[Option[Int]]("maregrapheid") ~
      get[Option[Int]]("codeStation") ~
      get[Option[Int]]("coeffAM") ~
      get[Option[Int]]("coeffPM") ~
      get[Option[String]]("hauteMerAM") ~
      get[Option[String]]("hauteMerPM") ~
      get[Option[String]]("basseMerAM") ~
      get[Option[String]]("basseMerPM") ~
      get[Option[Int]]("ordre") map {
      // The pattern order must follow the column chain exactly, since same-typed fields would
      // silently swap.
      case cmsId ~ tideGaugeId ~ stationCode ~ amCoeff ~ pmCoeff ~ amHighSea ~ pmHighSea ~ amLowSea ~ pmLowSea ~ order =>
        CmsValueTideGauge(cmsId, tideGaugeId, stationCode, amCoeff, pmCoeff, amHighSea, pmHighSea, amLowSea, pmLowSea, order)
    }

  }
}
