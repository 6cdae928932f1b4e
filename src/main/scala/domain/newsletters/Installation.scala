/*
 * Models an installation as an optional label and comment, with play-json formats and an Anorm row
 * parser mapping the "nom" column to label.
 */
package domain.newsletters

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.{~, RowParser, SqlParser}
import play.api.libs.json._

case class Installation(label: Option[String], comment: Option[String])

object Installation {
  implicit val installationWrites: Writes[Installation] = Jsonx.formatCaseClass[Installation]
  implicit val installationRead: Format[Installation]   = Jsonx.formatCaseClass[Installation]

  implicit val parser: RowParser[Installation] = {
    // Both columns are read as Option, so a SQL NULL yields None instead of failing the row.
    SqlParser.get[Option[String]]("nom") ~ SqlParser.get[Option[String]]("comment") map {
      case label ~ comment =>
        new Installation(label, comment)
    }
  }
}
