/*
 * JUnit tests that drive the cms handlers through TestService's call, which takes a handler name
 * and a JSON body and returns the JSON answer. They cover creating, reading and updating a model,
 * with its 400 and 404 answers, and replacing a model's station, obstacle and tide-gauge lists.
 * They also cover deleting a model together with its children, and reading and updating a cms's
 * station, obstacle and tide-gauge values.
 */
package controllers

import controllers.TestService._
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.{JsArray, JsObject, JsValue, Json}

class CmsModelsTest {
  /**
   * reset runs before every test; the check that getAllCmsModel returns only Seq(id) depends on
   * it.
   */
  @Before def clean(): Unit = reset()

  /**
   * Returns the insert field of the answer. Only title, category, planification, generation hour
   * and recipients are sent.
   */
  private def createModel(title: String): Int = (call("createCmsModel", Json.obj("user" -> "alice", "modelInput" -> Json.obj(
    "title" -> title, "categoryId" -> 4, "planification" -> "all", "hourGeneration" -> "2026-01-01T08:00:00",
    "recipients" -> "a@x.fr,b@x.fr"))) \ "insert").as[Int]

  /**
   * A model station whose order equals its code, so a list sorted by order shows the codes in
   * ascending order.
   */
  private def station(modelId: Int, code: Int) = Json.obj("modelId" -> modelId, "siteType" -> 2, "siteCode" -> code, "dataTypeId" -> 4, "order" -> code)

  private def list(answer: JsValue, field: String): Seq[Int] = answer.as[JsArray].value.map(v => (v \ field).as[Int])

  @Test def modelsAreCreatedReadAndUpdated(): Unit = {
    val id = createModel("Bulletin crue")
    val model = call("getCmsModel", Json.obj("id" -> id))
    assertEquals("Bulletin crue", (model \ "title").as[String])
    assertEquals("2026-01-01T08:00:00", (model \ "hourGeneration").as[String])
    assertEquals("alice", (model \ "loginMaj").as[String])
    assertEquals(Seq(id), list(call("getAllCmsModel", Json.obj()), "modelId"))

    // The whole model as read is sent back with a new title, so every other field goes through the
    // update unchanged.
    val changed = model.as[JsObject] ++ Json.obj("title" -> "Bulletin étiage")
    assertEquals(Json.obj("update" -> 1, "insert" -> 0), call("updateCmsModel", Json.obj("user" -> "bob", "model" -> changed)))
    val updated = call("getCmsModel", Json.obj("id" -> id))
    // loginMaj follows the updating user, not the value in the model that was sent.
    assertEquals(("Bulletin étiage", "bob"), ((updated \ "title").as[String], (updated \ "loginMaj").as[String]))

    // getAllCmsModel showed id as the only model, so id + 1 names none.
    assertEquals(Json.obj("error" -> 404), call("getCmsModel", Json.obj("id" -> (id + 1))))
    assertEquals(Json.obj("error" -> 404), call("updateCmsModel", Json.obj("user" -> "bob", "model" -> (changed ++ Json.obj("modelId" -> (id + 1))))))
    // A modelInput missing its fields, sent with no user, is answered 400.
    assertEquals(Json.obj("error" -> 400), call("createCmsModel", Json.obj("modelInput" -> Json.obj())))
  }

