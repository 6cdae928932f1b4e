/*
 * Tests the newsletter document that a cms model produces: the draft made by playCmsModel, the
 * rebuild by regenerateCms from a start date, the rewrites after value updates, and the documents
 * that createCms and updateCms keep. The file named as a PDF is read back as JSON through
 * readJson, so the tests check the fields it holds, such as TITRE_BULLETIN, hydro1 or the series.
 * Before each test, seed creates a model with one hydrometric station, one obstacle and one tide
 * gauge, plus their measures, so every test starts from the same data.
 */
package controllers

import java.util.Base64

import controllers.TestService._
import org.joda.time.DateTimeUtils
import org.joda.time.DateTimeUtils.MillisProvider
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.{JsArray, JsObject, JsValue, Json}

class NewsletterPdfTest {
  /**
   * Id of the model made by seed, refreshed before each test.
   */
  private var modelId = 0

  /** A model with a hydrometric station of installation 70, an obstacle and a tide gauge, and their data. */
  @Before def seed(): Unit = {
    reset()
    modelId = (call("createCmsModel", Json.obj("user" -> "admin", "modelInput" -> Json.obj(
      "title" -> "Bulletin crue", "categoryId" -> 3, "documentModel" -> "bulletin.jasper"))) \ "insert").as[Int]
    // Links the model to site type 2, code 1, data type 4 and installation 70, with order 1, limit
    // 2 and grouping J; the limit and grouping shape the series checked below.
    sql(s"INSERT INTO cms_models_stations (idmodele, typesite, codesite, datatypeid, codeinstallation, ordre, limite, regroupement) VALUES ($modelId, 2, 1, 4, 70, 1, 2, 'J')",
      s"INSERT INTO cms_models_obstacles (idmodele, obstacleid, codeinstallation, valeurdefaut, ordre) VALUES ($modelId, 7, 70, 'ouvert', 1)",
      s"INSERT INTO cms_models_tidegauges (idmodele, maregrapheid, codestation, ordre) VALUES ($modelId, 5, 50, 1)",
      "INSERT INTO stations VALUES (2, 1, 'H01', 'La Seine à Paris')",
      "INSERT INTO data_types VALUES (4, 'Hauteur')",
      "INSERT INTO installations VALUES (70, 'Barrage')",
      "INSERT INTO station_measures VALUES (2, 1, 4, '2026-03-01 10:00', 1), (2, 1, 4, '2026-03-01 14:00', 3), " +
        "(2, 1, 4, '2026-03-02 10:00', 5), (2, 1, 4, '2026-03-03 10:00', 7)",
      "INSERT INTO tide_gauges VALUES (5, 'Le Havre', 'Bief aval')",
      "INSERT INTO tides VALUES (5, '2026-03-02', 80, 85, '06:00', '18:20', '00:10', '12:30')")
  }

  private def cms(id: Int): JsValue = call("getCmsWithId", Json.obj("id" -> id, "user" -> "u"))

  private def documents(id: Int): Seq[String] = (cms(id) \ "cmsDocument").as[JsArray].value.map(d => (d \ "name").as[String])

  private def pdfData(id: Int): JsValue = readJson(cmsFile(documents(id).last))

  /**
   * The series key joins the seeded station code, HYDRO, data type 4, site type 2 and grouping J.
   */
  private def series(data: JsValue): Seq[Double] = (data \ "H01_HYDRO_4_2_J").as[JsArray].value.map(m => (m \ "measure").as[Double])

  private def upload(name: String, text: String) =
    // Content is a data URL holding the base64 of the text.
    Json.obj("name" -> name, "path" -> name, "content" -> ("data:text/plain;base64," + Base64.getEncoder.encodeToString(text.getBytes("UTF-8"))))

