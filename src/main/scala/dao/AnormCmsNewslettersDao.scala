/*
 * Anorm SQL access for newsletter models and for the values a generated cms carries. A model owns
 * station, obstacle and tide-gauge rows keyed by idmodele. The init methods copy these into rows
 * keyed by cmsid, filling each with the latest station measure, the obstacle's default value or
 * that day's tides. The read methods then join those rows with station, installation, tide-gauge
 * and data-type names to fill a newsletter. Each call opens its own connection; only the init
 * methods put their delete and their inserts in one transaction, so a failure there leaves the
 * previous rows in place.
 */
package dao

import anorm.JodaParameterMetaData._
import anorm.SqlParser.scalar
import anorm._
import dao.itf.CmsNewslettersDao
import domain.newsletters._
import fr.aquasys.constants.StationTypeConstants.TYPE_STATION_HYDRO
import fr.aquasys.daeau.cms.domain.output.CmsOutput
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

class AnormCmsNewslettersDao @Inject()(database: Database) extends CmsNewslettersDao {

  /**
   * Models come back in id order.
   */
  def getAllCmsModels(): Seq[CmsModel] = database.withConnection { implicit c =>
    SQL("SELECT * FROM cms_models ORDER BY idmodele").as(CmsModel.parser.*)
  }

  def getCmsModel(modelId: Int): Option[CmsModel] = database.withConnection { implicit c =>
    // Returns None for an unknown id; more than one matching row makes singleOpt throw.
    SQL("SELECT * FROM cms_models WHERE idmodele = {modelId}").on("modelId" -> modelId).as(CmsModel.parser.singleOpt)
  }

  /**
   * One string serves both writes: the update uses it as its SET list, and the create splits it
   * into columns and placeholders. A column added here needs a parameter of the same name in
   * modelValues.
   */
  private val modelColumns = "categoryid = {categoryId}, titre = {title}, soustitre = {subTitle}, planification = {planification}, " +
    "heuregeneration = {hourGeneration}, heurepublication = {hourPublication}, destinataires = {recipients}, " +
    "modeledocument = {documentModel}, datedebut = {startDate}, datefin = {endDate}, modelemail = {mailTemplate}, " +
    "levelcontent = {levelContent}, commentaire = {comment}, loginmaj = {user}, datemaj = {now}"

  /**
   * Binds every placeholder of modelColumns by name, and an Option field that is None binds as
   * NULL. loginmaj and datemaj always come from the user argument and the clock, never from the
   * model.
   */
  private def modelValues(m: CmsModelInput, user: String): Seq[NamedParameter] = Seq[NamedParameter](
    "categoryId" -> m.categoryId, "title" -> m.title, "subTitle" -> m.subTitle, "planification" -> m.planification,
    "hourGeneration" -> m.hourGeneration, "hourPublication" -> m.hourPublication, "recipients" -> m.recipients,
    "documentModel" -> m.documentModel, "startDate" -> m.startDate, "endDate" -> m.endDate,
    "mailTemplate" -> m.mailTemplate, "levelContent" -> m.levelContent, "comment" -> m.comment, "user" -> user,
    "now" -> DateTime.now)

  /** Returns the new model's id. */
  def createCmsModel(model: CmsModelInput, user: String): Int = database.withConnection { implicit c =>
    // Each "column = {param}" pair splits at " = ". For example, "titre = {title}" gives the
    // column titre and the placeholder {title}, so the insert fills the same fifteen columns the
    // update sets.
    val (names, values) = modelColumns.split(", ").map(_.split(" = ")).map(a => (a(0), a(1))).unzip
    // RETURNING hands back the id the database assigned; single throws if no row comes back.
    SQL(s"INSERT INTO cms_models (${names.mkString(", ")}) VALUES (${values.mkString(", ")}) RETURNING idmodele")
      .on(modelValues(model, user): _*).as(scalar[Int].single)
  }

  def updateCmsModel(model: CmsModel, user: String): Int = database.withConnection { implicit c =>
    // The model is rebuilt as an input so both writes share modelValues. Its loginMaj and dateMaj
    // are copied over, but modelValues replaces them with user and now.
    val input = CmsModelInput(model.categoryId, model.title, model.subTitle, model.planification, model.hourGeneration,
      model.hourPublication, model.recipients, model.documentModel, model.startDate, model.endDate, model.loginMaj,
      model.dateMaj, model.mailTemplate, model.levelContent, model.comment)
    // Returns the number of rows updated, which is 0 for an unknown modelId.
    SQL(s"UPDATE cms_models SET $modelColumns WHERE idmodele = {modelId}")
      .on(modelValues(input, user) :+ NamedParameter("modelId", model.modelId): _*).executeUpdate()
  }

