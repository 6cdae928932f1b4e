// Stand-in for the maker's library: the application's parameters.
package fr.aquasys.daeau.administration.itf

case class SieauParameter(parameter: String, value: Option[String])

trait SieauParametersDao {
  def getString(name: String): Option[String]
  def getAll(): Seq[SieauParameter]
}