  @Test def playCmsModelMakesADraftWithItsPdf(): Unit = {
    // Predicts the id playCmsModel will give: one past the id duplicateCms answers. A description
    // is filed for that id beforehand, so the PDF shows it as observations_1.
    val nextId = (call("duplicateCms", Json.obj("id" -> 0)) \ "newId").as[Int] + 1
    call("addCmsDescriptions", Json.obj("cmsDescriptions" -> Json.arr(Json.obj("cmsId" -> nextId, "description" -> "Vigilance jaune"))))
    val played = call("playCmsModel", Json.obj("id" -> modelId))
    // The answer gives the new cms id under modelId, along with the model's category.
    assertEquals(Json.obj("modelId" -> nextId, "categoryId" -> 3), played)
    assertEquals(Some(2), (cms(nextId) \ "status").asOpt[Int])
    // The name is the category, the cms id, ten digits, then the title with spaces turned into
    // underscores.
    assertTrue(documents(nextId).last.matches(s"3_${nextId}_\\d{10}_Bulletin_crue\\.pdf"))

    val data = pdfData(nextId)
    assertEquals("Bulletin crue", (data \ "TITRE_BULLETIN").as[String])
    assertTrue((data \ "DATE_EDITION").as[String].matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"))
    // Values are strings; the latest measure, 7 on March 3 at 10:00, is shown with the station's
    // name.
    assertEquals(Json.obj("label" -> "La Seine à Paris", "value" -> "7", "date" -> "03/03/2026 10:00"), (data \ "hydro1").as[JsValue])
    // The obstacle shows installation 70's name and the seeded default value as comment.
    assertEquals(Json.obj("label" -> "Barrage", "comment" -> "ouvert"), (data \ "ouvrage1").as[JsValue])
    assertEquals(Json.obj("ouvrageName" -> "Barrage", "measureDate" -> "03/03/2026 10:00", "measureComment" -> "ouvert", "Hauteur" -> "7"),
      (data \ "ouvrageList" \ 0).as[JsValue])
    assertEquals(Seq(5.0, 7.0), series(data))
    assertEquals("Vigilance jaune", (data \ "observations_1").as[String])
    // getCmsStations answers the value stored for the cms, the same 7.
    assertEquals(Seq(7.0), call("getCmsStations", Json.obj("id" -> nextId)).as[JsArray].value.map(s => (s \ "value").as[Double]))
    assertEquals(Json.obj("error" -> 404), call("playCmsModel", Json.obj("id" -> (modelId + 1))))
  }

  @Test def regenerateCmsSeedsAndBuildsTheSeriesOfItsStartDate(): Unit = {
    val id = (call("playCmsModel", Json.obj("id" -> modelId)) \ "modelId").as[Int]
    val answer = call("regenerateCms", Json.obj("modelId" -> modelId, "cmsId" -> id, "startDate" -> "2026-03-02T12:00:00"))
    assertEquals(Json.obj("success" -> 200), answer)
    val data = pdfData(id)
    assertEquals("5", (data \ "hydro1" \ "value").as[String])
    // From March 2 at noon, March 3 is left out: the series holds 2, the mean of 1 and 3 on March
    // 1, then 5, and hydro1 shows 5.
    assertEquals(Seq(2.0, 5.0), series(data))
    // The tide of March 2 is read with the gauge name and its bief.
    assertEquals((80, "Le Havre", "Bief aval"), ((data \ "coeffAM").as[Int], (data \ "maregraphe").as[String], (data \ "biefMaregraphe").as[String]))
  }

  @Test def valueUpdatesWriteThePdfAgain(): Unit = {
    val id = (call("playCmsModel", Json.obj("id" -> modelId)) \ "modelId").as[Int]
    // Deleting the PDF first makes each readJson below prove that the update wrote the file again.
    val pdf = cmsFile(documents(id).last)
    assertTrue(pdf.delete())
    // The station value 9.5 shows in the PDF as the string 9.5.
    call("updateCmsStations", Json.obj("cmsStations" -> Json.arr(Json.obj("cmsId" -> id, "siteType" -> 2, "siteCode" -> 1, "dataTypeId" -> 4, "value" -> 9.5))))
    assertEquals("9.5", (readJson(pdf) \ "hydro1" \ "value").as[String])
    call("updateCmsObstacles", Json.obj("cmsObstacles" -> Json.arr(Json.obj("cmsId" -> id, "obstacleId" -> 7, "value" -> "fermé"))))
    assertEquals("fermé", (readJson(pdf) \ "ouvrage1" \ "comment").as[String])
    call("updateCmsTideGauges", Json.obj("cmsTideGauges" -> Json.arr(Json.obj("cmsId" -> id, "tideGaugeId" -> 5, "amCoeff" -> 101))))
    assertEquals(101, (readJson(pdf) \ "coeffAM").as[Int])
  }

  @Test def cmsWithModelAndUploadsKeepTheirDocuments(): Unit = {
    // A clock that moves a second at each reading: the upload is still stored under its recorded name.
    var now = System.currentTimeMillis
    DateTimeUtils.setCurrentMillisProvider(new MillisProvider { def getMillis: Long = { now += 1000; now } })
    // finally puts back the system clock even if the call throws, so later code reads real time.
    val created = try call("createCms", Json.obj("title" -> "Crue de mars", "idCategory" -> 3, "modelId" -> modelId,
      "cmsDocument" -> Json.arr(upload("note.txt", "bonjour")))) finally DateTimeUtils.setCurrentMillisSystem()
    val id = (created \ "id").as[Int]
    // Documents keep the order given: the upload, then the generated PDF.
    val Seq(note, pdf) = documents(id)
    // The upload is stored under fourteen digits, an underscore and its own name.
    assertTrue(note.matches("\\d{14}_note\\.txt"))
    assertTrue(pdf.endsWith("_Bulletin_crue.pdf"))
    assertEquals("bonjour", new String(java.nio.file.Files.readAllBytes(cmsFile(note).toPath), "UTF-8"))
    assertTrue(cmsFile(pdf).exists)

    // The upload is left out of the update: its file goes, the newsletter's PDF is written again.
    val stored = (cms(id) \ "cmsDocument").as[JsArray].value
    // Only the PDF entry is sent, with empty content; the dateDebut of March 2 at noon makes the
    // rewritten PDF show 5 instead of 7.
    val update = call("updateCms", Json.obj("id" -> id, "title" -> "Crue de mars (2)", "idCategory" -> 3, "modelId" -> modelId,
      "dateDebut" -> "2026-03-02T12:00:00", "cmsDocument" -> Json.arr(stored(1).as[JsObject] ++ Json.obj("content" -> ""))))
    assertEquals(1, (update \ "update").as[Int])
    assertFalse(cmsFile(note).exists)
    // The PDF keeps its name.
    assertEquals(Seq(pdf), documents(id))
    assertEquals("Crue de mars (2)", (readJson(cmsFile(pdf)) \ "TITRE_BULLETIN").as[String])
    assertEquals("5", (readJson(cmsFile(pdf)) \ "hydro1" \ "value").as[String])

    assertEquals(Json.obj("delete" -> 1), call("deleteCms", Json.obj("id" -> id)))
    // Deleting the cms removes its PDF file as well.
    assertFalse(cmsFile(pdf).exists)
  }

  @Test def cmsWithoutModelStoresItsUpload(): Unit = {
    val id = (call("createCms", Json.obj("title" -> "Note", "idCategory" -> 1, "cmsDocument" -> Json.arr(upload("avis.txt", "texte")))) \ "id").as[Int]
    // With no model no PDF is made, so the upload is the only document.
    val Seq(name) = documents(id)
    assertEquals("texte", new String(java.nio.file.Files.readAllBytes(cmsFile(name).toPath), "UTF-8"))
  }
}
