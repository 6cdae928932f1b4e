// Stand-in for the maker's library: the application's parameters on PostgreSQL (table
// sieau_parameters).
package fr.aquasys.daeau.administration.itf

import anorm.SqlParser.get
import anorm._
import javax.inject.Inject
import play.api.db.Database

class AnormSieauParametersDao @Inject()(database: Database) extends SieauParametersDao {
  def getString(name: String): Option[String] = database.withConnection { implicit c =>
    SQL("SELECT value FROM sieau_parameters WHERE parameter = {name}").on("name" -> name)
      .as(get[Option[String]]("value").singleOpt).flatten
  }

  def getAll(): Seq[SieauParameter] = database.withConnection { implicit c =>
    SQL("SELECT parameter, value FROM sieau_parameters ORDER BY parameter")
      .as((get[String]("parameter") ~ get[Option[String]]("value") map { case p ~ v => SieauParameter(p, v) }).*)
  }
}
