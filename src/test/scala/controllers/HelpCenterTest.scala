/*
 * Checks how cms answers mix the database cms with the help center's posts, which are fetched over
 * HTTP from the address in the parameter urlHelpCenter after a token request. It also checks that
 * any failure there leaves the database cms alone in the answer. The default posts 1001 and 1002
 * carry category -1 and a categoryWPName, and are compared as the tuples that summary builds. The
 * file also covers FacebookUtils.postFacebook and the mail that SendUtils builds for one cms.
 * Shared settings that a test changes are put back in a finally block, so later tests see the
 * defaults.
 */
package controllers

import java.net.InetSocketAddress

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import controllers.TestService._
import domain.CmsWordpress
import domain.Wordpress.Rendered
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.{JsArray, JsValue, Json}
import standins.StandIns
import utils.{FacebookUtils, SendUtils}

class HelpCenterTest {
  @Before def clean(): Unit = reset()

  /**
   * Gives the id, title, category and help center category name; the name is None for database
   * cms.
   */
  private def summary(cms: JsValue) =
    ((cms \ "id").as[Int], (cms \ "title").as[String], (cms \ "idCategory").as[Int], (cms \ "categoryWPName").asOpt[String])

  @Test def allCmsAreFollowedByTheHelpCentersPosts(): Unit = {
    val id = (call("createCms", Json.obj("title" -> "Crue", "idCategory" -> 1, "cmsDocument" -> Json.arr())) \ "id").as[Int]
    val all = call("getAllCms", Json.obj()).as[JsArray].value
    // Database cms come first; the posts follow and are compared as a set since their order is not
    // asserted, and their titles keep the leading space left after the colon.
    assertEquals((id, "Crue", 1, None), summary(all.head))
    assertEquals(Set((1001, " Créer un bulletin", -1, Some("Bulletins")), (1002, " Lire la carte", -1, Some("Carte"))), all.tail.map(summary).toSet)
    // In the list, posts carry no content.
    assertTrue(all.tail.forall(post => (post \ "comment").isEmpty))
  }

  @Test def wrongCredentialsGiveTheDatabaseCmsAlone(): Unit = {
    call("createCms", Json.obj("title" -> "Crue", "idCategory" -> 1, "cmsDocument" -> Json.arr()))
    val credentials = StandIns.helpCenterCredentials
    // A wrong password makes the help center refuse, yet getAllCms still succeeds with the
    // database cms only.
    StandIns.helpCenterCredentials = (credentials._1, "another password")
    try assertEquals(Seq("Crue"), call("getAllCms", Json.obj()).as[JsArray].value.map(c => (c \ "title").as[String]))
    finally StandIns.helpCenterCredentials = credentials
  }

  @Test def aHelpCenterAnsweringHtmlGivesTheDatabaseCmsAlone(): Unit = {
    call("createCms", Json.obj("title" -> "Crue", "idCategory" -> 1, "cmsDocument" -> Json.arr()))
    var tokenAnswered = false
    // Port 0 lets the system pick a free port, which getAddress reads back below.
    val busy = HttpServer.create(new InetSocketAddress("localhost", 0), 0)
    busy.createContext("/", (exchange: HttpExchange) => {
      // The token is served only in the second round and only on paths ending in /token; every
      // other request gets an HTML 503 page instead of JSON.
      val tokenAsked = tokenAnswered && exchange.getRequestURI.getPath.endsWith("/token")
      val body = (if (tokenAsked) """{"token":"t"}""" else "<html>503 Service Unavailable</html>").getBytes("UTF-8")
      exchange.sendResponseHeaders(if (tokenAsked) 200 else 503, body.length)
      exchange.getResponseBody.write(body)
      exchange.close()
    })
    busy.start()
    try withHelpCenter(s"http://localhost:${busy.getAddress.getPort}/") {
      // In round false the token request fails; in round true a token comes back, then HTML for
      // the posts. Both rounds must give the database cms alone.
      Seq(false, true).foreach { token =>
        tokenAnswered = token
        assertEquals(Seq("Crue"), call("getAllCms", Json.obj()).as[JsArray].value.map(c => (c \ "title").as[String]))
      }
    } finally busy.stop(0)
  }

