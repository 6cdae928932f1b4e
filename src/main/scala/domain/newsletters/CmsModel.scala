/*
 * Describes a newsletter CMS model and converts it both ways with Play JSON and from SQL rows with
 * Anorm. The JSON format and the row parser build the same case class, so a new field must be
 * added to the case class, the parser chain and the constructor call.
 */
package domain.newsletters

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import org.joda.time.DateTime
import play.api.libs.json.Format
import anorm.SqlParser.get
import anorm.~
import fr.aquasys.utils.DateTimeFormatUtil._

/**
 * Only modelId is required. Every other field is an Option, so a NULL column gives None.
 */
case class CmsModel (modelId : Int,
                     categoryId: Option[Int],
                     title: Option[String],
                     subTitle: Option[String],
                     planification: Option[String],
                     hourGeneration: Option[DateTime],
                     hourPublication: Option[DateTime],
                     recipients: Option[String],
                     documentModel: Option[String],
                     startDate: Option[DateTime],
                     endDate : Option[DateTime],
                     loginMaj : Option[String],
                     dateMaj : Option[DateTime],
                     mailTemplate: Option[String],
                     levelContent: Option[Int],
                     comment: Option[String]
                    )

object CmsModel {
  /**
   * Jsonx derives both reads and writes. DateTime fields depend on implicits from the wildcard
   * imports.
   */
  implicit val cmsModelRead: Format[CmsModel] = Jsonx.formatCaseClass[CmsModel]
  implicit val parser = {
    // Column names must match the query's result columns. A missing column or a NULL idmodele
    // makes the row parse fail.
    get[Int]("idmodele") ~
      get[Option[Int]]("categoryid") ~
      get[Option[String]]("titre") ~
      get[Option[String]]("soustitre") ~
      get[Option[String]]("planification") ~
      get[Option[DateTime]]("heuregeneration") ~
      get[Option[DateTime]]("heurepublication") ~
      get[Option[String]]("destinataires") ~
      get[Option[String]]("modeledocument") ~
      get[Option[DateTime]]("datedebut") ~
      get[Option[DateTime]]("datefin") ~
      get[Option[String]]("loginmaj") ~
      get[Option[DateTime]]("datemaj") ~
      get[Option[String]]("modelemail") ~
      get[Option[Int]]("levelcontent") ~
      get[Option[String]]("commentaire") map {
      case modelId ~ categoryid ~ titre ~ soustitre ~ planification ~ heuregeneration ~ heurepublication ~ destinataires ~ modeledocument ~datedebut ~ datefin~ loginmaj~ datemaj~ modelemail~ levelcontent ~ commentaire =>
        // Arguments are positional and several share a type, so swapping titre and soustitre would
        // still compile but fill the wrong fields.
        CmsModel(modelId, categoryid, titre, soustitre, planification, heuregeneration, heurepublication, destinataires, modeledocument,datedebut,datefin,loginmaj,datemaj,modelemail, levelcontent, commentaire)
    }
  }
}
