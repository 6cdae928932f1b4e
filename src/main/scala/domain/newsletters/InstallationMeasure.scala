/*
 * Models one measurement row of an installation, read from SQL results through Anorm row parsers
 * and turned into JSON through macro-derived play-json formats. All seven fields are optional
 * text, so a NULL column becomes None rather than failing the row.
 */
package domain.newsletters

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.~
import anorm.RowParser
import play.api.libs.json.{Format, Writes}

case class InstallationMeasure(
  ouvrageName: Option[String],     // Nom d'ouvrage
  measureDate: Option[String],     // Date mesure
  measure: Option[String],         // Mesure
  measureRule: Option[String],     // Mesure moyenne (règlementaire)
  measureMin: Option[String],      // Mesure min
  measureMax: Option[String],      // Mesure max
  measureComment: Option[String]   // Commentaire mesure
)

object InstallationMeasure {
  implicit val installationMeasureWrites: Writes[InstallationMeasure] = Jsonx.formatCaseClass[InstallationMeasure]
  implicit val installationMeasureRead: Format[InstallationMeasure] = Jsonx.formatCaseClass[InstallationMeasure]

  /**
   * Builds a (name, site code, installation code) tuple; these columns are not optional, so a NULL
   * or missing one fails the row parse.
   */
  implicit val nameCodeSiteParser: RowParser[(String, Int, Long)] = {
    get[String]("nom") ~
      get[Int]("codesite") ~
      get[Long]("codeinstallation") map {
      case nom ~ codeSite ~ codeInstallation => (nom, codeSite, codeInstallation)
    }
  }

  implicit val parser: RowParser[InstallationMeasure] = {
    // Each column maps to the field of the same position; note that mesuremoyenne fills
    // measureRule.
    get[Option[String]]("ouvragenom") ~
      get[Option[String]]("datemesure") ~
      get[Option[String]]("mesure") ~
      get[Option[String]]("mesuremoyenne") ~
      get[Option[String]]("mesuremin") ~
      get[Option[String]]("mesuremax") ~
      get[Option[String]]("mesurecommentaire") map {
      // The pattern must list the parts in the same order as the chained getters above.
      case ouvrageName ~ measureDate ~ measure ~ measureRule ~ measureMin ~ measureMax ~ measureComment =>
        InstallationMeasure(ouvrageName, measureDate, measure, measureRule, measureMin, measureMax, measureComment)
    }
  }
}
