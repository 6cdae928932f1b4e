/*
 * Describes one point of a hydro series (an optional date string plus optional aval, consigne and
 * amont values), gives it a Play JSON format through Jsonx, and offers anorm row parsers. The
 * small parsers pair one non-null value with a date or code, while the implicit parser builds the
 * whole HydroSerie from one row.
 */
package domain.newsletters

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx

import anorm.SqlParser._
import anorm.{RowParser, ~}

import org.joda.time.DateTime

import play.api.libs.json.{Format, Writes}

/**
  * HydroSerie json model and anorm parser
  *
  */

case class HydroSerie(
  measureDate: Option[String],
  aval: Option[Float],
  consigne: Option[Float],
  amont: Option[Float]
)

object HydroSerie {
  implicit val hydroSerieWrites: Writes[HydroSerie] = Jsonx.formatCaseClass[HydroSerie]
  implicit val hydroSerieRead: Format[HydroSerie] = Jsonx.formatCaseClass[HydroSerie]

  val codeTypeParser: RowParser[(Int, Int)] = {
    // `map` binds looser than `~`, so it receives the combined pair and flattens it into a plain
    // tuple.
    get[Int]("codesite") ~ get[Int]("datatypeid") map {
      case a ~ b => (a, b)
    }
  }

  val initValueParser: RowParser[(DateTime, Float)] = {
    // Unlike the parsers below, this one reads its date as a joda DateTime, not as the raw
    // datevaleur string.
    get[DateTime]("datemesure") ~ get[Float]("valeurmesure") map {
      case a ~ b => (a, b)
    }
  }

  val consigneParser: RowParser[(String, Float)] = {
    // Float is not wrapped in Option here, so a null consigne makes this parse fail instead of
    // yielding a value.
    get[String]("datevaleur") ~ get[Float]("consigne") map {
      case a ~ b => (a, b)
    }
  }

  val amontParser: RowParser[(String, Float)] = {
    get[String]("datevaleur") ~ get[Float]("amont") map {
      case a ~ b => (a, b)
    }
  }

  val avalParser: RowParser[(String, Float)] = {
    get[String]("datevaleur") ~ get[Float]("aval") map {
      case a ~ b => (a, b)
    }
  }

  implicit val parser: RowParser[HydroSerie] = {
    // Each column is read as Option, so nulls become None; a row with only datevaleur and amont
    // set gives HydroSerie(Some(date), None, None, Some(amont)).
    get[Option[String]]("datevaleur") ~ get[Option[Float]]("aval") ~ get[Option[Float]]("consigne") ~ get[Option[Float]]("amont") map {
      case measureDate ~ aval ~ consigne ~ amont => HydroSerie(measureDate, aval, consigne, amont)
    }
  }
}
