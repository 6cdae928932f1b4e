/*
 * Posts a message to a Facebook page through a social-network service whose base URL comes from an
 * environment variable, returning its JSON reply or an error object.
 */
package utils

import play.api.libs.json.{JsValue, Json}
import play.api.libs.ws.WSClient
import fr.aquasys.rabbitmq.util.LogUtil

import scala.concurrent.Await
import scala.concurrent.duration._

object FacebookUtils {

  val FACEBOOK_ENDPOINT = s"${System.getenv("AQUA6BO_URL")}/services/socialnetwork/facebook"

  def getParams(params: Map[String, String]): String = {
    // An empty map adds nothing; Map("a" -> "1", "b" -> "2") gives "?a=1&b=2", with no URL
    // encoding.
    if (params.isEmpty) {
      ""
    } else {
      "?" + params.map(o => o._1 + "=" + o._2).mkString("&")
    }
  }

  def postFacebook(message: String, pageId: String, userToken: String, params: Map[String, String] = Map[String, String]())(implicit logUtil: LogUtil, ws: WSClient): JsValue  = {
    try {
      val applicationToken = System.getenv("APPLICATION_TOKEN")
      val url = s"${FACEBOOK_ENDPOINT}/${pageId}/message" + getParams(params)
      val res = Await.result(
        ws.url(url)
          .withHeaders("Authorization" -> applicationToken)
          .post(Json.obj("message" -> message,
            "userToken" -> userToken)),
        60 seconds)

      Json.parse(res.body)
    } catch {
      // Any failure, such as a timeout, an unreachable host or an unparsable body, is logged and
      // returned as {"error": message} rather than thrown.
      case e: Exception =>
        logUtil.error(e.getMessage())
        Json.obj("error" -> e.getMessage)
    }
  }
}