  /**
   * The table and column names are spliced into the SQL text, while the id stays a bound
   * parameter; every caller in this class passes literal names.
   */
  private def deleteOf(table: String, column: String, id: Int): Int = database.withConnection { implicit c =>
    SQL(s"DELETE FROM $table WHERE $column = {id}").on("id" -> id).executeUpdate()
  }

  /**
   * The table, column and order are spliced in the same way; the parser reads every row returned,
   * and no rows give an empty Seq.
   */
  private def listOf[T](table: String, column: String, id: Int, order: String, parser: RowParser[T]): Seq[T] =
    database.withConnection { implicit c =>
      SQL(s"SELECT * FROM $table WHERE $column = {id} ORDER BY $order").on("id" -> id).as(parser.*)
    }

  /**
   * Deletes the model row only; the station, obstacle and tide-gauge rows have their own delete
   * methods.
   */
  def deleteCmsModel(modelId: Int): Int = deleteOf("cms_models", "idmodele", modelId)

  /**
   * Sorting by ordre returns the rows in the order the model lists them.
   */
  def getCmsModelStations(modelId: Int): Seq[CmsStationModel] = listOf("cms_models_stations", "idmodele", modelId, "ordre", CmsStationModel.parser)

  def getCmsModelObstacles(modelId: Int): Seq[CmsObstacleModel] = listOf("cms_models_obstacles", "idmodele", modelId, "ordre", CmsObstacleModel.parser)

  def getCmsModelTideGauges(modelId: Int): Seq[CmsTideGaugeModel] = listOf("cms_models_tidegauges", "idmodele", modelId, "ordre", CmsTideGaugeModel.parser)

  def createCmsModelStation(s: CmsStationModel): Int = database.withConnection { implicit c =>
    SQL("INSERT INTO cms_models_stations (idmodele, stationid, typesite, codesite, datatypeid, delaiabsence, codeinstallation, " +
      "ordre, reference, nomreference, regroupement, limite, modeaffichage) VALUES ({modelId}, {stationId}, {siteType}, {siteCode}, " +
      "{dataTypeId}, {timeAbsence}, {installationCode}, {order}, {reference}, {referenceName}, {regrouping}, {limit}, {displayMode})")
      .on("modelId" -> s.modelId, "stationId" -> s.stationId, "siteType" -> s.siteType, "siteCode" -> s.siteCode,
        "dataTypeId" -> s.dataTypeId, "timeAbsence" -> s.timeAbsence, "installationCode" -> s.installationCode,
        "order" -> s.order, "reference" -> s.reference, "referenceName" -> s.referenceName, "regrouping" -> s.regrouping,
        "limit" -> s.limit, "displayMode" -> s.displayMode).executeUpdate()
  }

  def createCmsModelObstacle(o: CmsObstacleModel): Int = database.withConnection { implicit c =>
    SQL("INSERT INTO cms_models_obstacles (idmodele, obstacleid, codeinstallation, valeurdefaut, ordre) " +
      "VALUES ({modelId}, {obstacleId}, {installationCode}, {defaultValue}, {order})")
      .on("modelId" -> o.modelId, "obstacleId" -> o.obstacleId, "installationCode" -> o.installationCode,
        "defaultValue" -> o.defaultValue, "order" -> o.order).executeUpdate()
  }

  def createCmsModelTideGauge(t: CmsTideGaugeModel): Int = database.withConnection { implicit c =>
    SQL("INSERT INTO cms_models_tidegauges (idmodele, maregrapheid, codestation, ordre) VALUES ({modelId}, {tideGaugeId}, {stationCode}, {order})")
      .on("modelId" -> t.modelId, "tideGaugeId" -> t.tideGaugeId, "stationCode" -> t.stationCode, "order" -> t.order).executeUpdate()
  }

  def deleteCmsModelStations(modelId: Int): Int = deleteOf("cms_models_stations", "idmodele", modelId)

  def deleteCmsModelObstacles(modelId: Int): Int = deleteOf("cms_models_obstacles", "idmodele", modelId)

