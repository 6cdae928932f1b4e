/*
 * Runs a scheduled newsletter job that, for each CMS model, decides whether a new newsletter is
 * due, fills its station and installation values through the DAOs, and turns them into one JSON
 * string handed to ExportRPC to render a PDF from the model's document file. execute is the entry
 * point: it validates the job parameters, reads all models and newsletters once, and for each
 * model either calls generateNewsletter or, for an existing draft, checkAutomaticSending.
 * generateNewsletter seeds the values with initializeModelValues before getNewsletterPdfParams
 * reads them back, stores the new draft, and may then send it. Both file directories come from
 * environment variables read on each call. After the model loop, published newsletters whose end
 * date is a week old are archived.
 */
package controllers

import java.io.File
import java.text.SimpleDateFormat

import constants.TreatmentConstants
import dao.itf.CmsNewslettersDao
import domain.newsletters.{CmsModel, GenerateModelPdf, NewsletterCms}
import fr.aquasys.constants.StationTypeConstants
import fr.aquasys.daeau.cms.domain.{CmsDocument, CmsDocumentOutput}
import fr.aquasys.daeau.cms.domain.input.CmsInput
import fr.aquasys.daeau.cms.domain.output.CmsOutput
import fr.aquasys.daeau.cms.itf.CmsDao
import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.communication.MailUtils
import fr.aquasys.utils.{DateUtil, FileUtil, JobLogUtil, StationTypeUtil}
import javax.inject.{Inject, Singleton}
import org.joda.time.{DateTime, DateTimeConstants, Days}
import play.api.libs.json.{JsError, JsObject, JsValue, Json}
import rpc.ExportRPC

import scala.io.Source
import scala.util.{Failure, Success, Try}

