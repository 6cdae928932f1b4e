/*
 * Drives the cms handlers end to end: each test sends a JSON message through call, which posts it
 * to the queue named "cms." plus the handler and parses the JSON answer, then checks that answer
 * or reads the data back through other handlers. Failures come back as answers such as {"error":
 * 404} rather than as exceptions, so the tests compare them with assertEquals. Every test begins
 * from reset, which empties the cms tables and leaves only category -1, so the ids, counts and
 * orders asserted here depend on nothing another test wrote.
 */
package controllers

import controllers.TestService._
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.{JsArray, JsValue, Json}

class CmsPagesTest {
  @Before def clean(): Unit = reset()

  /**
   * Creates a cms with no documents and returns the id from the answer; the cms is in category 1
   * and French unless the caller says otherwise.
   */
  private def create(title: String, category: Int = 1, lang: String = "fr"): Int =
    (call("createCms", Json.obj("title" -> title, "idCategory" -> category, "lang" -> lang, "cmsDocument" -> Json.arr())) \ "id").as[Int]

  /**
   * Keeps each element's title in answer order; an answer that is not an array, such as an error
   * object, fails here with a JsResultException.
   */
  private def titles(answer: JsValue): Seq[String] = answer.as[JsArray].value.map(c => (c \ "title").as[String])

  @Test def createdCmsReadBack(): Unit = {
    val id = create("Crue")
    assertEquals(Seq("Crue"), titles(call("getCms", Json.obj())))
    assertEquals("Crue", (call("getCmsWithId", Json.obj("id" -> id, "user" -> "u")) \ "title").as[String])
    assertEquals("Crue", (call("getCmsWithIdAndLang", Json.obj("id" -> id, "user" -> "u", "lang" -> "fr")) \ "title").as[String])
    // Only one cms exists after reset, so id + 1 names none and the handler answers 404 instead of
    // an empty object.
    assertEquals(Json.obj("error" -> 404), call("getCmsWithId", Json.obj("id" -> (id + 1), "user" -> "u")))
  }

  @Test def allCmsFilterOnLanguageOnlyForTheObservatory(): Unit = {
    create("Français", lang = "fr")
    create("English", lang = "en")
    // The help center's posts (category -1) follow the database cms.
    def databaseCms(message: JsValue) = titles(JsArray(call("getAllCms", message).as[JsArray].value.filter(c => (c \ "idCategory").as[Int] != -1)))
    // Without a module, both languages come back in creation order.
    assertEquals(Seq("Français", "English"), databaseCms(Json.obj()))
    // Only the module Observatoire applies the lang filter; for WEB, on the next line, the same
    // lang en still gives both cms.
    assertEquals(Seq("English"), databaseCms(Json.obj("module" -> "Observatoire", "lang" -> "en")))
    assertEquals(Seq("Français", "English"), databaseCms(Json.obj("module" -> "WEB", "lang" -> "en")))
    // With no help center reachable, the database cms come alone.
    assertEquals(Seq("Français", "English"), withHelpCenter("http://localhost:1")(titles(call("getAllCms", Json.obj()))))
    // Lookup by category filters on lang the same way, and a category with no cms answers an empty
    // array, not 404.
    assertEquals(Seq("English"), titles(call("getCmsWithIdCategory", Json.obj("idCategory" -> 1, "module" -> "Observatoire", "lang" -> "en"))))
    assertEquals(Seq(), titles(call("getCmsWithIdCategory", Json.obj("idCategory" -> 2))))
  }

  @Test def updateDuplicateAndDeleteCms(): Unit = {
    val id = create("Avant")
    call("addCmsDescriptions", Json.obj("cmsDescriptions" -> Json.arr(Json.obj("cmsId" -> id, "description" -> "d1"))))
    // The update answer counts one updated row and no insert, and echoes the id.
    val update = call("updateCms", Json.obj("id" -> id, "title" -> "Après", "idCategory" -> 3, "cmsDocument" -> Json.arr()))
    assertEquals(Json.obj("update" -> 1, "insert" -> 0, "id" -> id), update)
    val copy = (call("duplicateCms", Json.obj("id" -> id)) \ "newId").as[Int]
    // The copy takes the next id: with the single cms at N, duplicateCms answers N + 1.
    assertEquals(id + 1, copy)
    val copied = call("getCmsWithId", Json.obj("id" -> copy, "user" -> "u"))
    assertEquals(("Après", 3), ((copied \ "title").as[String], (copied \ "idCategory").as[Int]))
    // The description added before the update is copied along with the title and category.
    assertEquals(Seq("d1"), (copied \ "cmsDescriptions").as[JsArray].value.map(d => (d \ "description").as[String]))
    assertEquals(Json.obj("delete" -> 1), call("deleteCms", Json.obj("id" -> id)))
    // Deleting again finds no row and answers 404 rather than a zero count; updating the deleted
    // id answers 404 too.
    assertEquals(Json.obj("error" -> 404), call("deleteCms", Json.obj("id" -> id)))
    assertEquals(Json.obj("error" -> 404), call("updateCms", Json.obj("id" -> id, "title" -> "x", "idCategory" -> 3, "cmsDocument" -> Json.arr())))
  }

