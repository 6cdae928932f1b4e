package controllers

import anorm._
import java.io.File
import java.nio.file.Files

import play.api.libs.json.{JsValue, Json}

/** The service as Main starts it, on the test database, and a client of its queues. */
object TestService {
  lazy val services: Main.Services = {
    standins.StandIns.start
    Main.services
  }

  def call(handler: String, message: JsValue, module: String = "", user: String = ""): JsValue =
    Json.parse(Main.request("cms." + handler, message.toString, Map("module" -> module, "user" -> user)))

  def sql(statements: String*): Unit = services.database.withConnection { implicit c =>
    statements.foreach(s => SQL(s).executeUpdate())
  }

  /** Runs body with the help center at url, then points it back at the stand-ins. */
  def withHelpCenter[T](url: String)(body: => T): T = {
    def point(at: String): Unit = services.database.withConnection { implicit c =>
      SQL"UPDATE sieau_parameters SET value = $at WHERE parameter = 'urlHelpCenter'".executeUpdate()
    }
    point(url)
    try body finally point("http://localhost:8099/")
  }

  def cmsFile(name: String): File = new File(sys.env("CMS_DIRECTORY"), name)

  def readJson(file: File): JsValue = Json.parse(Files.readAllBytes(file.toPath))

  /** Empties every table but the help center's category. */
  def reset(): Unit = sql(
    "TRUNCATE cms, cms_documents, cms_descriptions, cms_models, cms_models_stations, cms_models_obstacles, " +
      "cms_models_tidegauges, cms_stations, cms_obstacles, cms_tidegauges, stations, station_measures, data_types, " +
      "installations, tide_gauges, tides",
    "DELETE FROM cms_categories WHERE id <> -1")
}
