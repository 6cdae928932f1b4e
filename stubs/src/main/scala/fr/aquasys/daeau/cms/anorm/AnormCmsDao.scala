// Stand-in for the maker's library: the cms store on PostgreSQL (tables cms, cms_documents and
// cms_descriptions of src/main/resources/schema.sql).
package fr.aquasys.daeau.cms.anorm

import java.sql.Connection

import anorm.SqlParser.scalar
import anorm._
import anorm.JodaParameterMetaData._
import fr.aquasys.daeau.cms.domain.{CmsDescription, CmsDocument, CmsDocumentOutput}
import fr.aquasys.daeau.cms.domain.input.{CmsDescriptionInput, CmsInput}
import fr.aquasys.daeau.cms.domain.output.CmsOutput
import fr.aquasys.daeau.cms.itf.CmsDao
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

class AnormCmsDao @Inject()(database: Database) extends CmsDao {

  private val documentParser = SqlParser.get[Int]("id") ~ SqlParser.get[String]("name") ~ SqlParser.get[String]("path") map {
    case id ~ name ~ path => CmsDocumentOutput(id, name, path)
  }

  private val descriptionParser = SqlParser.get[Long]("id") ~ SqlParser.get[Long]("cmsid") ~ SqlParser.get[String]("description") map {
    case id ~ cmsId ~ description => CmsDescription(id, cmsId, description)
  }

  private val cmsParser: RowParser[CmsOutput] = RowParser { row =>
    def col[T: Column](name: String): T = row[T](name)
    Success(CmsOutput(col[Int]("id"), col[String]("title"), col[Option[String]]("comment"), col[Int]("idcategory"), None,
      col[Option[String]]("subtitle"), col[Option[String]]("author"), col[Option[String]]("footer"),
      col[Option[String]]("footercontent"), col[Option[String]]("link"), col[Option[String]]("lang"),
      col[Option[Int]]("status"), col[Option[DateTime]]("datedebut"), col[Option[DateTime]]("datefin"),
      col[Option[Int]]("levelcontent"), col[Option[DateTime]]("updatedate"), col[Option[String]]("place"),
      col[Option[Double]]("x"), col[Option[Double]]("y"), col[Option[Int]]("projection"), col[Option[Int]]("idcontent"),
      col[Option[String]]("sender"), col[Option[String]]("login"), Nil, col[Option[Boolean]]("displayonhome"),
      col[Option[Int]]("modelid"), col[Option[Boolean]]("newsletter"),
      col[Option[String]]("mailreceivers").filter(_.nonEmpty).map(_.split(",").toSeq).getOrElse(Nil), Nil))
  }

  private def withDetails(cms: CmsOutput)(implicit c: Connection): CmsOutput = cms.copy(
    cmsDocument = SQL("SELECT id, name, path FROM cms_documents WHERE cmsid = {id} ORDER BY position")
      .on("id" -> cms.id).as(documentParser.*),
    cmsDescriptions = descriptionsOf(cms.id))

  private def descriptionsOf(cmsId: Long)(implicit c: Connection): Seq[CmsDescription] =
    SQL("SELECT id, cmsid, description FROM cms_descriptions WHERE cmsid = {cmsId} ORDER BY id")
      .on("cmsId" -> cmsId).as(descriptionParser.*)

  private def select(where: String, params: NamedParameter*): Seq[CmsOutput] = database.withConnection { implicit c =>
    SQL(s"SELECT * FROM cms $where ORDER BY id").on(params: _*).as(cmsParser.*).map(withDetails)
  }

  def getAll: Seq[CmsOutput] = select("")

  def getAllWithLang(lang: String): Seq[CmsOutput] = select("WHERE lang = {lang}", "lang" -> lang)

  def get(id: Int): Option[CmsOutput] = select("WHERE id = {id}", "id" -> id).headOption

  def getWithLang(id: Int, lang: String): Option[CmsOutput] =
    select("WHERE id = {id} AND lang = {lang}", "id" -> id, "lang" -> lang).headOption

  def getByCategoryId(idCategory: Int): Seq[CmsOutput] = select("WHERE idcategory = {idCategory}", "idCategory" -> idCategory)

  def getByCategoryIdWithLang(idCategory: Int, lang: String): Seq[CmsOutput] =
    select("WHERE idcategory = {idCategory} AND lang = {lang}", "idCategory" -> idCategory, "lang" -> lang)

