/*
 * Builds the HTML body of a CMS notification email by loading a template and filling in its
 * {placeholder} tokens. The template is cmsEmail.html from the MODELS_DIRECTORY folder when that
 * folder holds it, and /cmsEmail.html otherwise. The values come from the CmsOutput, from
 * environment variables and from parameters read through the injected DAO.
 */
package utils

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import javax.inject.Inject

import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.cms.domain.output.CmsOutput

import scala.io.Source

class SendUtils @Inject()(implicit sieauParametersDao: SieauParametersDao) {
  def getCmsEmailToSend(cmsInput: CmsOutput): String = {
    val source = sys.env.get("MODELS_DIRECTORY") match {
      case Some(path) =>
        val models = new File(path).listFiles()
        // When the configured folder has no file named exactly cmsEmail.html, the root-level
        // template is used instead.
        if (!models.exists(_.getName == "cmsEmail.html"))
          Source.fromFile("/cmsEmail.html")
        else
          Source.fromFile(new File(path, "cmsEmail.html"))
      case _ =>
        Source.fromFile("/cmsEmail.html")
    }

    // Levels 1 to 4 map to colours, so Some(3) gives orange; a missing or out-of-range level falls
    // back to blue.
    val levelColor = cmsInput.levelContent match {
      case Some(1) => "blue"
      case Some(2) => "green"
      case Some(3) => "orange"
      case Some(4) => "red"
      case _ => "blue"
    }

    // Levels 1 and 2 share the label Information, and so does any missing or unknown level.
    val levelName = cmsInput.levelContent match {
      case Some(1) => "Information"
      case Some(2) => "Information"
      case Some(3) => "Alerte"
      case Some(4) => "Crise"
      case _ => "Information"
    }

    // Parameters are fetched once per call and searched by name for each placeholder; a missing
    // parameter or an empty value yields the default shown.
    val parameters = sieauParametersDao.getAll()
    // Lines are joined with no separator, so the template's line breaks disappear; each replace
    // swaps every occurrence of its token, and the finally clause closes the source even if a step
    // throws.
    try source.getLines().mkString("")
      .replace("{title}", escapeHtml(cmsInput.title))
      .replace("{subtitle}", escapeHtml(cmsInput.subtitle.getOrElse("")))
      .replace("{author}", escapeHtml(cmsInput.author.getOrElse("Aquasys")))
      .replace("{content}", new String(cmsInput.comment.getOrElse("").getBytes(UTF_8)))
      .replace("{applicationName}", parameters.find(_.parameter == "applicationName").flatMap(_.value).getOrElse("GEMAPI"))
      .replace("{levelColor}", levelColor)
      .replace("{levelName}", levelName)
      .replace("{startDate}", cmsInput.dateDebut.map(_.toString("dd/MM/YYYY HH:mm")).getOrElse(""))
      .replace("{endDate}", cmsInput.dateFin.map(_.toString("- dd/MM/YYYY HH:mm")).getOrElse(""))
      .replace("{applicationUrl}", sys.env.getOrElse("APPLICATION_URL", ""))
      .replace("{supportEmail}", parameters.find(_.parameter == "supportMailAddress").flatMap(_.value).getOrElse(""))
      .replace("{supportAddress}", parameters.find(_.parameter == "companyAddress").flatMap(_.value).getOrElse(""))
      .replace("{supportPhone}", parameters.find(_.parameter == "supportPhoneNumber").flatMap(_.value).getOrElse("")) finally source.close()
  }

  /**
   * Replaces the five HTML-special characters with entities, so a<b becomes a&lt;b; other
   * characters pass through unchanged.
   */
  private def escapeHtml(value: String): String =
    value.flatMap {
      case '&' => "&amp;"
      case '<' => "&lt;"
      case '>' => "&gt;"
      case '"' => "&quot;"
      case '\'' => "&#39;"
      case c => c.toString
    }
}
