// Stand-in for the maker's library fr.aquasys.daeau.cms.domain.input: what a cms, a category and a
// description are written from.
package fr.aquasys.daeau.cms.domain.input

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.cms.domain.CmsDocument
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.{Format, Reads, __}

case class CmsInput(title: String, subtitle: Option[String], idCategory: Int, comment: Option[String],
                    author: Option[String], footer: Option[String], footerContent: Option[String],
                    link: Option[String], lang: Option[String], status: Option[Int],
                    dateDebut: Option[DateTime], dateFin: Option[DateTime], levelContent: Option[Int],
                    updateDate: Option[DateTime], place: Option[String], x: Option[Double], y: Option[Double],
                    projection: Option[Int], idContent: Option[Int], sender: Option[String],
                    displayOnHome: Option[Boolean], cmsDocument: Seq[CmsDocument], newsletter: Option[Boolean],
                    mailReceivers: Option[Seq[String]], dontGenerateNewsletter: Option[Boolean],
                    withoutInitModelValue: Option[Boolean], modelId: Option[Int])

object CmsInput {
  implicit val cmsInputRead: Format[CmsInput] = Jsonx.formatCaseClass[CmsInput]
  /** The cms fields with its "id" beside them. */
  val cmsInputIdRead: Reads[(CmsInput, Int)] = (__.read[CmsInput] and (__ \ "id").read[Int]).tupled
}

case class CmsCategoryInput(title: String, comment: Option[String])

object CmsCategoryInput {
  implicit val cmsCategoryInputRead: Format[CmsCategoryInput] = Jsonx.formatCaseClass[CmsCategoryInput]
}

case class CmsDescriptionInput(cmsId: Long, description: String)

object CmsDescriptionInput {
  implicit val cmsDescriptionInputRead: Format[CmsDescriptionInput] = Jsonx.formatCaseClass[CmsDescriptionInput]
}
