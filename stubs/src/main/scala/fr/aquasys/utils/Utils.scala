// Stand-in for the maker's library fr.aquasys.utils: small working replacements of the members
// this project calls.
package fr.aquasys.utils

import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.rabbitmq.util.LogUtil
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.libs.json.{Format, JodaReads, JodaWrites}

object DateUtil {
  def getDate(date: DateTime): String = date.toString("dd/MM/yyyy")

  def getDate(date: Option[DateTime]): String = date.map(getDate).getOrElse("")

  def getDateWithHourMini(date: DateTime): String = date.toString("dd/MM/yyyy HH:mm")

  def formatTimestamp(date: DateTime): String = date.toString("ddMMyyHHmm")
}

object FileUtil {
  def toPath(path: String): String = path.replaceAll("[/\\\\]+$", "") + java.io.File.separator
}

object StationTypeUtil {
  case class StationType(id: Int)

  def StationTypeCode(stationType: StationType): String = stationType.id match {
    case fr.aquasys.constants.StationTypeConstants.TYPE_STATION_PIEZO => "PIEZO"
    case fr.aquasys.constants.StationTypeConstants.TYPE_STATION_HYDRO => "HYDRO"
    case fr.aquasys.constants.StationTypeConstants.TYPE_STATION_PLUVIO => "PLUVIO"
    case other => other.toString
  }
}

object DateTimeFormatUtil {
  val pattern = "yyyy-MM-dd'T'HH:mm:ss"
  implicit val datetimeFormat: Format[DateTime] =
    Format(JodaReads.jodaDateReads(pattern), JodaWrites.jodaDateWrites(pattern))
}

class JobLogUtil @Inject()(logUtil: LogUtil) {
  def log(jobExecutionId: Long, state: JobState.Value, message: String, value: String): Unit =
    logUtil.info(s"[job $jobExecutionId] [$state] $message $value".trim)
}
