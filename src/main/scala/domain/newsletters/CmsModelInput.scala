/*
 * Defines an all-optional CMS model record with a Play JSON format for reading and writing it.
 */
package domain.newsletters

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import org.joda.time.DateTime

/**
 * Each field is an Option, so a JSON object that lacks a key yields None for it instead of failing
 * the read.
 */
case class CmsModelInput (categoryId: Option[Int], title: Option[String], subTitle: Option[String], planification: Option[String],
                          hourGeneration: Option[DateTime], hourPublication: Option[DateTime], recipients: Option[String],
                          documentModel: Option[String], startDate: Option[DateTime],
                          endDate: Option[DateTime], loginMaj: Option[String], dateMaj: Option[DateTime], mailTemplate: Option[String],
                          levelContent: Option[Int], comment: Option[String])

object CmsModelInput{
  import fr.aquasys.utils.DateTimeFormatUtil._

  /**
   * This builds a full Format, used for writes as well as reads; the DateTime fields depend on
   * implicits from the import above.
   */
  implicit val cmsModelInputRead = Jsonx.formatCaseClass[CmsModelInput]
}
