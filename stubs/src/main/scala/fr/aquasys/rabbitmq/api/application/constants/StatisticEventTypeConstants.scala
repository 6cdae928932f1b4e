// Stand-in for the maker's library: statistic event types.
package fr.aquasys.rabbitmq.api.application.constants

object StatisticEventTypeConstants {
  val CMS = "CMS"
}
