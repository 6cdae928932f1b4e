/*
 * Reads rows whose nullable columns nom, valeur and datevaleur become optional fields, and
 * converts those records to and from JSON.
 */
package domain.newsletters

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import play.api.libs.json.{Format, Writes}

case class HydroValue(label:Option[String], value:Option[String], date:Option[String])

object HydroValue {

  implicit val hydroValueWrites:Writes[HydroValue] = Jsonx.formatCaseClass[HydroValue]
  implicit val hydroValueRead:Format[HydroValue] = Jsonx.formatCaseClass[HydroValue]

  import anorm.RowParser
  import anorm.SqlParser.get
  import anorm.~

  /**
   * Each column is read as an Option, so a SQL NULL yields None instead of failing the row.
   */
  implicit val parser:RowParser[HydroValue] = {

      get[Option[String]]("nom") ~
      get[Option[String]]("valeur") ~
      get[Option[String]]("datevaleur") map {
      case label~value~date => HydroValue(label, value, date)
    }
  }

}
