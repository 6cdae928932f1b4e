/*
 * Builds one lazily created Services object that wires the database, the HTTP client, the DAOs and
 * the controllers together. It serves each public CmsEventsController method with the handler
 * signature as an RPC server on RabbitMQ. Building Services declares every queue and starts one
 * thread per queue to run that server's loop, so main's first read of services is what starts
 * serving. The request path opens a channel of its own, makes one blocking call and closes the
 * channel even when the call fails.
 */
package controllers

import java.nio.charset.StandardCharsets.UTF_8

import akka.actor.ActorSystem
import akka.stream.Materializer
import com.rabbitmq.client.{AMQP, RpcClient, RpcClientParams, StringRpcServer}
import dao.{AnormCmsManagerDao, AnormCmsNewslettersDao}
import dao.itf.{CmsManagerDao, CmsNewslettersDao}
import fr.aquasys.daeau.administration.itf.{AnormSieauParametersDao, SieauParametersDao}
import fr.aquasys.daeau.cms.anorm.{AnormCmsCategoryDao, AnormCmsDao}
import fr.aquasys.daeau.cms.itf.{CmsCategoryDao, CmsDao}
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.util.{LogUtil, StatUtil}
import fr.aquasys.utils.JobLogUtil
import fr.aquasys.utils.communication.MailUtils
import play.api.db.{Database, Databases}
import play.api.libs.json.{JsValue, Json}
import play.api.libs.ws.WSClient
import play.api.libs.ws.ahc.AhcWSClient
import rpc.{ExportRPC, FileRPC}
import utils.OnStartupModule

import scala.collection.JavaConverters._

/**
 * Starts the service: each handler X of CmsEventsController answers on the queue "cms.X", and
 * CmsNewslettersController.execute runs on "cms.newsletters". Settings come from the environment:
 * DB_URL, DB_USER, DB_PASSWORD, and RabbitMQ's RABBITMQ_HOST and RABBITMQ_PORT.
 *
 * `Main request <queue> <json> [module] [user]` puts one request on a queue and prints the answer.
 */
object Main {
  private def setting(name: String, default: String): String = sys.env.getOrElse(name, default)

  class Services {
    /**
     * When DB_URL, DB_USER or DB_PASSWORD is unset, this connects to a local PostgreSQL database
     * named cms with cms as the user and password.
     */
    val database: Database = Databases("org.postgresql.Driver", setting("DB_URL", "jdbc:postgresql://localhost:5432/cms"),
      "default", Map("username" -> setting("DB_USER", "cms"), "password" -> setting("DB_PASSWORD", "cms")))
    val system: ActorSystem = ActorSystem("cms")
    /**
     * The client's streams run on this actor system, so the system has to be built first.
     */
    implicit val ws: WSClient = AhcWSClient()(Materializer(system))
    implicit val logUtil: LogUtil = new LogUtil
    /**
     * Every DAO below shares this one Database.
     */
    implicit val cmsDao: CmsDao = new AnormCmsDao(database)
    implicit val cmsCategoryDao: CmsCategoryDao = new AnormCmsCategoryDao(database)
    implicit val sieauParametersDao: SieauParametersDao = new AnormSieauParametersDao(database)
    implicit val cmsNewslettersDao: CmsNewslettersDao = new AnormCmsNewslettersDao(database)
    implicit val cmsManagerDao: CmsManagerDao = new AnormCmsManagerDao(database)
    implicit val statUtil: StatUtil = new StatUtil(logUtil)
    implicit val mailUtils: MailUtils = new MailUtils
    implicit val fileRPC: FileRPC = new FileRPC
    implicit val exportRPC: ExportRPC = new ExportRPC
    val jobLogUtil: JobLogUtil = new JobLogUtil(logUtil)

    val onStartupModule = new OnStartupModule
    val cmsEventsController = new CmsEventsController
    val cmsNewslettersController = new CmsNewslettersController(logUtil, cmsDao, cmsNewslettersDao, jobLogUtil, mailUtils, exportRPC)

