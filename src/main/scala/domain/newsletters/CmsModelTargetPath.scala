package domain.newsletters

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * The export service's answer: the path of the generated file.
 */
case class CmsModelTargetPath(targetPath: String)

object CmsModelTargetPath {
  implicit val cmsModelTargetPathFormat: Format[CmsModelTargetPath] = Jsonx.formatCaseClass[CmsModelTargetPath]
}
