/*
 * Copies a cms under a new id and returns that id.
 */
package dao.itf

trait CmsManagerDao {
  def duplicateCms(id: Int): Int
}
