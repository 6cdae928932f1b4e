/*
 * Tests the mailing of newsletters made from cms models, both by the handler sendCmsByModel and by
 * the scheduled job on the queue cms.newsletters. Each mail shows up as a JSON file in
 * MAIL_DIRECTORY; clean empties that directory before each test, and mails reads the files back
 * with their recipients, subject, body and attachment. A model is made with createModel, then
 * playCmsModel turns it into a draft cms with its PDF, and sending or the job publishes that
 * draft.
 */
package controllers

import java.io.File
import java.nio.file.Files

import controllers.TestService._
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.{JsArray, JsObject, JsValue, Json}

class NewsletterJobTest {
  /**
   * JUnit builds a new instance for each test, so now and today are taken when that test starts;
   * now matches the models' hour format, and today matches the date in subjects.
   */
  private val outbox = new File(sys.env("MAIL_DIRECTORY"))
  private val now = DateTime.now.toString("yyyy-MM-dd'T'HH:mm:ss")
  private val today = DateTime.now.toString("dd/MM/yyyy")

  @Before def clean(): Unit = {
    reset()
    // listFiles gives null when the directory does not exist yet, hence the Option.
    Option(outbox.listFiles).getOrElse(Array()).foreach(_.delete())
  }

  /**
   * The base model has category 3 and two comma-separated recipients; fields are merged over it,
   * so a field given here replaces the default. Returns the model id, which the answer holds under
   * insert.
   */
  private def createModel(fields: (String, Json.JsValueWrapper)*): Int = (call("createCmsModel", Json.obj("user" -> "admin",
    "modelInput" -> Json.obj("title" -> "Bulletin crue", "categoryId" -> 3, "recipients" -> "a@x.fr,b@x.fr").deepMerge(Json.obj(fields: _*)))) \ "insert").as[Int]

  private def mails: Seq[JsValue] = Option(outbox.listFiles).getOrElse(Array()).toSeq.map(readJson)

  private def allCms: Seq[JsValue] = call("getCms", Json.obj()).as[JsArray].value

  private def cms(id: Int): JsValue = allCms.find(c => (c \ "id").as[Int] == id).get

  /**
   * Posts straight to the job's queue and ignores the answer, unlike call.
   */
  private def runJob(message: JsValue): Unit = Main.request("cms.newsletters", message.toString)

  @Test def sendCmsByModelMailsTheLastDocumentAndPublishes(): Unit = {
    val modelId = createModel("documentModel" -> "bulletin.jasper")
    // playCmsModel answers the new draft cms's id under the key modelId.
    val id = (call("playCmsModel", Json.obj("id" -> modelId)) \ "modelId").as[Int]
    assertEquals(Json.obj("success" -> 200), call("sendCmsByModel", Json.obj("id" -> id)))
    // Exactly one mail is expected; otherwise the pattern fails with a MatchError.
    val Seq(mail) = mails
    assertEquals(Seq("a@x.fr", "b@x.fr"), (mail \ "recipients").as[Seq[String]])
    assertEquals(s"Bulletin du $today", (mail \ "subject").as[String])
    assertTrue((mail \ "body").as[String].contains(s"le bulletin Bulletin crue du $today"))
    // The attachment is the path of the cms's first document, its generated PDF.
    assertEquals(cmsFile((cms(id) \ "cmsDocument" \ 0 \ "name").as[String]).getPath, (mail \ "attachment").as[String])
    // Sending publishes the draft, so its status goes from 2 to 1.
    assertEquals(1, (cms(id) \ "status").as[Int])
  }

  @Test def sendCmsByModelUsesTheModelsOwnTemplate(): Unit = {
    // mailTemplate custom names MAIL/custom.html under MODELS_DIRECTORY, and {type} is filled with
    // the model's title.
    val template = new File(sys.env("MODELS_DIRECTORY"), "MAIL/custom.html")
    template.getParentFile.mkdirs()
    Files.write(template.toPath, "<p>Modèle {type}</p>".getBytes("UTF-8"))
    val modelId = createModel("documentModel" -> "bulletin.jasper", "mailTemplate" -> "custom")
    val id = (call("playCmsModel", Json.obj("id" -> modelId)) \ "modelId").as[Int]
    call("sendCmsByModel", Json.obj("id" -> id))
    assertEquals("<p>Modèle Bulletin crue</p>", (mails.head \ "body").as[String])
  }

