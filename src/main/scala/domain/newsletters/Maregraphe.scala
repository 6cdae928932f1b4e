/*
 * Maps one SQL result row into a Maregraphe with eight optional fields, and derives its JSON
 * reading and writing from the case-class fields through Jsonx.
 */
package domain.newsletters

import ai.x.play.json.Jsonx
import anorm.{RowParser, SqlParser, ~}
import ai.x.play.json.Encoders.encoder
import play.api.libs.json.{Format, Writes}

/**
 * Every field is an Option, so a NULL column becomes None instead of failing the row parse.
 */
case class Maregraphe(maregraphe: Option[String],
                      coeffAM: Option[Int],
                      coeffPM: Option[Int],
                      hauteMerAM: Option[String],
                      hauteMerPM: Option[String],
                      basseMerAM: Option[String],
                      basseMerPM: Option[String],
                      biefMaregraphe: Option[String])

object Maregraphe {

  /**
   * Both vals derive their JSON from the case-class field names, so keys are, for example, coeffAM
   * and hauteMerPM.
   */
  implicit val maregrapheWrites: Writes[Maregraphe] =
    Jsonx.formatCaseClassUseDefaults[Maregraphe]

  implicit val maregrapheRead: Format[Maregraphe] = Jsonx.formatCaseClassUseDefaults[Maregraphe]
  implicit val parser: RowParser[Maregraphe] = {

    import SqlParser.get

    // The order of the columns must match the order of the fields. The name comes from "nom" and
    // the bief from "libelle".
    get[Option[String]]("nom") ~
      get[Option[Int]]("coeffam") ~
      get[Option[Int]]("coeffpm") ~
      get[Option[String]]("hautemeram") ~
      get[Option[String]]("hautemerpm") ~
      get[Option[String]]("bassemeram") ~
      get[Option[String]]("bassemerpm") ~
      get[Option[String]]("libelle") map {
      // The pattern unpacks the nested chain of eight results, so adding a field means extending
      // both the chain and this pattern.
      case maregraphe ~ coeffAM  ~ coeffPM ~ hauteMerAM ~ hauteMerPM ~ basseMerAM ~ basseMerPM ~ biefMaregraphe =>
        Maregraphe(maregraphe, coeffAM, coeffPM, hauteMerAM, hauteMerPM, basseMerAM, basseMerPM, biefMaregraphe)
    }
  }
}
