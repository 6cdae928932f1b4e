/*
 * Holds a series record with an optional code, an integer type id and its measures, plus a JSON
 * format.
 */
package domain.newsletters

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.{Jsonx, NameEncoder}
import play.api.libs.json.Format

case class HydroSeries(code: Option[String],typeId: Int,measures: Seq[HydroSerie])
/**
 * The format is derived from the field names, so renaming a field changes its JSON key.
 */
object HydroSeries{implicit val hydroSeriesRead: Format[HydroSeries] = Jsonx.formatAuto[HydroSeries]}