  def deleteCmsModelTideGauges(modelId: Int): Int = deleteOf("cms_models_tidegauges", "idmodele", modelId)

  /**
   * Sorted by site type, then site code, then data type, not by ordre as obstacles and tide gauges
   * are.
   */
  def getCmsStations(cmsId: Int): Seq[CmsValueStation] = listOf("cms_stations", "cmsid", cmsId, "typesite, codesite, datatypeid", CmsValueStation.parser)

  def getCmsObstacles(cmsId: Int): Seq[CmsValueObstacle] = listOf("cms_obstacles", "cmsid", cmsId, "ordre", CmsValueObstacle.parser)

  def getCmsTideGauges(cmsId: Int): Seq[CmsValueTideGauge] = listOf("cms_tidegauges", "cmsid", cmsId, "ordre", CmsValueTideGauge.parser)

  /**
   * A row is matched on cms, site type, site code and data type. The result is the number of rows
   * changed, 0 when none match, and rows of other cms ids are untouched.
   */
  def updateCmsStation(v: CmsValueStation): Int = database.withConnection { implicit c =>
    SQL("UPDATE cms_stations SET valeur = {value}, datevaleur = {valueDate}, datemaj = {dateMaj}, loginmaj = {loginMaj} " +
      "WHERE cmsid = {cmsId} AND typesite = {siteType} AND codesite = {siteCode} AND datatypeid = {dataTypeId}")
      .on("value" -> v.value, "valueDate" -> v.valueDate, "dateMaj" -> v.dateMaj, "loginMaj" -> v.loginMaj, "cmsId" -> v.cmsId,
        "siteType" -> v.siteType, "siteCode" -> v.siteCode, "dataTypeId" -> v.dataTypeId).executeUpdate()
  }

  /**
   * The row is matched on cms and obstacle id; only its value changes.
   */
  def updateCmsObstacle(v: CmsValueObstacle): Int = database.withConnection { implicit c =>
    SQL("UPDATE cms_obstacles SET valeur = {value} WHERE cmsid = {cmsId} AND obstacleid = {obstacleId}")
      .on("value" -> v.value, "cmsId" -> v.cmsId, "obstacleId" -> v.obstacleId).executeUpdate()
  }

  /**
   * The row is matched on cms and tide-gauge id; the six tide fields are overwritten, and a None
   * field becomes NULL.
   */
  def updateCmsTideGauge(v: CmsValueTideGauge): Int = database.withConnection { implicit c =>
    SQL("UPDATE cms_tidegauges SET coeffam = {amCoeff}, coeffpm = {pmCoeff}, hautemeram = {amHighSea}, hautemerpm = {pmHighSea}, " +
      "bassemeram = {amLowSea}, bassemerpm = {pmLowSea} WHERE cmsid = {cmsId} AND maregrapheid = {tideGaugeId}")
      .on("amCoeff" -> v.amCoeff, "pmCoeff" -> v.pmCoeff, "amHighSea" -> v.amHighSea, "pmHighSea" -> v.pmHighSea,
        "amLowSea" -> v.amLowSea, "pmLowSea" -> v.pmLowSea, "cmsId" -> v.cmsId, "tideGaugeId" -> v.tideGaugeId).executeUpdate()
  }

  /** The id the next cms gets: the largest cms id plus one, as CmsDao.createWithDocument assigns it. */
  def getMaxIdCms(): Int = database.withConnection { implicit c =>
    // COALESCE makes an empty table give 1.
    SQL("SELECT COALESCE(MAX(id), 0) + 1 FROM cms").as(scalar[Int].single)
  }

  def updateCms(cms: CmsOutput): Int = database.withConnection { implicit c =>
    // Only status and updatedate change; the output's other fields are not written.
    SQL("UPDATE cms SET status = {status}, updatedate = {updateDate} WHERE id = {id}")
      .on("status" -> cms.status, "updateDate" -> cms.updateDate, "id" -> cms.id).executeUpdate()
  }

