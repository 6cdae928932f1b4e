// Stand-in for the maker's library: the cms categories on PostgreSQL (table cms_categories).
package fr.aquasys.daeau.cms.anorm

import anorm.SqlParser.{get, scalar}
import anorm._
import fr.aquasys.daeau.cms.domain.CmsCategory
import fr.aquasys.daeau.cms.domain.input.CmsCategoryInput
import fr.aquasys.daeau.cms.itf.CmsCategoryDao
import javax.inject.Inject
import play.api.db.Database

class AnormCmsCategoryDao @Inject()(database: Database) extends CmsCategoryDao {
  private val parser = get[Int]("id") ~ get[String]("title") ~ get[Option[String]]("comment") map {
    case id ~ title ~ comment => CmsCategory(id, title, comment)
  }

  def getAll: Seq[CmsCategory] = database.withConnection { implicit c =>
    SQL("SELECT id, title, comment FROM cms_categories ORDER BY id").as(parser.*)
  }

  def getCmsCategory(id: Int): Option[CmsCategory] = database.withConnection { implicit c =>
    SQL("SELECT id, title, comment FROM cms_categories WHERE id = {id}").on("id" -> id).as(parser.singleOpt)
  }

  def create(input: CmsCategoryInput): (Int, Int) = database.withConnection { implicit c =>
    val id = SQL("INSERT INTO cms_categories (title, comment) VALUES ({title}, {comment}) RETURNING id")
      .on("title" -> input.title, "comment" -> input.comment).as(scalar[Int].single)
    (1, id)
  }

  def update(category: CmsCategory): Int = database.withConnection { implicit c =>
    SQL("UPDATE cms_categories SET title = {title}, comment = {comment} WHERE id = {id}")
      .on("title" -> category.title, "comment" -> category.comment, "id" -> category.id).executeUpdate()
  }

  def delete(id: Int): Int = database.withConnection { implicit c =>
    SQL("DELETE FROM cms_categories WHERE id = {id}").on("id" -> id).executeUpdate()
  }

  /** The category -1, which the help center's posts carry. */
  def createWP(): Int = database.withConnection { implicit c =>
    SQL("INSERT INTO cms_categories (id, title) VALUES (-1, {title})").on("title" -> "Help center").executeUpdate()
  }
}
