/*
 * Parses a database row into a station value record whose fields other than cmsId may be absent,
 * and gives the record a JSON format for reading and writing.
 */
package domain.newsletters

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.{RowParser, ~}
import anorm.SqlParser.get
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

case class CmsValueStation(cmsId: Int, stationId: Option[Int], siteType: Option[Int], siteCode: Option[Int],
                           dataTypeId: Option[Int], valueDate: Option[DateTime], value: Option[Double],
                           dateMaj: Option[DateTime], loginMaj: Option[String], installationCode: Option[Int])

object CmsValueStation {
  /**
   * Columns are fetched by name, so the query must return all ten; only cmsid must be non-null,
   * while NULLs elsewhere become None.
   */
  implicit val parser: RowParser[CmsValueStation] = {
      get[Int]("cmsid") ~
      get[Option[Int]]("stationid") ~
      get[Option[Int]]("typeSite") ~
      get[Option[Int]]("codeSite") ~
      get[Option[Int]]("dataTypeId") ~
      get[Option[DateTime]]("dateValeur") ~
      get[Option[Double]]("valeur") ~
      get[Option[DateTime]]("dateMaj") ~
      get[Option[String]]("loginMaj") ~
      get[Option[Int]]("codeinstallation") map {
      // Values unpack in the order the columns were chained, so reordering only one side would
      // silently swap same-typed fields.
      case cmsId ~ stationId ~ siteType ~ siteCode ~ dataTypeId ~ valueDate ~ value ~ dateMaj ~ loginMaj ~ installationCode =>
          CmsValueStation(cmsId, stationId, siteType, siteCode, dataTypeId, valueDate, value, dateMaj, loginMaj, installationCode)

    }
  }

  /**
   * Despite its name this is a full Format, reading and writing JSON keyed by the case class field
   * names.
   */
  implicit val writes: Format[CmsValueStation] = Jsonx.formatCaseClass[CmsValueStation]
}
