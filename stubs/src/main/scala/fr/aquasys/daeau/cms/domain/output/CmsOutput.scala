// Stand-in for the maker's library fr.aquasys.daeau.cms.domain.output: a cms as it is read.
package fr.aquasys.daeau.cms.domain.output

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.cms.domain.{CmsDescription, CmsDocumentOutput}
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.Format

case class CmsOutput(id: Int, title: String, comment: Option[String], idCategory: Int, categoryWPName: Option[String],
                     subtitle: Option[String], author: Option[String], footer: Option[String],
                     footerContent: Option[String], link: Option[String], lang: Option[String], status: Option[Int],
                     dateDebut: Option[DateTime], dateFin: Option[DateTime], levelContent: Option[Int],
                     updateDate: Option[DateTime], place: Option[String], x: Option[Double], y: Option[Double],
                     projection: Option[Int], idContent: Option[Int], sender: Option[String], login: Option[String],
                     cmsDocument: Seq[CmsDocumentOutput], displayOnHome: Option[Boolean], modelId: Option[Int],
                     newsletter: Option[Boolean], mailReceivers: Seq[String], cmsDescriptions: Seq[CmsDescription])

object CmsOutput {
  implicit val cmsOutputFormat: Format[CmsOutput] = Jsonx.formatCaseClass[CmsOutput]
}
