/*
 * Turns a database row or JSON into one obstacle model record. The implicit parser and JSON format
 * let query and serialization code pick it up without naming it.
 */
package domain.newsletters

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser._
import anorm.{RowParser, ~}
import play.api.libs.json.Format

case class CmsObstacleModel(modelId: Int,
                            obstacleId: Option[Int],
                            installationCode: Option[Int],
                            defaultValue: Option[String],
                            order: Option[Int])

object CmsObstacleModel {
  /**
   * JSON keys follow the case class field names, not the database column names the parser reads.
   */
  implicit val cmsObstacleModelRead: Format[CmsObstacleModel] = Jsonx.formatCaseClass[CmsObstacleModel]

  implicit val parser: RowParser[CmsObstacleModel] = {
      // Only idmodele is read as non-optional, so a NULL there fails the row parse; the other four
      // columns become None when NULL.
      get[Int]("idmodele") ~
      get[Option[Int]]("obstacleid") ~
      get[Option[Int]]("codeinstallation") ~
      get[Option[String]]("valeurdefaut") ~
      get[Option[Int]]("ordre") map {
      // The destructuring must keep the same order as the column chain above, since fields are
      // matched by position.
      case modelId ~ obstacleId ~ installationCode ~ defaultValue ~ order =>
        CmsObstacleModel(modelId, obstacleId, installationCode, defaultValue, order)
    }
  }
}
