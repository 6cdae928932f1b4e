/*
 * Holds an optional measurement date and value that can be written to and read from JSON, with
 * Anorm row parsers for date/value pairs and site/data-type id pairs.
 */
package domain.newsletters

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format
import anorm._

case class NewsletterSerie(
  measureDate: Option[String],
  measure: Option[Float]
)

object NewsletterSerie {
  /**
   * Jsonx derives one Format from the case class fields, so it both reads and writes.
   */
  implicit val newsletterSerieRead: Format[NewsletterSerie] = Jsonx.formatCaseClass[NewsletterSerie]

  /**
   * Returns a plain tuple rather than a NewsletterSerie; both columns are non-optional, so a SQL
   * null in either fails the row.
   */
  val parser: anorm.RowParser[(String, Float)] = {
    SqlParser.get[String]("datevaleur") ~
    SqlParser.get[Float]("valeur") map {
      case datevaleur~valeur => (datevaleur, valeur)
    }
  }

    // Pairs each site code with a data type id, in that order.
    val idsWithTypesParser: anorm.RowParser[(Int, Int)] = {
    SqlParser.get[Int]("codesite") ~
    SqlParser.get[Int]("datatypeid") map {
      case codesite~datatypeid => (codesite, datatypeid)
    }
    }
}
