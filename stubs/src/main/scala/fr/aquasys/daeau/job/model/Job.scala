// Stand-in for the maker's library: a job's parameters and log states.
package fr.aquasys.daeau.job.model

import play.api.libs.json.{Reads, __}

case class JobParameters(jobExecutionId: Long)

object JobParameters {
  implicit val reads: Reads[JobParameters] = (__ \ "jobExecutionId").read[Long].map(JobParameters(_))
}

object JobState extends Enumeration {
  val INFO, SUCCESS, WARNING, ERROR = Value
}
