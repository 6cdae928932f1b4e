/*
 * Checks that getParams turns an empty map into an empty string and other maps into a query
 * string.
 */
package utils

import org.junit.Assert._
import org.junit.Test

class FacebookUtilsTest {
  @Test def paramsBecomeAQueryString(): Unit = {
    assertEquals("", FacebookUtils.getParams(Map()))
    assertEquals("?a=1&b=2", FacebookUtils.getParams(Map("a" -> "1", "b" -> "2")))
  }
}