  /** One row per station of that type in the model, with its latest measure at or before startDate. */
  def initCmsStationsValues(modelId: Int, cmsId: Int, stationType: Int, startDate: Option[DateTime] = None): Unit =
    // One transaction holds the delete and all the inserts, so readers never see this type half
    // replaced.
    database.withTransaction { implicit c =>
      // Rows of the same cms with other station types are kept.
      SQL("DELETE FROM cms_stations WHERE cmsid = {cmsId} AND typesite = {stationType}")
        .on("cmsId" -> cmsId, "stationType" -> stationType).executeUpdate()
      // siteType is optional in the model, and stations without one are skipped.
      getCmsModelStations(modelId).filter(_.siteType.contains(stationType)).foreach { station =>
        // The measure is the newest at or before the date. For example, with measures at 08:00 and
        // 10:00 and a startDate of 09:00, the 08:00 one is kept. With no measure, both date and
        // value are NULL.
        val measure = SQL("SELECT datemesure, valeurmesure FROM station_measures WHERE typesite = {siteType} AND codesite = {siteCode} " +
          "AND datatypeid = {dataTypeId} AND datemesure <= {date} ORDER BY datemesure DESC LIMIT 1")
          .on("siteType" -> station.siteType, "siteCode" -> station.siteCode, "dataTypeId" -> station.dataTypeId,
            "date" -> startDate.getOrElse(DateTime.now)).as(HydroSerie.initValueParser.singleOpt)
        // loginmaj starts as NULL and datemaj as now; the measure value reaches the column as a
        // Double parsed from its string form.
        SQL("INSERT INTO cms_stations (cmsid, stationid, typesite, codesite, datatypeid, datevaleur, valeur, datemaj, loginmaj, " +
          "codeinstallation) VALUES ({cmsId}, {stationId}, {siteType}, {siteCode}, {dataTypeId}, {valueDate}, {value}, {now}, NULL, {installationCode})")
          .on("cmsId" -> cmsId, "stationId" -> station.stationId, "siteType" -> station.siteType, "siteCode" -> station.siteCode,
            "dataTypeId" -> station.dataTypeId, "valueDate" -> measure.map(_._1), "value" -> measure.map(_._2.toString.toDouble),
            "now" -> DateTime.now, "installationCode" -> station.installationCode).executeUpdate()
      }
    }

  def initInstallations(modelId: Int, cmsId: Int): Unit = database.withTransaction { implicit c =>
    // Deleting first lets a repeated init replace rows instead of adding duplicates.
    SQL("DELETE FROM cms_obstacles WHERE cmsid = {cmsId}").on("cmsId" -> cmsId).executeUpdate()
    // Each model obstacle becomes a cms row whose value starts as its default value and keeps its
    // order.
    SQL("INSERT INTO cms_obstacles (cmsid, obstacleid, codeinstallation, valeur, ordre) " +
      "SELECT {cmsId}, obstacleid, codeinstallation, valeurdefaut, ordre FROM cms_models_obstacles WHERE idmodele = {modelId}")
      .on("cmsId" -> cmsId, "modelId" -> modelId).executeUpdate()
  }

  /** The model's tide gauges, with the tides of startDate's day (today when None). */
  def initTideGauges(modelId: Int, cmsId: Int, startDate: Option[DateTime] = None): Unit = database.withTransaction { implicit c =>
    // Deleting first lets a repeated init replace rows instead of adding duplicates.
    SQL("DELETE FROM cms_tidegauges WHERE cmsid = {cmsId}").on("cmsId" -> cmsId).executeUpdate()
    getCmsModelTideGauges(modelId).foreach { tideGauge =>
      // The cast to date drops the time, so any hour of startDate matches that day's tide row. Two
      // tide rows for the same gauge and day make singleOpt throw.
      val tide = SQL("SELECT * FROM tides WHERE maregrapheid = {tideGaugeId} AND datemaree = CAST({date} AS date)")
        .on("tideGaugeId" -> tideGauge.tideGaugeId, "date" -> startDate.getOrElse(DateTime.now))
        .as(InitTideGaugeValue.initValueParser.singleOpt)
      // Without a tide for that day, the gauge is still inserted with all six tide fields NULL.
      SQL("INSERT INTO cms_tidegauges (cmsid, maregrapheid, codestation, coeffam, coeffpm, hautemeram, hautemerpm, bassemeram, " +
        "bassemerpm, ordre) VALUES ({cmsId}, {tideGaugeId}, {stationCode}, {amCoeff}, {pmCoeff}, {amHighSea}, {pmHighSea}, {amLowSea}, " +
        "{pmLowSea}, {order})")
        .on("cmsId" -> cmsId, "tideGaugeId" -> tideGauge.tideGaugeId, "stationCode" -> tideGauge.stationCode,
          "amCoeff" -> tide.flatMap(_.amCoeff), "pmCoeff" -> tide.flatMap(_.pmCoeff), "amHighSea" -> tide.flatMap(_.amHighSea),
          "pmHighSea" -> tide.flatMap(_.pmHighSea), "amLowSea" -> tide.flatMap(_.amLowSea), "pmLowSea" -> tide.flatMap(_.pmLowSea),
          "order" -> tideGauge.order).executeUpdate()
    }
  }

