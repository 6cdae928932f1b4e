/*
 * Serves CMS content requests from JSON messages. Each public handler validates the message with
 * one of the Reads below, calls the DAOs and returns a JSON string: the result, or an object with
 * an "error" code such as 400 or 404. Stored pages are merged with posts fetched from a
 * help-centre service that needs a bearer token from getToken. Newsletter models work in a fixed
 * order. initializeModelValues first fills a page's station and tide-gauge values, then
 * getNewsletterPdfParams reads those values into a JSON payload, and exportRPC renders it as a
 * PDF. The PDF is attached as a CmsDocument and can be mailed by checkAutomaticSending. Uploaded
 * documents are renamed by formatDoc and registered or removed through fileDao alongside the
 * database rows.
 */
package controllers

import java.io.File
import java.text.SimpleDateFormat
import javax.inject.{Inject, Singleton}

import constants.{TreatmentConstants, WordpressConstants}
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import dao.itf.{CmsNewslettersDao, CmsManagerDao}
import domain.CmsWordpress
import domain.newsletters._
import org.joda.time.format.DateTimeFormat
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json._
import play.api.libs.ws.{WSClient, WSRequest}
import fr.aquasys.rabbitmq.api.application.constants.StatisticEventTypeConstants.CMS
import fr.aquasys.rabbitmq.util.{LogUtil, StatUtil}
import rpc.{ExportRPC, FileRPC}
import fr.aquasys.daeau.cms.domain._
import fr.aquasys.daeau.cms.domain.input.{CmsCategoryInput, CmsDescriptionInput, CmsInput}
import fr.aquasys.daeau.cms.domain.output.CmsOutput
import fr.aquasys.daeau.cms.itf.{CmsDao, CmsCategoryDao}
import fr.aquasys.constants.StationTypeConstants._
import fr.aquasys.utils.StationTypeUtil.{StationTypeCode, StationType}
import fr.aquasys.utils.FileUtil
import utils.CommonReadUtil
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import fr.aquasys.utils.communication.MailUtils
import fr.aquasys.utils.DateUtil._
import utils.WordpressUtils._

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.concurrent.ExecutionContext.Implicits.global
import scala.io.{BufferedSource, Source}
import scala.util.{Failure, Success, Try}

/**
 * A single instance is shared by all callers. The only state it holds is the immutable readers and
 * constants below, so handlers carry no per-request state between calls.
 */
