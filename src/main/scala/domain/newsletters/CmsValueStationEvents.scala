/*
 * Models an event attached to a CMS value, with an optional station, site, date, comment and
 * update audit. It provides a Play JSON format and an Anorm row parser that reads these from a SQL
 * row.
 */
package domain.newsletters

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser._
import anorm._
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

case class CmsValueStationEvents(cmsId : Int, stationId : Option[Int], siteType : Option[Int], siteCode : Option[Int], eventDate : Option[DateTime],
                                comment : Option[String], dateMaj : Option[DateTime], loginMaj : Option[String])
object CmsValueStationEvents {

  /**
   * The JSON keys are the Scala field names (siteType, eventDate), not the SQL column names.
   */
  implicit val writes: Format[CmsValueStationEvents] = Jsonx.formatCaseClass[CmsValueStationEvents]
  
  implicit val parser: RowParser[CmsValueStationEvents] = {
    // Only cmsid is required, so a NULL there fails the row. NULL in any other column becomes
    // None.
    get[Int]("cmsid") ~
      get[Option[Int]]("stationid") ~
      get[Option[Int]]("typeSite") ~
      get[Option[Int]]("codeSite") ~
      get[Option[DateTime]]("dateEvenement") ~
      get[Option[String]]("commentaire") ~
      get[Option[DateTime]]("dateMaj") ~
      get[Option[String]]("loginMaj") map {
        // Columns map to constructor arguments by position, so typeSite fills siteType and
        // codeSite fills siteCode.
        case cmsid ~ stationid ~ typeSite ~ codeSite ~ dateEvenement ~ commentaire ~ dateMaj ~ loginMaj =>
          CmsValueStationEvents(cmsid, stationid, typeSite, codeSite, dateEvenement, commentaire, dateMaj, loginMaj)
      }
  }
}
