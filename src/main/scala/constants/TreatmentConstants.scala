package constants

object TreatmentConstants {
  val publishedConstant: Int = 1
  val draftConstant: Int = 2
  val archivedConstant: Int = 3

  // A model's planification: every day, or a Joda day number (1 is Monday); "0" is the Sunday
  // planification, which no Joda day number equals.
  val allDays: String = "all"
  val sunday: String = "0"
}