  @Test def descriptionsAreAddedReadAndDeleted(): Unit = {
    val id = create("Avec descriptions")
    val added = call("addCmsDescriptions", Json.obj("cmsDescriptions" -> Json.arr(
      Json.obj("cmsId" -> id, "description" -> "d1"), Json.obj("cmsId" -> id, "description" -> "d2"))))
    // The answer is a bare JSON number, the count of rows added, not an object.
    assertEquals(Json.toJson(2), added)
    val descriptions = call("getAllDescriptionsByCmsId", Json.obj("cmsId" -> id)).as[JsArray].value
    assertEquals(Seq("d1", "d2"), descriptions.map(d => (d \ "description").as[String]))
    // Descriptions are deleted by their own ids, here the one of d1, not by cms id.
    val firstId = (descriptions.head \ "id").as[Long]
    assertEquals(Json.toJson(1), call("deleteCmsDescriptions", Json.obj("cmsDescriptions" -> Json.arr(firstId))))
    assertEquals(Seq("d2"), call("getAllDescriptionsByCmsId", Json.obj("cmsId" -> id)).as[JsArray].value.map(d => (d \ "description").as[String]))
  }

  @Test def categoriesAreCreatedReadUpdatedAndDeleted(): Unit = {
    val created = call("createCmsCategory", Json.obj("title" -> "Alertes"))
    val id = (created \ "id").as[Int]
    // Creation answers update 0, insert 1 and the new id, the same shape that update and delete
    // answer with their own counts.
    assertEquals(Json.obj("update" -> 0, "insert" -> 1, "id" -> id), created)
    // A message without a title is refused with 401.
    assertEquals(Json.obj("error" -> 401), call("createCmsCategory", Json.obj("name" -> "no title")))
    assertEquals(Json.obj("update" -> 1, "insert" -> 0), call("updateCmsCategory", Json.obj("id" -> id, "title" -> "Crises")))
    assertEquals(Json.obj("error" -> 404), call("updateCmsCategory", Json.obj("id" -> (id + 1), "title" -> "x")))
    assertEquals("Crises", (call("getCmsCategoryWithId", Json.obj("id" -> id)) \ "title").as[String])
    // Category -1 survives reset and is listed first, before the new category.
    assertEquals(Seq(-1, id), call("getCmsCategory", Json.obj()).as[JsArray].value.map(c => (c \ "id").as[Int]))
    // Deletion answers with update 1, not a delete count, and afterwards both reading and deleting
    // that id answer 404.
    assertEquals(Json.obj("update" -> 1, "insert" -> 0), call("deleteCmsCategory", Json.obj("id" -> id)))
    assertEquals(Json.obj("error" -> 404), call("getCmsCategoryWithId", Json.obj("id" -> id)))
    assertEquals(Json.obj("error" -> 404), call("deleteCmsCategory", Json.obj("id" -> id)))
  }

  @Test def startMakesTheHelpCenterCategoryOnce(): Unit = {
    // Category -1 already exists after reset, yet createWPCategory still returns true and leaves
    // exactly one row with that id.
    assertTrue(services.onStartupModule.createWPCategory())
    assertEquals(1, call("getCmsCategory", Json.obj()).as[JsArray].value.count(c => (c \ "id").as[Int] == -1))
  }

  @Test def invalidMessageAnswers400(): Unit = {
    // A field of the wrong JSON type, a string id or a numeric title, answers 400.
    assertEquals(Json.obj("error" -> 400), call("getCmsWithId", Json.obj("id" -> "one")))
    assertEquals(Json.obj("error" -> 400), call("createCms", Json.obj("title" -> 1)))
  }
}
