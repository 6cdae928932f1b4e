package dao

import anorm.SqlParser.scalar
import anorm._
import dao.itf.CmsManagerDao
import javax.inject.Inject
import play.api.db.Database

class AnormCmsManagerDao @Inject()(database: Database) extends CmsManagerDao {
  private val copiedColumns = "title, subtitle, idcategory, comment, author, footer, footercontent, link, lang, status, " +
    "datedebut, datefin, levelcontent, updatedate, place, x, y, projection, idcontent, sender, displayonhome, newsletter, " +
    "mailreceivers, dontgeneratenewsletter, withoutinitmodelvalue, modelid, login"

  /**
   * Copies the cms and its descriptions under the largest id plus one, and returns that id; 0 when
   * there is no cms to copy.
   */
  def duplicateCms(id: Int): Int = database.withTransaction { implicit c =>
    val newId = SQL("SELECT COALESCE(MAX(id), 0) + 1 FROM cms").as(scalar[Int].single)
    val copied = SQL(s"INSERT INTO cms (id, $copiedColumns) SELECT {newId}, $copiedColumns FROM cms WHERE id = {id}")
      .on("newId" -> newId, "id" -> id).executeUpdate()
    SQL("INSERT INTO cms_descriptions (cmsid, description) SELECT {newId}, description FROM cms_descriptions WHERE cmsid = {id} ORDER BY id")
      .on("newId" -> newId, "id" -> id).executeUpdate()
    if (copied > 0) newId else 0
  }
}
