/*
 * Describes one row linking a CMS id to an optional obstacle, installation code, value and order,
 * read from SQL rows through Anorm and converted to and from JSON by a derived Play Format.
 */
package domain.newsletters

import anorm.{RowParser, _}
import anorm.SqlParser._

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class CmsValueObstacle(
                             cmsId: Int,
                             obstacleId: Option[Int],
                             installationCode: Option[Int],
                             value: Option[String],
                             order: Option[Int]
                           )

object CmsValueObstacle {
  implicit val writes: Format[CmsValueObstacle] = Jsonx.formatCaseClass[CmsValueObstacle]
  implicit val parser: RowParser[CmsValueObstacle] = {
    // Only cmsid is required, so a NULL there fails the row; the other four columns turn NULL into
    // None.
    get[Int]("cmsid") ~
      get[Option[Int]]("obstacleid") ~
      get[Option[Int]]("codeInstallation") ~
      get[Option[String]]("valeur") ~
      get[Option[Int]]("ordre") map {
      // Column names differ from field names, so codeInstallation fills installationCode and
      // valeur fills value.
      case cmsId ~ obstacleId ~ installationCode ~ value ~ order =>
        CmsValueObstacle(cmsId, obstacleId, installationCode, value, order)
    }

  }
}
