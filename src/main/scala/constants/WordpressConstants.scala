/*
 * Holds the WordPress credentials, read from the environment and empty when unset, and the REST
 * paths for tokens, posts and categories.
 */
package constants

object WordpressConstants {
  val username: String = sys.env.getOrElse("WORDPRESS_USERNAME", "")
  val password: String = sys.env.getOrElse("WORDPRESS_PASSWORD", "")

  val pathToken: String = "wp-json/jwt-auth/v1/token"
  val pathPosts: String = "wp-json/wp/v2/posts"
  val pathPost: String = "wp-json/wp/v2/posts/"
  val pathCategories: String = "wp-json/wp/v2/categories"
}
