// Stand-ins for the outside services the cms service calls over RabbitMQ, started as one program:
// - the export service (a renderer, not rebuilt): on ExportRouting.EXPORT_MODEL_PDF it writes at
//   outFile the data it was given (the JSON) instead of a PDF, and answers its path;
// - the file service: on FileRouting.FILE_UPLOAD it writes the document's Base64 content under its
//   name in CMS_DIRECTORY, on FileRouting.FILE_DELETE it removes that file.
package standins

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.util.Base64

import com.rabbitmq.client.{AMQP, StringRpcServer}
import domain.RPCResult
import domain.newsletters.{CmsModelTargetPath, GenerateModelPdf}
import fr.aquasys.daeau.cms.domain.CmsDocument
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.api.constant.{ExportRouting, FileRouting}
import play.api.libs.json.{JsValue, Json}

object StandIns {
  private def cmsFile(name: String): File = new File(sys.env.getOrElse("CMS_DIRECTORY", "files/cms"), name)

  private def serve(queue: String)(answer: JsValue => JsValue): Unit = {
    val channel = Producer.connection.createChannel()
    channel.queueDeclare(queue, false, false, false, null)
    val server = new StringRpcServer(channel, queue) {
      override def handleStringCall(request: String, reply: AMQP.BasicProperties): String =
        answer(Json.parse(request)).toString
    }
    new Thread(new Runnable { def run(): Unit = server.mainloop() }, queue).start()
  }

  private def write(file: File, bytes: Array[Byte]): Unit = {
    file.getAbsoluteFile.getParentFile.mkdirs()
    Files.write(file.toPath, bytes)
  }

  lazy val start: Unit = {
    serve(ExportRouting.EXPORT_MODEL_PDF) { message =>
      val request = message.as[GenerateModelPdf]
      write(new File(request.outFile), request.pdfJsonString.getBytes(UTF_8))
      Json.toJson(CmsModelTargetPath(request.outFile))
    }
    serve(FileRouting.FILE_UPLOAD) { message =>
      val document = message.as[CmsDocument]
      write(cmsFile(document.name), Base64.getMimeDecoder.decode(document.content))
      Json.toJson(RPCResult(Some(1), None, None))
    }
    serve(FileRouting.FILE_DELETE) { message =>
      val removed = if (cmsFile((message \ "name").as[String]).delete()) 1 else 0
      Json.toJson(RPCResult(None, Some(removed), None))
    }
  }

  def main(args: Array[String]): Unit = {
    start
    println("Stand-ins serving " + Seq(ExportRouting.EXPORT_MODEL_PDF, FileRouting.FILE_UPLOAD, FileRouting.FILE_DELETE).mkString(", "))
  }
}
