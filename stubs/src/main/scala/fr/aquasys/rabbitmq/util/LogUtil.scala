// Stand-in for the maker's library fr.aquasys.rabbitmq.util: log lines on the standard output.
package fr.aquasys.rabbitmq.util

import javax.inject.Inject
import org.joda.time.DateTime

class LogUtil {
  private def line(level: String, message: String): Unit = println(s"${DateTime.now} $level $message")

  def info(message: String): Unit = line("INFO", message)

  def error(message: String): Unit = line("ERROR", message)

  def printError(error: Throwable): Unit = line("ERROR", error.toString + "\n" + error.getStackTrace.mkString("\n"))
}

class StatUtil @Inject()(logUtil: LogUtil) {
  def createStat(user: String, eventType: String, value: String, module: String, title: Option[String]): Unit =
    logUtil.info(s"[stat] user=$user type=$eventType value=$value module=$module title=${title.getOrElse("")}")
}