    /**
     * A handler takes exactly (JsValue, Map, String, String), in that order. Generic arguments are
     * erased, so any Map parameter matches.
     */
    private val handlerParameters = Seq(classOf[JsValue], classOf[Map[_, _]], classOf[String], classOf[String])
    /**
     * getMethods also lists inherited public methods, so any of them with this shape and a String
     * result is served as well. Each queue starts as its method is found; the names are kept only
     * for the startup log.
     */
    val handlers: Seq[String] = classOf[CmsEventsController].getMethods.toSeq
      .filter(m => m.getParameterTypes.toSeq == handlerParameters && m.getReturnType == classOf[String])
      .map { method =>
        // For example, a method getCmsModel is served on the queue cms.getCmsModel.
        serve("cms." + method.getName) { (message, headers) =>
          // A missing header becomes "", so the module and user arguments are never null.
          def header(name: String) = headers.get(name).map(_.toString).getOrElse("")
          // invoke wraps the handler's own exception in an InvocationTargetException; serve logs
          // that exception's cause, which is the original one.
          method.invoke(cmsEventsController, message, headers, header("module"), header("user")).asInstanceOf[String]
        }
        method.getName
      }
    // The newsletter job always answers "". If it throws, serve answers {"error":500} instead.
    serve("cms.newsletters") { (message, _) =>
      cmsNewslettersController.execute(message)
      ""
    }

    /** A handler that throws is logged and answered {"error":500}; the service goes on. */
    private def serve(queue: String)(handle: (JsValue, Map[String, Any]) => String): Unit = {
      // Each queue gets its own channel on the shared Producer connection, and only that queue's
      // server thread uses it.
      val channel = Producer.connection.createChannel()
      // The queue is declared non-durable, non-exclusive and not auto-deleted. Redeclaring an
      // existing queue with the same flags does nothing; with different flags, the declaration
      // fails the channel.
      channel.queueDeclare(queue, false, false, false, null)
      val server = new StringRpcServer(channel, queue) {
        private def answer(properties: AMQP.BasicProperties, body: Array[Byte]): String = try {
          val headers = Option(properties.getHeaders).map(_.asScala.toMap.mapValues(v => v.toString)).getOrElse(Map())
          // The body is parsed as UTF-8 JSON; a body that is not JSON throws here and is answered
          // as a 500.
          handle(Json.parse(new String(body, UTF_8)), headers)
        } catch {
          // Catching Throwable, errors included, keeps the server loop running, so one bad message
          // does not stop its queue.
          case e: Throwable =>
            // The cause is logged when there is one, which for a reflective call is the handler's
            // exception; otherwise the exception itself is logged.
            logUtil.printError(Option(e.getCause).getOrElse(e))
            Json.obj("error" -> 500).toString
        }

        // A request carrying reply properties gets the answer back as UTF-8 bytes.
        override def handleCall(properties: AMQP.BasicProperties, body: Array[Byte], reply: AMQP.BasicProperties): Array[Byte] =
          answer(properties, body).getBytes(UTF_8)

        // A message without reply properties is still handled, and its answer is dropped.
        override def handleCast(properties: AMQP.BasicProperties, body: Array[Byte]): Unit = answer(properties, body)
      }
      // mainloop blocks, so each server runs on a thread named after its queue. These threads
      // inherit non-daemon status from main, so they keep the process alive after main returns.
      new Thread(new Runnable { def run(): Unit = server.mainloop() }, queue).start()
    }
  }

  /**
   * Lazy, so the request command neither connects to the database nor serves any queue.
   */
  lazy val services: Services = new Services

  /** Puts one request on a queue, with these headers, and returns the answer. */
  def request(queue: String, message: String, headers: Map[String, String] = Map()): String = {
    val channel = Producer.connection.createChannel()
    try {
      // The default exchange routes by queue name. The call gives up after 180000 ms, that is
      // three minutes.
      val client = new RpcClient(new RpcClientParams().channel(channel).exchange("").routingKey(queue).timeout(180000))
      val properties = new AMQP.BasicProperties.Builder().headers(headers.asInstanceOf[Map[String, AnyRef]].asJava).build()
      // primitiveCall blocks until the reply comes and throws a TimeoutException once the timeout
      // passes.
      new String(client.primitiveCall(properties, message.getBytes(UTF_8)), UTF_8)
    } finally channel.close()
  }

  def main(args: Array[String]): Unit = args.toList match {
    case "request" :: queue :: message :: rest =>
      // zip pairs up to two trailing arguments with module, then user, and drops any extra. For
      // example, "request cms.getCmsModel {"id":1} web alice" sends module=web and user=alice.
      println(request(queue, message, Seq("module", "user").zip(rest).toMap))
      // Closing the connection ends its threads, so the command exits after printing.
      Producer.connection.close()
    case _ =>
      // Reading services builds it and starts every server; main then returns while the server
      // threads keep running.
      services.logUtil.info(s"Serving ${services.handlers.size} handlers on cms.<handler> and the job on cms.newsletters")
  }
}