@Singleton
class CmsEventsController @Inject() (implicit ws: WSClient, cmsDao: CmsDao, fileDao: FileRPC,
                                     cmsCategoryDao: CmsCategoryDao, sieauParametersDao: SieauParametersDao,
                                     logUtil: LogUtil, cmsNewslettersDao : CmsNewslettersDao, statUtil: StatUtil,
                                     mailUtils: MailUtils, exportRPC: ExportRPC, cmsManagerDao: CmsManagerDao) {

  import CmsDescription._
  import CommonReadUtil._

  /**
   * Name of the environment variable for the folder that holds report templates and, under its
   * MAIL subfolder, HTML mail templates.
   */
  val modelsEnv : String = "MODELS_DIRECTORY"
  /**
   * Name of the environment variable for the folder where generated newsletter PDFs are written.
   * getCmsPaths throws if it is unset.
   */
  val cmsEnv : String = "CMS_DIRECTORY"
  /**
   * Reads the bearer token from the token-endpoint reply; a reply without a string "token" field
   * makes getToken return None.
   */
  val tokenWPRead: Reads[String] = (__ \ "token").read[String]
  /**
   * Prefix joined to the token to build the Authorization header value, so token "abc" is sent as
   * "Bearer abc"; the trailing space is required.
   */
  val string_entete_token: String             = "Bearer "
  /**
   * Prefix for log lines written when logging the service's own error message fails; the stack
   * trace is appended after it.
   */
  val string_error: String = "No Descriptif error message "
  /**
   * Expects both "user" and "modelInput"; a missing field fails the whole message and the handler
   * answers 400.
   */
  val cmsModelInputRead: Reads[(String, CmsModelInput)] =
    ((__ \ "user").read[String] and (__ \ "modelInput").read[CmsModelInput](CmsModelInput.cmsModelInputRead)).tupled
  val cmsModelRead: Reads[(String, CmsModel)] =
    ((__ \ "user").read[String] and (__ \ "model").read[CmsModel](CmsModel.cmsModelRead)).tupled
  val cmsStationsModelsRead: Reads[Seq[CmsStationModel]] = (__ \ "cmsStationsModels").read[Seq[CmsStationModel]]
  val cmsObstaclesModelsRead: Reads[Seq[CmsObstacleModel]] = (__ \ "cmsObstaclesModels").read[Seq[CmsObstacleModel]]
  val cmsTideGaugesModelsRead: Reads[Seq[CmsTideGaugeModel]] = (__ \ "cmsTideGaugesModels").read[Seq[CmsTideGaugeModel]]
  val cmsStationsRead: Reads[Seq[CmsValueStation]] = (__ \ "cmsStations").read[Seq[CmsValueStation]]
  val cmsObstaclesRead: Reads[Seq[CmsValueObstacle]] = (__ \ "cmsObstacles").read[Seq[CmsValueObstacle]]
  val cmsTideGaugesRead: Reads[Seq[CmsValueTideGauge]] = (__ \ "cmsTideGauges").read[Seq[CmsValueTideGauge]]
  /**
   * startDate is optional and parsed with the shared datetimeFormat; when present, it is passed
   * down to value initialisation and series lookup for regeneration.
   */
  val cmsRegenerateRead: Reads[(Int, Int, Option[DateTime])] =
    ((__ \ "modelId").read[Int] and (__ \ "cmsId").read[Int] and (__ \ "startDate").readNullable[DateTime](datetimeFormat)).tupled
  /**
   * Both fields are optional, so an empty object validates to (None, None) and getAllCms returns
   * every page.
   */
  val moduleAndLangRead: Reads[(Option[String], Option[String])] =
    ((__ \ "module").readNullable[String] and (__ \ "lang").readNullable[String]).tupled
  /**
   * Shares the "cmsDescriptions" key with readCmsDescriptionsIds, but here it must hold
   * description objects; the delete reader expects plain numeric ids.
   */
  val readCmsDescriptionsInput: Reads[Seq[CmsDescriptionInput]] = (__ \ "cmsDescriptions").read[Seq[CmsDescriptionInput]]
  val readCmsDescriptionsIds: Reads[Seq[Long]] = (__ \ "cmsDescriptions").read[Seq[Long]]
  /**
   * All three fields are required; a message without "lang" fails here and never reaches the
   * help-centre fallback.
   */
  val idAndUserAndLangRead: Reads[(Int, String, String)] = ((__ \ "id").read[Int] and (__ \ "user").read[String] and (__ \ "lang").read[String]).tupled
  /**
   * Only idCategory is required; module and lang select the language-filtered query in
   * getCmsWithIdCategory.
   */
  val idCategoryModuleLangRead: Reads[(Int, Option[String], Option[String])] = ((__ \ "idCategory").read[Int] and (__ \ "module").readNullable[String] and (__ \ "lang").readNullable[String]).tupled


  /**
   * Find all cms
   */
  def getAllCms(message : JsValue, headers : Map[String, Any], module : String, user : String): String = {
    // The module and lang read here come from the message body and shadow the method's own module
    // argument, which this handler ignores.
    message.validate[(Option[String], Option[String])](moduleAndLangRead)
      .fold(
        error => {
          logUtil.error(s"Can't get cms:\n${JsError.toJson(error).toString()}")
          Json.obj(
            "error" -> 400
          ).toString
        },
        readValues => {
          val (module, lang) = readValues
          // The language filter applies only when the body's module is "Observatoire" and a lang
          // is given; an absent module counts as "WEB", so it always falls back to the unfiltered
          // query.
          val result = if (module.getOrElse("WEB") == "Observatoire" && lang.isDefined) cmsDao.getAllWithLang(lang.get)
          else cmsDao.getAll

          // Help-centre posts are appended after the stored pages on every call. When the remote
          // fetch fails, getWPCms returns an empty list, so the stored pages still come back.
          Json.toJson(result++getWPCms).toString
        })
  }

  /**
   * The body must match cmsIdRead from CommonReadUtil; the descriptions come back as a JSON array
   * in whatever order the DAO returns them.
   */
  def getAllDescriptionsByCmsId(message : JsValue, headers : Map[String, Any], module : String, user : String) : String = {
    message.validate[Long](cmsIdRead)
      .fold(
        error => {
          logUtil.error(s"Can't get cms descriptions by cms id:\n${JsError.toJson(error).toString()}")
          Json.obj(
            "error" -> 400
          ).toString
        },
        cmsId =>
          Json.toJson(
            cmsDao.getAllDescriptionsByCmsId(cmsId)
          ).toString
      )
  }

  /**
   * Inserts every description in one DAO call and returns that call's result serialised as JSON.
   */
  def addCmsDescriptions(message : JsValue, headers : Map[String, Any], module : String, user : String) : String = {
    message.validate[Seq[CmsDescriptionInput]](readCmsDescriptionsInput)
      .fold(
        error => {
          logUtil.error(s"Can't add cms descriptions:\n${JsError.toJson(error).toString()}")
          Json.obj(
            "error" -> 400
          ).toString
        },
        cmsDescriptionsInput =>
          Json.toJson(
            cmsDao.addCmsDescriptions(cmsDescriptionsInput)
          ).toString
      )
  }

  /**
   * Takes a list of description ids; an empty list validates and is passed to the DAO unchanged.
   */
  def deleteCmsDescriptions(message : JsValue, headers : Map[String, Any], module : String, user : String) : String = {
    message.validate[Seq[Long]](readCmsDescriptionsIds)
      .fold(
        error => {
          logUtil.error(s"Can't delete cms descriptions:\n${JsError.toJson(error).toString()}")
          Json.obj(
            "error" -> 400
          ).toString
        },
        cmsDescriptionsIds =>
          Json.toJson(
            cmsDao.deleteCmsDescriptions(cmsDescriptionsIds)
          ).toString
      )
  }

  /**
   * Ignores the message entirely and returns every stored page, without the help-centre posts that
   * getAllCms adds.
   */
  def getCms(message : JsValue, headers : Map[String, Any], module : String, user : String) : String = {
    Json.toJson(cmsDao.getAll).toString()
  }

  /**
   * Reads the base URL from the urlHelpCenter parameter, with a built-in fallback, and ensures it
   * ends with a slash, so "base" becomes "base/"; endpoint paths from WordpressConstants are
   * appended straight after it.
   */
  private def getHelpCenterURL() : String = {
    val url = sieauParametersDao.getString("urlHelpCenter").getOrElse("https://help.example/")

    if (url.endsWith("/")) {
      url
    } else {
      url + "/"
    }
  }

  /**
   * A timeout after 20 seconds, a body that is not JSON, or a JSON that does not match CmsWordpress
   * gives an empty list.
   */
  def getWPCms: Seq[CmsOutput]={
    // Fetches a fresh token on every call; no token is cached between requests.
    getToken(createWordpressToken) match {
      case Some(token) =>
        val url : String =  getHelpCenterURL() + WordpressConstants.pathPosts
        val headers =  ("Authorization", s"$string_entete_token$token")
        val request : WSRequest = ws.url(url).withHeaders(headers)
        // Try around the await turns a timeout, transport failure or non-JSON body into JsNull.
        // JsNull then fails validation below, giving the empty list.
        val resultCall : JsValue = Try(Await.result(request.get(), 20 seconds).json).getOrElse(JsNull)

        resultCall.validate[Seq[CmsWordpress]].fold(
          error => {
            logUtil.error(JsError.toJson(error).toString())
            try {
              logUtil.error(s"Error during call post on wordpress : $error")
            } catch {
              case e : Exception => logUtil.error(string_error + e.getStackTrace.mkString("\n"))
            }
            Seq.empty
          },
          articles => {
            // Posts are grouped by their first category id only, so a post listed in several
            // categories appears once, under the first.
            val groupByWPCategory : Map[Int, Seq[CmsWordpress]] = articles.groupBy { article =>
              article.categories.head
            }
            // getCategoryName is called once per distinct category, not once per post, and each
            // call fetches the full category list again; the order of the merged result follows
            // the map, not the remote order.
            groupByWPCategory.flatMap { case(id, entry) =>
              val categoryName = getCategoryName(id, token)
              entry.map {
                c =>
                  CmsWordpress.toCmsWordpressOutput(c,false,categoryName)
              }
            }.toSeq
          }
        )
      case None =>
        logUtil.error("No token found")
        Seq.empty
    }
  }

  /**
   * Any failure of the POST itself, including the 10-second timeout, or a body that is not JSON, is
   * logged and gives None.
   */
  def getToken(body: JsValue): Option[String] = {
    // Both the request and the JSON parse sit inside Try, so any exception ends in the Failure
    // branch and is logged by its message.
    Try {
      val requestToken : WSRequest = ws.url(getHelpCenterURL() + WordpressConstants.pathToken)
      // The body comes from createWordpressToken in WordpressUtils and is posted as-is; the wait
      // is capped at 10 seconds, half the posts timeout.
      Await.result(requestToken.post(body), 10.seconds).json
    } match {
      case Success(result) =>
        result.validate[String]( tokenWPRead ).fold(
          error => {
            logUtil.error(JsError.toJson(error).toString())
            None
          },
          token => {
            Some(token)
          }
        )
      case Failure(error) =>
        logUtil.error(error.getMessage)
        None
    }

  }

  /**
   * Returns the name of the category with the given id, None when no category has that id or it
   * has no string name, and Some("Error") when the reply is not a JSON array.
   */
  def getCategoryName(id : Int, token :  String) : Option[String] = {
    val url : String =  getHelpCenterURL() + WordpressConstants.pathCategories
    val headers =  ("Authorization", s"$string_entete_token$token")
    val request : WSRequest = ws.url(url).withHeaders(headers)
    // The mapping runs inside the future and the whole result is awaited for at most 20 seconds;
    // unlike getWPCms, a timeout here is not caught and reaches the caller as an exception.
    Await.result(request.get().map {
      response =>
        // A non-JSON body becomes JsNull here, which fails the array check. Logging
        // "DescriptifError" then throws when the body cannot be parsed again, and the catch writes
        // the stack trace instead.
        Try(response.json).getOrElse(JsNull).validate[JsArray].fold(
          error => {
            logUtil.error(JsError.toJson(error).toString())
            try {
              logUtil.error((response.json \ "DescriptifError").as[String])
            } catch {
              case e : Exception => logUtil.error(string_error + e.getStackTrace.mkString("\n"))
            }
            Some("Error")
          },
          categories => {
            // Every entry must carry an integer "id"; .as throws if one does not, which escapes
            // this method.
            val category = categories.value.find(categoryJson => (categoryJson \ "id").as[Int] == id)
            category match {
              case Some(category)=>
                (category \ "name").asOpt[String]
              case None => None
            }
          }
        )

    }, 20 seconds)
  }

  /**
   * Find one cms
   */
  def getCmsWithIdAndLang(message : JsValue, headers : Map[String, Any], module : String, user : String): String = {

    // The user inside the body, not the method argument, is the one recorded in the view statistic
    // below.
    message.validate[(Int, String, String)](idAndUserAndLangRead)
      .fold(
        error => {
          logUtil.error(s"Can't get cms:\n${JsError.toJson(error).toString()}")
          Json.obj(
            "error" -> 400
          ).toString
        },
        readValues => {
          val (id, user, lang) = readValues
          // A stored page is returned first. Only when none exists for this id and language is the
          // id reused as a help-centre post id, and the language is not sent.
          cmsDao.getWithLang(id, lang) match {
            case Some(cms) =>
              statUtil.createStat(user, CMS, cms.idCategory.toString, "", Some(cms.title))

              Json.toJson(cms).toString
            case None => // No cms found in database, try on wordpress
              getToken(createWordpressToken) match {
                case Some(token) =>
                  val url : String =  getHelpCenterURL() + WordpressConstants.pathPost + id
                  val headers =  ("Authorization", s"$string_entete_token$token")
                  val request : WSRequest = ws.url(url).withHeaders(headers)
                  // This fetch is not wrapped in Try, so a timeout or a non-JSON body raises out
                  // of the handler instead of returning the 404 object.
                  val resultCall : JsValue = Await.result(request.get(), 20 seconds).json

                  resultCall.validate[CmsWordpress]( CmsWordpress.cmsWordpressFormat ).fold(
                    error => {
                      logUtil.error(JsError.toJson(error).toString())
                      try {
                        logUtil.error(s"Error during call post on wordpress : $error")
                      } catch {
                        case e : Exception => logUtil.error(string_error + e.getStackTrace.mkString("\n"))
                      }
                      Json.obj(
                        "error" -> 404
                      ).toString
                    },
                    article => {
                      // The post's first category names it, matching the grouping rule in
                      // getWPCms. The second argument is true here and false in the list view, so
                      // single-post output differs from list output.
                      val categoryName = getCategoryName(article.categories.head,token)
                      val result = CmsWordpress.toCmsWordpressOutput(article,true,categoryName)
                      statUtil.createStat(user, CMS, result.idCategory.toString, "", Some(result.title))
                      Json.toJson(result)
                        .toString
                    }
                  )
                case None =>
                  logUtil.error("No token found")
                  Json.obj(
                    "error" -> 404
                  ).toString
              }
          }
        })
  }

  /**
   * Same flow as getCmsWithIdAndLang but without a language: a stored page by id first, then the
   * help-centre post with the same numeric id, with a statistic recorded on either hit.
   */
  def getCmsWithId(message : JsValue, headers : Map[String, Any], module : String, user : String): String = {

    message.validate[(Int, String)](Cms.idAndUserRead)
      .fold(
        error => {
          logUtil.error(s"Can't get cms:\n${JsError.toJson(error).toString()}")
          Json.obj(
            "error" -> 400
          ).toString
        },
        readValues => {
          val (id, user) = readValues
          cmsDao.get(id) match {
            case Some(cms) =>
              statUtil.createStat(user, CMS, cms.idCategory.toString, "", Some(cms.title))

              Json.toJson(cms).toString
            case None => // No cms found in database, try on wordpress
              getToken(createWordpressToken) match {
                case Some(token) =>
                  val url : String =  getHelpCenterURL() + WordpressConstants.pathPost + id
                  val headers =  ("Authorization", s"$string_entete_token$token")
                  val request : WSRequest = ws.url(url).withHeaders(headers)
                  val resultCall : JsValue = Await.result(request.get(), 20 seconds).json

                  resultCall.validate[CmsWordpress]( CmsWordpress.cmsWordpressFormat ).fold(
                    error => {
                      logUtil.error(JsError.toJson(error).toString())
                      try {
                        logUtil.error(s"Error during call post on wordpress : $error")
                      } catch {
                        case e : Exception => logUtil.error(string_error + e.getStackTrace.mkString("\n"))
                      }
                      Json.obj(
                        "error" -> 404
                      ).toString
                    },
                    article => {
                      val categoryName = getCategoryName(article.categories.head,token)
                      val result = CmsWordpress.toCmsWordpressOutput(article,true,categoryName)
                      statUtil.createStat(user, CMS, result.idCategory.toString, "", Some(result.title))
                      Json.toJson(result)
                        .toString
                    }
                  )
                case None =>
                  logUtil.error("No token found")
                  Json.obj(
                    "error" -> 404
                  ).toString
              }
          }
        })
  }

  /**
   * Returns the pages of one category, filtered by language only for the Observatoire module;
   * help-centre posts are not merged here.
   */
  def getCmsWithIdCategory(message : JsValue, headers : Map[String, Any], module : String, user : String): String = {
    message.validate[(Int, Option[String], Option[String])](idCategoryModuleLangRead)
      .fold(
        error => {
          logUtil.error("Can't read cms category :\n" + JsError.toJson(error).toString())
          Json.obj(
            "error" -> 400
          ).toString
        },
        readValues => {
          val (idCategory, module, lang) = readValues

          val result = if (module.getOrElse("WEB") == "Observatoire" && lang.isDefined) cmsDao.getByCategoryIdWithLang(idCategory, lang.get)
          else cmsDao.getByCategoryId(idCategory)

          Json.toJson(result).toString
        })
  }

  def getCmsCategory(message : JsValue, headers : Map[String, Any], module : String, user : String) : String = {
    Json.toJson(cmsCategoryDao.getAll).toString()
  }

  /**
   * Answers 400 for an unreadable id and 404 when no category matches.
   */
  def getCmsCategoryWithId(message : JsValue, headers : Map[String, Any], module : String, user : String) : String = {

    message.validate[Int](CmsCategory.idRead)
    .fold(
      error => {
        logUtil.error(s"Can't get cms category:\n${JsError.toJson(error).toString()}")
        Json.obj(
          "error" -> 400
        ).toString
      },
      read => {
        cmsCategoryDao.getCmsCategory(read) match {
          case Some(cmsCategory) =>
            Json.toJson(cmsCategory).toString()
          case None =>
            Json.obj(
              "error" -> 404
            ).toString
        }
      })
  }

  /**
   * Returns every newsletter model without reading the message.
   */
  def getAllCmsModel(message : JsValue, headers : Map[String, Any], module : String, user : String) : String = {

    Json.toJson(cmsNewslettersDao.getAllCmsModels).toString()
  }

  /**
   * Answers 404 when the id is well formed but no model has it.
   */
  def getCmsModel(message : JsValue, headers : Map[String, Any], module : String, user : String) : String = {

    message.validate[Int](idReads)
      .fold (
        error => {
          logUtil.error(s"Error validate Json to get cms model :\n${JsError.toJson(error).toString()}")
          Json.obj(
            "error" -> 400
          ).toString()
        },
        modelId => {
          cmsNewslettersDao.getCmsModel(modelId) match {
            case Some(model) =>
              Json.toJson(model).toString()
            case None =>
              Json.obj(
                "error" -> 404
              ).toString()
          }
        }
      )
  }

  /**
   * The id is a model id; the station links of that model are returned even when the list is
   * empty.
   */
  def getCmsModelStations(message : JsValue, headers : Map[String, Any], module : String, user : String) : String = {
    message.validate[Int](idReads)
      .fold (
        error => {
          logUtil.error(s"Error validate Json to get cms model stations :\n${JsError.toJson(error).toString()}")
          Json.obj(
            "error" -> 400
          ).toString()
        },
        modelId => {
          Json.toJson(cmsNewslettersDao.getCmsModelStations(modelId)).toString()
        }
      )
  }

  def getCmsModelObstacles(message : JsValue, headers : Map[String, Any], module : String, user : String) : String = {
    message.validate[Int](idReads)
      .fold (
        error => {
          logUtil.error(s"Error validate Json to get cms model obstacles :\n${JsError.toJson(error).toString()}")
          Json.obj(
            "error" -> 400
          ).toString()
        },
        modelId => {
          Json.toJson(cmsNewslettersDao.getCmsModelObstacles(modelId)).toString()
        }
      )
  }

  def getCmsModelTideGauges(message : JsValue, headers : Map[String, Any], module : String, user : String) : String = {
    message.validate[Int](idReads)
      .fold (
        error => {
          logUtil.error(s"Error validate Json to get cms model tide gauges :\n${JsError.toJson(error).toString()}")
          Json.obj(
            "error" -> 400
          ).toString()
        },
        modelId => {
          Json.toJson(cmsNewslettersDao.getCmsModelTideGauges(modelId)).toString()
        }
      )
  }

  /**
   * Here the id is a page id, not a model id: these are the per-page station values filled by
   * initializeModelValues.
   */
  def getCmsStations(message : JsValue, headers : Map[String, Any], module : String, user : String) : String = {
    message.validate[Int](idReads)
      .fold (
        error => {
          logUtil.error(s"Error validate Json to get cms stations :\n${JsError.toJson(error).toString()}")
          Json.obj(
            "error" -> 400
          ).toString()
        },
        cmsId => {
          Json.toJson(cmsNewslettersDao.getCmsStations(cmsId)).toString()
        }
      )
  }

  def getCmsObstacles(message : JsValue, headers : Map[String, Any], module : String, user : String) : String = {
    message.validate[Int](idReads)
      .fold (
        error => {
          logUtil.error(s"Error validate Json to get cms obstacles :\n${JsError.toJson(error).toString()}")
          Json.obj(
            "error" -> 400
          ).toString()
        },
        cmsId => {
          Json.toJson(cmsNewslettersDao.getCmsObstacles(cmsId)).toString()
        }
      )
  }

  def getCmsTideGauges(message : JsValue, headers : Map[String, Any], module : String, user : String) : String = {
    message.validate[Int](idReads)
      .fold (
        error => {
          logUtil.error(s"Error validate Json to get cms tide gauges :\n${JsError.toJson(error).toString()}")
          Json.obj(
            "error" -> 400
          ).toString()
        },
        cmsId => {
          Json.toJson(cmsNewslettersDao.getCmsTideGauges(cmsId)).toString()
        }
      )
  }

  /**
   * Both counters are always present in the reply; "insert" carries whatever createCmsModel
   * returns and "update" is fixed at 0.
   */
  def createCmsModel(message : JsValue, headers : Map[String, Any], module : String, user : String) : String = {

    message.validate[(String, CmsModelInput)](cmsModelInputRead)
      .fold (
        error => {
          logUtil.error(s"Error validate Json to create cms model :\n${JsError.toJson(error).toString()}")
          Json.obj(
            "error" -> 400
          ).toString()
        },
        readValues => {
          val (user, model) = readValues

          Json.obj(
            "insert" -> cmsNewslettersDao.createCmsModel(model, user),
            "update" -> 0
          ).toString()
        }
      )
  }

  /**
   * The model's own modelId decides which row is updated, and an unknown id gives 404 without
   * writing anything.
   */
  def updateCmsModel(message : JsValue, headers : Map[String, Any], module : String, user : String) : String = {

    message.validate[(String, CmsModel)](cmsModelRead)
      .fold (
        error => {
          logUtil.error(s"Error validate Json to update cms model :\n${JsError.toJson(error).toString()}")
          Json.obj(
            "error" -> 400
          ).toString()
        },
        readValues => {
          val (user, model) = readValues
          cmsNewslettersDao.getCmsModel(model.modelId) match {
            case Some(_) =>
              Json.obj(
                "update" -> cmsNewslettersDao.updateCmsModel(model, user),
                "insert" -> 0
              ).toString()
            case None =>
              Json.obj(
                "error" -> 404
              ).toString()
          }
        }
      )
  }

  /**
   * Answers 404 when the model id is unknown; otherwise the model is removed as described below.
   */
  def deleteCmsModel(message : JsValue, headers : Map[String, Any], module : String, user : String) : String = {

    message.validate[Int](idReads)
      .fold (
        error => {
          logUtil.error(s"Error validate Json to delete cms model :\n${JsError.toJson(error).toString()}")
          Json.obj(
            "error" -> 400
          ).toString()
        },
        modelId => {
          cmsNewslettersDao.getCmsModel(modelId) match {
            case Some(_) =>
              // The station, obstacle and tide-gauge links are removed before the model row
              // itself, so no link rows stay behind that point at a deleted model.
              cmsNewslettersDao.deleteCmsModelStations(modelId)
              cmsNewslettersDao.deleteCmsModelObstacles(modelId)
              cmsNewslettersDao.deleteCmsModelTideGauges(modelId)

              Json.obj(
                "delete" -> cmsNewslettersDao.deleteCmsModel(modelId)
              ).toString()
            case None =>
              Json.obj(
                "error" -> 404
              ).toString()
          }
        }
      )
  }

  /**
   * Inserts the links one by one; "insert" is the number of entries sent, not a count returned by
   * the DAO.
   */
  def createCmsModelStations(message : JsValue, headers : Map[String, Any], module : String, user : String) : String = {

    message.validate[Seq[CmsStationModel]](cmsStationsModelsRead)
      .fold (
        error => {
          logUtil.error(s"Error validate Json to create cms model stations :\n${JsError.toJson(error).toString()}")
          Json.obj(
            "error" -> 400
          ).toString()
        },
        stationsModels => {
          stationsModels.foreach(sm => cmsNewslettersDao.createCmsModelStation(sm))

          Json.obj(
            "insert" -> stationsModels.length,
            "update" -> 0
          ).toString()
        }
      )
  }

  /**
   * Replaces a model's station list: every existing link of the model named by the first entry is
   * deleted, then all entries are inserted. A non-empty list is required, and entries are assumed
   * to share the first entry's modelId.
   */
  def updateCmsModelStations(message : JsValue, headers : Map[String, Any], module : String, user : String) : String = {

    message.validate[Seq[CmsStationModel]](cmsStationsModelsRead)
      .fold (
        error => {
          logUtil.error(s"Error validate Json to update cms model stations :\n${JsError.toJson(error).toString()}")
          Json.obj(
            "error" -> 400
          ).toString()
        },
        stationsModels => {
          cmsNewslettersDao.deleteCmsModelStations(stationsModels.lift(0).get.modelId)
          stationsModels.foreach(sm => cmsNewslettersDao.createCmsModelStation(sm))

          Json.obj(
            "update" -> stationsModels.length,
            "insert" -> 0
          ).toString()
        }
      )
  }

  /**
   * Same insert pattern as createCmsModelStations, for obstacle links.
   */
  def createCmsModelObstacles(message : JsValue, headers : Map[String, Any], module : String, user : String) : String = {

    message.validate[Seq[CmsObstacleModel]](cmsObstaclesModelsRead)
      .fold (
        error => {
          logUtil.error(s"Error validate Json to create cms model obstacles :\n${JsError.toJson(error).toString()}")
          Json.obj(
            "error" -> 400
          ).toString()
        },
        obstaclesModel => {
          obstaclesModel.foreach(om => cmsNewslettersDao.createCmsModelObstacle(om))

          Json.obj(
            "insert" -> obstaclesModel.length,
            "update" -> 0
          ).toString()
        }
      )
  }

  /**
   * Replace-all for obstacle links, keyed on the first entry's modelId; the list must not be
   * empty.
   */
  def updateCmsModelObstacles(message : JsValue, headers : Map[String, Any], module : String, user : String) : String = {

    message.validate[Seq[CmsObstacleModel]](cmsObstaclesModelsRead)
      .fold (
        error => {
          logUtil.error(s"Error validate Json to update cms model obstacles :\n${JsError.toJson(error).toString()}")
          Json.obj(
            "error" -> 400
          ).toString()
        },
        obstaclesModel => {
          cmsNewslettersDao.deleteCmsModelObstacles(obstaclesModel.lift(0).get.modelId)
          obstaclesModel.foreach(om => cmsNewslettersDao.createCmsModelObstacle(om))

          Json.obj(
            "update" -> obstaclesModel.length,
            "insert" -> 0
          ).toString()
        }
      )
  }

  /**
   * Same insert pattern as createCmsModelStations, for tide-gauge links.
   */
  def createCmsModelTideGauges(message : JsValue, headers : Map[String, Any], module : String, user : String) : String = {

    message.validate[Seq[CmsTideGaugeModel]](cmsTideGaugesModelsRead)
      .fold (
        error => {
          logUtil.error(s"Error validate Json to create cms model tide gauge :\n${JsError.toJson(error).toString()}")
          Json.obj(
            "error" -> 400
          ).toString()
        },
        tideGaugesModel => {
          tideGaugesModel.foreach(tgm => cmsNewslettersDao.createCmsModelTideGauge(tgm))

          Json.obj(
            "insert" -> tideGaugesModel.length,
            "update" -> 0
          ).toString()
        }
      )
  }

  /**
   * Replace-all for tide-gauge links, keyed on the first entry's modelId; the list must not be
   * empty.
   */
  def updateCmsModelTideGauges(message: JsValue, headers : Map[String, Any], module : String, user : String) : String = {
    message.validate[Seq[CmsTideGaugeModel]](cmsTideGaugesModelsRead)
      .fold (
        error => {
          logUtil.error(s"Error validate Json to update cms model tide gauge :\n${JsError.toJson(error).toString()}")
          Json.obj(
            "error" -> 400
          ).toString()
        },
        tideGaugesModel => {
          cmsNewslettersDao.deleteCmsModelTideGauges(tideGaugesModel.lift(0).get.modelId)
          tideGaugesModel.foreach(tgm => cmsNewslettersDao.createCmsModelTideGauge(tgm))

          Json.obj(
            "update" -> tideGaugesModel.length,
            "insert" -> 0
          ).toString()
        }
      )
  }

  /**
   * Writes edited station values for a page, then re-renders that page's newsletter PDF so the
   * document reflects the new figures.
   */
  def updateCmsStations(message: JsValue, headers : Map[String, Any], module : String, user : String) : String = {
    message.validate[Seq[CmsValueStation]](cmsStationsRead)
      .fold (
        error => {
          logUtil.error(s"Error validate Json to update cms stations :\n${JsError.toJson(error).toString()}")
          Json.obj(
            "error" -> 400
          ).toString()
        },
        stationsCms => {
          // Values are written before the page lookup, so they stay saved even when the page is
          // then reported as 404.
          stationsCms.foreach(sc => cmsNewslettersDao.updateCmsStation(sc))

          // The first entry's cmsId selects the page; an empty list gives -1, which is passed to
          // the lookup as-is.
          val cmsId: Int = stationsCms.lift(0).map(_.cmsId).getOrElse(-1)
          cmsDao.get(cmsId) match {
            case Some(cms) =>
              if(cms.modelId.isDefined) {
                cmsNewslettersDao.getCmsModel(cms.modelId.get) match {
                  case Some(cmsModel) =>
                    val currentDate = DateTime.now()
                    // Reusing the last attached document's name makes the render overwrite the
                    // existing PDF. Only a page with no documents gets a fresh name, for example
                    // category 3, getMaxIdCms value 17 and title "Weekly flow" give
                    // "3_17_<timestamp>_Weekly_flow.pdf".
                    val newsletterDocumentName = if(cms.cmsDocument.isEmpty) {
                      val nextCmsId = cmsNewslettersDao.getMaxIdCms()
                      cmsModel.categoryId.getOrElse(0) + "_" + nextCmsId + "_" + formatTimestamp(currentDate) + "_" + cmsModel.title.getOrElse("").replaceAll(" ", "_") + ".pdf"
                    } else {
                      cms.cmsDocument.last.name
                    }

                    // getNewsletterPdfParams returns output path, JSON payload and template path
                    // at positions 0, 1 and 2, which is why the three values are picked by index.
                    val newsletterPdfParams = getNewsletterPdfParams(cmsModel, Some(cms), newsletterDocumentName, cmsId)

                    // The payload is built even for a model without a report template, but
                    // rendering runs only when the model has one.
                    if (cmsModel.documentModel.isDefined) {
                      val outFile = newsletterPdfParams.head
                      val pdfJsonString = newsletterPdfParams(1)
                      val fileNameJasper = newsletterPdfParams(2)

                      exportRPC.generateNewsletterPdf(GenerateModelPdf(None, outFile, pdfJsonString, fileNameJasper))
                    }
                  case None =>
                    logUtil.error("Error to get cms model with id: " + cms.modelId.get)
                }
              }
              // The reply counts the entries sent, whether or not a PDF was rendered or the model
              // was found.
              Json.obj(
                "update" -> stationsCms.length,
                "insert" -> 0
              ).toString()
            case None =>
              Json.obj("error" -> 404).toString()
          }
        }
      )
  }

  /**
   * Same flow as updateCmsStations, for obstacle values: save, look up the page of the first
   * entry, then re-render the PDF under its existing or new name.
   */
  def updateCmsObstacles(message: JsValue, headers : Map[String, Any], module : String, user : String) : String = {
    message.validate[Seq[CmsValueObstacle]](cmsObstaclesRead)
      .fold (
        error => {
          logUtil.error(s"Error validate Json to update cms obstacles :\n${JsError.toJson(error).toString()}")
          Json.obj(
            "error" -> 400
          ).toString()
        },
        obstacleCms => {
          obstacleCms.foreach(oc => cmsNewslettersDao.updateCmsObstacle(oc))

          val cmsId = obstacleCms.lift(0).map(_.cmsId).getOrElse(-1)
          cmsDao.get(cmsId) match {
            case Some(cms) =>
              if(cms.modelId.isDefined) {
                cmsNewslettersDao.getCmsModel(cms.modelId.get) match {
                  case Some(cmsModel) =>
                    val currentDate = DateTime.now()
                    val newsletterDocumentName = if(cms.cmsDocument.isEmpty) {
                      val nextCmsId = cmsNewslettersDao.getMaxIdCms()
                      cmsModel.categoryId.getOrElse(0) + "_" + nextCmsId + "_" + formatTimestamp(currentDate) + "_" + cmsModel.title.getOrElse("").replaceAll(" ", "_") + ".pdf"
                    } else {
                      cms.cmsDocument.last.name
                    }

                    val newsletterPdfParams = getNewsletterPdfParams(cmsModel, Some(cms), newsletterDocumentName, cmsId)

                    if (cmsModel.documentModel.isDefined) {
                      val outFile = newsletterPdfParams(0)
                      val pdfJsonString = newsletterPdfParams(1)
                      val fileNameJasper = newsletterPdfParams(2)

                      exportRPC.generateNewsletterPdf(GenerateModelPdf(None, outFile, pdfJsonString, fileNameJasper))
                    }
                  case None =>
                    logUtil.error("Error to get cms model with id: " + cms.modelId.get)
                }
              }
              Json.obj(
                "update" -> obstacleCms.length,
                "insert" -> 0
              ).toString()
            case None =>
              Json.obj("error" -> 404).toString()
          }
        }
      )
  }

  /**
   * Same flow as updateCmsStations, for tide-gauge values.
   */
  def updateCmsTideGauges(message: JsValue, headers : Map[String, Any], module : String, user : String) : String = {
    message.validate[Seq[CmsValueTideGauge]](cmsTideGaugesRead)
      .fold (
        error => {
          logUtil.error(s"Error validate Json to update cms tide gauges :\n${JsError.toJson(error).toString()}")
          Json.obj(
            "error" -> 400
          ).toString()
        },
        tideGaugeCms => {
          tideGaugeCms.foreach(tgc => cmsNewslettersDao.updateCmsTideGauge(tgc))

          val cmsId = tideGaugeCms.lift(0).map(_.cmsId).getOrElse(-1)
          cmsDao.get(cmsId) match {
            case Some(cms) =>
              if(cms.modelId.isDefined) {
                cmsNewslettersDao.getCmsModel(cms.modelId.get) match {
                  case Some(cmsModel) =>
                    val currentDate = DateTime.now()
                    val newsletterDocumentName = if(cms.cmsDocument.isEmpty) {
                      val nextCmsId = cmsNewslettersDao.getMaxIdCms()
                      cmsModel.categoryId.getOrElse(0) + "_" + nextCmsId + "_" + formatTimestamp(currentDate) + "_" + cmsModel.title.getOrElse("").replaceAll(" ", "_") + ".pdf"
                    } else {
                      cms.cmsDocument.last.name
                    }

                    val newsletterPdfParams = getNewsletterPdfParams(cmsModel, Some(cms), newsletterDocumentName, cmsId)

                    if (cmsModel.documentModel.isDefined) {
                      val outFile = newsletterPdfParams(0)
                      val pdfJsonString = newsletterPdfParams(1)
                      val fileNameJasper = newsletterPdfParams(2)

                      exportRPC.generateNewsletterPdf(GenerateModelPdf(None, outFile, pdfJsonString, fileNameJasper))
                    }
                  case None =>
                    logUtil.error("Error to get cms model with id: " + cms.modelId.get)
                }
              }
              Json.obj(
                "update" -> tideGaugeCms.length,
                "insert" -> 0
              ).toString()
            case None =>
              Json.obj("error" -> 404).toString()
          }
        }
      )
  }

  /**
   * Resets a page's model values from the given start date and re-renders its PDF under the name
   * of the page's last document.
   */
  def regenerateCms(message: JsValue, headers : Map[String, Any], module : String, user : String) : String = {
    message.validate[(Int, Int, Option[DateTime])](cmsRegenerateRead)
      .fold (
        error => {
          logUtil.error(s"Error validate Json to regenerate cms :\n${JsError.toJson(error).toString()}")
          Json.obj(
            "error" -> 400
          ).toString()
        },
        readValues => {
          val (modelId, cmsId, startDate) = readValues

          // Runs before the model lookup, so values are reinitialised even when the model id is
          // unknown.
          initializeModelValues(modelId, cmsId, startDate)
          cmsNewslettersDao.getCmsModel(modelId) match {
            case Some(cmsModel) =>
              // The page must exist and already have at least one document; .get and .last throw
              // otherwise.
              val newCmsOutput = cmsDao.get(cmsId).get
              val newsletterDocument = newCmsOutput.cmsDocument.last

              val newsletterPdfParams = getNewsletterPdfParams(cmsModel, Some(newCmsOutput), newsletterDocument.name, cmsId, startDate)

              if (cmsModel.documentModel.isDefined) {
                val outFile = newsletterPdfParams(0)
                val pdfJsonString = newsletterPdfParams(1)
                val fileNameJasper = newsletterPdfParams(2)

                exportRPC.generateNewsletterPdf(GenerateModelPdf(None, outFile, pdfJsonString, fileNameJasper))
              }
            case None =>
              logUtil.error("Error to get cms model with id: " + modelId)
          }

          // Success is returned whenever the body validates; a missing model is only logged.
          Json.obj(
            "success" -> 200
          ).toString()
        }
      )
  }

  /**
   * Creates a new draft page from a model and returns its id. The value from getMaxIdCms names the
   * PDF and keys the values before the page is created, so that value must be the id the new page
   * receives.
   */
  def generateNewsletter(currentDate : DateTime, cmsModel: CmsModel): Int = {
    val nextCmsId = cmsNewslettersDao.getMaxIdCms()
    val cmsModelTitle = cmsModel.categoryId.getOrElse(0) +
      "_" + nextCmsId +
      "_" + formatTimestamp(currentDate) +
      "_" + cmsModel.title.getOrElse("").replaceAll(" ", "_") +
      ".pdf"

    // Values must be initialised before getNewsletterPdfParams, which reads them back by page id
    // to build the payload.
    initializeModelValues(cmsModel.modelId, nextCmsId)
    // No page exists yet, so the payload takes the model's title and today's date and an empty
    // comment, footer and author.
    val newsletterPdfParams = getNewsletterPdfParams(cmsModel, None, cmsModelTitle, nextCmsId)

    val outFile = newsletterPdfParams(0)
    val pdfJsonString = newsletterPdfParams(1)
    val fileNameJasper = newsletterPdfParams(2)

    // Only the render is guarded. On failure the error is logged and rethrown, so no page is
    // created, but the values initialised above stay.
    Try {
      if (cmsModel.documentModel.isDefined) {
        exportRPC.generateNewsletterPdf(GenerateModelPdf(None, outFile, pdfJsonString, fileNameJasper))
      }
    } match {
      case Success(_) =>
        val cmsCateg = cmsModel.categoryId.getOrElse(0)
        // Recipients are split on commas without trimming, so "a@x, b@x" yields "a@x" and " b@x".
        val receivers = if (cmsModel.recipients.isDefined) {
          cmsModel.recipients.get.split(",").toSeq
        } else Seq()

        val cmsDocument = if (cmsModel.documentModel.isDefined) {
          Seq(new CmsDocument(cmsModelTitle, outFile, pdfJsonString, None, Some(currentDate), None, None))
        } else Seq()

        // The page is created as a draft under the model's category (0 when absent), with login
        // "ADMIN", the model's comment and level, the current date in two date slots, mail sending
        // flagged and the model id linked.
        val newNewsletter = CmsInput(cmsModel.title.getOrElse(""), None, cmsCateg, cmsModel.comment, Some("ADMIN"),
          None, None, None, None, Some(TreatmentConstants.draftConstant), Some(currentDate), None,
          cmsModel.levelContent, Some(currentDate), None, None, None, None, None, None, None,
          cmsDocument, Some(true), Some(receivers), None, None, Some(cmsModel.modelId))

        // The attached document is the generated PDF only when the model has a report template;
        // otherwise the page is created with no document.
        cmsDao.createWithDocument(newNewsletter, cmsDocument)

        nextCmsId
      case Failure(err) =>
        logUtil.printError(err)
        throw err
    }
  }

  /**
   * Creates a newsletter page from a model on demand. The reply's "modelId" field actually carries
   * the new page id returned by generateNewsletter.
   */
  def playCmsModel(message: JsValue, headers : Map[String, Any], module : String, user : String) : String = {
    message.validate[Int](idReads)
      .fold (
        error => {
          logUtil.error(s"Error validate Json to play cms model :\n${JsError.toJson(error).toString()}")
          Json.obj(
            "error" -> 400
          ).toString()
        },
        modelId => {
          cmsNewslettersDao.getCmsModel(modelId) match {
            case Some(model) =>
              val currentDate = DateTime.now()

              // Exceptions from generateNewsletter, including a failed render, are not caught here
              // and reach the caller.
              val newCmsId = generateNewsletter(currentDate, model)

              val categoryId = model.categoryId.getOrElse(0)

              Json.obj(
                "modelId" -> newCmsId,
                "categoryId" -> categoryId
              ).toString()
            case None =>
              Json.obj(
                "error" -> 404
              ).toString()
          }
        }
      )
  }

  /**
   * Publishes a page and mails its last document to the model's recipients, first re-rendering the
   * PDF when the page was edited after its start date.
   */
  def checkAutomaticSending(currentDate: DateTime, cmsModel : CmsModel, newsletter : CmsOutput) : Unit = {
    val newsletterDocument = newsletter.cmsDocument.last

    // Both updateDate and dateDebut must be present. They are compared after getDateWithHourMini,
    // so the PDF is re-rendered only when the two differ at that precision.
    if(getDateWithHourMini(newsletter.updateDate.get) != getDateWithHourMini(newsletter.dateDebut.get)) {
      val newsletterPdfParams = getNewsletterPdfParams(cmsModel, Some(newsletter), newsletterDocument.name, newsletter.id)

      val outFile = newsletterPdfParams.head
      val pdfJsonString = newsletterPdfParams(1)
      val fileNameJasper = newsletterPdfParams(2)

      exportRPC.generateNewsletterPdf(GenerateModelPdf(None, outFile, pdfJsonString, fileNameJasper))
    }

    // The bundled template is used unless the model names a mail template and that file exists
    // under the MAIL subfolder of the models directory.
    val defaultResource = getClass.getResource("/newsletterEmail.html").toURI
    val resource = if(cmsModel.mailTemplate.isDefined) {
      sys.env.get(modelsEnv) match {
        case Some(directory) =>
          val mailDirectory = new File(s"$directory${File.separator}MAIL")
          val path = s"$directory${File.separator}MAIL${File.separator}${cmsModel.mailTemplate.get}.html"

          // If the mail template is found in the mail directory, use it
          val file = new File(path)
          // The containment check keeps a template name such as "../other" from resolving to a
          // file outside the MAIL folder.
          if(file.exists && isInDirectory(mailDirectory, file)) {
            file.toURI
          } else {
            defaultResource
          }
        case None =>
          defaultResource
      }
    } else {
      defaultResource
    }

    val dateFormatted = getDate(currentDate)
    val file: BufferedSource = Source.fromURL(resource.toURL)
    // Lines are joined with no separator, then every "{date}" and "{type}" placeholder is
    // replaced; the source is closed even if reading fails.
    val message: String = try file.getLines.mkString("")
      .replace("{date}", dateFormatted)
      .replace("{type}", cmsModel.title.getOrElse("")) finally file.close

    // An absent recipient list becomes an empty string, and splitting that gives one empty entry
    // rather than no entries.
    val emails = cmsModel.recipients.getOrElse("").split(",")

    // The page is marked published in the database before the mail is sent, so a failed send still
    // leaves it published.
    val newsletterUpdate = newsletter.copy(status = Some(TreatmentConstants.publishedConstant))

    cmsNewslettersDao.updateCms(newsletterUpdate)

    val subject = "Bulletin du " + dateFormatted

    // The attachment is the path of the last document, the same one whose name was reused for any
    // re-render above.
    mailUtils.sendMail(emails, subject, message, newsletterDocument.path, None, Some(newsletter.id))
  }

  /**
   * Both paths are resolved to canonical form, removing ".." and links, and compared by path
   * elements, so "/m/MAIL2/x" is not inside "/m/MAIL".
   */
  private def isInDirectory(directory: File, file: File): Boolean = {
    val base = directory.getCanonicalFile.toPath
    file.getCanonicalFile.toPath.startsWith(base)
  }

  /**
   * Sends a page's newsletter: 404 when the page is missing, 400 when it has no model, and 404
   * when the model is missing or has no report template.
   */
  def sendCmsByModel(message: JsValue, headers : Map[String, Any], module : String, user : String) : String = {
    message.validate[Int](idReads)
      .fold (
        error => {
          logUtil.error(s"Error validate Json to send cms model mail :\n${JsError.toJson(error).toString()}")
          Json.obj(
            "error" -> 400
          ).toString()
        },
        cmsId => {
          cmsDao.get(cmsId) match {
            case Some(cms) =>
              if(cms.modelId.isDefined) {
                val currentDate = DateTime.now()
                val model = cmsNewslettersDao.getCmsModel(cms.modelId.get)

                if(model.isDefined && model.get.documentModel.isDefined) {
                  checkAutomaticSending(currentDate, model.get, cms)
                  Json.obj(
                    "success" -> 200
                  ).toString()
                } else {
                  Json.obj(
                    "error" -> 404
                  ).toString()
                }
              } else {
                Json.obj(
                  "error" -> 400
                ).toString()
              }
            case None =>
              Json.obj(
                "error" -> 404
              ).toString()
          }
        }
      )
  }

  /**
   * Errors are not logged here, and the category id inside the body picks the row; an unknown id
   * gives 404.
   */
  def updateCmsCategory(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[CmsCategory](CmsCategory.cmsCategoryRead) match {
      case JsSuccess(category, _) =>
        cmsCategoryDao.getCmsCategory(category.id) match {
          case Some(_) =>
            val update = cmsCategoryDao.update(category)
            Json.obj(
              "update" -> update,
              "insert" -> 0
            ).toString()
          case None =>
            Json.obj(
              "error" -> 404
            ).toString()
        }
      case JsError(_) =>
        Json.obj(
          "error" -> 400
        ).toString()
    }
  }

  /**
   * Creates a page from user input plus a model: renders the model PDF, then stores the input with
   * renamed uploads and the PDF attached. Returns the DAO's result and the new id.
   */
  def createCmsWithNewsletter(cmsInput: CmsInput, currentDate: DateTime, cmsModel: CmsModel): (Int, Int) = {
    val nextCmsId = cmsNewslettersDao.getMaxIdCms()
    val cmsModelTitle = cmsModel.categoryId.getOrElse(0) +
      "_" + nextCmsId +
      "_" + formatTimestamp(currentDate) +
      "_" + cmsModel.title.getOrElse("").replaceAll(" ", "_") +
      ".pdf"

    initializeModelValues(cmsModel.modelId, nextCmsId)
    val newsletterPdfParams = getNewsletterPdfParams(cmsModel, None, cmsModelTitle, nextCmsId)

    val outFile = newsletterPdfParams(0)
    val pdfJsonString = newsletterPdfParams(1)
    val fileNameJasper = newsletterPdfParams(2)

    Try {
      if (cmsModel.documentModel.isDefined) {
        exportRPC.generateNewsletterPdf(GenerateModelPdf(None, outFile, pdfJsonString, fileNameJasper))
      }
    } match {
      case Success(_) =>
        // Input values win over model defaults: a missing status becomes draft, and the receivers
        // are taken from the input, else the model's comma list, else empty.
        val status = if (cmsInput.status.isDefined) cmsInput.status else Some(TreatmentConstants.draftConstant)
        val receivers = if (cmsInput.mailReceivers.isDefined) {
          cmsInput.mailReceivers.get
        } else if(cmsModel.recipients.isDefined) {
          cmsModel.recipients.get.split(",").toSeq
        } else Seq()

        val cmsDocument = if(cmsModel.documentModel.isDefined) {
          Seq(new CmsDocument(cmsModelTitle, outFile, pdfJsonString, None, Some(currentDate), None, None))
        } else Seq()

        // Uploaded documents get a timestamp prefix before storage, so two uploads named
        // "report.pdf" get different stored names.
        val documentsFormatted = cmsInput.cmsDocument.map { doc =>
          formatDoc(doc)
        }

        val documents = documentsFormatted ++ cmsDocument

        // Both dateDebut and dateFin are set to the creation time, overriding any dates in the
        // input, and the page is linked to the model.
        val cmsToCreate = cmsInput.copy(
          status = status,
          dateDebut = Some(currentDate),
          dateFin = Some(currentDate),
          cmsDocument = documents,
          mailReceivers = Some(receivers),
          modelId = Some(cmsModel.modelId)
        )

        val (res, id) = cmsDao.createWithDocument(cmsToCreate, documents)
        logUtil.info("Cms created with document : " + res)

        // Only the uploads are registered with fileDao, after the row exists; the generated PDF is
        // not.
        documentsFormatted.map(doc => fileDao.create(CmsDocument.toFileFtp(doc)))

        (res, id)
      case Failure(err) =>
        logUtil.printError(err)
        throw err
    }
  }

  /**
   * Stores the input as-is apart from renaming its uploads, then registers those uploads with
   * fileDao.
   */
  def createCmsWithoutModel(cmsInput: CmsInput): (Int, Int) = {
    val documentsFormatted = cmsInput.cmsDocument.map { doc =>
      formatDoc(doc)
    }

    val (res, id) = cmsDao.createWithDocument(cmsInput, documentsFormatted)
    logUtil.info("Cms created with document : " + res)

    documentsFormatted.map(doc => fileDao.create(CmsDocument.toFileFtp(doc)))

    (res, id)
  }

  /**
   * Create one cms
   */
  def createCms(message : JsValue, headers : Map[String, Any], module : String, user : String): String = {
    // A modelId that matches no model is not an error; the page is then created without a model.
    message.validate[CmsInput](CmsInput.cmsInputRead)
      .fold (
        error => {
          logUtil.error(s"Error validate Json to create cms :\n${JsError.toJson(error).toString()}")
          Json.obj(
            "error" -> 400
          ).toString()
        },
        validateCms => {
          val (res, id) = if(validateCms.modelId.isDefined) {
            cmsNewslettersDao.getCmsModel(validateCms.modelId.get) match {
              case Some(model) =>
                val currentDate = DateTime.now()
                createCmsWithNewsletter(validateCms, currentDate, model)
              case None =>
                createCmsWithoutModel(validateCms)
            }
          } else {
            createCmsWithoutModel(validateCms)
          }

          Json.obj(
            "insert" -> res,
            "id" -> id
          ).toString()
        }
      )
  }

  /**
   * Returns output path and template path in that order. getNewsletterPdfParams reorders them into
   * output, payload and template.
   */
  def getCmsPaths(cmsModel: CmsModel, cmsModelTitle: String): Seq[String] = {
    // Both environment variables are read on every call, and a missing one throws here before any
    // path is built.
    val cmsDirectoryPath: String = sys.env.getOrElse(cmsEnv, throw new Exception("CMS_DIRECTORY is not in .env"))
    val modelsDirectoryPath: String = sys.env.getOrElse(modelsEnv, throw new Exception("MODELS_DIRECTORY is not in .env"))

    // A model with no report template gives just the models directory path, which callers never
    // render because they check documentModel first.
    val fileNameJasper = s"${FileUtil.toPath(modelsDirectoryPath)}${cmsModel.documentModel.getOrElse("")}"
    val outFile = s"${FileUtil.toPath(cmsDirectoryPath)}$cmsModelTitle"

    Seq(outFile, fileNameJasper)
  }

  /**
   * Fills a page's values from its model: piezometric, hydrometric and rainfall stations, then
   * installations and tide gauges. startDate reaches the station and tide-gauge steps only.
   */
  def initializeModelValues(modelId: Int, cmsId: Int, startDate: Option[DateTime] = None): Unit = {
    cmsNewslettersDao.initCmsStationsValues(modelId, cmsId, TYPE_STATION_PIEZO, startDate)
    cmsNewslettersDao.initCmsStationsValues(modelId, cmsId, TYPE_STATION_HYDRO, startDate)
    cmsNewslettersDao.initCmsStationsValues(modelId, cmsId, TYPE_STATION_PLUVIO, startDate)
    cmsNewslettersDao.initInstallations(modelId, cmsId)
    cmsNewslettersDao.initTideGauges(modelId, cmsId, startDate)
  }

  /**
   * Builds the render request for a page. The returned sequence is output file, JSON payload and
   * template path, in that order. With no page, the model title and today's date are used, and
   * comment, footer and author are empty.
   */
  def getNewsletterPdfParams(cmsModel: CmsModel, cms: Option[CmsOutput], cmsModelTitle: String, cmsId: Int, startDate: Option[DateTime] = None): Seq[String] = {
    val today = new DateTime()
    val dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm")

    val cmsComment = if (cms.isDefined) cms.get.comment.getOrElse("") else ""
    val cmsFooterComment = if (cms.isDefined) cms.get.footerContent.getOrElse("") else ""
    val cmsTitle = if (cms.isDefined) cms.get.title else cmsModel.title.getOrElse("")
    val author = if (cms.isDefined) cms.get.login.getOrElse("") else ""
    // When a page is given, its dateDebut must be set, because .get throws otherwise.
    val cmsDate = if (cms.isDefined) cms.get.dateDebut.get else today
    val cmsPaths = getCmsPaths(cmsModel, cmsModelTitle)
    val outFile = cmsPaths(0)
    val fileNameJasper = cmsPaths(1)

    // These reads return the values initialised for this page id, so initializeModelValues must
    // have run for the same page and model.
    val hydroValues = cmsNewslettersDao.getHydroValues(cmsId, cmsModel.modelId)
    val newsletterInstallations = cmsNewslettersDao.getNewsletterInstallations(cmsId)
    val newsletterMaregraphe = cmsNewslettersDao.getMaregrapheDatas(cmsId)
    val installationsList = cmsNewslettersDao.getInstallationsList(cmsModel.modelId, cmsId)
    val hydroSeries = cmsNewslettersDao.getNewsletterSeries(cmsModel.modelId, TYPE_STATION_HYDRO, startDate)
    val piezosSeries = cmsNewslettersDao.getNewsletterSeries(cmsModel.modelId, TYPE_STATION_PIEZO, startDate)
    val pluviosSeries = cmsNewslettersDao.getNewsletterSeries(cmsModel.modelId, TYPE_STATION_PLUVIO, startDate)
    val cmsDescriptions = cmsDao.getAllDescriptionsByCmsId(cmsId)

    // Positional slots: up to four hydrometric values and five installations, with missing ones
    // left None. Absent tide-gauge texts become empty strings, while both coefficients may stay
    // None.
    val newsletterCms = NewsletterCms(
      Some(cmsComment), Some(cmsFooterComment),
      hydroValues.lift(0), hydroValues.lift(1), hydroValues.lift(2), hydroValues.lift(3),
      newsletterMaregraphe.flatMap(_.maregraphe).orElse(Some("")),
      newsletterMaregraphe.flatMap(_.coeffAM),
      newsletterMaregraphe.flatMap(_.coeffPM),
      newsletterMaregraphe.flatMap(_.hauteMerAM).orElse(Some("")),
      newsletterMaregraphe.flatMap(_.hauteMerPM).orElse(Some("")),
      newsletterMaregraphe.flatMap(_.basseMerAM).orElse(Some("")),
      newsletterMaregraphe.flatMap(_.basseMerPM).orElse(Some("")),
      newsletterMaregraphe.flatMap(_.biefMaregraphe).orElse(Some("")),
      newsletterInstallations.lift(0), newsletterInstallations.lift(1), newsletterInstallations.lift(2), newsletterInstallations.lift(3), newsletterInstallations.lift(4),
      Some(installationsList)
    )

    // Fixed header fields are added first, then one entry per series, then observations. In
    // JsObject concatenation a later key replaces an earlier one, so the last series with a given
    // name wins.
    val newsletterFormatted = Json.toJson(newsletterCms).as[JsObject] ++
      Json.obj("DATE_EDITION" -> dateFormat.format(today.toDate)) ++
      Json.obj("TITRE_BULLETIN" -> cmsTitle) ++
      Json.obj("COMMENT_BULLETIN" -> cmsComment) ++
      Json.obj("DATE_BULLETIN" -> dateFormat.format(cmsDate.toDate)) ++
      Json.obj("AUTEUR_BULLETIN" -> author) ++
      hydroSeries.foldLeft(Json.obj()) { (acc, hydroSerie) =>
        // Series keys join code, station-type code, typeId, then limit and frequency when present.
        // For example, code "B12", typeId 4, limit 2 and frequency "D" give "B12_<type>_4_2_D". A
        // frequency without a limit is dropped, and every series needs a code.
        val formattedName = if (hydroSerie.limit.isDefined && hydroSerie.frequency.isDefined) {
          s"${hydroSerie.code.get}_${StationTypeCode(StationType(TYPE_STATION_HYDRO))}_${hydroSerie.typeId}_${hydroSerie.limit.getOrElse(1)}_${hydroSerie.frequency.get}"
        } else if (hydroSerie.limit.isDefined) {
          s"${hydroSerie.code.get}_${StationTypeCode(StationType(TYPE_STATION_HYDRO))}_${hydroSerie.typeId}_${hydroSerie.limit.get}"
        } else {
          s"${hydroSerie.code.get}_${StationTypeCode(StationType(TYPE_STATION_HYDRO))}_${hydroSerie.typeId}"
        }

        acc ++ Json.obj(
          formattedName -> Json.toJson(
            hydroSerie.measures
          )
        )
      } ++
      piezosSeries.foldLeft(Json.obj()) { (acc, piezoSerie) =>
        val formattedName = if (piezoSerie.limit.isDefined && piezoSerie.frequency.isDefined) {
          s"${piezoSerie.code.get}_${StationTypeCode(StationType(TYPE_STATION_PIEZO))}_${piezoSerie.typeId}_${piezoSerie.limit.getOrElse(1)}_${piezoSerie.frequency.get}"
        } else if (piezoSerie.limit.isDefined) {
          s"${piezoSerie.code.get}_${StationTypeCode(StationType(TYPE_STATION_PIEZO))}_${piezoSerie.typeId}_${piezoSerie.limit.get}"
        } else {
          s"${piezoSerie.code.get}_${StationTypeCode(StationType(TYPE_STATION_PIEZO))}_${piezoSerie.typeId}"
        }

        acc ++ Json.obj(
          formattedName -> Json.toJson(
            piezoSerie.measures
          )
        )
      } ++
      pluviosSeries.foldLeft(Json.obj()) { (acc, pluvioSerie) =>
        val formattedName = if (pluvioSerie.limit.isDefined && pluvioSerie.frequency.isDefined) {
          s"${pluvioSerie.code.get}_${StationTypeCode(StationType(TYPE_STATION_PLUVIO))}_${pluvioSerie.typeId}_${pluvioSerie.limit.getOrElse(1)}_${pluvioSerie.frequency.get}"
        } else if (pluvioSerie.limit.isDefined) {
          s"${pluvioSerie.code.get}_${StationTypeCode(StationType(TYPE_STATION_PLUVIO))}_${pluvioSerie.typeId}_${pluvioSerie.limit.get}"
        } else {
          s"${pluvioSerie.code.get}_${StationTypeCode(StationType(TYPE_STATION_PLUVIO))}_${pluvioSerie.typeId}"
        }

        acc ++ Json.obj(
          formattedName -> Json.toJson(
            pluvioSerie.measures
          )
        )
      } ++
      cmsDescriptions.foldLeft(Json.obj()) { (acc, cmsDescription) =>
        // Each description becomes "observations_n", numbered from 1 by the position of its first
        // id match. Three descriptions give observations_1 to observations_3.
        acc ++ Json.obj(
          "observations_" + (cmsDescriptions.indexWhere(_.id == cmsDescription.id) + 1) -> cmsDescription.description
        )
      }

    val pdfJsonString = newsletterFormatted.toString()

    // Callers read this by index, so the order must stay output path, payload, template path.
    Seq(outFile, pdfJsonString, fileNameJasper)
  }

  /**
   * Update cms
   */
  def updateCms(message : JsValue, headers : Map[String, Any], module : String, user : String): String = {
    // Answers 404 for an unknown id and 403 for a page that carries a help-centre category name.
    message.validate[(CmsInput, Int)](CmsInput.cmsInputIdRead)
      .fold (
        error => {
          logUtil.error(s"Error validate Json to update cms :\n${JsError.toJson(error).toString()}")
          Json.obj(
            "error" -> 400
          ).toString()
        },
        validateCms => {
          val (cmsInput, id) = validateCms

          cmsDao.get(id) match{
            case Some(cms) =>
              if(cms.categoryWPName.isDefined){
                // The updated cms come from wordpress, return a 403
                Json.obj(
                  "error" -> 403
                ).toString()
              }else {
                // The fields are saved first with no documents, so the later read of this page
                // sees the new title, comment and dates when building the PDF payload.
                cmsDao.update(cmsInput, Seq(), id)

                val cmsModelOption = if(cmsInput.modelId.isDefined) cmsNewslettersDao.getCmsModel(cmsInput.modelId.get) else None
                val formattedModelName = if(cmsModelOption.isDefined) Some(cmsModelOption.get.title.getOrElse("").replaceAll(" ", "_")) else None

                // Filter cmsDocument if model's type was added in document's name (= lastly generated model's document)
                // Example : FORMATTED_MODEL_NAME = AEP_Industrielle
                // Document names = 1_16_0202020200_AEP_Industrielle.pdf, FICHIER.docx
                // --> cmsDocuments = FICHIER.docx
                val cmsDocumentInput = if (formattedModelName.isDefined && cms.cmsDocument.exists(_.name.contains(formattedModelName.get)) && cmsInput.cmsDocument.exists(_.name.contains(formattedModelName.get))) {
                  cmsInput.cmsDocument.filter(!_.name.contains(formattedModelName.get))
                } else {
                  cmsInput.cmsDocument
                }

                // Every stored document whose id is absent from the kept input list has its file
                // deleted; input documents without an id count as -1 and match nothing.
                for (doc <- cms.cmsDocument) {
                  if(!cmsDocumentInput.exists(d => d.id.getOrElse(-1) == doc.id)){
                    fileDao.delete(doc)
                  }
                }

                // Regeneration runs when the input names a model, unless dontGenerateNewsletter is
                // true; withoutInitModelValue set to true keeps the current values instead of
                // reinitialising them.
                val cmsDocument = if(cmsInput.modelId.isDefined && !cmsInput.dontGenerateNewsletter.contains(true)) {
                  // Set initial values of cms model attributes
                  if(!cmsInput.withoutInitModelValue.getOrElse(false)) {
                    initializeModelValues(cmsInput.modelId.get, id, cmsInput.dateDebut)
                  }

                  cmsModelOption match {
                    case Some(cmsModel) =>
                      // The freshly read page keeps the documents it had before this update, since
                      // the first update above stored none.
                      val newCmsOutput = cmsDao.get(id).get.copy(cmsDocument = cms.cmsDocument)
                      val currentDate = DateTime.now()
                      // If any existing document name contains the model title, the last
                      // document's name is reused; otherwise a new name is built from category,
                      // page id, timestamp and title.
                      val newsletterDocumentName = if(newCmsOutput.cmsDocument.filter(_.name.contains(formattedModelName.get)).isEmpty) {
                        cmsModel.categoryId.getOrElse(0) + "_" + id + "_" + formatTimestamp(currentDate) + "_" + formattedModelName.get + ".pdf"
                      } else {
                        newCmsOutput.cmsDocument.last.name
                      }

                      val newsletterPdfParams = getNewsletterPdfParams(cmsModel, Some(newCmsOutput), newsletterDocumentName, id, cmsInput.dateDebut)

                      if (cmsModel.documentModel.isDefined) {
                        val outFile = newsletterPdfParams(0)
                        val pdfJsonString = newsletterPdfParams(1)
                        val fileNameJasper = newsletterPdfParams(2)

                        // A failed render is logged and rethrown. By then the fields are saved and
                        // the removed files deleted, while the document list is not yet rewritten.
                        Try {
                          exportRPC.generateNewsletterPdf(GenerateModelPdf(None, outFile, pdfJsonString, fileNameJasper))
                        } match {
                          case Success(_) =>
                            Seq(new CmsDocument(newsletterDocumentName, outFile, pdfJsonString, None, Some(currentDate), None, None))
                          case Failure(err) =>
                            logUtil.printError(err)
                            throw err
                        }
                      } else Seq()
                    case None =>
                      logUtil.error("Error to get cms model with id: " + cmsInput.modelId.get)
                      Seq()
                  }
                } else Seq()

                // New uploads, those without an id, are renamed and registered with fileDao;
                // documents that already have an id are kept unchanged.
                val documentsFormatted = for (doc <- cmsDocumentInput) yield {
                  if(doc.id.isEmpty) {
                    val docFormat = formatDoc(doc)
                    fileDao.create(CmsDocument.toFileFtp(docFormat))
                    docFormat
                  } else {
                    doc
                  }
                }

                // The final update stores the kept and new uploads followed by the regenerated
                // PDF, and this update's result is returned as "update".
                val cmsDocuments = documentsFormatted ++ cmsDocument
                val cmsUpdated = cmsDao.update(cmsInput, cmsDocuments, id)

                Json.obj(
                  "update" -> cmsUpdated,
                  "insert" -> 0,
                  "id" -> id
                ).toString()
              }
            case None =>
              Json.obj(
                "error" -> 404
              ).toString()
          }

        }
      )
  }

  /**
   * Copying is done entirely by cmsManagerDao; the reply holds whatever id it returns, with no
   * existence check here.
   */
  def duplicateCms(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[Int](idReads)
      .fold(
        error => {
          logUtil.error(s"Error validate Json to duplicate cms :\n${JsError.toJson(error).toString()}")
          Json.obj(
            "error" -> 400
          ).toString()
        },
        id => {
          val duplicateCms = cmsManagerDao.duplicateCms(id)
          Json.obj(
            "newId" -> duplicateCms
          ).toString()
        }
      )
  }

  /**
   * Prefixes the name with the current time to the second, so "plan.pdf" becomes a fourteen-digit
   * stamp, "_", then "plan.pdf"; the path, content, login, date and token are copied unchanged.
   */
  private def formatDoc(doc : CmsDocument): CmsDocument = {
    val date = new DateTime()
    val format = DateTimeFormat.forPattern("YYYYMMddHHmmss")
    val dateStr = format.print(date)

    // We add date and time on file
    val name = dateStr + "_" + doc.name
    logUtil.info("File rename to :" + name)
    new CmsDocument(name, doc.path, doc.content, doc.login, doc.dateMaj, doc.token)
  }
  /**
   * Delete cms
   */
  def deleteCms(message : JsValue, headers : Map[String, Any], module : String, user : String) : String = {

    // An unknown id gives 404; otherwise every stored file of the page is deleted before the row.
    message.validate[Int](Cms.idRead)
      .fold (
        error => {
          logUtil.error(s"Error validate Json to delete cms :\n${JsError.toJson(error).toString()}")
          Json.obj(
            "error" -> 400
          ).toString()
        },
        id => {
          cmsDao.get(id) match{
            case Some(cms) =>
              for (doc <- cms.cmsDocument) {
                fileDao.delete(doc)
              }
              Json.obj(
                "delete" -> cmsDao.delete(id)
              ).toString()
            case None =>
              Json.obj(
                "error" -> 404
              ).toString()

          }
        }
      )
  }

  /**
   * Create one cmsCategory
   */
  def createCmsCategory(message : JsValue, headers : Map[String, Any], module : String, user : String): String = {
    // A body that fails validation gives error 401 here, not 400, and the failure is not logged.
    message.validate[CmsCategoryInput](CmsCategoryInput.cmsCategoryInputRead)
      .fold (
        error => {
          Json.obj(
            "error" -> 401
          ).toString()
        },
        validateCmsCategory => {
          val (res, id) = cmsCategoryDao.create(validateCmsCategory)
          Json.obj(
            "update" -> 0,
            "insert" -> res,
            "id" -> id
          ).toString()
        }
      )
  }

  /**
   * Delete cmsCategory
   */
  def deleteCmsCategory(message : JsValue, headers : Map[String, Any], module : String, user : String) : String = {

    // Answers 404 for an unknown category; the delete count is reported under "update", with
    // "insert" fixed at 0.
    message.validate[Int](CmsCategory.idRead) match {
      case JsSuccess(id, _) =>
        cmsCategoryDao.getCmsCategory(id) match {
          case Some(_) =>
            val delete = cmsCategoryDao.delete(id)
            Json.obj(
              "update" -> delete,
              "insert" -> 0
            ).toString()
          case None =>
            Json.obj(
              "error" -> 404
            ).toString()
        }
      case JsError(_) =>
        Json.obj(
          "error" -> 400
        ).toString()
    }
  }
}
