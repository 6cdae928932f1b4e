/*
 * When the singleton is constructed, checks that the category with id -1 exists in the CMS
 * categories and creates it if absent.
 */
package utils

import javax.inject.{Inject, Singleton}

import fr.aquasys.daeau.cms.itf.CmsCategoryDao
import fr.aquasys.rabbitmq.util.LogUtil

@Singleton
class OnStartupModule @Inject()(implicit logUtil: LogUtil, cmsCategoryDAO: CmsCategoryDao) {

  createWPCategory()

  def createWPCategory(): Boolean = {
    logUtil.info("Checking if wp_category exist in cms_categories tables")
    cmsCategoryDAO.getCmsCategory(-1) match {
      case Some(_) =>
        logUtil.info("WP Category already exist")
        true
      case _ =>
        // Returns false after creating, so true means the category already existed.
        cmsCategoryDAO.createWP()
        false
    }
  }
}
