/*
 * Defines the data a newsletter carries and how it converts to and from Play JSON. It holds
 * free-text fields, AM and PM tide coefficients and times, four HydroValue slots, five
 * Installation slots and an open list of DynamicInstallationMeasure. The companion derives both a
 * Writes and a Format from the case class with Jsonx.
 */
package domain.newsletters

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.{Format, Writes}

/**
 * Text fields default to Some(""), while the Int, HydroValue, Installation and list fields default
 * to None. So NewsletterCms() has empty strings for text and nothing else set.
 */
case class NewsletterCms(remarks: Option[String] = Some(""),
                         observations: Option[String] = Some(""),
                         hydro1: Option[HydroValue] = None,
                         hydro2: Option[HydroValue] = None,
                         hydro3: Option[HydroValue] = None,
                         hydro4: Option[HydroValue] = None,
                         maregraphe: Option[String] = Some(""),
                         coeffAM: Option[Int] = None,
                         coeffPM: Option[Int] = None,
                         hauteMerAM: Option[String] = Some(""),
                         hauteMerPM: Option[String] = Some(""),
                         basseMerAM: Option[String] = Some(""),
                         basseMerPM: Option[String] = Some(""),
                         biefMaregraphe: Option[String] = Some(""),
                         ouvrage1: Option[Installation] = None,
                         ouvrage2: Option[Installation] = None,
                         ouvrage3: Option[Installation] = None,
                         ouvrage4: Option[Installation] = None,
                         ouvrage5: Option[Installation] = None,
                         ouvrageList: Option[Seq[DynamicInstallationMeasure]] = None)

object NewsletterCms {
  implicit val newsletterCmsWrites: Writes[NewsletterCms] = Jsonx.formatCaseClass[NewsletterCms]
  /**
   * A Format both reads and writes, and it is derived by the same Jsonx call as the Writes above
   * it.
   */
  implicit val newsletterCmsRead: Format[NewsletterCms] = Jsonx.formatCaseClass[NewsletterCms]
}