  /**
   * A to_char template, with %s standing for a column. For example, a datevaleur of 2026-03-01
   * 12:00 is shown as 01/03/2026 12:00.
   */
  private val textDate = "to_char(%s, 'DD/MM/YYYY HH24:MI')"

  def getHydroValues(cmsId: Int, modelId: Int): Seq[HydroValue] = database.withConnection { implicit c =>
    // The inner join on model stations supplies their order and drops any cms row the model does
    // not list. The left join on stations keeps a value whose station is unknown, with no name.
    // The value is cast to text before it is parsed.
    SQL(s"SELECT s.nom, CAST(v.valeur AS text) AS valeur, ${textDate.format("v.datevaleur")} AS datevaleur FROM cms_stations v " +
      "JOIN cms_models_stations m ON m.idmodele = {modelId} AND m.typesite = v.typesite AND m.codesite = v.codesite AND m.datatypeid = v.datatypeid " +
      "LEFT JOIN stations s ON s.typesite = v.typesite AND s.codesite = v.codesite " +
      "WHERE v.cmsid = {cmsId} AND v.typesite = {hydro} ORDER BY m.ordre")
      .on("modelId" -> modelId, "cmsId" -> cmsId, "hydro" -> TYPE_STATION_HYDRO).as(HydroValue.parser.*)
  }

  def getNewsletterInstallations(cmsId: Int): Seq[Installation] = database.withConnection { implicit c =>
    // Obstacle values are returned under the name comment. The left join keeps an obstacle without
    // a known installation, with no name.
    SQL("SELECT i.nom, o.valeur AS comment FROM cms_obstacles o LEFT JOIN installations i ON i.codeinstallation = o.codeinstallation " +
      "WHERE o.cmsid = {cmsId} ORDER BY o.ordre").on("cmsId" -> cmsId).as(Installation.parser.*)
  }

  def getMaregrapheDatas(cmsId: Int): Option[Maregraphe] = database.withConnection { implicit c =>
    // Only the first tide gauge by order is returned, or None when the cms has none.
    SQL("SELECT g.nom, t.coeffam, t.coeffpm, t.hautemeram, t.hautemerpm, t.bassemeram, t.bassemerpm, g.libelle " +
      "FROM cms_tidegauges t LEFT JOIN tide_gauges g ON g.id = t.maregrapheid WHERE t.cmsid = {cmsId} ORDER BY t.ordre LIMIT 1")
      .on("cmsId" -> cmsId).as(Maregraphe.parser.singleOpt)
  }

  def getInstallationsList(modelId: Int, cmsId: Int): Seq[DynamicInstallationMeasure] = database.withConnection { implicit c =>
    // The inner join drops model stations without a known installation. DISTINCT still leaves one
    // row per site code of an installation.
    val installations = SQL("SELECT DISTINCT i.nom, m.codesite, i.codeinstallation FROM cms_models_stations m " +
      "JOIN installations i ON i.codeinstallation = m.codeinstallation WHERE m.idmodele = {modelId} ORDER BY i.codeinstallation")
      .on("modelId" -> modelId).as(InstallationMeasure.nameCodeSiteParser.*)
    // Rows are grouped by installation code and sorted by it. For example, two site codes of
    // installation 70 make one group, named from its first row.
    installations.groupBy(_._3).toSeq.sortBy(_._1).map { case (code, rows) =>
      // Each value is read twice: its date as display text, and as a raw date kept only to find
      // the latest.
      val values = SQL(s"SELECT d.libelle, CAST(v.valeur AS text) AS valeur, ${textDate.format("v.datevaleur")} AS datevaleur, v.datevaleur AS d " +
        "FROM cms_stations v JOIN data_types d ON d.id = v.datatypeid WHERE v.cmsid = {cmsId} AND v.codeinstallation = {code} ORDER BY d.id")
        .on("cmsId" -> cmsId, "code" -> code)
        .as((SqlParser.str("libelle") ~ SqlParser.get[Option[String]]("valeur") ~ SqlParser.get[Option[String]]("datevaleur") ~
          SqlParser.get[Option[DateTime]]("d")).*)
      // The installation's comment is its first obstacle value by order. flatten gives None both
      // when there is no row and when the value is NULL.
      val comment = SQL("SELECT valeur FROM cms_obstacles WHERE cmsid = {cmsId} AND codeinstallation = {code} ORDER BY ordre LIMIT 1")
        .on("cmsId" -> cmsId, "code" -> code).as(SqlParser.get[Option[String]]("valeur").singleOpt).flatten
      // Among dated values, the display date of the one with the newest raw date wins. For
      // example, 01/03 and 02/03 give 02/03; no dated value gives None.
      val latest = values.collect { case _ ~ _ ~ Some(text) ~ Some(date) => (date.getMillis, text) }.sortBy(_._1).lastOption.map(_._2)
      DynamicInstallationMeasure(Some(rows.head._1), latest, comment,
        values.map { case label ~ value ~ _ ~ _ => DataTypeWithMeasure(label, value) })
    }
  }

