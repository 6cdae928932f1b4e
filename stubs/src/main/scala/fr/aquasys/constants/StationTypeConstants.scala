// Stand-in for the maker's library: the station site types.
package fr.aquasys.constants

object StationTypeConstants {
  final val TYPE_STATION_PIEZO = 1
  final val TYPE_STATION_HYDRO = 2
  final val TYPE_STATION_PLUVIO = 3
}
