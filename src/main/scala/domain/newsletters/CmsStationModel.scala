/*
 * Describes one station model row, loaded from SQL through Anorm and exchanged as JSON through
 * Play. Only modelId is required; every other field may be absent.
 */
package domain.newsletters

import play.api.libs.json.Format

case class CmsStationModel(val modelId: Int,
                               val stationId: Option[Int],
                               val siteType: Option[Int],
                               val siteCode: Option[Int],
                               val dataTypeId: Option[Int],
                               val timeAbsence: Option[Int],
                               val installationCode: Option[Int],
                               val order: Option[Int],
                               val reference: Option[Boolean],
                               val referenceName: Option[String],
                               val regrouping : Option[String],
                               val limit : Option[Int],
                               val displayMode: Option[Int]
                              )

object CmsStationModel {

  import ai.x.play.json.Encoders.encoder
  import ai.x.play.json.Jsonx
  import anorm.SqlParser.get
  import anorm.~
  /**
   * Jsonx derives both reading and writing JSON, with the Scala field names as keys rather than
   * the SQL column names.
   */
  implicit val cmsStationModelRead: Format[CmsStationModel] = Jsonx.formatCaseClass[CmsStationModel]
  /**
   * Maps each named column to one field. A NULL idModele fails the row. A NULL in any other column
   * becomes None.
   */
  implicit val parser = get[Int]("idModele") ~
    get[Option[Int]]("stationid") ~
    get[Option[Int]]("typeSite") ~
    get[Option[Int]]("codeSite") ~
    get[Option[Int]]("dataTypeId") ~
    get[Option[Int]]("delaiAbsence") ~
    get[Option[Int]]("codeinstallation") ~
    get[Option[Int]]("ordre") ~
    get[Option[Boolean]]("reference") ~
    get[Option[String]]("nomreference") ~
    get[Option[String]]("regroupement") ~
    get[Option[Int]]("limite") ~
    get[Option[Int]]("modeaffichage") map {
    // Values are bound by position, so changing the field order means reordering both this pattern
    // and the constructor call to match the chain above.
    case modelId ~ stationId ~ siteType ~ siteCode ~ dataTypeId ~ timeAbsence ~ installationCode ~ order ~ reference ~ referenceName ~ regrouping ~ limit ~ displayMode => CmsStationModel(modelId, stationId, siteType, siteCode, dataTypeId, timeAbsence, installationCode, order, reference, referenceName, regrouping, limit, displayMode)
  }

}
