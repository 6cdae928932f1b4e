// Stand-in for the maker's library fr.aquasys.daeau.cms.domain: the cms documents, descriptions
// and categories, with their JSON formats.
package fr.aquasys.daeau.cms.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.{Format, Reads, __}

case class CmsDocument(name: String, path: String, content: String, login: Option[String],
                       dateMaj: Option[DateTime], token: Option[String], id: Option[Int] = None)

object CmsDocument {
  implicit val cmsDocumentFormat: Format[CmsDocument] = Jsonx.formatCaseClass[CmsDocument]

  /** The document as the file service takes it: the Base64 content without a data URL prefix. */
  def toFileFtp(document: CmsDocument): CmsDocument =
    document.copy(content = document.content.replaceFirst("^data:[^,]*;base64,", ""))
}

case class CmsDocumentOutput(id: Int, name: String, path: String)

object CmsDocumentOutput {
  implicit val cmsDocumentOutputFormat: Format[CmsDocumentOutput] = Jsonx.formatCaseClass[CmsDocumentOutput]
}

case class CmsDescription(id: Long, cmsId: Long, description: String)

object CmsDescription {
  implicit val cmsDescriptionFormat: Format[CmsDescription] = Jsonx.formatCaseClass[CmsDescription]
  val cmsIdRead: Reads[Long] = (__ \ "cmsId").read[Long]
}

case class CmsCategory(id: Int, title: String, comment: Option[String])

object CmsCategory {
  implicit val cmsCategoryRead: Format[CmsCategory] = Jsonx.formatCaseClass[CmsCategory]
  val idRead: Reads[Int] = (__ \ "id").read[Int]
}

object Cms {
  val idRead: Reads[Int] = (__ \ "id").read[Int]
  val idAndUserRead: Reads[(Int, String)] = ((__ \ "id").read[Int] and (__ \ "user").read[String]).tupled
}