  @Test def modelStationsObstaclesAndTideGaugesAreCreatedAndReplaced(): Unit = {
    val id = createModel("Bulletin")
    assertEquals(Json.obj("insert" -> 2, "update" -> 0),
      call("createCmsModelStations", Json.obj("cmsStationsModels" -> Json.arr(station(id, 1), station(id, 2)))))
    assertEquals(Seq(1, 2), list(call("getCmsModelStations", Json.obj("id" -> id)), "siteCode"))
    // The update replaces the whole list: stations 1 and 2 are removed, 3 is added, and the answer
    // counts one update.
    assertEquals(Json.obj("update" -> 1, "insert" -> 0),
      call("updateCmsModelStations", Json.obj("cmsStationsModels" -> Json.arr(station(id, 3)))))
    assertEquals(Seq(3), list(call("getCmsModelStations", Json.obj("id" -> id)), "siteCode"))

    val obstacle = Json.obj("modelId" -> id, "obstacleId" -> 7, "installationCode" -> 70, "defaultValue" -> "ouvert", "order" -> 1)
    call("createCmsModelObstacles", Json.obj("cmsObstaclesModels" -> Json.arr(obstacle)))
    call("updateCmsModelObstacles", Json.obj("cmsObstaclesModels" -> Json.arr(obstacle ++ Json.obj("obstacleId" -> 8))))
    assertEquals(Seq(8), list(call("getCmsModelObstacles", Json.obj("id" -> id)), "obstacleId"))

    val tideGauge = Json.obj("modelId" -> id, "tideGaugeId" -> 5, "stationCode" -> 50, "order" -> 1)
    call("createCmsModelTideGauges", Json.obj("cmsTideGaugesModels" -> Json.arr(tideGauge)))
    // The replacing list repeats gauge 5 unchanged and adds 6 as order 2; both remain, in that
    // order.
    call("updateCmsModelTideGauges", Json.obj("cmsTideGaugesModels" -> Json.arr(tideGauge, tideGauge ++ Json.obj("tideGaugeId" -> 6, "order" -> 2))))
    assertEquals(Seq(5, 6), list(call("getCmsModelTideGauges", Json.obj("id" -> id)), "tideGaugeId"))

    // An empty replace list has no model to replace: nothing is deleted.
    assertEquals(Json.obj("error" -> 500), call("updateCmsModelStations", Json.obj("cmsStationsModels" -> Json.arr())))
    assertEquals(Seq(3), list(call("getCmsModelStations", Json.obj("id" -> id)), "siteCode"))

    // Deleting the model also empties its three child lists, and a second delete answers 404.
    assertEquals(Json.obj("delete" -> 1), call("deleteCmsModel", Json.obj("id" -> id)))
    assertEquals(Seq(), list(call("getCmsModelStations", Json.obj("id" -> id)), "siteCode"))
    assertEquals(Seq(), list(call("getCmsModelObstacles", Json.obj("id" -> id)), "obstacleId"))
    assertEquals(Seq(), list(call("getCmsModelTideGauges", Json.obj("id" -> id)), "tideGaugeId"))
    assertEquals(Json.obj("error" -> 404), call("deleteCmsModel", Json.obj("id" -> id)))
  }

  @Test def newsletterValuesAreReadAndUpdated(): Unit = {
    val id = (call("createCms", Json.obj("title" -> "Bulletin", "idCategory" -> 1, "cmsDocument" -> Json.arr())) \ "id").as[Int]
    // The row for id + 1 checks, on the getCmsStations call for id + 1, that updating one cms
    // leaves another cms's values alone.
    sql(s"INSERT INTO cms_stations (cmsid, typesite, codesite, datatypeid, valeur) VALUES ($id, 2, 1, 4, 1.5), (${id + 1}, 2, 1, 4, 3)",
      s"INSERT INTO cms_obstacles (cmsid, obstacleid, valeur, ordre) VALUES ($id, 7, 'ouvert', 1)",
      s"INSERT INTO cms_tidegauges (cmsid, maregrapheid, coeffam, ordre) VALUES ($id, 5, 80, 1)")
    // The station is matched on cms id, site type, site code and data type; the value, its date
    // and the user are what change.
    val stationValue = Json.obj("cmsId" -> id, "siteType" -> 2, "siteCode" -> 1, "dataTypeId" -> 4, "value" -> 2.25,
      "valueDate" -> "2026-03-01T12:00:00", "loginMaj" -> "bob")
    assertEquals(Json.obj("update" -> 1, "insert" -> 0), call("updateCmsStations", Json.obj("cmsStations" -> Json.arr(stationValue))))
    call("updateCmsObstacles", Json.obj("cmsObstacles" -> Json.arr(Json.obj("cmsId" -> id, "obstacleId" -> 7, "value" -> "fermé"))))
    // Tide heights are sent as strings such as "06:12", while the coefficient is an integer.
    call("updateCmsTideGauges", Json.obj("cmsTideGauges" -> Json.arr(Json.obj("cmsId" -> id, "tideGaugeId" -> 5, "amCoeff" -> 95, "amHighSea" -> "06:12"))))

    val stations = call("getCmsStations", Json.obj("id" -> id)).as[JsArray].value
    assertEquals(Seq(2.25), stations.map(s => (s \ "value").as[Double]))
    assertEquals(("2026-03-01T12:00:00", "bob"), ((stations.head \ "valueDate").as[String], (stations.head \ "loginMaj").as[String]))
    assertEquals(Seq(3.0), call("getCmsStations", Json.obj("id" -> (id + 1))).as[JsArray].value.map(s => (s \ "value").as[Double]))
    assertEquals("fermé", (call("getCmsObstacles", Json.obj("id" -> id)) \ 0 \ "value").as[String])
    val tide = call("getCmsTideGauges", Json.obj("id" -> id)) \ 0
    assertEquals((95, "06:12"), ((tide \ "amCoeff").as[Int], (tide \ "amHighSea").as[String]))
  }
}
