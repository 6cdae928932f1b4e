// Stand-in for the maker's mail service client: each mail is written as one file in the folder
// that MAIL_DIRECTORY names (default: <tmp>/cms-outbox).
package fr.aquasys.utils.communication

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

import play.api.libs.json.Json

class MailUtils {
  def sendMail(emails: Seq[String], subject: String, message: String, attachmentPath: String,
               replyTo: Option[String], cmsId: Option[Int], jobExecutionId: Option[Long] = None): Unit = {
    val folder = new File(sys.env.getOrElse("MAIL_DIRECTORY", System.getProperty("java.io.tmpdir") + "/cms-outbox"))
    folder.mkdirs()
    val mail = Json.obj("recipients" -> emails, "subject" -> subject, "body" -> message,
      "attachment" -> attachmentPath, "replyTo" -> replyTo, "cmsId" -> cmsId, "jobExecutionId" -> jobExecutionId)
    Files.write(File.createTempFile("mail-", ".json", folder).toPath, mail.toString.getBytes(UTF_8))
  }
}