@Singleton
class CmsNewslettersController @Inject()(
    logUtil: LogUtil,
    cmsDao: CmsDao,
    cmsNewslettersDao: CmsNewslettersDao,
    jobLogUtil: JobLogUtil,
    mailUtils: MailUtils,
    exportRPC: ExportRPC) {

  /**
   * Names of the environment variables holding the model directory and the output directory; they
   * are looked up in sys.env on each call, not at construction.
   */
  val modelsEnv: String = "MODELS_DIRECTORY"
  val cmsEnv: String = "CMS_DIRECTORY"

  /**
   * Returns a positional pair: index 0 is the output PDF path built from CMS_DIRECTORY and the
   * given file name, index 1 is the model file path from MODELS_DIRECTORY. Throws when either
   * variable is unset; with no documentModel the model path is the directory part alone.
   */
  def getCmsPaths(cmsModel: CmsModel, cmsModelTitle: String): Seq[String] = {
    val cmsDirectoryPath : String = sys.env.getOrElse(cmsEnv, throw new Exception("CMS_DIRECTORY is not in .env"))
    val modelsDirectoryPath : String = sys.env.getOrElse(modelsEnv, throw new Exception("MODELS_DIRECTORY is not in .env"))
    val fileNameJasper = FileUtil.toPath(modelsDirectoryPath) +  cmsModel.documentModel.getOrElse("")
    val outFile = FileUtil.toPath(cmsDirectoryPath) + cmsModelTitle
    Seq(outFile, fileNameJasper)
  }

  /**
   * Seeds the DAO data for one newsletter id: station values for the piezo, hydro and pluvio
   * types, then installations and tide gauges, all keyed by model and newsletter id.
   * generateNewsletter calls it before getNewsletterPdfParams, which reads these values back.
   */
  def initializeModelValues(modelId: Int, cmsId: Int): Unit = {
    cmsNewslettersDao.initCmsStationsValues(modelId, cmsId, StationTypeConstants.TYPE_STATION_PIEZO)
    cmsNewslettersDao.initCmsStationsValues(modelId, cmsId, StationTypeConstants.TYPE_STATION_HYDRO)
    cmsNewslettersDao.initCmsStationsValues(modelId, cmsId, StationTypeConstants.TYPE_STATION_PLUVIO)
    cmsNewslettersDao.initInstallations(modelId, cmsId)
    cmsNewslettersDao.initTideGauges(modelId, cmsId)
  }

  /**
   * Returns positional values consumed by index in both callers: 0 is the output path, 1 the JSON
   * data string, 2 the model file path. With cms None the newsletter is new: comment, footer and
   * author are empty, the title comes from the model and the date is now. With cms present its
   * stored fields are used and dateDebut must be defined; checkAutomaticSending checks this before
   * calling.
   */
  def getNewsletterPdfParams(cmsModel: CmsModel, cms: Option[CmsOutput], cmsModelTitle: String, cmsId: Int): Seq[String] = {
    val today: DateTime = new DateTime()
    val dateFormat: SimpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm")
    val cmsComment = if(cms.isDefined) cms.get.comment.getOrElse("") else ""
    val cmsFooterComment = if(cms.isDefined) cms.get.footerContent.getOrElse("") else ""
    val cmsTitle = if(cms.isDefined) cms.get.title else cmsModel.title.getOrElse("")
    val author = if(cms.isDefined) cms.get.author.getOrElse("") else ""
    val cmsDate = if(cms.isDefined) cms.get.dateDebut.get else today
    val cmsPaths = getCmsPaths(cmsModel, cmsModelTitle)
    val outFile = cmsPaths(0)
    val fileNameJasper = cmsPaths(1)

    // Only the first four hydro values and the first five installations reach NewsletterCms
    // through lift; missing positions become None and extra entries are dropped.
    val hydroValues = cmsNewslettersDao.getHydroValues(cmsId, cmsModel.modelId)
    val newsletterInstallations = cmsNewslettersDao.getNewsletterInstallations(cmsId)
    val newsletterMaregraphe = cmsNewslettersDao.getMaregrapheDatas(cmsId)
    val installationsList = cmsNewslettersDao.getInstallationsList(cmsModel.modelId, cmsId)

    // One series list per station type for this model; each entry becomes a JSON key below.
    val hydroSeries = cmsNewslettersDao.getNewsletterSeries(cmsModel.modelId, StationTypeConstants.TYPE_STATION_HYDRO)
    val piezosSeries = cmsNewslettersDao.getNewsletterSeries(cmsModel.modelId, StationTypeConstants.TYPE_STATION_PIEZO)
    val pluviosSeries = cmsNewslettersDao.getNewsletterSeries(cmsModel.modelId, StationTypeConstants.TYPE_STATION_PLUVIO)
    val cmsDescriptions = cmsDao.getAllDescriptionsByCmsId(cmsId)

    // Absent tide-gauge text fields fall back to Some("") while the AM and PM coefficients stay
    // None.
    val newsletterCms = NewsletterCms(Some(cmsComment), Some(cmsFooterComment),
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

    // Merges the NewsletterCms fields with header keys, series keys and observation keys; with
    // JsObject ++ a later duplicate key overrides an earlier one. Dates use dd/MM/yyyy HH:mm. A
    // series key is code_stationTypeCode_typeId, plus _limit when a limit is set, plus _frequency
    // when both are set: code X1, typeId 4, limit 2, frequency J gives X1_<typeCode>_4_2_J.
    // Descriptions become observations_1, observations_2 and so on, by the position of the first
    // description with the same id.
    val newsletterFormatted = Json.toJson(newsletterCms).as[JsObject] ++
      Json.obj("DATE_EDITION" -> dateFormat.format(today.toDate)) ++
      Json.obj("TITRE_BULLETIN" -> cmsTitle) ++
      Json.obj("COMMENT_BULLETIN" -> cmsComment) ++
      Json.obj("DATE_BULLETIN" -> dateFormat.format(cmsDate.toDate)) ++
      Json.obj("AUTEUR_BULLETIN" -> author) ++
      hydroSeries.foldLeft(Json.obj())((acc, hydroSerie) =>
        if(hydroSerie.limit.isDefined && hydroSerie.frequency.isDefined)
          acc ++ Json.obj(
            hydroSerie.code.get +
              "_" + StationTypeUtil.StationTypeCode(StationTypeUtil.StationType(StationTypeConstants.TYPE_STATION_HYDRO)) +
              "_" + hydroSerie.typeId +
              "_" + hydroSerie.limit.getOrElse(1) +
              "_" + hydroSerie.frequency.get -> hydroSerie.measures
          )
        else if(hydroSerie.limit.isDefined) acc ++ Json.obj(
          hydroSerie.code.get + "_" + StationTypeUtil.StationTypeCode(StationTypeUtil.StationType(StationTypeConstants.TYPE_STATION_HYDRO)) + "_" + hydroSerie.typeId + "_" + hydroSerie.limit.get -> hydroSerie.measures)
        else acc ++ Json.obj(
          hydroSerie.code.get + "_" + StationTypeUtil.StationTypeCode(StationTypeUtil.StationType(StationTypeConstants.TYPE_STATION_HYDRO)) + "_" + hydroSerie.typeId -> hydroSerie.measures)
      ) ++
      piezosSeries.foldLeft(Json.obj())((acc, piezoSerie) =>
        if(piezoSerie.limit.isDefined && piezoSerie.frequency.isDefined)
          acc ++ Json.obj(
            piezoSerie.code.get +
              "_" + StationTypeUtil.StationTypeCode(StationTypeUtil.StationType(StationTypeConstants.TYPE_STATION_PIEZO)) +
              "_" + piezoSerie.typeId +
              "_" + piezoSerie.limit.getOrElse(1) +
              "_" + piezoSerie.frequency.get -> piezoSerie.measures
          )
        else if(piezoSerie.limit.isDefined) acc ++ Json.obj(
          piezoSerie.code.get + "_" + StationTypeUtil.StationTypeCode(StationTypeUtil.StationType(StationTypeConstants.TYPE_STATION_PIEZO)) + "_" + piezoSerie.typeId + "_" + piezoSerie.limit.get -> piezoSerie.measures)
        else acc ++ Json.obj(
          piezoSerie.code.get + "_" + StationTypeUtil.StationTypeCode(StationTypeUtil.StationType(StationTypeConstants.TYPE_STATION_PIEZO)) + "_" + piezoSerie.typeId -> piezoSerie.measures)
      ) ++
      pluviosSeries.foldLeft(Json.obj())((acc, pluvioSerie) =>
        if(pluvioSerie.limit.isDefined && pluvioSerie.frequency.isDefined)
          acc ++ Json.obj(
            pluvioSerie.code.get +
              "_" + StationTypeUtil.StationTypeCode(StationTypeUtil.StationType(StationTypeConstants.TYPE_STATION_PLUVIO)) +
              "_" + pluvioSerie.typeId +
              "_" + pluvioSerie.limit.getOrElse(1) +
              "_" + pluvioSerie.frequency.get -> pluvioSerie.measures
          )
        else if(pluvioSerie.limit.isDefined) acc ++ Json.obj(
          pluvioSerie.code.get + "_" + StationTypeUtil.StationTypeCode(StationTypeUtil.StationType(StationTypeConstants.TYPE_STATION_PLUVIO)) + "_" + pluvioSerie.typeId + "_" + pluvioSerie.limit.get -> pluvioSerie.measures)
        else acc ++ Json.obj(
          pluvioSerie.code.get + "_" + StationTypeUtil.StationTypeCode(StationTypeUtil.StationType(StationTypeConstants.TYPE_STATION_PLUVIO)) + "_" + pluvioSerie.typeId -> pluvioSerie.measures)
        ) ++ cmsDescriptions.foldLeft(Json.obj())((acc, cmsDescription) =>
      acc ++ Json.obj("observations_" + (cmsDescriptions.indexWhere(cmsDesc => cmsDesc.id == cmsDescription.id) + 1)-> cmsDescription.description)
    )
    val pdfJsonString = newsletterFormatted.toString
    Seq(outFile, pdfJsonString, fileNameJasper)
  }

  /**
   * Sends a newsletter only if it exists, its dateDebut falls on the same day as currentDate per
   * DateUtil.getDate, and the model's publication hour, moved onto today's date, lies within the
   * hour ending at currentDate, bounds included. Example: at 14:30 a publication hour of 14:00
   * sends, since it falls in 13:30 to 14:30, while 15:00 or 13:00 does not.
   */
  def checkAutomaticSending(
    currentDate: DateTime,
    cmsModel: CmsModel,
    newsletterId: Int,
    jobExecutionId: Long
  ): Unit = {
    jobLogUtil.log(jobExecutionId, JobState.INFO,"Start sending mail", "")
    val newsletter = cmsDao.get(newsletterId)
    // Evaluated only after hourPublication has been checked below
    lazy val dateToCompare = cmsModel.hourPublication.get
      .withYear(currentDate.getYear)
      .withMonthOfYear(currentDate.getMonthOfYear)
      .withDayOfMonth(currentDate.getDayOfMonth)

    if (
      newsletter.isDefined
        && newsletter.get.dateDebut.isDefined
        && DateUtil.getDate(newsletter.get.dateDebut.get) == DateUtil.getDate(currentDate)
        && cmsModel.hourPublication.isDefined
        && dateToCompare.getMillis >= currentDate.minusHours(1).getMillis
        && dateToCompare.getMillis <= currentDate.getMillis
    ) {
      // The last attached document supplies both the file name used if the PDF is rendered again
      // and the path attached to the mail.
      val newsletterDocument: CmsDocumentOutput = newsletter.get.cmsDocument.last
      // When updateDate and dateDebut differ at the precision of DateUtil.getDateWithHourMini, the
      // PDF is rendered again from the stored newsletter fields under the same document name
      // before it is mailed.
      if(DateUtil.getDateWithHourMini(newsletter.get.updateDate.get ) != DateUtil.getDateWithHourMini(newsletter.get.dateDebut.get)){
        val newsletterPdfParams = getNewsletterPdfParams(cmsModel, newsletter, newsletterDocument.name, newsletterId)
        val outFile = newsletterPdfParams.head
        val pdfJsonString = newsletterPdfParams(1)
        val fileNameJasper = newsletterPdfParams(2)
        exportRPC.generateNewsletterPdf(GenerateModelPdf(Some(jobExecutionId), outFile, pdfJsonString, fileNameJasper))
      }

      // The mail body comes from MODELS_DIRECTORY/MAIL/<mailTemplate>.html when the template is
      // named, the variable is set and the file exists; otherwise from the bundled
      // newsletterEmail.html resource.
      val defaultResource = this.getClass.getResource("/newsletterEmail.html").toURI
      val resource = if (cmsModel.mailTemplate.isDefined) {
        sys.env.get(modelsEnv) match {
          case Some(directory) =>
            val path = directory  + File.separator + "MAIL" + File.separator + cmsModel.mailTemplate.get + ".html"
            val file = new File(path)
            if (file.exists()) {
              file.toURI
            } else defaultResource
          case None => defaultResource
        }
      } else defaultResource
      val dateFormatted = DateUtil.getDate(currentDate)
      val file = Source.fromURL(resource.toURL)
      // Lines are joined with no separator, then {date} and {type} are replaced; the source is
      // closed even if reading fails.
      val message = try file.getLines().mkString("").replace("{date}",dateFormatted).replace("{type}", cmsModel.title.getOrElse("")) finally file.close()
      // Recipients are split on commas without trimming; an absent list gives a single empty
      // string.
      val emails: Seq[String] = cmsModel.recipients.getOrElse("").split(",")

      // The newsletter is marked published with updateDate set to currentDate, and this is saved
      // before the mail is sent.
      val newsletterUpdate = newsletter.get.copy(status=Some(TreatmentConstants.publishedConstant), updateDate = Some(currentDate))

      cmsNewslettersDao.updateCms(newsletterUpdate)
      val subject: String = "Bulletin du " + dateFormatted

      mailUtils.sendMail(emails, subject, message, newsletterDocument.path, None, Some(newsletterUpdate.id), Some(jobExecutionId))
      jobLogUtil.log(jobExecutionId, JobState.SUCCESS, "Mails sent to all emails", "")
    } else jobLogUtil.log(jobExecutionId, JobState.WARNING, "Mail cancelled because the date of the newsletter or the time of publication is not valid for cms: " + newsletterId, "")
  }

  /**
   * Builds and stores a new draft newsletter for a model and, when the model has a document file,
   * tries to send it at once.
   */
  def generateNewsletter(currentDate: DateTime, cmsModel: CmsModel, jobExecutionId: Long): Unit = {
    jobLogUtil.log(jobExecutionId, JobState.INFO,
      "Start of newsletter generation: " + cmsModel.title.getOrElse(""), "")
    // The value returned by getMaxIdCms is used as the id for the seeded values, the file name,
    // and the later send check.
    val nextCmsId = cmsNewslettersDao.getMaxIdCms
    // File name is category_id_timestamp_title.pdf with spaces in the title turned into
    // underscores: category 3, id 42 and title Weekly report give
    // 3_42_<timestamp>_Weekly_report.pdf; a missing category becomes 0.
    val cmsModelTitle = cmsModel.categoryId.getOrElse(0) + "_" + nextCmsId + "_" + DateUtil.formatTimestamp(currentDate) + "_" + cmsModel.title.getOrElse("").replaceAll(" ", "_") + ".pdf"

    initializeModelValues(cmsModel.modelId, nextCmsId)
    val newsletterPdfParams = getNewsletterPdfParams(cmsModel, None, cmsModelTitle, nextCmsId)
    val outFile = newsletterPdfParams(0)
    val pdfJsonString = newsletterPdfParams(1)
    val fileNameJasper = newsletterPdfParams(2)

    // Only the PDF render runs inside Try; when the model has no document file nothing is rendered
    // and the Success branch still stores the newsletter.
    Try (
      if(cmsModel.documentModel.isDefined){
        exportRPC.generateNewsletterPdf(GenerateModelPdf(Some(jobExecutionId), outFile, pdfJsonString, fileNameJasper))
      }
    ) match {
      case Success(_) =>
        val cmsCateg = cmsModel.categoryId.getOrElse(0)
        val receivers = if(cmsModel.recipients.isDefined) cmsModel.recipients.get.split(",").toSeq else Seq()
        // Without a model document file the newsletter is stored with no attached document.
        val cmsDocument = if(cmsModel.documentModel.isDefined) List(CmsDocument(
          cmsModelTitle,
          outFile,
          pdfJsonString, None, Some(currentDate), None, None)) else List()
        val newNewsletter = CmsInput(cmsModel.title.getOrElse(""), None, cmsCateg, None, Some("ADMIN"), None, None, None, None, Some(TreatmentConstants.draftConstant), Some(currentDate), None, None, Some(currentDate), None, None, None, None, None, None, None, cmsDocument, Some(true), Some(receivers), None, None, Some(cmsModel.modelId))

        // Stores the draft with author ADMIN and currentDate in two date fields, together with the
        // document row.
        cmsDao.createWithDocument(newNewsletter, cmsDocument)
        jobLogUtil.log(jobExecutionId, JobState.SUCCESS,
          "The newsletter and pdf were successfully generated", "")

        // Sending needs an attached PDF, so it is tried only when a document file was rendered.
        if(cmsModel.documentModel.isDefined)
          checkAutomaticSending(currentDate, cmsModel, nextCmsId, jobExecutionId)
      // The error is logged and rethrown, so it leaves execute and ends the run: the remaining
      // models and the archiving step are skipped.
      case Failure(err) =>
        jobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during generating newsletter with model : " + fileNameJasper, "")
        logUtil.printError(err)
        throw err
    }
  }

  /**
   * On invalid JSON only an error is logged and the empty List result is discarded; no job log
   * entry is written.
   */
  def execute(message: JsValue): Unit = {

    message.validate[JobParameters].fold (
      error => {
        logUtil.error("Error validate Json to execute newsletter generation :\n" + JsError.toJson(error).toString())
        List()
      },
      jobParameters => {
        val jobExecutionId = jobParameters.jobExecutionId
        jobLogUtil.log(jobExecutionId, JobState.INFO,
          "Start of bulletin generation processing..", "")
        // Models and newsletters are read once, and currentDate is fixed once, so every model in
        // this run is compared with the same instant and the same snapshot.
        val allCmsModels = cmsNewslettersDao.getAllCmsModels()
        val allCms = cmsDao.getAll
        // A missing status counts as 0 when filtering drafts and published newsletters.
        val draftsCms = allCms.filter(cms => cms.status.getOrElse(0) == TreatmentConstants.draftConstant)
        val publishedCms = allCms.filter(cms => cms.status.getOrElse(0) == TreatmentConstants.publishedConstant)
        val currentDate = DateTime.now

        allCmsModels.foreach(cmsModel => {
          val draftNewsletters = draftsCms.filter(cms => cms.modelId.isDefined && cms.modelId.get == cmsModel.modelId && cms.dateDebut.isDefined)
          // The draft with the latest dateDebut is the one checked for today's generation and for
          // sending.
          val draftNewsletter = if(draftNewsletters.nonEmpty) Some(draftNewsletters.maxBy(_.dateDebut.get.toDate().getTime())) else None

          // Evaluated only after hourGeneration has been checked below
          lazy val dateToCompare = cmsModel.hourGeneration.get.withYear(currentDate.getYear)
            .withMonthOfYear(currentDate.getMonthOfYear)
            .withDayOfMonth(currentDate.getDayOfMonth)

          // A newsletter generated here is not sent again in the same run
          val generated = if(
            (draftNewsletter.isEmpty || DateUtil.getDate(draftNewsletter.get.dateDebut) != DateUtil.getDate(currentDate))
              && cmsModel.hourGeneration.isDefined
              && dateToCompare.getMillis >= currentDate.minusHours(1).getMillis
              && dateToCompare.getMillis <= currentDate.getMillis
              && cmsModel.planification.isDefined
          ) {
            // Joda day numbers run from 1 for Monday to 7 for Sunday, so a planification of 3
            // generates on Wednesdays; the allDays value generates on every day.
            if(
              cmsModel.planification.get == TreatmentConstants.allDays
                || cmsModel.planification.get.toInt == currentDate.getDayOfWeek
            ){
              generateNewsletter(currentDate, cmsModel, jobExecutionId)
              true
            }
            else if(cmsModel.planification.get == TreatmentConstants.sunday && currentDate.getDayOfWeek == DateTimeConstants.SUNDAY){
              generateNewsletter(currentDate, cmsModel, jobExecutionId)
              true
            }
            else false
          }
          else false
          // An existing draft is only considered for sending when no newsletter was generated for
          // this model in this run and the model has a document file.
          if(!generated && draftNewsletter.isDefined && cmsModel.documentModel.isDefined)
            checkAutomaticSending(currentDate, cmsModel, draftNewsletter.get.id, jobExecutionId)
        })
        jobLogUtil.log(jobExecutionId, JobState.INFO,
          "Archiving of bulletins published since 7 days..", "")
        publishedCms.foreach(cms => {
          // Archives a published newsletter whose dateFin lies at least seven whole days before
          // currentDate. publishedCms was read before the model loop, so newsletters published in
          // this run are not among them.
          if(cms.dateFin.isDefined && Days.daysBetween(cms.dateFin.get, currentDate).getDays() >= 7){
            // Only the status changes, to the archived value; the other fields are copied from the
            // snapshot.
            val archivedCms = cms.copy(status=Some(TreatmentConstants.archivedConstant))
            cmsNewslettersDao.updateCms(archivedCms)
          }
        })
        // Logged as success once the loop completes, whether or not any newsletter was archived.
        jobLogUtil.log(jobExecutionId, JobState.SUCCESS, "Newsletters successfully archived", "")
      }
    )
  }
}