  @Test def sendCmsByModelNeedsAModelWithADocumentModel(): Unit = {
    val modelId = createModel()
    val withModel = (call("createCms", Json.obj("title" -> "a", "idCategory" -> 1, "modelId" -> modelId, "cmsDocument" -> Json.arr())) \ "id").as[Int]
    val withoutModel = (call("createCms", Json.obj("title" -> "b", "idCategory" -> 1, "cmsDocument" -> Json.arr())) \ "id").as[Int]
    // A cms whose model has no documentModel answers 404 and a cms with no model answers 400;
    // neither mails anything.
    assertEquals(Json.obj("error" -> 404), call("sendCmsByModel", Json.obj("id" -> withModel)))
    assertEquals(Json.obj("error" -> 400), call("sendCmsByModel", Json.obj("id" -> withoutModel)))
    assertEquals(Seq(), mails)
  }

  @Test def dueModelsAreGeneratedAndSentWhenTheirPublicationIsDue(): Unit = {
    // The value all plans the model for every day; with generation and publication at now, it is
    // generated and published.
    val everyDay = createModel("documentModel" -> "bulletin.jasper", "planification" -> "all", "hourGeneration" -> now, "hourPublication" -> now)
    // Planned for today's day number (Joda counts 1 for Monday to 7 for Sunday) with no
    // publication hour, so it is generated but stays a draft.
    val thisDay = createModel("title" -> "Bulletin du jour", "documentModel" -> "bulletin.jasper",
      "planification" -> DateTime.now.getDayOfWeek.toString, "hourGeneration" -> now)
    // (day % 7) + 1 is tomorrow, Sunday's 7 giving Monday's 1, so this model yields no cms.
    val notToday = createModel("planification" -> ((DateTime.now.getDayOfWeek % 7) + 1).toString, "hourGeneration" -> now)
    runJob(Json.obj("jobExecutionId" -> 1))
    val byModel = allCms.map(c => (c \ "modelId").as[Int] -> c).toMap
    assertEquals(Set(everyDay, thisDay), byModel.keySet)
    assertEquals((1, 2), ((byModel(everyDay) \ "status").as[Int], (byModel(thisDay) \ "status").as[Int]))
    val pdf = (byModel(everyDay) \ "cmsDocument" \ 0 \ "name").as[String]
    assertTrue(cmsFile(pdf).exists)
    // Only the published newsletter is mailed, with its PDF attached.
    assertEquals(Seq(cmsFile(pdf).getPath), mails.map(m => (m \ "attachment").as[String]))
  }

  @Test def todaysDraftIsSentNotGeneratedAgain(): Unit = {
    val modelId = createModel("documentModel" -> "bulletin.jasper", "planification" -> "all", "hourGeneration" -> now, "hourPublication" -> now)
    val id = (call("playCmsModel", Json.obj("id" -> modelId)) \ "modelId").as[Int]
    // playCmsModel already made today's draft, so the job sends it instead of generating a second
    // cms: one cms, published, and one mail.
    runJob(Json.obj("jobExecutionId" -> 2))
    assertEquals(Seq(id), allCms.map(c => (c \ "id").as[Int]))
    assertEquals(1, (cms(id) \ "status").as[Int])
    assertEquals(1, mails.size)
  }

  @Test def publishedNewslettersEndedAWeekAgoAreArchived(): Unit = {
    def published(daysAgo: Int) = (call("createCms", Json.obj("title" -> s"$daysAgo", "idCategory" -> 1, "status" -> 1,
      "dateFin" -> DateTime.now.minusDays(daysAgo).toString("yyyy-MM-dd'T'HH:mm:ss"), "cmsDocument" -> Json.arr())) \ "id").as[Int]
    val old = published(8)
    val recent = published(2)
    val future = published(-10)
    // Without a jobExecutionId the job leaves statuses as they are.
    runJob(Json.obj("job" -> 3))
    assertEquals(1, (cms(old) \ "status").as[Int])
    runJob(Json.obj("jobExecutionId" -> 3))
    // With it, only the newsletter that ended 8 days ago turns to status 3; the ones that ended 2
    // days ago or end in 10 days stay published.
    assertEquals(Seq(3, 1, 1), Seq(old, recent, future).map(id => (cms(id) \ "status").as[Int]))
  }
}
