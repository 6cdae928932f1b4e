package domain.newsletters

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * Option fields read as None when missing from the JSON.
 */
case class NewsletterSeries(code: Option[String],
                            typeId: Int,
                            limit: Option[Int],
                            frequency: Option[String],
                            measures: Seq[NewsletterSerie])

// Written fields that are null are left out of the JSON object
object NewsletterSeries {
  /**
   * Covers both reading and writing, and needs a Format for NewsletterSerie in scope.
   */
  implicit val newsletterSeriesRead: Format[NewsletterSeries] = Jsonx.formatCaseClass[NewsletterSeries]
}
