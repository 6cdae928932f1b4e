/*
 * Checks how toCmsWordpressOutput turns a help center post into cms output: the title after the
 * colon, category -1, the given category name, status 1 and a date parsed without a zone.
 */
package domain

import domain.Wordpress.Rendered
import org.junit.Assert._
import org.junit.Test

class CmsWordpressTest {
  private val post = CmsWordpress(12, Rendered("Aide: Créer un bulletin"), Rendered("<p>Corps</p>"), Seq(5), 1, "2020-05-01T10:20:30")

  @Test def outputTakesTitleAfterColonAndParsesDate(): Unit = {
    val output = CmsWordpress.toCmsWordpressOutput(post, getContent = false, Some("Aide"))
    assertEquals(" Créer un bulletin", output.title)
    // getContent false leaves comment empty.
    assertEquals(None, output.comment)
    assertEquals(-1, output.idCategory)
    assertEquals(Some("Aide"), output.categoryWPName)
    assertEquals(Some(1), output.status)
    assertEquals("2020-05-01 10:20:30", output.dateDebut.get.toString("yyyy-MM-dd HH:mm:ss"))
  }

  @Test def outputHasContentOnlyWhenAsked(): Unit = {
    assertEquals(Some("<p>Corps</p>"), CmsWordpress.toCmsWordpressOutput(post, getContent = true, None).comment)
  }

  @Test(expected = classOf[IllegalArgumentException])
  def outputRefusesADateWithAZone(): Unit = {
    CmsWordpress.toCmsWordpressOutput(post.copy(date = "2020-05-01T10:20:30Z"), getContent = false, None)
  }
}