  private val columns = Seq("title", "subtitle", "idcategory", "comment", "author", "footer", "footercontent", "link",
    "lang", "status", "datedebut", "datefin", "levelcontent", "updatedate", "place", "x", "y", "projection", "idcontent",
    "sender", "displayonhome", "newsletter", "mailreceivers", "dontgeneratenewsletter", "withoutinitmodelvalue",
    "modelid", "login")

  private def values(input: CmsInput): Seq[NamedParameter] = Seq[NamedParameter](
    "title" -> input.title, "subtitle" -> input.subtitle, "idcategory" -> input.idCategory, "comment" -> input.comment,
    "author" -> input.author, "footer" -> input.footer, "footercontent" -> input.footerContent, "link" -> input.link,
    "lang" -> input.lang, "status" -> input.status, "datedebut" -> input.dateDebut, "datefin" -> input.dateFin,
    "levelcontent" -> input.levelContent, "updatedate" -> input.updateDate, "place" -> input.place, "x" -> input.x,
    "y" -> input.y, "projection" -> input.projection, "idcontent" -> input.idContent, "sender" -> input.sender,
    "displayonhome" -> input.displayOnHome, "newsletter" -> input.newsletter,
    "mailreceivers" -> input.mailReceivers.map(_.mkString(",")), "dontgeneratenewsletter" -> input.dontGenerateNewsletter,
    "withoutinitmodelvalue" -> input.withoutInitModelValue, "modelid" -> input.modelId, "login" -> input.author)

  private def replaceDocuments(id: Int, documents: Seq[CmsDocument])(implicit c: Connection): Unit = {
    SQL("DELETE FROM cms_documents WHERE cmsid = {id}").on("id" -> id).executeUpdate()
    documents.zipWithIndex.foreach { case (document, position) =>
      SQL(s"INSERT INTO cms_documents (${if (document.id.isDefined) "id, " else ""}cmsid, position, name, path, content, login, datemaj, token) " +
        s"VALUES (${if (document.id.isDefined) "{docId}, " else ""}{id}, {position}, {name}, {path}, {content}, {login}, {dateMaj}, {token})")
        .on("docId" -> document.id, "id" -> id, "position" -> position, "name" -> document.name, "path" -> document.path,
          "content" -> document.content, "login" -> document.login, "dateMaj" -> document.dateMaj, "token" -> document.token)
        .executeUpdate()
    }
  }

  /** The new cms takes the largest id plus one, the id that the newsletters' getMaxIdCms gives. */
  def createWithDocument(input: CmsInput, documents: Seq[CmsDocument]): (Int, Int) = database.withTransaction { implicit c =>
    val id = SQL("SELECT COALESCE(MAX(id), 0) + 1 FROM cms").as(scalar[Int].single)
    val inserted = SQL(s"INSERT INTO cms (id, ${columns.mkString(", ")}) VALUES ({id}, ${columns.map(n => s"{$n}").mkString(", ")})")
      .on(values(input) :+ NamedParameter("id", id): _*).executeUpdate()
    replaceDocuments(id, documents)
    (inserted, id)
  }

  def update(input: CmsInput, documents: Seq[CmsDocument], id: Int): Int = database.withTransaction { implicit c =>
    val updated = SQL(s"UPDATE cms SET ${columns.map(n => s"$n = {$n}").mkString(", ")} WHERE id = {id}")
      .on(values(input) :+ NamedParameter("id", id): _*).executeUpdate()
    if (updated > 0) replaceDocuments(id, documents)
    updated
  }

  def delete(id: Int): Int = database.withTransaction { implicit c =>
    SQL("DELETE FROM cms_documents WHERE cmsid = {id}").on("id" -> id).executeUpdate()
    SQL("DELETE FROM cms_descriptions WHERE cmsid = {id}").on("id" -> id).executeUpdate()
    SQL("DELETE FROM cms WHERE id = {id}").on("id" -> id).executeUpdate()
  }

  def getAllDescriptionsByCmsId(cmsId: Long): Seq[CmsDescription] = database.withConnection { implicit c => descriptionsOf(cmsId) }

  def addCmsDescriptions(descriptions: Seq[CmsDescriptionInput]): Int = database.withTransaction { implicit c =>
    descriptions.map { d =>
      SQL("INSERT INTO cms_descriptions (cmsid, description) VALUES ({cmsId}, {description})")
        .on("cmsId" -> d.cmsId, "description" -> d.description).executeUpdate()
    }.sum
  }

  def deleteCmsDescriptions(ids: Seq[Long]): Int = database.withConnection { implicit c =>
    if (ids.isEmpty) 0 else SQL("DELETE FROM cms_descriptions WHERE id IN ({ids})").on("ids" -> ids).executeUpdate()
  }
}
