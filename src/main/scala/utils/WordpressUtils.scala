/*
 * Builds Play JSON bodies carrying WordPress credentials and strips label prefixes from titles.
 */
package utils

import constants.WordpressConstants
import play.api.libs.json.{JsValue, Json}

object WordpressUtils {
  def createBody(username: String, password: String): JsValue = {
    Json.obj(
      "username" -> username,
      "password" -> password
    )
  }

  def createWordpressToken: JsValue = {
    createBody(WordpressConstants.username, WordpressConstants.password)
  }

  def formatTitle(value: String): String = {
    // With no colon, indexOf returns -1, so index is 0 and the whole string is kept; "Info: x"
    // gives " x".
    val index = value.indexOf(":")+1
    value.slice(index, value.size)
  }
}