  @Test def aPostIsFoundByItsIdWithItsContent(): Unit = {
    // getCmsWithId falls back to the help center for ids the database lacks, and a single post,
    // unlike the list, carries its rendered content in comment.
    val post = call("getCmsWithId", Json.obj("id" -> 1001, "user" -> "u"))
    assertEquals((1001, " Créer un bulletin", -1, Some("Bulletins")), summary(post))
    assertEquals("<p>Choisissez un modèle, puis générez le bulletin.</p>", (post \ "comment").as[String])
    val withLang = call("getCmsWithIdAndLang", Json.obj("id" -> 1002, "user" -> "u", "lang" -> "fr"))
    assertEquals(("<p>Chaque point est une station.</p>", "Carte"), ((withLang \ "comment").as[String], (withLang \ "categoryWPName").as[String]))
    // 4242 is neither a database cms nor a post, so both lookups answer 404.
    assertEquals(Json.obj("error" -> 404), call("getCmsWithId", Json.obj("id" -> 4242, "user" -> "u")))
    assertEquals(Json.obj("error" -> 404), call("getCmsWithIdAndLang", Json.obj("id" -> 4242, "user" -> "u", "lang" -> "fr")))
  }

  @Test def postFacebookAnswersThePostsIdOrTheError(): Unit = {
    // The extra param link is passed, but the recorded message holds only the text and the user
    // token.
    val answer = FacebookUtils.postFacebook("Crue en cours", "page1", "user-token", Map("link" -> "x"))(services.logUtil, services.ws)
    // The answer's id is the page id, an underscore and digits.
    assertTrue((answer \ "id").as[String].matches("page1_\\d+"))
    assertEquals(("page1", Json.obj("message" -> "Crue en cours", "userToken" -> "user-token")), StandIns.facebookMessages.last)
    val token = StandIns.applicationToken
    StandIns.applicationToken = "another token"
    // With an application token that does not match, the error comes back as a 401 object with a
    // message, not as an exception.
    try assertEquals(Json.obj("error" -> 401, "message" -> "Invalid application token"),
      FacebookUtils.postFacebook("Crue en cours", "page1", "user-token")(services.logUtil, services.ws))
    finally StandIns.applicationToken = token
  }

  @Test def cmsEmailFillsEveryPlaceholder(): Unit = {
    // Upserts the two parameters the mail reads, so the test holds whether or not the rows already
    // exist.
    sql("INSERT INTO sieau_parameters VALUES ('applicationName', 'Vigie'), ('supportMailAddress', 'aide@example.org') " +
      "ON CONFLICT (parameter) DO UPDATE SET value = excluded.value")
    // getContent true keeps the post's HTML as content, and the title keeps what follows the
    // colon, leading space included; level, subtitle and end date are added by copy.
    val cms = CmsWordpress.toCmsWordpressOutput(CmsWordpress(1, Rendered("Alerte: Crue <Seine> & \"Oise\""),
      Rendered("<p>Montée des eaux</p>"), Seq(1), 1, "2026-03-02T12:00:00"), getContent = true, None)
      .copy(levelContent = Some(3), subtitle = Some("Vigilance"), dateFin = Some(new DateTime(2026, 3, 5, 18, 0)))
    val mail = new SendUtils()(services.sieauParametersDao).getCmsEmailToSend(cms)
    // The expected parts are level 3 shown in orange, the title after an Alerte prefix with its
    // HTML escaped, the subtitle, start and end as dd/MM/yyyy HH:mm, the content in a div, and the
    // parameters' name and address.
    Seq("color: orange", "Alerte :  Crue &lt;Seine&gt; &amp; &quot;Oise&quot;", "Vigilance", "02/03/2026 12:00 - 05/03/2026 18:00",
      "<div><p>Montée des eaux</p></div>", "<p>Aquasys</p>", "<a href=\"https://cms.example.org\">Vigie</a>", "aide@example.org")
      .foreach(part => assertTrue(part, mail.contains(part)))
    // No {word} placeholder may be left unfilled in the mail.
    assertFalse(mail, mail.matches(".*\\{\\w+\\}.*"))
  }
}
