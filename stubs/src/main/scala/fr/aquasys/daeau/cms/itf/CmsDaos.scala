// Stand-in for the maker's library fr.aquasys.daeau.cms.itf: the cms and category stores.
package fr.aquasys.daeau.cms.itf

import fr.aquasys.daeau.cms.domain.{CmsCategory, CmsDescription, CmsDocument}
import fr.aquasys.daeau.cms.domain.input.{CmsCategoryInput, CmsDescriptionInput, CmsInput}
import fr.aquasys.daeau.cms.domain.output.CmsOutput

trait CmsDao {
  def getAll: Seq[CmsOutput]
  def getAllWithLang(lang: String): Seq[CmsOutput]
  def get(id: Int): Option[CmsOutput]
  def getWithLang(id: Int, lang: String): Option[CmsOutput]
  def getByCategoryId(idCategory: Int): Seq[CmsOutput]
  def getByCategoryIdWithLang(idCategory: Int, lang: String): Seq[CmsOutput]
  def createWithDocument(input: CmsInput, documents: Seq[CmsDocument]): (Int, Int)
  def update(input: CmsInput, documents: Seq[CmsDocument], id: Int): Int
  def delete(id: Int): Int
  def getAllDescriptionsByCmsId(cmsId: Long): Seq[CmsDescription]
  def addCmsDescriptions(descriptions: Seq[CmsDescriptionInput]): Int
  def deleteCmsDescriptions(ids: Seq[Long]): Int
}

trait CmsCategoryDao {
  def getAll: Seq[CmsCategory]
  def getCmsCategory(id: Int): Option[CmsCategory]
  def create(input: CmsCategoryInput): (Int, Int)
  def update(category: CmsCategory): Int
  def delete(id: Int): Int
  def createWP(): Int
}
