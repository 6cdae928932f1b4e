// Stand-ins for the outside services the cms service calls over RabbitMQ, started as one program:
// - the export service (a renderer, not rebuilt): on ExportRouting.EXPORT_MODEL_PDF it writes at
//   outFile the data it was given (the JSON) instead of a PDF, and answers its path;
// - the file service: on FileRouting.FILE_UPLOAD it writes the document's Base64 content under its
//   name in CMS_DIRECTORY, on FileRouting.FILE_DELETE it removes that file;
// - over HTTP on this machine, port STANDINS_HTTP_PORT (default 8099): the help center's WordPress
//   REST API (a JWT token for WORDPRESS_USERNAME and WORDPRESS_PASSWORD, then the posts and
//   categories of the data file HELP_CENTER_DATA, default stubs/helpcenter.json), and the
//   social-network service's Facebook path, which checks APPLICATION_TOKEN and keeps the messages.
package standins

import java.io.File
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.util.{Base64, UUID}

import com.rabbitmq.client.{AMQP, StringRpcServer}
import com.sun.net.httpserver.{HttpExchange, HttpServer}
import constants.WordpressConstants
import domain.RPCResult
import domain.newsletters.{CmsModelTargetPath, GenerateModelPdf}
import fr.aquasys.daeau.cms.domain.CmsDocument
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.api.constant.{ExportRouting, FileRouting}
import play.api.libs.json.{JsArray, JsValue, Json}

import scala.collection.mutable.ArrayBuffer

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

  /** The help center's accepted username and password. */
  @volatile var helpCenterCredentials: (String, String) =
    (sys.env.getOrElse("WORDPRESS_USERNAME", ""), sys.env.getOrElse("WORDPRESS_PASSWORD", ""))
  /** The social network's accepted application token. */
  @volatile var applicationToken: String = sys.env.getOrElse("APPLICATION_TOKEN", "")
  private val token = UUID.randomUUID.toString
  /** The messages posted on the social network, by page. */
  val facebookMessages: ArrayBuffer[(String, JsValue)] = ArrayBuffer()

  private def helpCenter(exchange: HttpExchange, path: String): (Int, JsValue) = {
    lazy val data = Json.parse(Files.readAllBytes(new File(sys.env.getOrElse("HELP_CENTER_DATA", "stubs/helpcenter.json")).toPath))
    lazy val body = Json.parse(exchange.getRequestBody)
    val authorized = exchange.getRequestHeaders.getFirst("Authorization") == s"Bearer $token"
    val post = ("/" + WordpressConstants.pathPost + "(\\d+)").r
    path match {
      case p if p == "/" + WordpressConstants.pathToken =>
        val (username, password) = helpCenterCredentials
        if ((body \ "username").asOpt[String].contains(username) && (body \ "password").asOpt[String].contains(password))
          (200, Json.obj("token" -> token))
        else (403, Json.obj("code" -> "invalid_credentials", "message" -> "Unknown username or wrong password."))
      case _ if !authorized => (401, Json.obj("code" -> "rest_forbidden", "message" -> "Sorry, you are not allowed to do that."))
      case p if p == "/" + WordpressConstants.pathPosts => (200, (data \ "posts").get)
      case p if p == "/" + WordpressConstants.pathCategories => (200, (data \ "categories").get)
      case post(id) => (data \ "posts").as[JsArray].value.find(p => (p \ "id").as[Int] == id.toInt)
        .map(p => (200, p)).getOrElse((404, Json.obj("code" -> "rest_post_invalid_id", "message" -> "Invalid post ID.")))
      case _ => (404, Json.obj("code" -> "rest_no_route", "message" -> "No route was found."))
    }
  }

  private def facebook(exchange: HttpExchange, pageId: String): (Int, JsValue) =
    if (exchange.getRequestHeaders.getFirst("Authorization") != applicationToken) {
      (401, Json.obj("error" -> 401, "message" -> "Invalid application token"))
    } else facebookMessages.synchronized {
      facebookMessages += pageId -> Json.parse(exchange.getRequestBody)
      (200, Json.obj("id" -> s"${pageId}_${facebookMessages.size}"))
    }

  private def startHttp(): Unit = {
    val server = HttpServer.create(new InetSocketAddress("localhost", sys.env.getOrElse("STANDINS_HTTP_PORT", "8099").toInt), 0)
    val facebookPath = "/services/socialnetwork/facebook/([^/]+)/message".r
    server.createContext("/", (exchange: HttpExchange) => {
      val (status, answer) = exchange.getRequestURI.getPath match {
        case facebookPath(pageId) => facebook(exchange, pageId)
        case path => helpCenter(exchange, path)
      }
      val bytes = answer.toString.getBytes(UTF_8)
      exchange.getResponseHeaders.set("Content-Type", "application/json")
      exchange.sendResponseHeaders(status, bytes.length)
      exchange.getResponseBody.write(bytes)
      exchange.close()
    })
    server.start()
  }

  lazy val start: Unit = {
    startHttp()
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
