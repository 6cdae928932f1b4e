/*
 * Converts a decoded WordPress post (six JSON fields) into a CmsOutput, keeping the id, formatted
 * title, optional body and date, and filling the remaining output fields with constants or
 * empties.
 */
package domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import domain.Wordpress.Rendered
import fr.aquasys.daeau.cms.domain.output.CmsOutput
import org.joda.time.format.DateTimeFormat
import play.api.libs.json.Format
import utils.WordpressUtils

object CmsWordpress {
  implicit val cmsWordpressFormat: Format[CmsWordpress] = Jsonx.formatCaseClass[CmsWordpress]

  def toCmsWordpressOutput(cms: CmsWordpress, getContent: Boolean, categoryName: Option[String], login: Option[String] = None): CmsOutput = {
    // The pattern expects a dash between date and time, which the replace below supplies for the
    // 'T'. Any extra suffix such as a zone makes parseDateTime throw.
    val dtf = DateTimeFormat.forPattern("YYYY-MM-dd-HH:mm:ss");

    // The body is copied only when getContent is true.
    val content = if (getContent)
      Some(cms.content.rendered)
    else
      None

    CmsOutput(
      cms.id,
      WordpressUtils.formatTitle(cms.title.rendered),
      content,
      -1,
      categoryName,
      None,
      Some("Aquasys"),
      None,
      None,
      None,
      None,
      Some(1),
      Some(dtf.parseDateTime(cms.date.replace('T', '-'))),
      None,
      None,
      None,
      None,
      None,
      None,
      None,
      None,
      None,
      login,
      Nil,
      None,
      None,
      Some(false),
      Nil,
      Nil
    )
  }
}

case class CmsWordpress(id: Int, title: Rendered, content: Rendered, categories: Seq[Int], author: Int, date: String)