  /**
   * Only these four grouping codes map to a date_trunc unit; any other code, or none, leaves the
   * measures ungrouped.
   */
  private val frequencyUnits = Map("H" -> "hour", "J" -> "day", "S" -> "week", "M" -> "month")

  /**
   * One series per station of that type in the model: its measures up to startDate (now when
   * None), averaged per unit of its frequency, the last `limit` of them, oldest first.
   */
  def getNewsletterSeries(modelId: Int, stationType: Int, startDate: Option[DateTime] = None): Seq[NewsletterSeries] =
    database.withConnection { implicit c =>
      // Keeps model stations of this type that have both a site code and a data type, in model
      // order. The left join gives code None for an unknown station.
      SQL("SELECT m.codesite, m.datatypeid, m.limite, m.regroupement, s.code FROM cms_models_stations m " +
        "LEFT JOIN stations s ON s.typesite = m.typesite AND s.codesite = m.codesite WHERE m.idmodele = {modelId} " +
        "AND m.typesite = {siteType} AND m.codesite IS NOT NULL AND m.datatypeid IS NOT NULL ORDER BY m.ordre")
        .on("modelId" -> modelId, "siteType" -> stationType)
        .as((NewsletterSerie.idsWithTypesParser ~ SqlParser.get[Option[Int]]("limite") ~ SqlParser.get[Option[String]]("regroupement") ~
          SqlParser.get[Option[String]]("code")).*)
        .map { case (siteCode, dataTypeId) ~ limit ~ regrouping ~ code =>
          val unit = regrouping.flatMap(frequencyUnits.get)
          // Only a unit from the fixed map is spliced in. For example, "J" gives date_trunc('day',
          // datemesure), so a day's measures share one key and are averaged; with no unit, each
          // distinct datemesure is its own point.
          val date = unit.map(u => s"date_trunc('$u', datemesure)").getOrElse("datemesure")
          // The inner query keeps the newest `limit` groups, and the outer query puts them oldest
          // first. For example, limit 3 over daily averages from 1 to 5 March returns 3, 4 and 5
          // March. A None limit binds NULL, and PostgreSQL reads LIMIT NULL as no limit.
          val measures = SQL(s"SELECT ${textDate.format("d")} AS datevaleur, valeur FROM (SELECT $date AS d, " +
            s"CAST(AVG(valeurmesure) AS real) AS valeur FROM station_measures WHERE typesite = {siteType} AND codesite = {siteCode} " +
            s"AND datatypeid = {dataTypeId} AND datemesure <= {date} GROUP BY 1 ORDER BY 1 DESC LIMIT {limit}) last ORDER BY d")
            .on("siteType" -> stationType, "siteCode" -> siteCode, "dataTypeId" -> dataTypeId,
              "date" -> startDate.getOrElse(DateTime.now), "limit" -> limit)
            .as(NewsletterSerie.parser.*)
          // Each point's date and value are wrapped in Some.
          NewsletterSeries(code, dataTypeId, limit, regrouping,
            measures.map { case (d, v) => NewsletterSerie(Some(d), Some(v)) })
        }
    }
}
