/*
 * Declares newsletter data access: model rows with their station, obstacle and tide-gauge
 * children, the per-cms values copied from them, and the queries that assemble a newsletter. The
 * create, update and delete methods return affected row counts, except createCmsModel, which
 * returns the new id. The init methods return nothing.
 */
package dao.itf

import domain.newsletters._
import fr.aquasys.daeau.cms.domain.output.CmsOutput
import org.joda.time.DateTime

trait CmsNewslettersDao {
  def getAllCmsModels(): Seq[CmsModel]
  def getCmsModel(modelId: Int): Option[CmsModel]
  def createCmsModel(model: CmsModelInput, user: String): Int
  def updateCmsModel(model: CmsModel, user: String): Int
  /**
   * Removes the model row only; its children go through the three delete methods below.
   */
  def deleteCmsModel(modelId: Int): Int

  def getCmsModelStations(modelId: Int): Seq[CmsStationModel]
  def getCmsModelObstacles(modelId: Int): Seq[CmsObstacleModel]
  def getCmsModelTideGauges(modelId: Int): Seq[CmsTideGaugeModel]
  def createCmsModelStation(station: CmsStationModel): Int
  def createCmsModelObstacle(obstacle: CmsObstacleModel): Int
  def createCmsModelTideGauge(tideGauge: CmsTideGaugeModel): Int
  def deleteCmsModelStations(modelId: Int): Int
  def deleteCmsModelObstacles(modelId: Int): Int
  def deleteCmsModelTideGauges(modelId: Int): Int

  def getCmsStations(cmsId: Int): Seq[CmsValueStation]
  def getCmsObstacles(cmsId: Int): Seq[CmsValueObstacle]
  def getCmsTideGauges(cmsId: Int): Seq[CmsValueTideGauge]
  def updateCmsStation(value: CmsValueStation): Int
  def updateCmsObstacle(value: CmsValueObstacle): Int
  def updateCmsTideGauge(value: CmsValueTideGauge): Int

  def getMaxIdCms(): Int
  def updateCms(cms: CmsOutput): Int

  /**
   * The startDate defaults apply to calls made through this trait; in AnormCmsNewslettersDao, None
   * means now, or today for the tide gauges.
   */
  def initCmsStationsValues(modelId: Int, cmsId: Int, stationType: Int, startDate: Option[DateTime] = None): Unit
  def initInstallations(modelId: Int, cmsId: Int): Unit
  def initTideGauges(modelId: Int, cmsId: Int, startDate: Option[DateTime] = None): Unit
  def getHydroValues(cmsId: Int, modelId: Int): Seq[HydroValue]
  def getNewsletterInstallations(cmsId: Int): Seq[Installation]
  def getMaregrapheDatas(cmsId: Int): Option[Maregraphe]
  def getInstallationsList(modelId: Int, cmsId: Int): Seq[DynamicInstallationMeasure]
  def getNewsletterSeries(modelId: Int, stationType: Int, startDate: Option[DateTime] = None): Seq[NewsletterSeries]
}
